/*
 * Plays a downloaded video full screen with a top bar and a bottom control panel that slide away
 * after three seconds of playback. onCreate wires the VideoView, the controls and the slider
 * listener, then sets the path. Once the player is prepared, it fills in the title and duration
 * and starts playing. setPlaybackState is the one switch for the hide timer and the 100 ms
 * progress poll. pause, onPause and onResume keep savedPosition so playback resumes where it
 * stopped. Taps on the video or the content toggle the bars, and reaching the end closes the
 * activity.
 */
package com.ixtevo.plus;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.widget.Toolbar;

import java.io.File;
import java.util.Objects;

public class VideoPlayerActivity extends androidx.appcompat.app.AppCompatActivity {


    public VideoView videoView;
    public TextView titleView;
    public ViewGroup topBar;
    public ViewGroup controlPanel;
    public VideoControlPanel videoControl;

    public boolean controlsVisible = true;
    public boolean animating = false;
    public boolean resumePending = false;
    public int savedPosition = 0;

    /**
     * Bound to the main looper, so progressUpdater runs on the UI thread.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    public String fileName;
    /**
     * Converts the position to the slider's 0..10000 scale: 30000 ms of 120000 ms gives 2500. It
     * reposts itself every 100 ms until setPlaybackState removes it.
     */
    public final Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            int currentPosition = videoView.getCurrentPosition();
            int duration = videoView.getDuration();
            // Skipped until the player knows the duration, which avoids dividing by zero.
            if (duration > 0) {
                videoControl.setPos((int) ((double) currentPosition / duration * 10000.0));
                videoControl.setPosMillis(currentPosition);
            }
            mainHandler.postDelayed(progressUpdater, 100L);
        }
    };

    /**
     * Created without a looper, so it uses the looper of the thread that constructs the activity.
     */
    public final Handler hideHandler = new Handler();
    public final Runnable hideControlsTask = new Runnable() {
        @Override
        public final void run() {
            setControlsVisible(false);
        }
    };

    public final void setControlsVisible(final boolean visible) {
        // Ignored while a slide is running or when already in the requested state, so rapid taps
        // cannot stack animations.
        if (animating) return;
        if (controlsVisible == visible) return;
        controlsVisible = visible;
        // System UI is shown at once when showing; when hiding, navigation is hidden only after
        // the top animation ends.
        if (visible) {
            View decor = getWindow().getDecorView();
            decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        }
        final ViewGroup.MarginLayoutParams topParams =
                (ViewGroup.MarginLayoutParams) topBar.getLayoutParams();
        int topHeight = topBar.getMeasuredHeight();
        // A negative margin equal to the bar's measured height pushes it off screen; showing
        // animates from there back to 0.
        ValueAnimator topAnim = visible
                ? ValueAnimator.ofInt(-topHeight, 0)
                : ValueAnimator.ofInt(0, -topHeight);
        topAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() { public final void onAnimationUpdate(ValueAnimator a) { topParams.topMargin = (Integer)a.getAnimatedValue(); topBar.setLayoutParams(topParams); } });
        // Only the top animation drives the animating flag; both run 400 ms, so the bottom one
        // ends with it.
        topAnim.addListener(new Animator.AnimatorListener() {
            public void onAnimationStart(Animator a) { animating = true; }
            public void onAnimationCancel(Animator a) {}
            public void onAnimationEnd(Animator a) { if (!visible) getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION); animating = false; }
            public void onAnimationRepeat(Animator a) {}
        });
        topAnim.setInterpolator(new DecelerateInterpolator());
        topAnim.setDuration(400L);
        topAnim.start();
        final ViewGroup.MarginLayoutParams bottomParams =
                (ViewGroup.MarginLayoutParams) controlPanel.getLayoutParams();
        int bottomHeight = controlPanel.getMeasuredHeight();
        ValueAnimator bottomAnim = visible
                ? ValueAnimator.ofInt(-bottomHeight, 0)
                : ValueAnimator.ofInt(0, -bottomHeight);
        bottomAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() { public final void onAnimationUpdate(ValueAnimator a) { bottomParams.bottomMargin = (Integer)a.getAnimatedValue(); controlPanel.setLayoutParams(bottomParams); } });
        bottomAnim.setInterpolator(new DecelerateInterpolator());
        bottomAnim.setDuration(400L);
        bottomAnim.start();
    }

    /**
     * Static helper for the click listeners. A toggle that shows the controls starts a new 3 s
     * hide timer, while one that hides them leaves the timer cancelled.
     */
    public static void toggleControls(VideoPlayerActivity activity) {
        activity.cancelHideTimer();
        activity.setControlsVisible(!activity.controlsVisible);
        if (activity.controlsVisible) {
            activity.hideHandler.removeCallbacks(activity.hideControlsTask);
            activity.hideHandler.postDelayed(activity.hideControlsTask, 3000L);
        }
    }

    public final void cancelHideTimer() {
        hideHandler.removeCallbacks(hideControlsTask);
    }

    // 0 = idle, 1 = playing, 2 = paused
    public final void setPlaybackState(int state) {
        if (state < 0 || state > 2) return;
        switch (state) {
            case 0:
                // Idle stops both the hide timer and the progress poll.
                cancelHideTimer();
                mainHandler.removeCallbacks(progressUpdater);
                break;
            case 1:
                videoControl.toggleButton.setImageResource(R.drawable.btn_pause);
                // The tag under control_tag_play_pause holds true while playing and false while
                // paused.
                videoControl.toggleButton.setTag(R.attr.control_tag_play_pause, true);
                // Removing before posting keeps a single poll loop when state 1 is set twice.
                mainHandler.removeCallbacks(progressUpdater);
                mainHandler.post(progressUpdater);
                hideHandler.removeCallbacks(hideControlsTask);
                hideHandler.postDelayed(hideControlsTask, 3000L);
                break;
            case 2:
                videoControl.toggleButton.setImageResource(R.drawable.btn_play);
                videoControl.toggleButton.setTag(R.attr.control_tag_play_pause, false);
                mainHandler.removeCallbacks(progressUpdater);
                cancelHideTimer();
                break;
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_player);
        // The screen stays on during playback.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getIntent().getIntExtra("ID", 0);
        fileName = getIntent().getStringExtra("file");
        videoView = findViewById(R.id.videoView);
        videoView.setOnErrorListener(new PlaybackErrorListener());
        // Fires after setVideoPath at the end of onCreate has prepared the file, by which time
        // titleView and videoControl are assigned.
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            public final void onPrepared(MediaPlayer mp) {
                String title = getIntent().getStringExtra("title");
                titleView.setText(title);
                int duration = videoView.getDuration();
                videoControl.setDurMillis(duration);
                setPlaybackState(1);
                videoView.start();
            }
        });
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            public final void onCompletion(MediaPlayer mp) { finish(); }
        });
        videoView.setOnClickListener(new View.OnClickListener() {
            public final void onClick(View v) { toggleControls(VideoPlayerActivity.this); }
        });
        videoView.requestFocus();
        ViewGroup content = findViewById(R.id.content);
        content.setOnClickListener(new View.OnClickListener() {
            public final void onClick(View v) { toggleControls(VideoPlayerActivity.this); }
        });
        Toolbar toolBar = findViewById(R.id.toolbar);
        setSupportActionBar(toolBar);
        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        Objects.requireNonNull(actionBar);
        actionBar.setDisplayHomeAsUpEnabled(true);
        titleView = findViewById(R.id.tvTitle);
        topBar = findViewById(R.id.topBar);
        controlPanel = findViewById(R.id.controlPanel);
        videoControl = findViewById(R.id.videoControl);
        videoControl.setListener(new VideoControlPanel.ControlListener() {
            public final void onPauseRequested() { pause(); }
            // Play and toggle resume at savedPosition, which pause and onSeek keep current.
            public final void onPlayRequested() { setPlaybackState(1); videoView.start(); videoView.seekTo(savedPosition); }
            public final void onToggleRequested() { if (videoView.isPlaying()) { pause(); } else { setPlaybackState(1); videoView.start(); videoView.seekTo(savedPosition); } }
            // Maps the 0..10000 slider value back to milliseconds: pos = 2500 of 120000 ms gives
            // 30000. Each seek restarts the 3 s hide timer, and a seek is ignored until the
            // duration is known.
            public final void onSeek(final int pos) { hideHandler.removeCallbacks(hideControlsTask); hideHandler.postDelayed(hideControlsTask, 3000L); int duration = videoView.getDuration(); if (duration <= 0) { return; } savedPosition = (int) (duration / 10000.0d * pos); videoView.seekTo(savedPosition); videoControl.setPosMillis(savedPosition); }
        });
        // Starts idle, with no poll and no hide timer until the player is prepared.
        setPlaybackState(0);
        // fileName is relative to the download manager's folder.
        File videoFile = new File(App.downloadManager.getFolder(), fileName);
        videoView.setVideoPath(videoFile.getAbsolutePath());
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != android.R.id.home) {
            return super.onOptionsItemSelected(item);
        }
        // The toolbar's up arrow acts like the back button.
        onBackPressed();
        return true;
    }

    @Override
    public final void onPause() {
        super.onPause();
        // Tells onResume to restart playback; pause stores the position first.
        resumePending = true;
        pause();
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Playback restarts only when this activity paused itself, not on the first resume after
        // onCreate.
        if (resumePending) {
            setPlaybackState(1);
            videoView.start();
            videoView.seekTo(savedPosition);
        }
        resumePending = false;
    }

    public final void pause() {
        // Records the position even when already paused, so a later play resumes at the same spot.
        setPlaybackState(2);
        savedPosition = videoView.getCurrentPosition();
        if (videoView.isPlaying()) { videoView.pause(); }
    }
}
