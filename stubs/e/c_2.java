// Stand-in for the drawer toggle: the toolbar's navigation button opens and closes the drawer.
package e;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.View;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

public class c_2 implements DrawerLayout.DrawerListener {
    public final ToolbarDelegate a;
    public final g.b_2 c;
    public int d;
    public int e;
    public boolean f;

    public c_2(Activity activity, DrawerLayout drawerLayout, Toolbar toolbar) {
        a = new ToolbarDelegate(toolbar);
        c = new g.b_2(activity);
        toolbar.setNavigationOnClickListener(v -> drawerLayout.setOpen(!drawerLayout.m()));
    }

    public void e(float position) {
        c.setProgress(position);
    }

    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {
        e(slideOffset);
    }

    public static class ToolbarDelegate {
        private final Toolbar toolbar;

        public ToolbarDelegate(Toolbar toolbar) {
            this.toolbar = toolbar;
        }

        public boolean d() {
            return toolbar.getNavigationIcon() != null;
        }

        public void b(Drawable icon, int contentDescriptionRes) {
            toolbar.setNavigationIcon(icon);
            toolbar.setNavigationContentDescription(contentDescriptionRes);
        }
    }
}
