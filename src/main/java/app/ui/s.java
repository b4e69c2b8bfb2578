package app.ui;

import android.view.View;

/**
 * Holds the view whose parent an animation redraws.
 */
public class s {
    public View d;
}
