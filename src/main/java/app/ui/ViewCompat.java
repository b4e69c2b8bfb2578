package app.ui;

import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.View;

import java.lang.ref.WeakReference;

/**
 * View helpers of the key and accessibility code.
 */
public final class ViewCompat {

    /**
     * A view property kept for accessibility, stored under a tag key.
     */
    public abstract static class b_2 {
        public final int tagKey;

        public b_2(int tagKey) {
            this.tagKey = tagKey;
        }

        /** Reads the property of the view. */
        public abstract Object b(View view);

        /** Writes the property of the view. */
        public abstract void d(View view, Object value);

        /** Whether the value changed from old to new. */
        public abstract boolean e(Object oldValue, Object newValue);

        /** Equal, with null read as false. */
        public static boolean a(Boolean first, Boolean second) {
            return (first != null && first) == (second != null && second);
        }
    }

    /**
     * The record a root view keeps of unhandled keys: the views that took a key, by key code, and
     * the last event seen.
     */
    public static final class g_2 {
        public SparseArray<WeakReference<View>> b;
        public WeakReference<KeyEvent> c;

        /** Hands the event to the view that took its key. */
        public void b(View view, KeyEvent event) {
            view.dispatchKeyEvent(event);
        }
    }

    /**
     * The decor's unhandled-key step before the view hierarchy sees the event.
     */
    public static boolean d(View root, KeyEvent event) {
        return KeyDispatchHelper.dispatchUnhandledKey(root, event);
    }
}
