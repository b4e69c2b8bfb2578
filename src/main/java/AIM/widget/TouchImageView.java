/*
 * Displays a drawable through its own Matrix, which touch gestures pan, zoom and fling.
 * onTouchEvent routes events to the gesture listener. The listener either edits drawMatrix or
 * starts ZoomAnimation or FlingAnimation, which rewrite the matrix each frame, notify the change
 * listener and request a redraw. Callers refresh currentScale and the translations with
 * updateMatrixValues before reading them. Measuring at a new size, or setting a different non-null
 * drawable, resets the matrix to the fitted base.
 */
package AIM.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;

import scroll.FlingScroller;

public class TouchImageView extends ImageView {
	public interface MatrixChangeListener {
		void onMatrixChanged();
	}

	public final GestureHelper gestureHelper;
	public final FlingScroller flingScroller = new FlingScroller();
	public final float[] matrixValues = new float[9];
	public final Matrix drawMatrix = new Matrix();

	public float currentTransY;
	public float currentTransX;
	public float currentScale;

	/**
	 * The default maximum zoom is twice the display density, e.g. 6 on a density-3 screen.
	 */
	public float maxScale = Resources.getSystem().getDisplayMetrics().density * 2;
	public boolean initiallyCentered = true;
	public boolean interactive = true;
	public MatrixChangeListener matrixChangeListener;
	public final static int ZERO = 0;
	/**
	 * Holds the pinch focus from the previous onScale. It is null at the start of each pinch.
	 */
	public Float lastFocusX;
	public Drawable drawable;
	public Float lastFocusY;
	public boolean canScale = true;
	/**
	 * Set when a recentring animation starts after a pinch, and cleared by every clearAnimation
	 * call. While it is true, scroll and fling are ignored.
	 */
	public boolean flinging;
	public int imageWidth;
	public int imageHeight;

	@Override
	public final boolean onTouchEvent(MotionEvent event) {
		final GestureHelper helper = gestureHelper;
		// The scale detector sees every event so it can detect a pinch. The gesture detector is
		// skipped while a pinch is in progress, so two-finger movement is not also read as a
		// scroll or fling. Every event is consumed.
		helper.scaleDetector.onTouchEvent(event);
		if(!helper.scaleDetector.isInProgress())
			helper.gestureDetector.onTouchEvent(event);
		return true;
	}

	public final class ZoomAnimation extends Animation {
		public float targetTransX;
		public float targetTransY;
		public float startScale;
		public float startTransX;
		public float startTransY;
		public float targetScale;

		public ZoomAnimation(float targetScale, float targetTransX, float targetTransY) {
			// The start state is read from the matrix when the animation is built, not when it
			// starts running.
			updateMatrixValues();
			startScale = currentScale;
			startTransX = currentTransX;
			startTransY = currentTransY;
			this.targetScale = targetScale;
			this.targetTransX = targetTransX;
			this.targetTransY = targetTransY;
		}

		@Override
		public final void applyTransformation(float interpolatedTime, Transformation t) {
			updateMatrixValues();
			// On the last frame, the target scale and translation are written straight into the
			// matrix values instead of being stepped toward.
			if(interpolatedTime >= 1) {
				drawMatrix.getValues(matrixValues);
				matrixValues[Matrix.MSCALE_Y] = matrixValues[Matrix.MSCALE_X] = targetScale;
				matrixValues[Matrix.MTRANS_X] = targetTransX;
				matrixValues[Matrix.MTRANS_Y] = targetTransY;
				drawMatrix.setValues(matrixValues);
			}
			else {
				// Scale is interpolated linearly. postScale about the origin also multiplies the
				// translation, so the translation is then moved by its difference from the
				// linearly interpolated target. E.g. halfway from scale 1 to 3 gives scale 2.
				float currScale = (targetScale - startScale) * interpolatedTime + startScale;
				float scaleRatio = currScale / currentScale;
				drawMatrix.postScale(scaleRatio, scaleRatio);
				drawMatrix.getValues(matrixValues);
				float currTransX = matrixValues[Matrix.MTRANS_X];
				float currTransY = matrixValues[Matrix.MTRANS_Y];
				float targetDiffX = targetTransX - startTransX;
				float targetDiffY = targetTransY - startTransY;
				float transX = startTransX + targetDiffX * interpolatedTime;
				float transY = startTransY + targetDiffY * interpolatedTime;
				float deltaX = transX - currTransX;
				float deltaY = transY - currTransY;
				drawMatrix.postTranslate(deltaX, deltaY);
			}
			notifyMatrixChanged(TouchImageView.this);
			postInvalidateOnAnimation();
		}
	}

