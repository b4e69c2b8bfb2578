/*
 * Checks the file viewers for one sample book. Covered are PDF, zoomable image, audio, video and
 * an embedded stream page, plus PDF link rules, seek scaling, play states and time formatting.
 * Before each test the samples are copied into the download folder under B100, and the media
 * player shadow is told the mp3's length. open builds a viewer with the same file and title extras
 * every time. touch, tap, doubleTap, drag and pinch build touch events and advance the paused main
 * looper, so all timing here runs on the looper's clock, not in real time.
 */
package com.ixtevo.plus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import AIM.widget.TouchImageView;

import com.github.barteksc.pdfviewer.model.LinkTapEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ViewersTest {

    @Before
    public void copySamples() throws Exception {
        // The viewers resolve the "file" extra against the download folder, so the samples must
        // sit there under the book's dir.
        File dir = new File(App.downloadManager.getFolder(), "B100");
        dir.mkdirs();
        for (String name : new String[] {"A01.jpg", "A02.mp3", "A03.mp4", "A04.pdf", "_preview.jpg"}) {
            // Source paths are relative to the working directory the tests run in.
            Files.copy(new File("stubs/data/content_v2/B100", name).toPath(), new File(dir, name).toPath());
        }
        // The device's media player knows the mp3 as 2 minutes long.
        DataSource mp3 = DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.fromFile(new File(dir, "A02.mp3")));
        // 120000 ms long, with a preparation delay of 0.
        ShadowMediaPlayer.addMediaInfo(mp3, new ShadowMediaPlayer.MediaInfo(120000, 0));
    }

    /** Opens the viewer with the extras BookActivity.openBookFile gives. */
    private static <T extends Activity> ActivityController<T> open(Class<T> type, String file) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), type);
        // The path is relative to the download folder: book dir, then file name.
        intent.putExtra("file", "B100/" + file);
        intent.putExtra("title", file);
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** The device's video view reports the video prepared, 2 minutes long. */
    private static void prepared(VideoPlayerActivity a) {
        shadowOf(a.videoView).setDuration(120000);
        // Calls the listener the activity registered; it receives null for the player.
        shadowOf(a.videoView).getOnPreparedListener().onPrepared(null);
    }

    private static void idle(long ms) {
        // Advances the paused main looper's clock by ms and runs every task that is due by then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static String text(TextView v) {
        return v.getText().toString();
    }

    private static int top(View v) {
        // The bars are hidden by a negative top margin, so the tests read the margin, not the
        // visibility.
        return ((ViewGroup.MarginLayoutParams) v.getLayoutParams()).topMargin;
    }

    /**
     * Shared so that every event of one gesture carries the time of its ACTION_DOWN.
     */
    private static long downTime;

    /** One touch event with a finger at (x, 5) for each x. */
    private static void touch(View v, int action, float... x) {
        int n = x.length;
        MotionEvent.PointerProperties[] p = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] c = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            p[i] = new MotionEvent.PointerProperties();
            p[i].id = i;
            c[i] = new MotionEvent.PointerCoords();
            c[i].x = x[i];
            c[i].y = 5;
        }
        if (action == MotionEvent.ACTION_DOWN) downTime = SystemClock.uptimeMillis();
        // Pointer ids equal their indexes; meta state, buttons, device, edge flags, source and
        // flags are 0, and the precisions are 1.
        v.dispatchTouchEvent(MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, n, p, c, 0, 0, 1, 1, 0, 0, 0, 0));
        // Each event advances the clock by 20 ms.
        idle(20);
    }

    private static void tap(View v, float x, long thenIdle) {
        touch(v, MotionEvent.ACTION_DOWN, x);
        touch(v, MotionEvent.ACTION_UP, x);
        idle(thenIdle);
    }

    private static void doubleTap(View v) {
        // The second tap follows 60 ms after the first, well inside the platform's double-tap
        // timeout; the final 500 ms lets any zoom animation finish.
        tap(v, 50, 60);
        tap(v, 50, 500);
    }

    private static void drag(View v, float dx) {
        touch(v, MotionEvent.ACTION_DOWN, 50);
        // Four moves of dx/4 each; for dx = -20 the finger goes to 45, 40, 35 and 30.
        for (int i = 1; i <= 4; i++) touch(v, MotionEvent.ACTION_MOVE, 50 + dx * i / 4);
        touch(v, MotionEvent.ACTION_UP, 50 + dx);
        idle(500);
    }

    /** One finger rests at x = 50, the other moves by dx from x2. */
    private static void pinch(View v, float x2, float dx) {
        // Puts pointer index 1 into the action's index bits, so the pointer down and up events
        // refer to the second finger.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        touch(v, MotionEvent.ACTION_DOWN, 50);
        touch(v, MotionEvent.ACTION_POINTER_DOWN | second, 50, x2);
        // Five moves of dx/5 each; for x2 = 250 and dx = 200 the finger ends at 450, so the span
        // grows from 200 to 400.
        for (int i = 1; i <= 5; i++) touch(v, MotionEvent.ACTION_MOVE, 50, x2 + dx * i / 5);
        touch(v, MotionEvent.ACTION_POINTER_UP | second, 50, x2 + dx);
        touch(v, MotionEvent.ACTION_UP, 50);
        idle(500);
    }

    private static TouchImageView image(ZoomImageActivity a) {
        // The pager's first child is a page whose first child is the image; updateMatrixValues is
        // called before currentScale and currentTransX are read.
        TouchImageView image = (TouchImageView) ((ViewGroup) a.pager.getChildAt(0)).getChildAt(0);
        image.updateMatrixValues();
        return image;
    }

    @Test
    public void pdf_showsTitleAndLoadsFileAtFirstPage() {
        PDFViewerActivity a = open(PDFViewerActivity.class, "A04.pdf").get();
        assertEquals("A04.pdf", text(a.findViewById(R.id.tvTitle)));
        assertEquals(2, a.pdfView.getPageCount());
        assertEquals(0, a.pdfView.getCurrentPage());
        // Alpha 1 means the view is fully shown once the file has loaded.
        assertEquals(1f, a.pdfView.getAlpha(), 0f);
    }

    /** On a 100 x 100 px screen the 80 x 60 image fits at 1.25 and zooms to 2 at most. */
    @Test
    @Config(qualifiers = "w100dp-h100dp")
    public void image_pagerShowsFile_doubleTapDragSwipePinch() {
        ZoomImageActivity a = open(ZoomImageActivity.class, "A01.jpg").get();
        View page = a.pager.getChildAt(0);
        assertEquals(1.25f, image(a).currentScale, 0.001f);
        doubleTap(a.pager);
        assertEquals(2f, image(a).currentScale, 0.001f);
        // At scale 2 the 80 px image is 160 px wide on the 100 px screen; zoomed about its centre,
        // it is shifted (160 - 100) / 2 = 30 px left.
        assertEquals(-30f, image(a).currentTransX, 0.5f);
        // The zoomed image can pan left: a drag pans it and the pager keeps the page.
        drag(a.pager, -20);
        assertTrue(image(a).currentTransX < -30f);
        assertSame(page, a.pager.getChildAt(0));
        // At its right edge it can't: the pager swipes, removing the page for a new one.
        drag(a.pager, -40);
        assertNull(page.getParent());
        // image(a) now reads the new page, which is shown at the fit scale.
        assertEquals(1.25f, image(a).currentScale, 0.001f);
        // Pinching out stops at 2, a double tap goes back, pinching in stops at 1.25.
        pinch(a.pager, 250, 200);
        assertEquals(2f, image(a).currentScale, 0.001f);
        doubleTap(a.pager);
        assertEquals(1.25f, image(a).currentScale, 0.001f);
        // Fingers 1000 px apart brought to 300 ask for a scale far below fit, which is held at
        // 1.25.
        pinch(a.pager, 1050, -700);
        assertEquals(1.25f, image(a).currentScale, 0.001f);
    }

    @Test
    public void audio_playsFileShowsTimesAndCover_toggle_stopStart_endFinishes_tapOnCoverFinishes() {
        ActivityController<AudioPlayerActivity> c = open(AudioPlayerActivity.class, "A02.mp3");
        AudioPlayerActivity a = c.get();
        assertEquals("A02.mp3", text(a.findViewById(R.id.tvTitle)));
        assertTrue(a.mediaPlayer.isPlaying());
        // The duration comes from the media info set in copySamples.
        assertEquals("02:00", text(a.controlPanel.durText));
        idle(30000);
        assertEquals("00:30", text(a.controlPanel.posText));
        // Progress is the position scaled to 10000: 30000 of 120000 ms gives 2500.
        assertEquals(2500, a.controlPanel.seekBar.getProgress());
        assertEquals(60, a.coverView.getDrawable().getIntrinsicWidth());
        tap(a.controlPanel.toggleButton, 5, 500);
        assertFalse(a.mediaPlayer.isPlaying());
        idle(10000);
        tap(a.controlPanel.toggleButton, 5, 500);
        assertTrue(a.mediaPlayer.isPlaying());
        // The 10 s spent paused don't move the position, which stays at about 30 s, within 1 s.
        assertEquals(30000, a.mediaPlayer.getCurrentPosition(), 1000);
        // Pause and stop halt playback; start and resume play again.
        c.pause().stop();
        assertFalse(a.mediaPlayer.isPlaying());
        c.start().resume();
        assertTrue(a.mediaPlayer.isPlaying());
        // 100 s more passes the 120 s end: the activity finishes and the progress is reset to 0.
        idle(100000);
        assertTrue(a.isFinishing());
        assertEquals(0, a.controlPanel.seekBar.getProgress());
        c.pause().stop().destroy();
        // After destroy, the shadow reports the player's state as END.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(a.mediaPlayer).getState());

        AudioPlayerActivity b = open(AudioPlayerActivity.class, "A02.mp3").get();
        // A tap on the cover closes the player.
        tap(b.coverView, 10, 500);
        assertTrue(b.isFinishing());
    }

    @Test
    public void video_playsOncePrepared_controlsHideAndComeBack_toggle_pauseResume_endFinishes() {
        ActivityController<VideoPlayerActivity> c = open(VideoPlayerActivity.class, "A03.mp4");
        VideoPlayerActivity a = c.get();
        // The video is given to the view by its path in the download folder.
        assertEquals(new File(App.downloadManager.getFolder(), "B100/A03.mp4").getPath(), shadowOf(a.videoView).getVideoPath());
        assertFalse(a.videoView.isPlaying());
        // A tap before the video is prepared asks to play, as the toggle's image says.
        tap(a.videoControl.toggleButton, 5, 500);
        prepared(a);
        assertEquals("A03.mp4", text(a.titleView));
        assertEquals("02:00", text(a.videoControl.durText));
        assertTrue(a.videoView.isPlaying());
        // After 3.5 s of playing, the top bar is moved up by its own height.
        idle(3500);
        assertEquals(-a.topBar.getHeight(), top(a.topBar));
        // A tap on the video brings the bars back.
        tap(a.videoView, 50, 500);
        assertEquals(0, top(a.topBar));
        tap(a.videoControl.toggleButton, 5, 500);
        assertFalse(a.videoView.isPlaying());
        tap(a.videoControl.toggleButton, 5, 500);
        assertTrue(a.videoView.isPlaying());
        // Pausing the activity pauses the video, and resuming it continues the video.
        c.pause();
        assertFalse(a.videoView.isPlaying());
        c.resume();
        assertTrue(a.videoView.isPlaying());
        // Completion finishes the activity.
        shadowOf(a.videoView).getOnCompletionListener().onCompletion(null);
        assertTrue(a.isFinishing());
    }

    @Test
    public void stream_loadsPageWithIds_bridgeHidesAndShowsTopBarAndFinishes() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SproutPlayerActivity.class);
        // The two ids go into the embed path of the page in this order.
        intent.putExtra("IDitem1", "4711");
        intent.putExtra("IDitem2", "0815");
        SproutPlayerActivity a = Robolectric.buildActivity(SproutPlayerActivity.class, intent).setup().get();
        ShadowWebView.LoadDataWithBaseURL page = shadowOf(a.webView).getLastLoadDataWithBaseURL();
        assertEquals("file:///android_asset/html/", page.baseUrl);
        assertTrue(page.data.contains("/embed/4711/0815\""));
        // The activity itself is registered as the JavaScript interface under this name; the test
        // calls play, pause and completed on it directly.
        assertSame(a, shadowOf(a.webView).getJavascriptInterface("IxtevoPlus"));
        a.play();
        idle(500);
        // Within 500 ms of play the top bar is hidden, and pause brings it back.
        assertEquals(-a.topBar.getHeight(), top(a.topBar));
        a.pause();
        idle(500);
        assertEquals(0, top(a.topBar));
        a.completed();
        idle(10);
        assertTrue(a.isFinishing());
    }

    @Test
    public void pdfLinkRules() {
        PDFViewerActivity a = open(PDFViewerActivity.class, "A04.pdf").get();
        // No viewer resolves the uri: nothing opens, the page stays.
        a.pdfView.onLinkTapped(new LinkTapEvent("https://www.publisher.example/a", 1));
        assertNull(shadowOf(a).getNextStartedActivity());
        assertEquals(0, a.pdfView.getCurrentPage());
        // Registers an activity that handles https views, so the uri now resolves.
        ComponentName browser = new ComponentName("org.example", "org.example.Browser");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("https");
        shadowOf(a.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(a.getPackageManager()).addIntentFilterForActivity(browser, filter);
        a.pdfView.onLinkTapped(new LinkTapEvent("https://www.publisher.example/a", null));
        assertEquals(Uri.parse("https://www.publisher.example/a"), shadowOf(a).getNextStartedActivity().getData());
        // A uri without a scheme gets https in front.
        a.pdfView.onLinkTapped(new LinkTapEvent("www.publisher.example/b", null));
        assertEquals(Uri.parse("https://www.publisher.example/b"), shadowOf(a).getNextStartedActivity().getData());
        // A link without a uri, or with an empty one, jumps to its page.
        a.pdfView.onLinkTapped(new LinkTapEvent(null, 1));
        assertEquals(1, a.pdfView.getCurrentPage());
        // An empty uri counts as none: page 0 is shown and nothing opens.
        a.pdfView.onLinkTapped(new LinkTapEvent("", 0));
        assertNull(shadowOf(a).getNextStartedActivity());
        assertEquals(0, a.pdfView.getCurrentPage());
    }

    @Test
    public void positionAndSeekScaleTo10000() {
        AudioPlayerActivity audio = open(AudioPlayerActivity.class, "A02.mp3").get();
        SeekBar bar = audio.controlPanel.seekBar;
        SeekBar.OnSeekBarChangeListener seek = shadowOf(bar).getOnSeekBarChangeListener();
        // 2500 of 10000 seeks to 2500 * 120000 / 10000 = 30000 ms.
        seek.onProgressChanged(bar, 2500, true);
        idle(0);
        assertEquals(30000, audio.mediaPlayer.getCurrentPosition());
        assertEquals("00:30", text(audio.controlPanel.posText));
        // Only the user's moves seek.
        seek.onProgressChanged(bar, 5000, false);
        idle(0);
        assertEquals(30000, audio.mediaPlayer.getCurrentPosition());

        VideoPlayerActivity video = open(VideoPlayerActivity.class, "A03.mp4").get();
        bar = video.videoControl.seekBar;
        seek = shadowOf(bar).getOnSeekBarChangeListener();
        prepared(video);
        // 10000 seeks to the full 120000 ms.
        seek.onProgressChanged(bar, 10000, true);
        assertEquals(120000, video.videoView.getCurrentPosition());
        // Position updates: 30000 of 120000 ms is 2500.
        seek.onProgressChanged(bar, 2500, true);
        // The progress set by hand is overwritten by the next position update within 100 ms, which
        // works out 2500 again.
        bar.setProgress(0);
        idle(100);
        assertEquals(2500, bar.getProgress());
        assertEquals("00:30", text(video.videoControl.posText));
    }

    /** Playing: the pause image and tag true. */
    private static void assertToggle(ImageView toggle, boolean playing) {
        // Compares the drawable's resource id and the play flag stored in the toggle's tag.
        assertEquals(playing ? R.drawable.btn_pause : R.drawable.btn_play, shadowOf(toggle.getDrawable()).getCreatedFromResId());
        assertEquals(playing, toggle.getTag(R.attr.control_tag_play_pause));
    }

    @Test
    public void playStates() {
        AudioPlayerActivity audio = open(AudioPlayerActivity.class, "A02.mp3").get();
        SeekBar bar = audio.controlPanel.seekBar;
        // 2 and 0 stop the position updates that 1 starts (the player plays on here).
        audio.setPlayState(2);
        assertToggle(audio.controlPanel.toggleButton, false);
        int progress = bar.getProgress();
        idle(12000);
        assertEquals(progress, bar.getProgress());
        // 0 stops the updates as well, yet leaves the toggle showing pause as 1 set it.
        audio.setPlayState(1);
        audio.setPlayState(0);
        assertToggle(audio.controlPanel.toggleButton, true);
        idle(12000);
        assertEquals(progress, bar.getProgress());
        // Other values are ignored.
        audio.setPlayState(3);
        audio.setPlayState(-1);
        // 3 and -1 leave the state as 0 set it.
        assertEquals(0, audio.playState);

        VideoPlayerActivity video = open(VideoPlayerActivity.class, "A03.mp4").get();
        video.setPlaybackState(1);
        assertToggle(video.videoControl.toggleButton, true);
        // 2 and 0 also stop the hide timer that 1 starts.
        video.setPlaybackState(2);
        assertToggle(video.videoControl.toggleButton, false);
        // While the state is 2, 3.5 s pass without the hide timer firing.
        idle(3500);
        video.setPlaybackState(1);
        video.setPlaybackState(0);
        idle(3500);
        // 0 after 1 also stops the timer, so the controls are still visible after 3.5 s.
        assertTrue(video.controlsVisible);
    }

    @Test
    public void formatTime() {
        // A null attribute set is enough to build the panel for formatting.
        VideoControlPanel panel = new VideoControlPanel(RuntimeEnvironment.getApplication(), null);
        assertEquals("00:00", panel.formatTime(0));
        // Milliseconds round down to whole seconds, so 59999 ms shows as 00:59.
        assertEquals("00:59", panel.formatTime(59999));
        assertEquals("01:00", panel.formatTime(60000));
        // 754000 ms is 754 s, which is 12 minutes and 34 seconds.
        assertEquals("12:34", panel.formatTime(754000));
        // Minutes aren't capped at two digits: 6000000 ms is 100 minutes.
        assertEquals("100:00", panel.formatTime(6000000));
    }
}
