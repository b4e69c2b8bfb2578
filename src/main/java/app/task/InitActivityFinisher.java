/*
 * Finishes the held init activity when run; it serves as the alert callback when no cached data
 * exists offline.
 */
package app.task;

import com.ixtevo.plus.InitActivity;

public final class InitActivityFinisher implements Runnable {
    public InitActivityFinisher(InitActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.finish();
    }

    public final InitActivity activity;
}
