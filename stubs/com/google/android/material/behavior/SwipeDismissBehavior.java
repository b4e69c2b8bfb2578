// Stand-in for Material SwipeDismissBehavior: a swipe direction and a may-swipe check.
package com.google.android.material.behavior;

import android.view.View;

/**
 * Unlike Material's, handles no touches or drags.
 */
public class SwipeDismissBehavior {
    public static final int SWIPE_DIRECTION_START_TO_END = 0;
    public static final int SWIPE_DIRECTION_END_TO_START = 1;
    public static final int SWIPE_DIRECTION_ANY = 2;

    public int swipeDirection = SWIPE_DIRECTION_ANY;

    public boolean canSwipeDismissView(View view) {
        return true;
    }
}
