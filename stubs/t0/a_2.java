// Stand-in for the pager adapter: page count, page factory and page destroyer.
package t0;

import android.view.ViewGroup;

public abstract class a_2 {
    public abstract int b();

    public abstract void a(ViewGroup container, Object object);

    public abstract Object instantiateItem(ViewGroup container, int position);
}
