/*
 * Plays content in a web view built from the sprout.html asset, with the intent extras IDitem1 and
 * IDitem2 substituted into it, while the screen is kept on. The page calls back through the
 * IxtevoPlus JavaScript interface; play, pause and completed each post a PlayerTask with codes 0,
 * 2 and 1 to the web view's thread, because interface methods run off the UI thread.
 * setTopBarVisible slides the app bar in or out by animating its top margin, guarded by two shared
 * flags.
 */
package com.ixtevo.plus;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.appbar.AppBarLayout;

import util.DensityUtil;

import app.task.PlayerTask;

import java.io.IOException;

public class SproutPlayerActivity extends androidx.appcompat.app.AppCompatActivity {

    public static final int defaultState = 0;
    public TextView titleView;
    public AppBarLayout topBar;
    public WebView webView;
    /**
     * Target state of the top bar; it is flipped when an animation is requested, not when it
     * finishes.
     */
    public boolean topBarVisible = true;
    /**
     * Set while an animation runs so setTopBarVisible ignores overlapping calls.
     */
    public boolean topBarAnimating = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sprout_player);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        titleView = findViewById(R.id.tvTitle);
        topBar = findViewById(R.id.topBar);
        webView = findViewById(R.id.webView);
        String title = getIntent().getStringExtra("title");

        titleView.setText(title);

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        // Lets the page start media without a tap.
        settings.setMediaPlaybackRequiresUserGesture(false);

        // Only methods annotated with @JavascriptInterface are reachable from the page under this
        // name.
        webView.addJavascriptInterface(this, "IxtevoPlus");

        String content = "";
        try {
            content = DensityUtil.readText(getAssets().open("html/sprout.html"));
        } catch (IOException e) {
            e.printStackTrace();
        }
        // replaceAll interprets $ and backslash in the replacement, so each ID is inserted
        // literally only when it contains neither.
        content = content.replaceAll("%IDitem1%", getIntent().getStringExtra("IDitem1"));
        content = content.replaceAll("%IDitem2%", getIntent().getStringExtra("IDitem2"));

        webView.loadDataWithBaseURL("file:///android_asset/html/", content, "text/html", null, null);
    }

    /**
     * Calls are ignored while an animation runs or when the bar is already in the requested state.
     */
    public final void setTopBarVisible(boolean visible) {
        if (topBarAnimating) return;
        if (topBarVisible == visible) return;

        topBarVisible = visible;
        final ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) topBar.getLayoutParams();
        // Uses the measured height, so the bar must already be laid out; for a 56 px bar, hiding
        // moves the top margin from 0 to -56 and showing moves it from -56 to 0.
        int height = topBar.getMeasuredHeight();

        ValueAnimator animator;
        if (visible) {
            animator = ValueAnimator.ofInt(-height, 0);
        } else {
            animator = ValueAnimator.ofInt(0, -height);
        }

        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int value = (int)animation.getAnimatedValue();
                // The same params object is changed and reassigned on every frame so the layout is
                // redone with the new margin.
                params.topMargin = value;
                topBar.setLayoutParams(params);
            }
        });
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                topBarAnimating = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                topBarAnimating = false;
            }

            @Override
            public void onAnimationCancel(Animator animation) {}

            @Override
            public void onAnimationRepeat(Animator animation) {}
        });
        animator.setInterpolator(new DecelerateInterpolator());
        // Takes 400 ms, slowing toward the end.
        animator.setDuration(400);
        animator.start();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @JavascriptInterface
    public void ready() { }

    @JavascriptInterface
    public void play() { webView.post(new PlayerTask(this, 0)); }

    @JavascriptInterface
    public void pause() { webView.post(new PlayerTask(this, 2)); }

    @JavascriptInterface
    public void completed() { webView.post(new PlayerTask(this, 1)); }
}
