/*
 * Small view helpers for key and accessibility handling. AccessibilityViewProperty is an abstract
 * property that subclasses bind to a view through a tag key. UnhandledKeyEventManager holds the
 * record of unhandled keys. A static entry point hands a root view and a key event to
 * KeyDispatchHelper and returns its answer.
 */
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
    public abstract static class AccessibilityViewProperty {
        public final int tagKey;

        public AccessibilityViewProperty(int tagKey) {
            this.tagKey = tagKey;
        }

        /** Reads the property of the view. */
        public abstract Object frameworkGet(View view);

        /** Writes the property of the view. */
        public abstract void frameworkSet(View view, Object value);

        /** Whether the value changed from old to new. */
        public abstract boolean shouldUpdate(Object oldValue, Object newValue);

        /** Equal, with null read as false. */
        public static boolean booleanNullToFalseEquals(Boolean first, Boolean second) {
            // Each side maps null to false before the comparison, so null equals false and differs
            // from true.
            return (first != null && first) == (second != null && second);
        }
    }

    /**
     * The record a root view keeps of unhandled keys: the views that took a key, by key code, and
     * the last event seen.
     */
    public static final class UnhandledKeyEventManager {
        /**
         * Weak references mean this record keeps neither the views nor the event alive.
         */
        public SparseArray<WeakReference<View>> capturedKeys;
        public WeakReference<KeyEvent> lastDispatchedPreViewKeyEvent;

        /** Hands the event to the view that took its key. */
        public void onUnhandledKeyEvent(View view, KeyEvent event) {
            // The boolean that dispatchKeyEvent returns is not passed back to the caller.
            view.dispatchKeyEvent(event);
        }
    }

    /**
     * The decor's unhandled-key step before the view hierarchy sees the event.
     */
    public static boolean dispatchUnhandledKeyEventBeforeHierarchy(View root, KeyEvent event) {
        return KeyDispatchHelper.dispatchUnhandledKey(root, event);
    }
}
