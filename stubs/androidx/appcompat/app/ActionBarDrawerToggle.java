// Stand-in for the drawer toggle: the toolbar's navigation button opens and closes the drawer.
package androidx.appcompat.app;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import androidx.appcompat.graphics.drawable.DrawerArrowDrawable;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

public class ActionBarDrawerToggle implements DrawerLayout.DrawerListener {
    private final DrawerLayout drawerLayout;
    private final Toolbar toolbar;
    private final DrawerArrowDrawable slider;
    private boolean warnedForDisplayHomeAsUp;

    public ActionBarDrawerToggle(Activity activity, DrawerLayout drawerLayout, Toolbar toolbar) {
        this.drawerLayout = drawerLayout;
        this.toolbar = toolbar;
        slider = new DrawerArrowDrawable(activity);
        toolbar.setNavigationOnClickListener(v -> {
            if (drawerLayout.isOpen()) {
                drawerLayout.closeDrawers();
            } else {
                drawerLayout.open();
            }
        });
    }

    /** Sets the arrow to the drawer's state and shows it as the navigation icon (no description). */
    public void syncState() {
        setPosition(drawerLayout.isOpen() ? 1.0f : 0);
        if (!warnedForDisplayHomeAsUp && toolbar.getNavigationIcon() == null) {
            Log.w("ActionBarDrawerToggle",
                    "DrawerToggle may not show up because NavigationIcon is not visible. You may need to call actionbar.setDisplayHomeAsUpEnabled(true);");
            warnedForDisplayHomeAsUp = true;
        }
        toolbar.setNavigationIcon(slider);
        // Resource id 0 leaves the navigation button with no description, where androidx's toggle
        // sets its open or close description string.
        toolbar.setNavigationContentDescription(0);
    }

    private void setPosition(float position) {
        slider.setProgress(position);
    }

    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {
        setPosition(slideOffset);
    }
}
