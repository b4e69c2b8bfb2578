/*
 * Plays a downloaded audio file, named by the intent's file extra, from the download manager's
 * folder, and shows the title extra and a cover image from the same folder. onCreate prepares the
 * MediaPlayer synchronously, sets state 1 and starts playback. The control panel callbacks and the
 * lifecycle methods go through pausePlayback and resumePlayback, which call setPlayState to switch
 * the button icon and start or stop the 100 ms progress loop. seekPosition holds the resume point
 * across pauses and stops.
 */
package com.ixtevo.plus;

import AIM.widget.TouchImageView;

import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import androidx.appcompat.app.AppCompatActivity;
import util.DensityUtil;

import java.io.File;

public class AudioPlayerActivity extends AppCompatActivity {
    /**
     * Starts at 0; it is 1 while playing and 2 when paused or finished, and onToggleRequested and
     * onStop test for 1.
     */
    public int playState = 0;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public MediaPlayer mediaPlayer;
    /**
     * Position in milliseconds where resumePlayback restarts; it is updated on pause and on a user
     * seek.
     */
    public int seekPosition = 0;
    /**
     * Remembers across onStop and onStart whether playback should resume on its own.
     */
    public boolean wasPlaying = false;
    public TouchImageView coverView;
    public VideoControlPanel controlPanel;

    /**
     * Reposts itself every 100 ms and scales progress to 0..10000, so 30000 ms of a 120000 ms
     * track gives 2500. It returns without reposting when the duration is not positive, which ends
     * the loop.
     */
    public final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            int pos = mediaPlayer.getCurrentPosition();
            int dur = mediaPlayer.getDuration();
            if (dur <= 0)
                return;
            controlPanel.setPos((int)(((double)pos / dur) * 10000));
            controlPanel.setPosMillis((int)pos);
            handler.postDelayed(progressUpdater, 100);
        }
    };

    /**
     * Takes the folder part of the path, trying '/' and then '\', and loads _preview.jpg from it,
     * so books/b1/track.mp3 gives books/b1/_preview.jpg. A path with no separator, or with one
     * only at index 0, sets no image.
     */
    public final void loadCoverImage(String file)
    {
        int pos = file.lastIndexOf("/");
        if (pos <= 0)
            pos = file.lastIndexOf("\\");
        if (pos <= 0)
            return;
        String folder = file.substring(0, pos);

        String wwwFile = folder + "/_preview.jpg";
        File coverFile = new File(App.downloadManager.getFolder(), wwwFile);

        Bitmap coverImage = DensityUtil.loadBitmap(coverFile);

        coverView.setImageBitmap(coverImage);
    }

    public final void setPlayState(int state) {
        // Values outside 0..2 are ignored. State 1 posts the updater, while 0 and 2 remove it. State
        // 1 removes it before posting, so it is never posted twice by this method.
        if(state >= 0 && state <= 2)  {
            playState = state;
            switch(state)  {
                case 0:
                    handler.removeCallbacks(progressUpdater);
                    break;
                case 2:
                    controlPanel.toggleButton.setImageResource(R.drawable.btn_play);
                    controlPanel.toggleButton.setTag(R.attr.control_tag_play_pause, false);
                    handler.removeCallbacks(progressUpdater);
                    break;
                case 1:
                    controlPanel.toggleButton.setImageResource(R.drawable.btn_pause);
                    controlPanel.toggleButton.setTag(R.attr.control_tag_play_pause, true);
                    handler.removeCallbacks(progressUpdater);
                    handler.post(progressUpdater);
                    break;
            }
        }
    }

    @Override  public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audio_player);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        TextView tvTitle = findViewById(R.id.tvTitle);
        tvTitle.setText(getIntent().getStringExtra("title"));

        coverView = (TouchImageView)findViewById(R.id.cover);
        coverView.setInteractive(false);
        coverView.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                finish();
            }
        });

        controlPanel = findViewById(R.id.videoControl);
        controlPanel.setListener(new VideoControlPanel.ControlListener() {
            @Override public void onSeek(int pos) {
                int dur = mediaPlayer.getDuration();
                if (dur <= 0)
                    return;
                // Maps the panel's 0..10000 scale back to milliseconds, so position 2500 on a
                // 120000 ms track gives 30000.
                seekPosition = (int)((dur / 10000.0) * pos);
                mediaPlayer.seekTo(seekPosition);
                controlPanel.setPosMillis(seekPosition);
            }

            @Override public void onPauseRequested() {
                pausePlayback();
            }
            @Override public void onPlayRequested() {
                resumePlayback();
            }
            @Override public void onToggleRequested() {
                // Any state other than 1, whether 0 or 2, counts as paused, so the toggle resumes
                // playback.
                if (playState == 1)
                    pausePlayback();
                else
                    resumePlayback();
            }
        });

        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(new PreparedListener());
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            // Sets state 2 and resets the bar to 0 before the activity closes.
            @Override public void onCompletion(MediaPlayer mediaPlayer) {
                setPlayState(2);
                controlPanel.setPos(0);
                finish();
            }
        });

        String file = getIntent().getStringExtra("file");

        try {
            seekPosition = 0;
            // reset puts the player into the idle state that setDataSource requires.
            mediaPlayer.reset();

            File cacheFile = new File(App.downloadManager.getFolder(), file);
            mediaPlayer.setDataSource(this, Uri.fromFile(cacheFile));

            // A synchronous prepare returns only when the file is ready, so getDuration on the
            // next line returns a valid value.
            mediaPlayer.prepare();

            controlPanel.setDurMillis(mediaPlayer.getDuration());

            // The updater is posted to the main looper, so it first runs after onCreate returns,
            // by which time start has been called.
            setPlayState(1);

            mediaPlayer.start();
            mediaPlayer.seekTo(0);

            // load cover picture
            loadCoverImage(file);
        }
        catch (Exception e) {
            // A failure in the steps above is only printed, and the activity stays open without
            // playback.
            e.printStackTrace();
        }
    }

    /**
     * Reads the position before pausing so that resumePlayback returns to the same point; the
     * isPlaying check means pause is only called on a running player.
     */
    public final void pausePlayback() {
        setPlayState(2);

        seekPosition = mediaPlayer.getCurrentPosition();

        if (mediaPlayer.isPlaying())
            mediaPlayer.pause();
    }

    /**
     * start resumes the player, then seekTo moves it to seekPosition, which differs from where it
     * stopped after a user seek.
     */
    public final void resumePlayback() {
        setPlayState(1);

        mediaPlayer.start();
        mediaPlayer.seekTo(seekPosition);
    }

    @Override public final boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home: {
                onBackPressed();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public final void onStart() {
        super.onStart();
        if (wasPlaying) {
            resumePlayback();
        }
    }

    @Override
    public final void onStop() {
        // Captured before pausePlayback sets state 2, which would otherwise make this always
        // false.
        wasPlaying = (playState == 1);
        pausePlayback();
        super.onStop();
    }

    @Override
    public final void onDestroy() {
        // After release the player must not be used again.
        mediaPlayer.release();
        super.onDestroy();
    }
}
