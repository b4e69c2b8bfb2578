/*
 * Performs a swipe-dismiss as an accessibility action. When the wrapped behavior accepts the view,
 * the view moves one full width sideways and becomes fully transparent, and the behavior's swipe
 * direction together with the view's layout direction picks the side.
 */
package app.gesture;

import android.view.View;

import com.google.android.material.behavior.SwipeDismissBehavior;

import androidx.core.view.accessibility.AccessibilityViewCommand;

public final class SwipeDismissCallback implements AccessibilityViewCommand {

    public SwipeDismissCallback(SwipeDismissBehavior behavior) {
        this.behavior = behavior;
    }

    @Override
    public boolean perform(View child, CommandArguments arguments) {
        // Returns false and leaves the child untouched when the behavior rejects it.
        if (behavior.canSwipeDismissView(child)) {
            boolean rtl = child.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
            // Any other direction dismisses to the right
            boolean dismissToLeft = behavior.swipeDirection == SwipeDismissBehavior.SWIPE_DIRECTION_START_TO_END && rtl
                    || behavior.swipeDirection == SwipeDismissBehavior.SWIPE_DIRECTION_END_TO_START && !rtl;
            // Example: a 300 px wide view with end-to-start direction in a left-to-right layout
            // gets an offset of -300, moving it one full width to the left.
            int offset = dismissToLeft ? -child.getWidth() : child.getWidth();
            child.offsetLeftAndRight(offset);
            child.setAlpha(0f);
            return true;
        }
        return false;
    }

    public final SwipeDismissBehavior behavior;
}
