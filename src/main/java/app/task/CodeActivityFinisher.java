/*
 * Finishes the held code activity when run, letting that call be passed around as a Runnable.
 */
package app.task;

import com.ixtevo.plus.CodeActivity;

public final class CodeActivityFinisher implements Runnable {
    public CodeActivityFinisher(CodeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.finish();
    }

    public final CodeActivity activity;
}
