// Stand-in for the pager adapter: page count, page factory and page destroyer.
package androidx.viewpager.widget;

import android.view.ViewGroup;

public abstract class PagerAdapter {
    public abstract int getCount();

    public abstract void destroyItem(ViewGroup container, int position, Object object);

    public abstract Object instantiateItem(ViewGroup container, int position);
}
