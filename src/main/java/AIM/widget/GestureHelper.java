/*
 * Builds a GestureDetector and a ScaleGestureDetector that share one listener, which also receives
 * double-tap callbacks. The listener base class fixes the press, single-tap-up, double-tap-event
 * and down callbacks to do nothing, so subclasses handle only confirmed taps, double taps, long
 * press, scroll, fling and scale.
 */
package AIM.widget;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

public final class GestureHelper {
	public static abstract class GestureListenerBase
			implements GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener,
					ScaleGestureDetector.OnScaleGestureListener {
		@Override public final void onShowPress(MotionEvent e) {}
		@Override public final boolean onSingleTapUp(MotionEvent e) {
			return false;
		}
		@Override public final boolean onDoubleTapEvent(MotionEvent e) {
			return false;
		}
		@Override public final boolean onDown(MotionEvent e) {
			return false;
		}
	}

	public final GestureDetector gestureDetector;
	public final ScaleGestureDetector scaleDetector;

	public GestureHelper(Context context, GestureListenerBase listener) {
		gestureDetector = new GestureDetector(context, listener);
		gestureDetector.setOnDoubleTapListener(listener);
		scaleDetector =
				new ScaleGestureDetector(context, listener);
		// With quick scale off, a double tap followed by a drag does not start a scale gesture.
		scaleDetector.setQuickScaleEnabled(false);
	}
}
