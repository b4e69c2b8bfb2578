package app.ui;

import android.animation.ValueAnimator;
import android.view.View;

import e.s$c;

/**
 * On every animation frame, redraws the parent of the view held by holder.
 */
public final class AnimatorUpdateInvalidator implements ValueAnimator.AnimatorUpdateListener {
    public final s holder;

    public AnimatorUpdateInvalidator(s holder, View view) {
        this.holder = holder;
    }

    /**
     * The parent must be a View, or the cast throws ClassCastException.
     */
    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        ((View) ((s$c) holder).this$0.d.getParent()).invalidate();
    }
}
