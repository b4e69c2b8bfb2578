/*
 * Finishes the stored context when run; that context must be an Activity, or the cast throws
 * ClassCastException.
 */
package app.task;

import android.app.Activity;
import android.content.Context;

public final class ActivityFinisher implements Runnable {
    public ActivityFinisher(Context context) {
        this.context = context;
    }

    @Override
    public void run() {
        ((Activity) context).finish();
    }

    public final Context context;
}
