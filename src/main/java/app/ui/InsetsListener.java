/*
 * Callback that receives a view and its insets and returns insets in their place.
 */
package app.ui;

import android.view.View;

public interface InsetsListener {
    InsetsCompat apply(View v, InsetsCompat insets);
}
