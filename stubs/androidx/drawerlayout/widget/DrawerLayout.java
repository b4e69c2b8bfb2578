// Stand-in for androidx DrawerLayout: the last child is a drawer shown or hidden over the content.
package androidx.drawerlayout.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import java.util.ArrayList;

public class DrawerLayout extends FrameLayout {
    public interface DrawerListener {
        void onDrawerSlide(View drawerView, float slideOffset);
    }

    private final ArrayList<DrawerListener> listeners = new ArrayList<>();

    public DrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        getChildAt(getChildCount() - 1).setVisibility(GONE);
    }

    public void addDrawerListener(DrawerListener listener) {
        listeners.add(listener);
    }

    public boolean isOpen() {
        return getChildAt(getChildCount() - 1).getVisibility() == VISIBLE;
    }

    public void open() {
        setOpen(true);
    }

    public void closeDrawers() {
        setOpen(false);
    }

    /**
     * Shows or hides the drawer at once and reports a single offset of 1 or 0, where androidx
     * animates and reports the offsets along the way.
     */
    private void setOpen(boolean open) {
        View drawer = getChildAt(getChildCount() - 1);
        drawer.setVisibility(open ? VISIBLE : GONE);
        for (DrawerListener listener : listeners) {
            listener.onDrawerSlide(drawer, open ? 1f : 0f);
        }
    }
}
