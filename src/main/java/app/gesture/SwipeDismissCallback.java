package app.gesture;

import android.view.View;

import com.google.android.material.behavior.SwipeDismissBehavior;

import g0.d;

/**
 * Pushes a dismissed child fully off-screen and makes it transparent.
 */
public final class SwipeDismissCallback implements d {

    public SwipeDismissCallback(SwipeDismissBehavior behavior) {
        this.behavior = behavior;
    }

    @Override
    public boolean a(View child) {
        // Returns false and leaves the child untouched when behavior.s rejects it.
        if (behavior.s(child)) {
            boolean rtl = child.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
            // Direction 0 swipes from start to end, 1 from end to start; others move right
            boolean dismissToLeft = behavior.c == 0 && rtl || behavior.c == 1 && !rtl;
            // Example: a width of 300 gives an offset of -300 when dismissing to the left, and
            // +300 otherwise.
            int offset = dismissToLeft ? -child.getWidth() : child.getWidth();
            child.offsetLeftAndRight(offset);
            child.setAlpha(0f);
            return true;
        }
        return false;
    }

    public final SwipeDismissBehavior behavior;
}
