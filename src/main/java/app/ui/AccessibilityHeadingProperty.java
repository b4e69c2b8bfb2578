/*
 * Binds a view's accessibility-heading flag to its framework getter and setter under a view-tag
 * id. An update is skipped when the old and new values are equal, with null counted as false.
 */
package app.ui;

import android.view.View;

import com.ixtevo.plus.R;

public final class AccessibilityHeadingProperty extends ViewCompat.AccessibilityViewProperty {
    public AccessibilityHeadingProperty() {
        super(R.id.tag_accessibility_heading);
    }

    @Override
    public final Object frameworkGet(View view) {
        return view.isAccessibilityHeading();
    }

    public final void frameworkSet(View view, Object value) {
        view.setAccessibilityHeading((Boolean) value);
    }

    public final boolean shouldUpdate(Object oldValue, Object newValue) {
        return !booleanNullToFalseEquals((Boolean) oldValue, (Boolean) newValue);
    }
}
