package app.ui;

import android.animation.ValueAnimator;
import android.view.View;

import androidx.appcompat.app.WindowDecorActionBar;
import androidx.core.view.ViewPropertyAnimatorUpdateListener;

/**
 * On every animation frame, redraws the parent of the container view of the action bar that the
 * listener belongs to.
 */
public final class AnimatorUpdateInvalidator implements ValueAnimator.AnimatorUpdateListener {
    public final ViewPropertyAnimatorUpdateListener listener;

    public AnimatorUpdateInvalidator(ViewPropertyAnimatorUpdateListener listener, View view) {
        this.listener = listener;
    }

    /**
     * The parent must be a View, or the cast throws ClassCastException.
     */
    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        ((View) ((WindowDecorActionBar.ContainerUpdateListener) listener).actionBar.containerView.getParent()).invalidate();
    }
}
