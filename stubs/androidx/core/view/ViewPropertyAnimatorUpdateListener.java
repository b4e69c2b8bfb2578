// Stand-in for androidx's view animator update listener type; the app reaches its one
// implementation, the window action bar's, directly.
package androidx.core.view;

/**
 * No methods here, where androidx's interface declares onAnimationUpdate(View).
 */
public interface ViewPropertyAnimatorUpdateListener {
}
