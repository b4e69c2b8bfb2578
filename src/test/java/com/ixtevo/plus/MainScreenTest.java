/*
 * Drives the main screen under Robolectric against the server that the rule starts. setUp marks
 * the network available, builds the splash activity and follows two activity starts to reach the
 * MainActivity that every test uses. The helper page reads the HTML last loaded into the index
 * fragment's web view. The helper tap passes a made-up main-frame GET request to that web view's
 * client, and nextIntent waits for the next started activity. State such as App.ownedBooks,
 * App.index, App.networkAvailable and App.downloadManager is static on App, so the tests change it
 * directly and then check the list page, covers, drawer, dialogs, link handling and index order.
 */
package com.ixtevo.plus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.ImageButton;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * failedCover_clearsImage stops this rule's server and stores a new one, so code must read
     * serverRule.server afresh rather than keep an earlier reference.
     */
    @Rule
    public final AppDriver.ServerRule serverRule = new AppDriver.ServerRule();

    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        // Must come before the splash is built, since the start path shows a connection alert
        // instead of loading when there is no network (see StartupTest).
        AppDriver.networkAvailable();
        Robolectric.buildActivity(SplashActivity.class).setup();
        // The first follow leaves the splash for the next activity, and the second reaches the
        // main screen, as the cast requires.
        AppDriver.follow();
        main = (MainActivity) AppDriver.follow();
    }

    private String page() {
        // Each refresh of the list passes a new string to loadDataWithBaseURL, so
        // refreshBookList_filtersByTabAndQuery can compare identities to see that no reload
        // happened.
        return shadowOf(main.indexFragment.webView).getLastLoadDataWithBaseURL().data;
    }

    private boolean tap(String url) {
        WebView webView = main.indexFragment.webView;
        // Shaped as a user's tap would be: main frame, with a gesture, not a redirect, GET and no
        // headers; only the url varies.
        WebResourceRequest request = new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
        // True means the app handled the url itself and the web view must not load it.
        return shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, request);
    }

    private static Intent nextIntent() throws InterruptedException {
        // Waits until AppDriver reports a start, then pops it from the application's shadow, so
        // each call consumes one start and a second call waits for the next one.
        AppDriver.runUntil(() -> AppDriver.nextStarted() != null);
        return shadowOf(App.instance).getNextStartedActivity();
    }

    @Test
    public void bookPage_listsGroupsCoversAndBanner_andPushesDownloadedImages() throws Exception {
        String page = page();
        // Group headings appear in this order: New, then Language courses, then Readers.
        assertTrue(page.indexOf(">New<") < page.indexOf(">Language courses<"));
        assertTrue(page.indexOf(">Language courses<") < page.indexOf(">Readers<"));
        // Every cover starts as the loading image, and the first entry of group 0 also carries the
        // new-marker image.
        assertTrue(page.contains("id=group-0-0 class=cover src='loading.gif' /><img src='0.png' class=neu-img />"));
        assertTrue(page.contains("id=group-1-1 class=cover"));
        assertTrue(page.contains("id=banner-01 class=banner-img"));
        assertTrue(page.endsWith("</body></html>"));
        // Downloads stay paused while the page loads, and onPageFinished below resumes them.
        assertTrue(App.downloadManager.paused);

        WebView webView = main.indexFragment.webView;
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "file:///android_asset/html/");
        assertFalse(App.downloadManager.paused);
        // Empty queue and no active requests means every cover has either finished or failed.
        AppDriver.runUntil(() -> App.downloadManager.queue.isEmpty() && App.downloadManager.activeRequests.isEmpty());
        assertTrue(App.downloadManager.fileFor("B300/_preview.jpg").exists());
        String script = shadowOf(webView).getLastEvaluatedJavascript();
        // The last script passes setImage a local file url for a downloaded cover.
        assertTrue(script, script.startsWith("setImage('") && script.contains("file://"));

        // A main screen made and closed again, as on rotation, leaves no listener behind.
        int listeners = App.downloadManager.listeners.size();
        Robolectric.buildActivity(MainActivity.class).setup().destroy();
        assertEquals(listeners, App.downloadManager.listeners.size());
    }

    @Test
    public void failedCover_clearsImage() throws Exception {
        WebView webView = main.indexFragment.webView;
        // With the server stopped, every cover download fails.
        serverRule.server.stop();
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "file:///android_asset/html/");
        AppDriver.runUntil(() -> App.downloadManager.queue.isEmpty() && App.downloadManager.activeRequests.isEmpty());
        // A failed cover gives a setImage call whose last argument is empty, which clears the
        // image.
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().endsWith("', '');"));
        // Puts a running server back into the rule's field for whatever follows this test.
        serverRule.server = AppDriver.startServer();
    }

    @Test
    public void tabsAndSearch_filterTheBooks() throws Exception {
        // Tab 1 lists owned books only (see refreshBookList_filtersByTabAndQuery); none are owned
        // yet, so the empty notice shows and search is hidden.
        main.tabLayout.getTabAt(1).select();
        assertTrue(page().contains(main.getString(R.string.index_empty)));
        assertEquals(View.INVISIBLE, main.searchView.getVisibility());

        main.tabLayout.getTabAt(0).select();
        // The query is set with submit false while the view has focus, then focus is cleared;
        // searchQuery keeps the text as typed, in upper case.
        main.searchView.setIconified(false);
        main.searchView.requestFocus();
        main.searchView.setQuery("SPANISH", false);
        main.searchView.clearFocus();
        assertEquals("SPANISH", main.searchQuery);
        // SPANISH keeps entry 1 of group 1 and drops entry 0 of that group and the whole Readers
        // group.
        assertTrue(page().contains("id=group-1-1 class=cover"));
        assertFalse(page().contains("id=group-1-0 class=cover"));
        assertFalse(page().contains(">Readers<"));
    }

    @Test
    public void refreshBookList_filtersByTabAndQuery() {
        App.ownedBooks.add("B300");
        // On tab 1 the query is ignored, and only the owned B300 is listed, as entry 0 of group 2.
        MainActivity.refreshBookList(main, 1, "ignored on this tab");
        assertTrue(page().contains("id=group-2-0 class=cover"));
        assertFalse(page().contains("id=group-1-"));
        assertEquals(View.INVISIBLE, main.searchView.getVisibility());

        // On tab 0 the query filters: "little" keeps group 2's first entry and removes the New
        // section.
        MainActivity.refreshBookList(main, 0, "little");
        assertTrue(page().contains("id=group-2-0 class=cover"));
        assertFalse(page().contains(">New<"));

        String before = page();
        MainActivity.refreshBookList(main, 0, "little");
        // The same tab and query give the very same page string, so the list was not loaded again.
        assertTrue(before == page());
        MainActivity.refreshBookList(main, 0, "no such book");
        // With no match, the empty notice is shown in a centred block.
        assertTrue(page().contains("class=fullcentered>" + main.getString(R.string.index_empty)));
    }

    @Test
    public void drawer_opensClosesAndItsButtonsWork() throws Exception {
        ViewGroup toolbar = main.findViewById(R.id.toolbar);
        View navButton = null;
        // The toolbar's navigation toggle is its ImageButton child; if there are several, the last
        // one found is used.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                navButton = toolbar.getChildAt(i);
            }
        }
        // The same button opens a closed drawer and closes an open one.
        navButton.performClick();
        assertTrue(main.drawerLayout.isOpen());
        navButton.performClick();
        assertFalse(main.drawerLayout.isOpen());

        main.drawerLayout.open();
        main.findViewById(R.id.btnNewsletter).performClick();
        assertEquals("https://www.publisher.example/content/newsletter/", nextIntent().getDataString());
        // After a link is opened the drawer closes by itself after a delay; runUntil reports
        // whether that happened.
        assertTrue(nextIntentAfterDelayCloses());
        main.findViewById(R.id.btnDatenschutz).performClick();
        assertTrue(nextIntent().getDataString().contains("datenschutz"));
        main.findViewById(R.id.btnInfo).performClick();
        Intent info = nextIntent();
        // Info opens the PDF viewer with a file path in the "file" extra.
        assertEquals(PDFViewerActivity.class.getName(), info.getComponent().getClassName());
        assertEquals("impressum/impressum.pdf", info.getStringExtra("file"));

        main.findViewById(R.id.btnReload).performClick();
        Intent reload = nextIntent();
        assertEquals(InitActivity.class.getName(), reload.getComponent().getClassName());
        // Reload starts InitActivity with FLAG_ACTIVITY_CLEAR_TASK, so it replaces the whole
        // current task.
        assertTrue((reload.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);

        // Without network, Reload shows the no-connection alert instead of starting anything.
        App.networkAvailable = false;
        main.findViewById(R.id.btnReload).performClick();
        AlertDialog alert = AppDriver.alert();
        assertEquals(main.getString(R.string.app_alert_msg_noconnection), shadowOf(alert).getMessage().toString());
    }

    private boolean nextIntentAfterDelayCloses() throws InterruptedException {
        return AppDriver.runUntil(() -> !main.drawerLayout.isOpen());
    }

    @Test
    public void whatsNew_showsOncePerVersion() throws Exception {
        // The first main screen shows the what's-new dialog; once it is dismissed, a later main
        // screen shows none, so the fact that it was shown outlives the activity.
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.app_whats_new_title), shadowOf(alert).getTitle().toString());
        alert.dismiss();
        Robolectric.buildActivity(MainActivity.class).setup();
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    private static AlertDialog launchMain() {
        // Resets the shadow so that an older dialog isn't taken for one this launch showed;
        // returns null when no dialog is showing.
        ShadowAlertDialog.reset();
        Robolectric.buildActivity(MainActivity.class).setup();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        return alert != null && alert.isShowing() ? alert : null;
    }

    @Test
    public void ratingPrompt_afterThreeDaysFromFifthLaunchEverySecond() throws Exception {
        // The first launch was the start's; four more make five launches.
        for (int launch = 2; launch <= 5; launch++) {
            // Launches two to five show nothing, since five launches are reached only with the
            // last of them.
            assertNull(launchMain());
        }
        // Launch six shows nothing: there are enough launches, but three days have not passed yet.
        assertNull(launchMain());
        // Three days pass: the first launch the prompt recorded lies three days back.
        SharedPreferences rater = App.instance.getSharedPreferences("AppRater", Context.MODE_PRIVATE);
        // Moves the stored first-launch time three days back, so the day condition holds without
        // waiting.
        rater.edit().putLong("days", rater.getLong("days", 0) - TimeUnit.DAYS.toMillis(3)).apply();
        // Launch seven shows nothing and launch eight shows the prompt: from then on it
        // alternates, appearing on every second launch.
        assertNull(launchMain());
        AlertDialog prompt = launchMain();
        assertNotNull(prompt);
        assertEquals(main.getString(R.string.AppRaterTitle), shadowOf(prompt).getTitle().toString());
        // Not now closes the dialog and the counting goes on, so launch nine is quiet and launch
        // ten prompts again.
        prompt.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        AlertDialog notNow = prompt;
        assertTrue(AppDriver.runUntil(() -> !notNow.isShowing()));
        assertNull(launchMain());

        prompt = launchMain();
        // Rate opens a market details link for the app's package.
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("market://details?id=com.ixtevo.plus", nextIntent().getDataString());

        assertNull(launchMain());
        // Launch twelve prompts, and "never" sets the stored show flag to false, after which no
        // launch prompts.
        launchMain().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertTrue(AppDriver.runUntil(() -> !rater.getBoolean("show", true)));
        assertNull(launchMain());
        assertNull(launchMain());
    }

    @Test
    public void tappingCovers_opensBookOrCheck_bannerAndLinks() throws Exception {
        // A cover of a book that isn't owned opens CodeActivity with the book's dir; the client
        // returns true because it handles the engine link itself.
        assertTrue(tap("engine://showbook,group-1-1"));
        Intent check = nextIntent();
        assertEquals(CodeActivity.class.getName(), check.getComponent().getClassName());
        assertEquals("B200", check.getStringExtra("dir"));

        // Tapped right after the previous tap, this cover starts nothing.
        tap("engine://showbook,group-2-0");
        assertNull(AppDriver.nextStarted());

        // Under Robolectric, sleep advances the shadow clock by a second, and the empty runUntil
        // lets queued work run before the next tap.
        SystemClock.sleep(1000);
        AppDriver.runUntil(() -> true);
        App.ownedBooks.add("B300");
        // Once B300 is owned, the same cover opens BookActivity for it.
        tap("engine://showbook,group-2-0");
        Intent book = nextIntent();
        assertEquals(BookActivity.class.getName(), book.getComponent().getClassName());
        assertEquals("B300", book.getStringExtra("dir"));

        ArrayList<String> opened = new ArrayList<>();
        // Each tap gets a second of clock first: the banner opens the shop link, https and mailto
        // links open as given, and an ftp link opens nothing.
        for (String url : new String[]{"engine://banner", "https://a.example/", "mailto:x@a.example", "ftp://a.example/"}) {
            SystemClock.sleep(1000);
            AppDriver.runUntil(() -> true);
            tap(url);
            Intent intent = shadowOf(App.instance).getNextStartedActivity();
            opened.add(intent == null ? null : intent.getDataString());
        }
        assertEquals("https://www.publisher.example/shop", opened.get(0));
        assertEquals("https://a.example/", opened.get(1));
        assertEquals("mailto:x@a.example", opened.get(2));
        assertNull(opened.get(3));
    }

    @Test
    public void index_sortsByGroupThenTitle_rangesFindEntries() throws Exception {
        InitActivity init = Robolectric.buildActivity(InitActivity.class).create().get();
        // Feeds an init reply straight to the response handler: groups 3 and 5, four entry objects
        // and a bare 7, which is skipped because only four entries are kept; d4 has no title.
        new app.task.InitResponseHandler(init, init).onResult(new org.json.JSONObject("{\"groups\": {\"3\": \"C\", \"5\": \"E\"},"
                + "\"index\": [{\"dir\": \"d1\", \"group\": 5, \"title\": \"beta\", \"stamp\": 1, \"size\": 2},"
                + "{\"dir\": \"d2\", \"group\": 3, \"title\": \"Zulu\", \"stamp\": 1, \"size\": 2, \"new\": 1},"
                + "{\"dir\": \"d3\", \"group\": 5, \"title\": \"Alpha\", \"stamp\": 1, \"size\": 2},"
                + "{\"dir\": \"d4\", \"group\": 5, \"stamp\": 1, \"size\": 2}, 7]}"));
        BookIndex index = App.index;
        assertEquals(4, index.entries.size());
        // Group 0 holds the entries marked new, here only d2, which is also the first entry of
        // group 3.
        assertEquals("d2", index.getEntry(0, 0).dir);
        assertEquals("d2", index.getEntry(3, 0).dir);
        // Group 5's range starts at index 2 of the sorted entries and holds Alpha (d3) then beta
        // (d1).
        assertEquals("d3", index.getEntry(5, 0).dir);
        assertEquals("d1", index.getEntry(5, 1).dir);
        assertEquals(2, index.groupRanges.get(5).start);
        // An index past the range, a negative index or a group without entries gives null.
        assertNull(index.getEntry(5, 2));
        assertNull(index.getEntry(5, -1));
        assertNull(index.getEntry(4, 0));
        assertTrue(index.getEntry(0, 0).isNew && !index.getEntry(5, 0).isNew);
        // The comparator puts d3 before d1, which matches the stored order.
        assertTrue(new EntryComparator().compare(index.getEntry(5, 0), index.getEntry(5, 1)) < 0);
    }
}