	public static void notifyMatrixChanged(TouchImageView iv) {
		if(iv.matrixChangeListener != null)
			iv.matrixChangeListener.onMatrixChanged();
	}

	public final class FlingAnimation extends Animation {
		@Override
		public final void applyTransformation(float interpolatedTime, Transformation t) {
			FlingScroller scroller = flingScroller;
			// Ease-out progress of the fling
			double remaining = 1.0F - Math.min(interpolatedTime, 1.0F);
			float progress = 1.0F - (float)Math.pow(remaining, 4.0);
			scroller.currentX = scroller.computeX(progress);
			scroller.currentY = scroller.computeY(progress);
			updateMatrixValues();
			// The scroller gives an absolute position, so the matrix is moved by the difference
			// from the current translation.
			float deltaX = flingScroller.currentX - currentTransX;
			float deltaY = flingScroller.currentY - currentTransY;
			drawMatrix.postTranslate(deltaX, deltaY);
			notifyMatrixChanged(TouchImageView.this);
			postInvalidateOnAnimation();
		}
	}

	// Keeps the scale focus on the image when the image does not fill the view
	public static float clampFocusTranslate(float viewSize, float imageSize, float currTrans, float focusPos) {
		if(currTrans > 0 && focusPos < currTrans)
			return currTrans;
		if(currTrans < viewSize - imageSize && focusPos > currTrans + imageSize)
			return currTrans + imageSize;
		return focusPos;
	}

	// Limits a translation step so the image moves back toward its allowed range
	public static float clampScrollTranslate(float viewSize, float imageSize, float currTrans, float delta) {
		// The range is [0, view - image] for a smaller image and [view - image, 0] for a larger
		// one. E.g. with view 1000, image 1500, translation 50 and delta 100, the translation is
		// above 0 and the step points away, so 0 is returned.
		final float minTrans = viewSize > imageSize ? 0 : viewSize - imageSize;
		final float maxTrans = viewSize > imageSize ? viewSize - imageSize : 0;
		// Outside the range, only steps back toward it count, and they stop at the far limit.
		// Steps away from the range return 0.
		if(currTrans < minTrans && delta > 0) {
			return (currTrans + delta > maxTrans) ? maxTrans - currTrans : delta;
		}
		else if(currTrans > maxTrans && delta < 0) {
			return (currTrans + delta < minTrans) ? minTrans - currTrans : delta;
		}
		else if(currTrans >= minTrans && currTrans <= maxTrans) {
			float writtenTrans = currTrans + delta;
			if(writtenTrans < minTrans)
				return minTrans - currTrans;
			if(writtenTrans > maxTrans)
				return maxTrans - currTrans;
			return delta;
		}
		return 0;
	}

	public static float minScaleOf(TouchImageView iv) {
		return iv.getMinScale();
	}

	// Centers an image smaller than the view, otherwise keeps its edges at the view's edges
	public static float centerTranslate(float viewSize, float imageSize, float currTrans, float delta) {
		// E.g. with view 1000, image 400 and translation 100, the free space is 600, so the delta
		// becomes 300 - 100 = 200 whatever was asked. With image 1500 and translation -100, a
		// delta of 300 would reach 200, so it becomes 100 to stop at 0.
		float freeSpace = viewSize - imageSize;
		float toCenterTrans = freeSpace / 2 - currTrans;
		float writtenTrans = currTrans + delta;
		if(freeSpace > 0)
			delta = toCenterTrans;
		else if(writtenTrans > 0)
			delta = -currTrans;
		else if(writtenTrans < freeSpace)
			delta = freeSpace - currTrans;
		return delta;
	}

	/**
	 * As View.canScrollHorizontally: a negative direction is true while the start edge is
	 * off-screen, a positive one while the end edge extends past the view. Rounding ignores
	 * sub-pixel leftovers.
	 */
	public static boolean canScrollAxis(float viewSize, float scaledImageSize, float currTrans, int direction) {
		if(direction < 0) {
			// E.g. with view 1000, scaled image 1500 and translation -500, the negative direction
			// is true and the positive one is false (-500 is not above -500).
			return Math.round(currTrans) < ZERO;
		}
		if(direction > 0) {
			return Math.round(currTrans) > viewSize - Math.round(scaledImageSize);
		}
		return false;
	}

	public TouchImageView(Context context, AttributeSet attrs) {
		super(context, attrs, 0);
		gestureHelper = new GestureHelper(context, new TouchGestureListener(this));
		// In MATRIX mode, ImageView draws with the image matrix that onDraw passes in.
		super.setScaleType(ScaleType.MATRIX);
	}

