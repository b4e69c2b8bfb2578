/*
 * Finishes the init handler's activity when run; the handler passes it to its server-error alert.
 */
package app.task;

public final class InitFinisher implements Runnable {
    public InitFinisher(InitResponseHandler handler) {
        this.handler = handler;
    }

    @Override
    public void run() {
        handler.activity.finish();
    }

    public final InitResponseHandler handler;
}
