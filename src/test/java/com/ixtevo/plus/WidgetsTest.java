/*
 * Exercises the app's custom widgets and UI helpers under Robolectric: measured sizes, image
 * matrix values after gestures, clamping math, pager touch interception, key dispatch and theme
 * wrapping. Small helpers drive the views. size measures and lays a view out at fixed pixels, and
 * idle runs the paused main looper forward so animations and flings finish. touch and pinch feed
 * synthetic MotionEvents straight to onTouchEvent. The field t carries event time from one touch
 * call to the next, so the gaps given are what gesture detection sees.
 */
package com.ixtevo.plus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static android.view.MotionEvent.*;
import static android.view.View.LAYOUT_DIRECTION_LTR;
import static android.view.View.LAYOUT_DIRECTION_RTL;
import static android.view.View.MeasureSpec.*;
import static AIM.widget.TouchImageView.*;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;

import AIM.widget.ProgressPieView;
import AIM.widget.RelativeLayoutLimit;
import AIM.widget.TouchImageView;
import AIM.widget.TouchImageViewPager;
import app.gesture.SwipeDismissCallback;
import app.theme.ThemeOverlayHelper;
import app.ui.AccessibilityHeadingProperty;
import app.ui.AnimatorUpdateInvalidator;
import app.ui.KeyDispatchHelper;
import app.view.ThemeOverlayContext;
import androidx.appcompat.app.WindowDecorActionBar;
import com.google.android.material.behavior.SwipeDismissBehavior;
import scroll.FlingScroller;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * JUnit 4 builds a new instance per test, so each test starts its own timeline at the current
     * uptime; only touch moves it forward.
     */
    private long t = SystemClock.uptimeMillis();

    /**
     * Measuring with EXACTLY specs before layout fixes the size whatever the content, and children
     * are then laid out from their measured sizes.
     */
    private static void size(View v, int w, int h) {
        v.measure(makeMeasureSpec(w, EXACTLY), makeMeasureSpec(h, EXACTLY));
        v.layout(0, 0, w, h);
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** An event dt ms after the last, one pointer per x, at y 50. */
    private void touch(View v, int action, long dt, float... xs) {
        PointerProperties[] pp = new PointerProperties[xs.length];
        PointerCoords[] pc = new PointerCoords[xs.length];
        for (int i = 0; i < xs.length; i++) {
            pp[i] = new PointerProperties();
            pp[i].id = i;
            pc[i] = new PointerCoords();
            pc[i].x = xs[i];
            pc[i].y = 50;
        }
        // The clock moves before the event is built, so dt is the gap since the previous touch
        // call in this test.
        t += dt;
        // Down time and event time are both t, with every other field 0 or 1; the event bypasses
        // dispatch, so no parent can intercept it.
        v.onTouchEvent(obtain(t, t, action, xs.length, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    /** Two fingers down at x[0], x[1], moving through the next pairs, then one up. */
    private void pinch(View v, float... x) {
        touch(v, ACTION_DOWN, 1000, x[0]);
        touch(v, ACTION_POINTER_DOWN | 1 << ACTION_POINTER_INDEX_SHIFT, 20, x[0], x[1]);
        for (int i = 2; i < x.length; i += 2) touch(v, ACTION_MOVE, 20, x[i], x[i + 1]);
        touch(v, ACTION_POINTER_UP | 1 << ACTION_POINTER_INDEX_SHIFT, 20, x[x.length - 2], x[x.length - 1]);
    }

    /** A w x h view in parent showing a 200x200 image, max scale 2. */
    private TouchImageView image(ViewGroup parent, int w, int h) {
        TouchImageView view = new TouchImageView(ctx, null);
        view.setMaxScale(2f);
        // setSize gives the drawable an intrinsic size of 200 by 200, which the view treats as the
        // image size.
        GradientDrawable d = new GradientDrawable();
        d.setSize(200, 200);
        view.setImageDrawable(d);
        parent.addView(view);
        // FrameLayout's default layout params fill the parent, so sizing the parent lays the view
        // out at w by h.
        size(parent, w, h);
        return view;
    }

    private static void assertMatrix(TouchImageView v, float scale, float x, float y) {
        v.updateMatrixValues();
        assertEquals(scale, v.currentScale, 1e-3f);
        assertEquals(x, v.currentTransX, 0.5f);
        assertEquals(y, v.currentTransY, 0.5f);
    }

    @Test
    @Config(qualifiers = "hdpi")
    public void progressPieReadsLayoutAndRedrawsProgress() {
        View row = LayoutInflater.from(ctx).inflate(R.layout.listview_book, null);
        ProgressPieView pie = row.findViewById(R.id.progress);
        assertEquals(0xFF1565C0, pie.ringPaint.getColor());
        assertEquals(3f, pie.ringWidth, 0);
        assertEquals(9f, pie.progressWidth, 0);
        assertEquals(18f, pie.centerSize, 0);
        // setProgress must invalidate as well as store the value, or the pie would keep drawing
        // the old progress.
        pie.setProgress(40);
        assertEquals(40, pie.progress);
        assertTrue(shadowOf(pie).wasInvalidated());
    }

    @Test
    public void progressPieClampsTo0To100() {
        ProgressPieView pie = new ProgressPieView(ctx, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.progress, "30").build());
        assertEquals(30, pie.progress);
        pie.setProgress(150);
        assertEquals(100, pie.progress);
        pie.setProgress(-5);
        assertEquals(0, pie.progress);
    }

    @Test
    @Config(qualifiers = "hdpi")
    public void relativeLayoutLimitCapsFromLayoutAndSetters() {
        ViewGroup frame = (ViewGroup) LayoutInflater.from(ctx).inflate(R.layout.activity_book_options, null);
        size(frame, 1000, 1000);
        RelativeLayoutLimit box = (RelativeLayoutLimit) frame.getChildAt(0);
        assertEquals(600, box.getMeasuredWidth()); // 400dp
        box.setMaxWidth(200); // each setter takes effect on the next layout pass
        size(frame, 1000, 1000);
        // setMaxWidth(200) gives 300 px, so the setters take dp scaled by the hdpi 1.5, like the
        // layout value; setMaxHeight(100) gives 150 in the same way.
        assertEquals(300, box.getMeasuredWidth());
        box.setMaxHeight(100);
        size(frame, 1000, 1000);
        assertEquals(150, box.getMeasuredHeight());
    }

    @Test
    public void relativeLayoutLimitCapsByMode() {
        RelativeLayoutLimit box = new RelativeLayoutLimit(ctx, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.maxWidth, "100px").build());
        box.addView(new View(ctx), new ViewGroup.LayoutParams(300, 300));
        // AT_MOST takes the smaller of its size and the 100 cap, EXACTLY is also cut to 100 when
        // larger, and UNSPECIFIED takes the cap over the child's 300.
        int[][] cases = { // mode, size, expected width
                {UNSPECIFIED, 0, 100}, {AT_MOST, 80, 80}, {AT_MOST, 500, 100}, {EXACTLY, 60, 60}, {EXACTLY, 500, 100}};
        for (int[] c : cases) {
            // The bare UNSPECIFIED works as a height spec because that mode is 0, equal to
            // makeMeasureSpec(0, UNSPECIFIED); the box then takes the child's 300.
            box.measure(makeMeasureSpec(c[1], c[0]), UNSPECIFIED);
            assertEquals(c[2], box.getMeasuredWidth());
            assertEquals(300, box.getMeasuredHeight()); // no maxHeight
        }
    }

    @Test
    public void touchImageGesturesMoveWithinLimits() {
        TouchImageView v = image(new FrameLayout(ctx), 100, 100);
        assertMatrix(v, 0.5f, 0, 0);
        // double tap at (50, 50): max scale, the tapped point stays
        touch(v, ACTION_DOWN, 0, 50);
        touch(v, ACTION_UP, 50, 50);
        touch(v, ACTION_DOWN, 100, 50);
        touch(v, ACTION_UP, 50, 50);
        idle(1000);
        // At scale 0.5, image point 100 lies under 50; at scale 2 that point sits at 200, so the
        // translation is 50 - 200 = -150 on both axes.
        assertMatrix(v, 2f, -150, -150);
        // slow pan right past the start edge stops at 0
        touch(v, ACTION_DOWN, 1000, 20);
        touch(v, ACTION_MOVE, 100, 60);
        touch(v, ACTION_MOVE, 100, 300);
        touch(v, ACTION_UP, 300, 300);
        assertMatrix(v, 2f, 0, -150);
        // pinching in to half round x 100 opens a gap left of the image, which settles
        pinch(v, -600, 800, -580, 780, -240, 440);
        idle(1000);
        assertMatrix(v, 1f, 0, -50);
        // then a fast 40px swipe left flings on to the end edge
        touch(v, ACTION_DOWN, 1000, 90);
        touch(v, ACTION_MOVE, 10, 70);
        touch(v, ACTION_MOVE, 10, 50);
        touch(v, ACTION_UP, 10, 50);
        idle(2000);
        // At scale 1 the image is 200 wide in a 100 view, so its end edge meets the view's at
        // -100; idle(2000) lets the fling run out.
        assertMatrix(v, 1f, -100, -50);
        // pinching in far stops at the minimum scale and settles inside the view
        pinch(v, -700, 800, -680, 780, -100, 200);
        idle(1000);
        assertMatrix(v, 0.5f, 0, 0);
    }

    @Test
    public void touchImageTranslateAndScaleMath() {
        assertEquals(10f, centerTranslate(100, 60, 10, 99), 0);
        assertEquals(10f, centerTranslate(100, 300, -10, 30), 0);
        assertEquals(-50f, centerTranslate(100, 300, -150, -100), 0);
        // The expected values show clampScrollTranslate returns the allowed step, not a position.
        // For content 300 in a view of 100 the translation stays within -200 to 0, so from -50 a
        // step of -200 is cut to -150. From -250, already outside, a step of -10 further out gives
        // 0. Content 60 keeps the translation within 0 to 40, so 10 plus 50 gives 30.
        assertEquals(-150f, clampScrollTranslate(100, 300, -50, -200), 0);
        assertEquals(250f, clampScrollTranslate(100, 300, -250, 300), 0);
        assertEquals(0f, clampScrollTranslate(100, 300, -250, -10), 0);
        assertEquals(30f, clampScrollTranslate(100, 60, 10, 50), 0);
        assertEquals(20f, clampFocusTranslate(100, 60, 20, 5), 0);
        assertEquals(80f, clampFocusTranslate(100, 60, 20, 90), 0);
        assertEquals(-10f, clampScrollTranslate(100, 300, 0, -10), 0); // from the edge back in
        // A translation of -0.4 counts as being at the start edge; at -150 there are still 50 px
        // toward the end.
        assertFalse(canScrollAxis(100, 300, -0.4f, -1));
        assertTrue(canScrollAxis(100, 300, -10, -1));
        assertTrue(canScrollAxis(100, 300, -150, 1));
        assertEquals(0.25f, minScaleOf(image(new FrameLayout(ctx), 100, 50)), 0);
        TouchImageView v = image(new FrameLayout(ctx), 1000, 500);
        assertEquals(2f, minScaleOf(v), 0); // 2.5 held at max
        // With scaling off, the expected minimum is the max scale 3, not the 2.5 fit.
        v.setCanScale(false);
        v.setMaxScale(3f);
        assertEquals(3f, minScaleOf(v), 0);
    }

    @Test
    public void touchImageFromLayoutWithImageFitsOnMeasure() {
        // The image comes from android:src, so no setImageDrawable call precedes layout.
        TouchImageView v = new TouchImageView(ctx, Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.src, "@drawable/sym_image").build());
        FrameLayout parent = new FrameLayout(ctx);
        parent.addView(v);
        size(parent, 100, 100);
        v.updateMatrixValues();
        // The first measure and layout already fit the image, so the scale equals minScaleOf
        // without any later call.
        assertEquals(minScaleOf(v), v.currentScale, 1e-3f);
    }

    @Test
    public void flingScrollerStaysInBounds() {
        FlingScroller f = new FlingScroller();
        f.minX = f.minY = -50;
        f.maxX = f.maxY = 50;
        f.startX = 10;
        f.dirX = 0.6;
        f.dirY = -0.8;
        f.distance = 100;
        // 40 is 10 plus 0.6 of half the 100 distance.
        assertEquals(40f, f.computeX(0.5f), 1e-4f);
        assertEquals(50f, f.computeX(1), 0);
        assertEquals(-50f, f.computeY(1), 0);
    }

    @Test
    public void pagerLeavesSwipeToImageThatCanPan() {
        TouchImageViewPager pager = new TouchImageViewPager(ctx, null);
        FrameLayout page = new FrameLayout(ctx); // as ZoomImageActivity's
        pager.addView(page);
        TouchImageView v = image(page, 100, 100);
        // Sizing the pager lays the page out within it, so a touch at (50, 50) falls on the page
        // and its image.
        size(pager, 100, 100);
        v.getImageMatrix().setScale(2, 2); // zoomed in, its left edge at the view's
        assertTrue(v.canScrollHorizontally(1)); // as View's: more of it lies to the right
        assertFalse(v.canScrollHorizontally(-1));
        assertFalse(swipe(pager, -40)); // the image pans on to the right
        assertTrue(swipe(pager, 40)); // nothing left of it: the pager pages
    }

    /**
     * Feeds a down at (50, 50) and a move dx to the side through onInterceptTouchEvent alone, and
     * returns whether the pager takes the gesture on the move.
     */
    private boolean swipe(ViewGroup pager, float dx) {
        pager.onInterceptTouchEvent(obtain(t, t, ACTION_DOWN, 50, 50, 0));
        return pager.onInterceptTouchEvent(obtain(t, t, ACTION_MOVE, 50 + dx, 50, 0));
    }

    @Test
    public void keyDispatchLeavesItToHandler() {
        View root = new View(ctx);
        KeyEvent key = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU);
        assertTrue(KeyDispatchHelper.dispatchKey(e -> e == key, root, null, key));
        assertFalse(KeyDispatchHelper.dispatchKey(e -> false, root, null, key));
        assertFalse(KeyDispatchHelper.dispatchUnhandledKey(root, key));
        assertNull(root.getTag(R.id.tag_unhandled_key_event_manager)); // no record kept
    }

    @Test
    public void accessibilityHeadingReadsWritesAndCompares() {
        AccessibilityHeadingProperty heading = new AccessibilityHeadingProperty();
        View v = new View(ctx);
        assertEquals(false, heading.frameworkGet(v));
        heading.frameworkSet(v, true);
        assertTrue(v.isAccessibilityHeading());
        assertEquals(true, heading.frameworkGet(v));
        assertTrue(heading.shouldUpdate(false, true));
        assertFalse(heading.shouldUpdate(true, true));
        // shouldUpdate is true only when the two values differ, and null counts as false.
        assertFalse(heading.shouldUpdate(null, false));
    }

    @Test
    public void animatorFramesInvalidateParent() {
        FrameLayout parent = new FrameLayout(ctx);
        WindowDecorActionBar bar = new WindowDecorActionBar();
        parent.addView(bar.containerView = new View(ctx));
        ValueAnimator anim = ValueAnimator.ofFloat(0, 1);
        anim.addUpdateListener(new AnimatorUpdateInvalidator(new WindowDecorActionBar.ContainerUpdateListener(bar), bar.containerView));
        shadowOf(parent).clearWasInvalidated();
        anim.start();
        idle(500);
        assertTrue(shadowOf(parent).wasInvalidated());
    }

    private Context overlay(Context c, String viewTheme) {
        // Each call sets materialThemeOverlay to the platform's dark Material overlay; a non-null
        // viewTheme adds android:theme the way a view's XML would.
        Robolectric.AttributeSetBuilder a = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.materialThemeOverlay, "@android:style/ThemeOverlay.Material.Dark");
        if (viewTheme != null) a.addAttribute(android.R.attr.theme, viewTheme);
        return ThemeOverlayHelper.applyThemeOverlay(c, a.build(), 0, 0);
    }

    private static int background(Context c) {
        return c.obtainStyledAttributes(new int[] {android.R.attr.colorBackground}).getColor(0, 0);
    }

    @Test
    public void themeOverlayWrapsOnceWithViewThemeOnTop() {
        Context base = new ContextThemeWrapper(ctx, android.R.style.Theme_Material_Light);
        Context dark = overlay(base, null);
        assertEquals(android.R.style.ThemeOverlay_Material_Dark, ((ThemeOverlayContext) dark).themeResId);
        assertEquals(0xFF303030, background(dark));
        // Applying the overlay where it is already applied returns the same context, so it is not
        // wrapped twice.
        assertSame(dark, overlay(dark, null));
        assertSame(base, ThemeOverlayHelper.applyThemeOverlay(base, null, 0, 0));
        // The view's android:theme is applied over the overlay, so the Light colorBackground is
        // the one read.
        assertEquals(0xFFFAFAFA, background(overlay(base, "@android:style/ThemeOverlay.Material.Light")));
    }

    @Test
    public void swipeDismissMovesAllowedChildOffBySide() {
        // Without FLAG_SUPPORTS_RTL the platform resolves layout direction to LTR, so the RTL rows
        // would show nothing.
        ctx.getApplicationInfo().flags |= ApplicationInfo.FLAG_SUPPORTS_RTL;
        // Children are 300 wide, so a dismissal moves the left edge a full width: direction 0 goes
        // toward the end (right in LTR, left in RTL), 1 goes toward the start, and 2 under RTL
        // goes right.
        int[][] cases = { // swipe direction, layout direction, expected left
                {0, LAYOUT_DIRECTION_LTR, 300}, {0, LAYOUT_DIRECTION_RTL, -300},
                {1, LAYOUT_DIRECTION_LTR, -300}, {1, LAYOUT_DIRECTION_RTL, 300}, {2, LAYOUT_DIRECTION_RTL, 300}};
        for (int[] c : cases) {
            View child = new View(ctx);
            child.setLayoutDirection(c[1]);
            size(child, 300, 50);
            SwipeDismissBehavior behavior = new SwipeDismissBehavior();
            behavior.swipeDirection = c[0];
            assertTrue(new SwipeDismissCallback(behavior).perform(child, null));
            assertEquals(c[2], child.getLeft());
            assertEquals(0f, child.getAlpha(), 0);
        }
        View kept = new View(ctx);
        assertFalse(new SwipeDismissCallback(new SwipeDismissBehavior() {
            @Override public boolean canSwipeDismissView(View v) { return false; }
        }).perform(kept, null));
        assertEquals(1f, kept.getAlpha(), 0);
    }
}
