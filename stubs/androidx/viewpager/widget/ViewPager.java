// Stand-in for ViewPager: shows one adapter page at a time; a horizontal swipe moves to the next or previous.
package androidx.viewpager.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import java.util.ArrayList;

public class ViewPager extends ViewGroup {
    public interface OnPageChangeListener {
        void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

        void onPageSelected(int position);

        void onPageScrollStateChanged(int state);
    }

    private final ArrayList<OnPageChangeListener> onPageChangeListeners = new ArrayList<>();
    private int pageMargin;
    private PagerAdapter adapter;
    private int current;
    private Object page;
    private float downX;
    private float downY;
    private boolean dragging;

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPageMargin(int px) {
        // Stored only; nothing here uses it, where androidx keeps this gap between pages.
        pageMargin = px;
    }

    public void setAdapter(PagerAdapter adapter) {
        destroyPage();
        this.adapter = adapter;
        showPage(current);
    }

    public void setCurrentItem(int item) {
        destroyPage();
        showPage(item);
    }

    public int getCurrentItem() {
        return current;
    }

    private void destroyPage() {
        if (adapter != null && page != null) {
            adapter.destroyItem(this, current, page);
        }
        page = null;
    }

    private void showPage(int item) {
        if (adapter == null || adapter.getCount() == 0) {
            return;
        }
        current = Math.max(0, Math.min(item, adapter.getCount() - 1));
        page = adapter.instantiateItem(this, current);
        // Fires for every page shown, including on setAdapter and for a clamped repeat of the
        // current index, which is also rebuilt; androidx fires only when the item changes.
        for (OnPageChangeListener l : onPageChangeListeners) {
            l.onPageSelected(current);
        }
    }

    public void addOnPageChangeListener(OnPageChangeListener listener) {
        onPageChangeListeners.add(listener);
    }

    protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
        if (v instanceof ViewGroup group) {
            int scrollX = v.getScrollX();
            int scrollY = v.getScrollY();
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                View child = group.getChildAt(i);
                if (x + scrollX >= child.getLeft() && x + scrollX < child.getRight()
                        && y + scrollY >= child.getTop() && y + scrollY < child.getBottom()
                        && canScroll(child, true, dx, x + scrollX - child.getLeft(), y + scrollY - child.getTop())) {
                    return true;
                }
            }
        }
        return checkV && v.canScrollHorizontally(-dx);
    }

    private boolean isSwipe(MotionEvent ev) {
        float dx = ev.getX() - downX;
        float dy = ev.getY() - downY;
        return Math.abs(dx) > ViewConfiguration.get(getContext()).getScaledTouchSlop() && Math.abs(dx) > Math.abs(dy);
    }

    private void setDragging(boolean on) {
        dragging = on;
        for (OnPageChangeListener l : onPageChangeListeners) {
            // Only 1 and 0 are reported, never androidx's settling state 2, and onPageScrolled is
            // never called.
            l.onPageScrollStateChanged(on ? 1 : 0);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && isSwipe(ev)
                        && !canScroll(this, false, (int) (ev.getX() - downX), (int) ev.getX(), (int) ev.getY())) {
                    setDragging(true);
                }
                break;
            default:
                break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && isSwipe(ev)) {
                    setDragging(true);
                }
                break;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    float dx = ev.getX() - downX;
                    setDragging(false);
                    // Any drag pages by the sign of its distance alone, one page per gesture;
                    // androidx weighs distance and fling velocity.
                    if (dx < 0) {
                        setCurrentItem(current + 1);
                    } else if (dx > 0) {
                        setCurrentItem(current - 1);
                    }
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    setDragging(false);
                }
                break;
            default:
                break;
        }
        return true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));
        int w = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY);
        int h = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(w, h);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            // Every child fills the pager at its origin, stacked, where androidx places pages side
            // by side.
            getChildAt(i).layout(0, 0, r - l, b - t);
        }
    }
}