	@Override
	public final boolean canScrollHorizontally(int direction) {
		updateMatrixValues();
		return canScrollAxis(getMeasuredWidth(), imageWidth * currentScale, currentTransX, direction);
	}

	@TargetApi(14)
	@Override
	public final boolean canScrollVertically(int direction) {
		updateMatrixValues();
		return canScrollAxis(getMeasuredHeight(), imageHeight * currentScale, currentTransY, direction);
	}

	private float getMinScale() {
		if(canScale) {
			// The fit scale is the smaller of the two view-to-image ratios, capped at maxScale.
			// When scaling is off, maxScale is used. E.g. a 1080×1920 view and a 2160×2160 image
			// give min(0.5, 0.889) = 0.5.
			float scale = Math.min((float)getMeasuredWidth() / imageWidth, (float)getMeasuredHeight() / imageHeight);
			return scale > maxScale ? maxScale : scale;
		}
		return maxScale;
	}

	public final void resetBaseMatrix() {
		drawMatrix.reset();
		float scale = getMinScale();

		drawMatrix.postScale(scale, scale);

		if(initiallyCentered) {
			float offsetX = (getMeasuredWidth() - imageWidth * scale) / 2;
			float offsetY = (getMeasuredHeight() - imageHeight * scale) / 2;
			drawMatrix.postTranslate(offsetX, offsetY);
		}

		this.invalidate();
	}

	@Override
	public final void clearAnimation() {
		super.clearAnimation();
		// Every cancel also drops the flinging flag, including the cancels made during each
		// gesture step.
		flinging = false;
	}

	@Override public final void onDraw(Canvas canvas) {
		// Hands drawMatrix to ImageView just before drawing, since this class's setImageMatrix
		// only stores the matrix.
		super.setImageMatrix(drawMatrix);
		super.onDraw(canvas);
	}

	@Override
	public final void onMeasure(int w, int h) {
		int measureWidthPre = getMeasuredWidth();
		int measureHeightPre = getMeasuredHeight();
		super.onMeasure(w, h);
		int measureWidthPost = getMeasuredWidth();
		int measureHeightPost = getMeasuredHeight();
		// The matrix is reset only when the measured size changes, so repeated measure passes at
		// one size keep the user's zoom and pan.
		if(measureHeightPre != measureHeightPost
		|| measureWidthPre != measureWidthPost)
			resetBaseMatrix();
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		if(this.drawable != drawable) {
			this.drawable = drawable;
			if(drawable != null) {
				imageWidth = drawable.getIntrinsicWidth();
				imageHeight = drawable.getIntrinsicHeight();
				// A layout's image is set by the base constructor, before drawMatrix exists; the
				// first measure resets the matrix then.
				if(drawMatrix != null)
					resetBaseMatrix();
			}
			else {
				imageWidth = 0;
				imageHeight = 0;
			}
		}
	}

	public final void updateMatrixValues() {
		drawMatrix.getValues(matrixValues);
		currentScale = matrixValues[Matrix.MSCALE_X];
		currentTransX = matrixValues[Matrix.MTRANS_X];
		currentTransY = matrixValues[Matrix.MTRANS_Y];
	}

	public void setCanScale(boolean canScale) {
		this.canScale = canScale;
	}

	@Override public Matrix getImageMatrix() {
		return drawMatrix;
	}

	@Override public void setImageMatrix(Matrix matrix) {
		// A null matrix is treated as identity. An equal matrix skips the invalidate.
		if(matrix == null)
			matrix = new Matrix();
		if(!drawMatrix.equals(matrix)) {
			drawMatrix.set(matrix);
			this.invalidate();
		}
	}

	public void setInitiallyCentered(boolean initiallyCentered) {
		this.initiallyCentered = initiallyCentered;
	}

	public void setInteractive(boolean interactive) {
		this.interactive = interactive;
	}

	public void setMatrixChangeListener(MatrixChangeListener matrixChangeListener) {
		this.matrixChangeListener = matrixChangeListener;
	}

	public void setMaxScale(float maxScale) {
		this.maxScale = maxScale;
	}

	public void setMaxScaleUsingImageDpi(float imgDpi) {
		DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
		// E.g. a 480 dpi screen and a 240 dpi image give a maxScale of 2.
		maxScale = metrics.densityDpi / imgDpi;
	}

	@Override
	public void setScaleType(ScaleType scaleType) {
		if(scaleType != ScaleType.MATRIX)
			throw new IllegalArgumentException("Unsupported scaleType. Only ScaleType.MATRIX is allowed.");
		super.setScaleType(scaleType);
	}
}
