package com.ixtevo.plus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class BookScreenTest {

    @Rule
    public final AppDriver.ServerRule serverRule = new AppDriver.ServerRule();

    @Before
    public void setUp() throws Exception {
        AppDriver.networkAvailable();
    }

    /** Opens the book as the ownership check does, and waits for its file list. */
    private static BookActivity open(String dir) throws Exception {
        // The main screen has downloaded the book's cover into its folder.
        App.downloadManager.fileFor(dir).mkdirs();
        BookActivity book = Robolectric.buildActivity(BookActivity.class, new Intent().putExtra("dir", dir)).setup().get();
        // The adapter is set only once the file list has arrived, so a non-null adapter marks the
        // load as done.
        AppDriver.runUntil(() -> book.adapter != null);
        return book;
    }

    private static boolean idle() throws InterruptedException {
        return AppDriver.runUntil(() -> App.downloadManager.queue.isEmpty() && App.downloadManager.activeRequests.isEmpty());
    }

    private static BookActivity.BookItemViewHolder row(BookActivity book, int position) {
        // A null convert view makes a fresh row, and its holder is read from the view tag.
        return (BookActivity.BookItemViewHolder) book.adapter.getView(position, null, book.listView).getTag();
    }

    private static String started() throws InterruptedException {
        AppDriver.runUntil(() -> AppDriver.nextStarted() != null);
        Intent intent = shadowOf(App.instance).getNextStartedActivity();
        // getNextStartedActivity consumes the intent, so each call sees the next start.
        return intent.getComponent().getClassName() + " " + intent.getStringExtra("file");
    }

    @Test
    public void fileList_rowsFromTheServer_cachedFor15Minutes() throws Exception {
        BookActivity book = open("B100");
        assertEquals("English for Beginners", book.titleView.getText().toString());
        assertEquals(4, book.adapter.getCount());
        BookActivity.BookItemViewHolder video = row(book, 2);
        assertEquals("A03", video.titleView.getText().toString());
        assertEquals("Welcome video", video.descriptionView.getText().toString());
        // Row 2 is a video that streams instead of downloading, so its size text begins with
        // "Stream, ".
        assertTrue(video.sizeView.getText().toString().startsWith("Stream, "));
        assertEquals(View.VISIBLE, video.stateButton.getVisibility());
        // Loading the list also writes it to the _cache file inside the book folder.
        assertTrue(App.downloadManager.fileFor("B100/_cache").exists());

        // A fresh cache is used without the server; without network any cache is.
        serverRule.server.stop();
        assertEquals(4, open("B100").adapter.getCount());
        // Stamp 1 makes the cached list far older than 15 minutes, so only the missing network
        // lets it be used.
        App.bookStore.putStamp("B100", "_cache", 1);
        App.networkAvailable = false;
        assertEquals(4, open("B100").adapter.getCount());

        // B200 has no cache and there is no network, so the screen has no data and must say so.
        BookActivity none = Robolectric.buildActivity(BookActivity.class, new Intent().putExtra("dir", "B200")).setup().get();
        AlertDialog alert = AppDriver.alert();
        assertEquals(none.getString(R.string.app_alert_msg_nobookdata), shadowOf(alert).getMessage().toString());
        alert.dismiss();
        assertTrue(AppDriver.runUntil(none::isFinishing));
    }

    @Test
    public void tabsAndSearch_orderAndFilterRows() throws Exception {
        BookActivity book = open("B300");
        book.tabLayout.getTabAt(1).select();
        assertEquals("A02", book.adapter.getItem(0).name);  // "Audio book" comes first by title
        // Matching ignores case: "READ" leaves one row, and "a0" keeps all four rows.
        book.filterBooks(1, "READ");
        assertEquals(1, book.adapter.getCount());
        assertEquals("A04", book.adapter.getItem(0).name);
        // Tab 0 orders by name, so A01 comes first again.
        book.filterBooks(0, "a0");
        assertEquals(4, book.adapter.getCount());
        assertEquals("A01", book.adapter.getItem(0).name);
        book.filterBooks(0, "nothing");
        assertEquals(0, book.adapter.getCount());
    }

    @Test
    public void tabChosenWhileLoading_ordersTheRows() throws Exception {
        // The request waits behind a held task while the user picks the title tab.
        CountDownLatch hold = AppDriver.holdRequests();
        BookActivity book = Robolectric.buildActivity(BookActivity.class, new Intent().putExtra("dir", "B300")).setup().get();
        // The tab is chosen before any rows exist, so its order must be applied when the list
        // arrives.
        book.tabLayout.getTabAt(1).select();
        hold.countDown();
        AppDriver.runUntil(() -> book.adapter != null);
        assertEquals("A02", book.adapter.getItem(0).name);
    }

    @Test
    public void freeSpace_showsAvailableOfTotal() throws Exception {
        // Registers 2048 blocks in total, with 1024 free and 1024 available. At 4096-byte blocks
        // that is 8388608 bytes, shown as 8.00 MB, of which 4194304 bytes are available, shown as
        // 4.00 MB.
        ShadowStatFs.registerStats(App.downloadManager.getFolder(), 2048, 1024, 1024);
        BookActivity book = open("B200");
        assertEquals("Free: 4.00 MB of 8.00 MB", book.freeSpaceView.getText().toString());
    }

    @Test
    public void tappingRows_streamDownloadOpenAndCancel() throws Exception {
        BookActivity book = open("B100");
        // Row 2 streams: the player starts with two item ids, and no download is made.
        book.onItemClick(book.listView, null, 2, 2);
        Intent stream = shadowOf(App.instance).getNextStartedActivity();
        assertEquals(SproutPlayerActivity.class.getName(), stream.getComponent().getClassName());
        assertEquals("4d9b1c", stream.getStringExtra("IDitem1"));
        assertEquals("ab12ef", stream.getStringExtra("IDitem2"));

        book.onItemClick(book.listView, null, 0, 0);
        // Tapping a file that is not yet on disk downloads it, adds the book to downloadedBooks
        // and opens it.
        assertTrue(App.downloadedBooks.contains("B100"));
        assertEquals(ZoomImageActivity.class.getName() + " B100/A01.jpg", started());
        assertEquals(2, App.downloadManager.getStatus("B100/A01.jpg"));
        book.onItemClick(book.listView, null, 3, 3);
        assertEquals(PDFViewerActivity.class.getName() + " B100/A04.pdf", started());
        book.onItemClick(book.listView, null, 0, 0);
        // The second tap on row 0 opens the file that is already on disk.
        assertEquals(ZoomImageActivity.class.getName() + " B100/A01.jpg", started());

        // The state button downloads without opening; a tap on an active download cancels it.
        App.downloadManager.paused = true;
        row(book, 1).stateButton.performClick();
        // With the manager paused, the download stays queued at status 1.
        assertEquals(1, App.downloadManager.getStatus("B100/A02.mp3"));
        book.onItemClick(book.listView, null, 1, 1);
        // The tap on a queued row cancels it, leaving status 0.
        assertEquals(0, App.downloadManager.getStatus("B100/A02.mp3"));
    }

    @Test
    public void options_downloadAllCancelAllDeleteAll() throws Exception {
        BookActivity book = open("B200");
        book.findViewById(R.id.btnOptions).performClick();
        // The options screen is started for a result, and its result is handed back through
        // receiveResult below, as the device would do.
        Intent request = shadowOf(book).getNextStartedActivityForResult().intent;
        BookOptionsActivity options = Robolectric.buildActivity(BookOptionsActivity.class, request).setup().get();
        options.findViewById(R.id.btnDownloadAll).performClick();
        assertTrue(options.isFinishing());
        shadowOf(book).receiveResult(request, Activity.RESULT_OK, shadowOf(options).getResultIntent());
        assertTrue(idle());
        // Download all has finished every file, and each download stored its stamp.
        assertEquals(2, App.downloadManager.getStatus("B200/A04.pdf"));
        assertTrue(App.bookStore.getStamp("B200/A04.pdf") > 0);

        App.downloadManager.paused = true;
        // Actions 1 to 3 are download all, cancel all and delete all. While the manager is paused,
        // action 1 can only queue.
        book.onActivityResult(1, Activity.RESULT_OK, new Intent().putExtra("action", 1));
        App.downloadManager.fileFor("B200/A01.jpg").delete();
        App.bookStore.putStamp("B200", "A02.mp3", 1);
        // The stored stamp 1 no longer matches the list's stamp for A02.mp3, so the file counts as
        // stale, status 3.
        assertEquals(3, App.downloadManager.checkStatus("B200/A02.mp3", book.books.get(1).stamp, book.books.get(1).size));
        book.onActivityResult(1, Activity.RESULT_OK, new Intent().putExtra("action", 2));
        assertTrue(App.downloadManager.queue.isEmpty());
        App.downloadManager.paused = false;

        book.onActivityResult(1, Activity.RESULT_OK, new Intent().putExtra("action", 3));
        AlertDialog confirm = AppDriver.alert();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Confirming starts a separate activity that does the deletion, and follow creates it.
        AppDriver.runUntil(() -> AppDriver.nextStarted() != null);
        assertFalse(App.downloadedBooks.contains("B200"));
        Activity delete = AppDriver.follow();
        assertTrue(AppDriver.runUntil(delete::isFinishing));
        AppDriver.runUntil(() -> !App.downloadManager.fileFor("B200/A04.pdf").exists());
        assertFalse(App.downloadManager.fileFor("B200/A04.pdf").exists());
        assertEquals(0, App.bookStore.getStamp("B200/A04.pdf"));
        // Deleting all keeps the impressum file.
        assertTrue(App.downloadManager.fileFor("B200/_impressum.pdf").exists());
    }

    @Test
    public void impressum_enabledWhenThere_opensInPdfViewer() throws Exception {
        BookActivity book = open("B300");
        // The impressum downloads in the background, and the button is enabled once the file is
        // there.
        assertTrue(idle());
        AppDriver.runUntil(book.impressumButton::isEnabled);
        assertTrue(book.impressumButton.isEnabled());
        book.impressumButton.performClick();
        Intent intent = shadowOf(App.instance).getNextStartedActivity();
        assertEquals(PDFViewerActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("B300/_impressum.pdf", intent.getStringExtra("file"));
        assertEquals("The Little Reader - Impressum", intent.getStringExtra("title"));
    }
}
