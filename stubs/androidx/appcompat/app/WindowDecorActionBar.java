// Stand-in for appcompat's window action bar: its container view, and the animator update listener
// that belongs to it.
package androidx.appcompat.app;

import android.view.View;
import androidx.core.view.ViewPropertyAnimatorUpdateListener;

public class WindowDecorActionBar {
    public View containerView;

    public static class ContainerUpdateListener implements ViewPropertyAnimatorUpdateListener {
        public final WindowDecorActionBar actionBar;

        public ContainerUpdateListener(WindowDecorActionBar actionBar) {
            this.actionBar = actionBar;
        }
    }
}
