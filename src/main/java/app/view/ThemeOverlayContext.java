/*
 * Wraps a context in the given theme overlay and keeps the overlay's resource id in a public field
 * for later reads.
 */
package app.view;

import android.content.Context;
import android.view.ContextThemeWrapper;

/**
 * A context wrapped with a theme overlay, which remembers the overlay it carries.
 */
public final class ThemeOverlayContext extends ContextThemeWrapper {
    public final int themeResId;

    public ThemeOverlayContext(Context base, int themeResId) {
        super(base, themeResId);
        this.themeResId = themeResId;
    }
}
