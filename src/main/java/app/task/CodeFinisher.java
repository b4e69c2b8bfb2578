/*
 * Finishes the code-check handler's activity when run; the handler passes it to its error alert.
 */
package app.task;

public final class CodeFinisher implements Runnable {
    public CodeFinisher(CodeCheckResponseHandler handler) {
        this.handler = handler;
    }

    @Override
    public void run() {
        handler.activity.finish();
    }

    public final CodeCheckResponseHandler handler;
}
