/*
 * Handles key dispatch on platform versions older than P; on P and later, dispatchKey goes
 * straight to the handler and dispatchUnhandledKey does nothing. Before P, dispatchKey tries, in
 * order, an activity's action-bar menu handling or a dialog's key listener, then the window, then
 * an unhandled-key pass, and the handler last. dispatchUnhandledKey replays events to the view
 * that captured the same key code, tracked by a manager stored as a tag on the root. Reflection
 * lookups are attempted once, and their outcome is cached in static fields.
 */
package app.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;

import com.ixtevo.plus.R;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class KeyDispatchHelper {
    public static boolean dispatchUnhandledKey(View root, KeyEvent event) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return false;
        }
        ViewCompat.UnhandledKeyEventManager tag = (ViewCompat.UnhandledKeyEventManager) root.getTag(R.id.tag_unhandled_key_event_manager);
        if (tag == null) {
            tag = new ViewCompat.UnhandledKeyEventManager();
            // The manager is created lazily and kept on the root, so captured keys persist across
            // events for that view tree.
            root.setTag(R.id.tag_unhandled_key_event_manager, tag);
        }
        // The same event object arriving twice in a row is handled only once; the weak reference
        // keeps the event from being held alive.
        if (tag.lastDispatchedPreViewKeyEvent != null && tag.lastDispatchedPreViewKeyEvent.get() == event) {
            return false;
        }
        tag.lastDispatchedPreViewKeyEvent = new WeakReference<>(event);

        if (tag.capturedKeys == null) {
            tag.capturedKeys = new SparseArray<>();
        }
        // Views that consumed a key, by key code; a key-up goes back to the same view
        SparseArray<WeakReference<View>> keyViews = tag.capturedKeys;

        WeakReference<View> weakView = null;
        // A key-up removes its entry, ending the capture; other actions leave the entry in place
        // for later events.
        if (event.getAction() == KeyEvent.ACTION_UP) {
            int index = keyViews.indexOfKey(event.getKeyCode());
            if (index >= 0) {
                weakView = keyViews.valueAt(index);
                keyViews.removeAt(index);
            }
        }
        if (weakView == null) {
            weakView = keyViews.get(event.getKeyCode());
        }

        if (weakView != null) {
            View keyView = weakView.get();
            if (keyView != null && keyView.isAttachedToWindow()) {
                tag.onUnhandledKeyEvent(keyView, event);
            }
            // Returns true whenever a capture existed, even if its view was collected or detached
            // and so received nothing.
            return true;
        }
        return false;
    }

    public static boolean dispatchKey(KeyHandler handler, View root,
            Window.Callback cb, KeyEvent event) {
        // With no handler there is no fallback, so the event is reported as unhandled before any
        // dispatch.
        if (handler == null) {
            return false;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return handler.handleKey(event);
        }
        if (cb instanceof Activity) {
            Activity activity = (Activity) cb;
            // Each step runs only if the earlier ones did not handle the event: the
            // user-interaction notice, the menu key to the action bar, the window's views, the
            // unhandled-key pass, and finally KeyEvent.dispatch with the activity as receiver.
            activity.onUserInteraction();
            Window window = activity.getWindow();
            if (window.hasFeature(Window.FEATURE_ACTION_BAR)) {
                final ActionBar actionBar = activity.getActionBar();
                if (event.getKeyCode() == KeyEvent.KEYCODE_MENU
                        && actionBar != null) {
                    // The flag is static, so the method lookup uses only the first action bar's
                    // class; if that class lacks the method, no later lookup happens.
                    if (!menuMethodChecked) {
                        try {
                            menuKeyMethod = actionBar.getClass().getMethod(
                                    "onMenuKeyEvent", new Class[] { KeyEvent.class });
                        } catch (NoSuchMethodException skipped) { /* do nothing */ }
                        menuMethodChecked = true;
                    }
                    if (menuKeyMethod != null) {
                        boolean handled = false;
                        try {
                            handled = (Boolean) menuKeyMethod.invoke(actionBar, event);
                        } catch (IllegalAccessException skipped) { /* do nothing */
                        } catch (InvocationTargetException skipped) { /* do nothing */ }
                        if (handled) {
                            return true;
                        }
                    }
                }
            }

            return window.superDispatchKeyEvent(event)
                    || ViewCompat.dispatchUnhandledKeyEventBeforeHierarchy(window.getDecorView(), event)
                    || event.dispatch(activity, (window.getDecorView() != null
                            ? window.getDecorView().getKeyDispatcherState() : null), activity);
        }

        if (cb instanceof Dialog) {
            Dialog dialog = (Dialog) cb;
            if (!listenerFieldChecked) {
                try {
                    // Dialog's private listener field is read by reflection; if the field is
                    // absent, the lookup is not retried and every dialog is treated as having no
                    // listener.
                    onKeyListenerField = Dialog.class.getDeclaredField("mOnKeyListener");
                    onKeyListenerField.setAccessible(true);
                } catch (NoSuchFieldException skipped) { /* do nothing */ }
                listenerFieldChecked = true;
            }
            DialogInterface.OnKeyListener onKeyListener = null;
            if (onKeyListenerField != null) {
                try {
                    onKeyListener = (DialogInterface.OnKeyListener)
                            onKeyListenerField.get(dialog);
                } catch (IllegalAccessException skipped) { /* do nothing */ }
            }
            // A listener that consumes the key ends dispatch with true; otherwise, or with no
            // listener, the event goes through the dialog's window in the same order as for an
            // activity.
            if (onKeyListener == null || !onKeyListener.onKey(
                    dialog, event.getKeyCode(), event)) {
                Window window = dialog.getWindow();
                return window.superDispatchKeyEvent(event)
                        || ViewCompat.dispatchUnhandledKeyEventBeforeHierarchy(window.getDecorView(), event)
                        || event.dispatch(dialog, (window.getDecorView() != null
                                ? window.getDecorView().getKeyDispatcherState() : null),
                                dialog);
            }
            return true;
        }
        if (root != null && ViewCompat.dispatchUnhandledKeyEventBeforeHierarchy(root, event)) {
            return true;
        }

        return handler.handleKey(event);
    }

    public interface KeyHandler {
        boolean handleKey(KeyEvent event);
    }

    /**
     * Static caches shared by all calls; the checked flags stop repeated reflection even when a
     * lookup failed.
     */
    public static boolean menuMethodChecked;
    public static Method menuKeyMethod;

    public static boolean listenerFieldChecked;
    public static Field onKeyListenerField;
}
