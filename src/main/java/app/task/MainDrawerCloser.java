/*
 * Closes every open drawer of the main activity's drawer layout when run, usable wherever a
 * Runnable is taken.
 */
package app.task;

import com.ixtevo.plus.MainActivity;

public final class MainDrawerCloser implements Runnable {
    public MainDrawerCloser(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.drawerLayout.closeDrawers();
    }

    public final MainActivity activity;
}
