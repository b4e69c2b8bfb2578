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

    public ArrayList<DrawerListener> t;

    public DrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        getChildAt(getChildCount() - 1).setVisibility(GONE);
    }

    public boolean m() {
        return getChildAt(getChildCount() - 1).getVisibility() == VISIBLE;
    }

    public void setOpen(boolean open) {
        View drawer = getChildAt(getChildCount() - 1);
        drawer.setVisibility(open ? VISIBLE : GONE);
        if (t != null) {
            for (DrawerListener listener : t) {
                listener.onDrawerSlide(drawer, open ? 1f : 0f);
            }
        }
    }
}
