/*
 * Shows one or more downloaded images full screen in a swipeable pager where each page can be
 * zoomed. The list comes from the files extra, or from the single file extra when that list is
 * absent, and paths are resolved against the download manager's folder. ImagePagerAdapter builds
 * each page on demand and removes it when the pager discards it, and the pager opens at the Index
 * extra.
 */
package com.ixtevo.plus;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import AIM.widget.TouchImageView;

import util.DensityUtil;

import java.io.File;

import java.util.ArrayList;

public class ZoomImageActivity extends androidx.appcompat.app.AppCompatActivity implements ViewPager.OnPageChangeListener {

    /**
     * Paths relative to the download folder; one page per entry.
     */
    public ArrayList<String> files;
    public ViewPager pager;

    @Override
    public final void onConfigurationChanged(Configuration newConfig) { super.onConfigurationChanged(newConfig); }
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Full screen hides the status bar.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_zoomimage);
        files = getIntent().getStringArrayListExtra("files");
        // Without a list, the single file extra becomes a one-item list; if that extra is missing
        // too, the list holds null.
        if (files == null) {
            files = new ArrayList<>();
            files.add(getIntent().getStringExtra("file"));
        }
        ArrayList<String> titles = getIntent().getStringArrayListExtra("titles");
        if (titles == null) {
            titles = new ArrayList<>();
            titles.add(getIntent().getStringExtra("title"));
        }
        // Defaults to the first page; ViewPager clamps an index past the end.
        final int startIndex = getIntent().getIntExtra("Index", 0);
        final ImagePagerAdapter adapter = new ImagePagerAdapter(this);
        pager = findViewById(R.id.pager);
        pager.addOnPageChangeListener(this);
        // Leaves 100 pixels between neighbouring pages while swiping.
        pager.setPageMargin(100);
        // The adapter is set before setCurrentItem, since the pager can only move to an item its
        // adapter provides.
        pager.setAdapter(adapter);
        pager.setCurrentItem(startIndex);
    }
    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A new intent to the running activity only plays a fade; the pager's files are not
        // reloaded.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }
    @Override
    public final void onRestoreInstanceState(Bundle savedInstanceState) { super.onRestoreInstanceState(savedInstanceState); }
    @Override
    public final void onSaveInstanceState(Bundle outState) { super.onSaveInstanceState(outState); }

    @Override
    public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
    @Override
    public final void onPageSelected(int position) {}
    @Override
    public final void onPageScrollStateChanged(int state) {}

    public final class ImagePagerAdapter extends PagerAdapter {
        public LayoutInflater inflater;
        public ImagePagerAdapter(Activity activity) {
            inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        @Override
        public final int getCount() { return files.size(); }
        /**
         * Makes the page of the position: a TouchImageView holding the file's bitmap.
         */
        @Override
        public final Object instantiateItem(ViewGroup container, int position) {
            // The FrameLayout wrapper is the object returned to the pager and later handed to
            // destroyItem for removal.
            ViewGroup page = new FrameLayout(container.getContext());
            TouchImageView imageView = new TouchImageView(container.getContext(), null);
            // The bitmap is loaded each time the pager creates this page, including when a
            // destroyed page is revisited.
            imageView.setImageBitmap(DensityUtil.loadBitmap(new File(App.downloadManager.getFolder(), files.get(position))));
            page.addView(imageView);
            // Added to the container here, as PagerAdapter expects instantiateItem to do.
            container.addView(page);
            return page;
        }
        @Override
        public final void destroyItem(ViewGroup container, int position, Object object) {
            ((ViewPager) container).removeView((ViewGroup)object);
        }
    }
}
