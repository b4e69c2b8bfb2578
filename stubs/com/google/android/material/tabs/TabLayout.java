// Stand-in for Material TabLayout: a row of text tabs, one selected at a time.
package com.google.android.material.tabs;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.util.ArrayList;

public class TabLayout extends LinearLayout {
    public static final class Tab {
        private final TabLayout parent;
        private final TextView view;
        private int position;

        private Tab(TabLayout parent, TextView view) {
            this.parent = parent;
            this.view = view;
        }

        public Tab setText(int resId) {
            view.setText(resId);
            return this;
        }

        public int getPosition() {
            return position;
        }

        public void select() {
            parent.select(this);
        }
    }

    public interface OnTabSelectedListener {
        void onTabSelected(Tab tab);

        void onTabUnselected(Tab tab);

        void onTabReselected(Tab tab);
    }

    private final ArrayList<Tab> tabs = new ArrayList<>();
    private final ArrayList<OnTabSelectedListener> listeners = new ArrayList<>();
    private Tab selected;

    public TabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public Tab newTab() {
        TextView view = new TextView(getContext());
        view.setGravity(Gravity.CENTER);
        Tab tab = new Tab(this, view);
        view.setOnClickListener(v -> tab.select());
        mark(view, false);
        return tab;
    }

    /**
     * Unlike Material's TabLayout, which selects the first tab added, adding never selects, so
     * getSelectedTabPosition stays -1 until a tab is clicked or select is called.
     */
    public void addTab(Tab tab) {
        tab.position = tabs.size();
        tabs.add(tab);
        addView(tab.view, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
    }

    public void addOnTabSelectedListener(OnTabSelectedListener l) {
        listeners.add(l);
    }

    public Tab getTabAt(int index) {
        return index >= 0 && index < tabs.size() ? tabs.get(index) : null;
    }

    public int getSelectedTabPosition() {
        return selected == null ? -1 : selected.position;
    }

    private void select(Tab tab) {
        if (tab == selected) {
            for (OnTabSelectedListener l : listeners) {
                l.onTabReselected(tab);
            }
            return;
        }
        if (selected != null) {
            for (OnTabSelectedListener l : listeners) {
                l.onTabUnselected(selected);
            }
            mark(selected.view, false);
        }
        selected = tab;
        mark(tab.view, true);
        for (OnTabSelectedListener l : listeners) {
            l.onTabSelected(tab);
        }
    }

    private static void mark(TextView view, boolean on) {
        view.setSelected(on);
        // Fixed colors and weight stand in for the theme's tab text colors.
        view.setTextColor(on ? 0xFF000000 : 0xFF777777);
        view.setTypeface(null, on ? Typeface.BOLD : Typeface.NORMAL);
    }
}
