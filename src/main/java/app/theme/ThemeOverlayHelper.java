/*
 * Wraps a view's context in an overlay context when its attributes, default style attribute or
 * default style resource resolve a materialThemeOverlay resource. A context that is already an
 * overlay wrapper with that same resource id is returned unchanged, and so is one with no overlay
 * set. Otherwise the view's own theme attribute is applied on top of the new wrapper.
 */
package app.theme;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import com.ixtevo.plus.R;

import app.view.ThemeOverlayContext;

/**
 * Applies Material theme overlays to the context based on the
 * `R.attr.materialThemeOverlay` attribute in the layout XML.
 */
public final class ThemeOverlayHelper {
    /**
     * Index 0 is read as android:theme and index 1 as the app theme; the getResourceId calls below
     * depend on this order.
     */
    public static final int[] themeAttrs = new int[]{android.R.attr.theme, R.attr.theme};
    public static final int[] overlayAttrs = new int[]{R.attr.materialThemeOverlay};

    public static Context applyThemeOverlay(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        TypedArray overlayArray = context.obtainStyledAttributes(attrs, overlayAttrs, defStyleAttr, defStyleRes);
        int overlayResourceId = overlayArray.getResourceId(0, 0);
        overlayArray.recycle();

        // Stops a second wrapper with the same overlay from being stacked when the helper runs
        // again on its own result.
        boolean givenContextIsAlreadyOverlaid = context instanceof ThemeOverlayContext &&
                ((ThemeOverlayContext) context).themeResId == overlayResourceId;

        if (overlayResourceId == 0 || givenContextIsAlreadyOverlaid) {
            return context;
        } else {
            ThemeOverlayContext contextThemeWrapper = new ThemeOverlayContext(context, overlayResourceId);

            // Re-apply the theme set on the view on top of the overlay.
            TypedArray ta = context.obtainStyledAttributes(attrs, themeAttrs);
            int themeResourceId = ta.getResourceId(0, 0);
            int appCompatDefaultThemeResource = ta.getResourceId(1, 0);
            ta.recycle();

            // Prefer android:theme, otherwise fall back to app:theme.
            themeResourceId = themeResourceId != 0 ? themeResourceId : appCompatDefaultThemeResource;

            if (themeResourceId != 0) {
                // Force is true, so values in the view's theme replace the ones the overlay set.
                contextThemeWrapper.getTheme().applyStyle(themeResourceId, true);
            }

            return contextThemeWrapper;
        }
    }
}
