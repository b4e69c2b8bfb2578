/*
 * Finishes the held book activity when run, letting that call be passed around as a Runnable.
 */
package app.task;

import com.ixtevo.plus.BookActivity;

public final class BookActivityFinisher implements Runnable {
    public BookActivityFinisher(BookActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.finish();
    }

    public final BookActivity activity;
}
