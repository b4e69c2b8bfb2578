// Stand-in for Material SwipeDismissBehavior: a swipe direction and a may-swipe check.
package com.google.android.material.behavior;

import android.view.View;

public class SwipeDismissBehavior {
    public int c = 2;

    public boolean s(View child) {
        return true;
    }
}
