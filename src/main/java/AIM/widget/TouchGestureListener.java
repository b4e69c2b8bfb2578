/*
 * Turns gestures from GestureHelper into pan, zoom and fling changes on one TouchImageView's
 * drawMatrix. Each handler first copies the matrix's scale and translation into the view's current
 * fields. It then either edits the matrix directly (scroll, pinch) or starts one of the view's
 * animations (double-tap zoom, fling, recentring after a pinch). While the view's flinging flag is
 * set, scroll and fling are refused. The flag is cleared by the view's clearAnimation. When the
 * view is not interactive, the pan, zoom and fling handlers consume events without acting.
 */
package AIM.widget;

import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.animation.LinearInterpolator;

import scroll.FlingScroller;

public final class TouchGestureListener extends GestureHelper.GestureListenerBase {

	public final TouchImageView view;

	@Override
	public final boolean onDoubleTap(MotionEvent e) {
		if(!view.canScale)
			return true;
		if(!view.interactive)
			return true;

		float targetTransX;
		float targetTransY;
		view.updateMatrixValues();
		final float minScale = TouchImageView.minScaleOf(view);
		// A double tap toggles the zoom. Above the fit scale it zooms out to fit; otherwise it
		// zooms in to maxScale.
		final float newScale = (view.currentScale > minScale ? minScale : view.maxScale);

		// Compute the scale change
		float scaleRatio = newScale / view.currentScale;
		// Keeps the tapped image point under the finger by growing the point's offset from the
		// translation by the scale ratio. E.g. a tap at x 200 with translation 0, going from scale
		// 1 to 2, gives a translation of 200 - 200 × 2 = -200. Image point 200 then lands at -200
		// + 2 × 200 = 200.
		targetTransX = e.getX();
		targetTransY = e.getY();
		targetTransX -= (e.getX() - view.currentTransX) * scaleRatio;
		targetTransY -= (e.getY() - view.currentTransY) * scaleRatio;

		// Adjust the target
		float dx = TouchImageView.centerTranslate(
				view.getMeasuredWidth(), newScale * view.imageWidth, targetTransX, TouchImageView.ZERO);
		float dy = TouchImageView.centerTranslate(
				view.getMeasuredHeight(), newScale * view.imageHeight, targetTransY, TouchImageView.ZERO);
		// With a zero delta, centerTranslate moves the target so that the zoomed image is centered
		// if it is smaller than the view, and leaves no gap at its edges otherwise.
		targetTransX += dx;
		targetTransY += dy;

		// Start the scale change
		view.clearAnimation();
		TouchImageView.ZoomAnimation zoomAnimation =
				view.new ZoomAnimation(newScale, targetTransX, targetTransY);
		zoomAnimation.setDuration(300);
		view.startAnimation(zoomAnimation);

		return true;
	}

	@Override
	public final void onLongPress(MotionEvent e) {
		view.performLongClick();
	}

	@Override
	public final boolean onSingleTapConfirmed(MotionEvent e) {
		return view.performClick();
	}

	@Override
	public final boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		if(!view.interactive)
			return true;
		if(view.flinging)
			return false;

		view.updateMatrixValues();

		// The allowed translation range per axis depends on the image size. An image narrower than
		// the view is pinned at its centered offset (min equals max). A wider one may move from
		// view size minus image size up to 0. E.g. view 1000 and image 1500 allow x in [-500, 0].
		float wOffset = (view.getMeasuredWidth() - view.imageWidth * view.currentScale) / 2;
		float minX = wOffset > 0 ? wOffset : view.getMeasuredWidth() - (view.imageWidth * view.currentScale);
		float maxX = wOffset > 0 ? wOffset : 0;

		float hOffset = (view.getMeasuredHeight() - view.imageHeight * view.currentScale) / 2;
		float minY = hOffset > 0 ? hOffset : view.getMeasuredHeight() - (view.imageHeight * view.currentScale);
		float maxY = hOffset > 0 ? hOffset : 0;

		FlingScroller scroller = view.flingScroller;
		scroller.startX = Math.round(view.currentTransX);
		scroller.startY = Math.round(view.currentTransY);
		scroller.minX = Math.round(minX);
		scroller.minY = Math.round(minY);
		scroller.maxX = Math.round(maxX);
		scroller.maxY = Math.round(maxY);
		double roundedVelocityX = Math.round(velocityX);
		double roundedVelocityY = Math.round(velocityY);
		double speed = Math.hypot(roundedVelocityX, roundedVelocityY);
		scroller.dirY = roundedVelocityY / speed;
		scroller.dirX = roundedVelocityX / speed;
		// Duration grows with the cube root of the speed
		scroller.duration = (int)Math.round(Math.pow(Math.abs(speed), 1.0 / 3.0) * 50.0);
		// Distance in pixels is a quarter of speed (px/s) times duration (ms). E.g. at speed 8000
		// the cube root is 20, the duration is 1000 ms, and the distance is 8000 × 1000 / 4 / 1000
		// = 2000 px.
		scroller.distance = (int)Math.round(speed * scroller.duration / 4.0 / 1000.0);
		scroller.computeX(1f);
		scroller.computeY(1f);

		view.clearAnimation();
		TouchImageView.FlingAnimation flingAnimation = view.new FlingAnimation();
		flingAnimation.setDuration(view.flingScroller.duration);
		// The interpolator is linear because FlingAnimation applies its own ease-out curve to the
		// time.
		flingAnimation.setInterpolator(new LinearInterpolator());
		view.startAnimation(flingAnimation);
		return true;
	}

	@Override
	public final boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		if(!view.interactive)
			return true;

		if(view.flinging)
			return false;

		view.updateMatrixValues();

		// The image step is the negated scroll distance. centerTranslate then centers an image
		// smaller than the view, or stops a larger one's edges at the view's edges.
		float actualWidth = view.imageWidth * view.currentScale;
		float actualHeight = view.imageHeight * view.currentScale;

		// Adjust the translation
		float deltaX = TouchImageView.centerTranslate(view.getMeasuredWidth(), actualWidth, view.currentTransX, -distanceX);
		float deltaY = TouchImageView.centerTranslate(view.getMeasuredHeight(), actualHeight, view.currentTransY, -distanceY);

		// Apply changes directly
		view.drawMatrix.postTranslate(deltaX, deltaY);

		// Cancel animations
		view.clearAnimation();

		// Notify
		TouchImageView.notifyMatrixChanged(view);
		view.postInvalidateOnAnimation();
		return true;
	}

	@Override
	public final boolean onScale(ScaleGestureDetector detector) {
		if(!view.interactive)
			return true;

		if(!view.canScale)
			return false;
		view.updateMatrixValues();

		final int imageW = view.imageWidth;
		final int imageH = view.imageHeight;
		final float actualWidth = imageW * view.currentScale;
		final float actualHeight = imageH * view.currentScale;

		// A focus that falls in the gap beside a smaller image is moved to the image's nearest
		// edge, so the zoom is anchored on the image.
		float focusX = TouchImageView.clampFocusTranslate(view.getMeasuredWidth(), actualWidth, view.currentTransX, detector.getFocusX());
		float focusY = TouchImageView.clampFocusTranslate(view.getMeasuredHeight(), actualHeight, view.currentTransY, detector.getFocusY());

		// Adjust the translation
		if(view.lastFocusX != null && view.lastFocusY != null) {
			// Panning during a pinch follows how far the focus has moved since the previous
			// onScale. The last focus is null after onScaleBegin, so the first event only scales.
			float dx = TouchImageView.clampScrollTranslate(view.getMeasuredWidth(), actualWidth, view.currentTransX, focusX - view.lastFocusX);
			float dy = TouchImageView.clampScrollTranslate(view.getMeasuredHeight(), actualHeight, view.currentTransY, focusY - view.lastFocusY);
			if(dx != 0 || dy != 0)
				view.drawMatrix.postTranslate(dx, dy);
		}

		// Zoom, keeping the scale between the minimum and maximum
		final float minScale = TouchImageView.minScaleOf(view);
		final float maxScale = view.maxScale;
		final float currScale = view.currentScale;
		float scaleFactor = detector.getScaleFactor();
		final float newScale = currScale * scaleFactor;
		// The factor is clamped so that the result lands exactly on the bound. E.g. at scale 1.9
		// with max 2, a factor of 1.2 becomes 2 / 1.9 ≈ 1.053.
		if(newScale < minScale)
			scaleFactor = minScale / currScale;
		else if(newScale > maxScale)
			scaleFactor = maxScale / currScale;
		view.drawMatrix.postScale(scaleFactor, scaleFactor, focusX, focusY);
		view.lastFocusX = focusX;
		view.lastFocusY = focusY;
		view.clearAnimation();
		TouchImageView.notifyMatrixChanged(view);
		view.postInvalidateOnAnimation();
		return true;
	}

	@Override
	public final boolean onScaleBegin(ScaleGestureDetector detector) {
		if(!view.interactive)
			return true;

		if(!view.canScale)
			return false;
		// Clearing the previous focus stops a new pinch from panning by the distance to where the
		// last pinch ended.
		view.lastFocusX = null;
		view.lastFocusY = null;
		return true;
	}

	@Override
	public final void onScaleEnd(ScaleGestureDetector detector) {
		if(!view.interactive)
			return;

		if(!view.canScale)
			return;
		view.updateMatrixValues();

		float currWidth = view.currentScale * view.imageWidth;
		float currHeight = view.currentScale * view.imageHeight;

		//calculate offset if necessary
		float xOffset = TouchImageView.centerTranslate(view.getMeasuredWidth(), currWidth, view.currentTransX, TouchImageView.ZERO);
		float yOffset = TouchImageView.centerTranslate(view.getMeasuredHeight(), currHeight, view.currentTransY, TouchImageView.ZERO);

		// Offsets under one pixel on both axes are ignored. Otherwise a 200 ms animation keeps the
		// scale and moves to the corrected translation.
		if(!(Math.abs(xOffset) < 1 && Math.abs(yOffset) < 1)) {
			//yes, there was an offset; animate to correct position
			xOffset += view.currentTransX;
			yOffset += view.currentTransY;
			view.clearAnimation();
			TouchImageView.ZoomAnimation zoomAnimation =
					view.new ZoomAnimation(view.currentScale, xOffset, yOffset);
			zoomAnimation.setDuration(200);
			view.startAnimation(zoomAnimation);
			view.flinging = true;
		}
	}

	public TouchGestureListener(TouchImageView view) {
		this.view = view;
	}
}
