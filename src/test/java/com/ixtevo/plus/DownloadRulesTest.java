/*
 * Checks the download manager's rules without the UI: how file size and stored stamp set a file's
 * status, queue merging, the limit of two concurrent downloads, folder-bounded cancelling, a real
 * download, size formatting, BookStore paths and stamps, and which files parseBook lists.
 */
package com.ixtevo.plus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import app.task.BookStore;

@RunWith(RobolectricTestRunner.class)
public class DownloadRulesTest {

    @Rule
    public final AppDriver.ServerRule serverRule = new AppDriver.ServerRule();

    private final DownloadManager manager = App.downloadManager;

    @Test
    public void enqueueAndStatus_followFileSizeAndStamp() throws Exception {
        File file = manager.fileFor("B1/a.mp3");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[10]);
        // A file of the right size with no stored stamp counts as stale, status 3. Storing the
        // matching stamp makes it complete, status 2.
        assertEquals(3, manager.checkStatus("B1/a.mp3", 7, 10));
        App.bookStore.putStamp("B1", "a.mp3", 7);
        assertEquals(2, manager.checkStatus("B1/a.mp3", 7, 10));
        // enqueue refuses a file that is already complete.
        assertFalse(manager.enqueue("B1/a.mp3", 7, 10, null));
        assertEquals(3, manager.checkStatus("B1/a.mp3", 7, 11));
        assertEquals(0, manager.checkStatus("B1/b.mp3", 7, 10));

        manager.paused = true;
        assertTrue(manager.enqueue("B1/a.mp3", 8, 10, "t"));
        // Enqueuing the same path twice keeps one queue entry, and both calls still return true.
        assertTrue(manager.enqueue("B1/a.mp3", 8, 10, "t"));
        assertEquals(1, manager.queue.size());
        assertEquals(1, manager.getStatus("B1/a.mp3"));
        assertEquals("t", manager.getTitle("B1/a.mp3"));
    }

    @Test
    public void twoAtATime_cancelBelowAFolder() throws Exception {
        for (String path : new String[]{"B100/A01.jpg", "B100/A02.mp3", "B10/x.jpg"}) {
            manager.enqueue(path, 1, 1, null);
        }
        // At most two downloads run at once; the third waits in the queue.
        assertEquals(2, manager.activeRequests.size());
        assertEquals(1, manager.queue.size());
        // "B10" cancels the queued B10/x.jpg but not the running B100 files, so the prefix matches
        // whole folder names only.
        manager.cancelDownloads("B10");
        assertTrue(manager.queue.isEmpty());
        assertEquals(2, manager.activeRequests.size());
        manager.cancelDownloads("B100/");
        assertTrue(manager.activeRequests.isEmpty());
    }

    @Test
    public void download_storesFileAndItsStamp() throws Exception {
        manager.enqueue("B300/A04.pdf", 42, 1, null);
        assertTrue(AppDriver.runUntil(() -> manager.getStatus("B300/A04.pdf") == 2));
        assertEquals(new File("stubs/data/content_v2/B300/A04.pdf").length(), manager.fileFor("B300/A04.pdf").length());
        assertFalse(new File(manager.fileFor("B300/A04.pdf").getPath() + ".pending").exists());
        assertEquals(42, App.bookStore.getStamp("B300", "A04.pdf"));
    }

    @Test
    public void formatSize_dividesBy1024UpToTB() {
        // Units change at 1024: 1023 stays in bytes, while 1536 / 1024 gives 1.50 KB.
        assertEquals("1023.00 Bytes", manager.formatSize(1023));
        assertEquals("1.50 KB", manager.formatSize(1536));
        // 2L << 50 is 2^51 bytes, and TB is the last unit, so 2^51 / 2^40 gives 2048.00 TB.
        assertEquals("2048.00 TB", manager.formatSize(2L << 50));
    }

    @Test
    public void bookStore_splitsPathsAndKeepsStamps() {
        assertArrayEquals(new String[]{"a/b", "c.mp3"}, BookStore.splitPath("a/b/c.mp3"));
        assertArrayEquals(new String[]{"/", "init"}, BookStore.splitPath("init"));
        BookStore store = App.bookStore;
        assertEquals(0, store.getStamp("a/b", "c.mp3"));
        store.putStamp("a/b", "c.mp3", 5);
        // The second putStamp replaces the first.
        store.putStamp("a/b", "c.mp3", 6);
        assertEquals(6, store.getStamp("a/b/c.mp3"));
        assertEquals(store.getPathId("a/b"), store.getPathId("a/b"));
        assertTrue(store.getPathId("a/b") != store.getPathId("a/c"));
    }

    @Test
    public void parseBook_keepsListableFilesSortedByName() throws Exception {
        BookActivity book = Robolectric.buildActivity(BookActivity.class, new Intent().putExtra("dir", "X")).setup().get();
        // The kept rows are b.MP3, B.jpg and a.b.pdf. Dropped are the underscore files, noext with
        // no extension, and .hidden with an empty name.
        book.parseBook(new JSONObject("{\"group\": \"1\", \"title\": \"T\", \"media\": {},"
                + "\"files\": [\"b.MP3\", \"_preview.jpg\", \"_impressum.pdf\", \"noext\", \".hidden\", \"B.jpg\", \"a.b.pdf\"],"
                + "\"stamps\": [1, 2, 3, 4, 5, 6, 7], \"sizes\": [11, 12, 13, 14, 15, 16, 17]}"));
        assertEquals(3, book.books.size());
        // Names sort by code point, so "B" < "a.b" < "b". The extension is lower-cased, and the
        // size comes from the same array index, 11 for b.MP3.
        assertEquals("B", book.books.get(0).name);
        assertEquals("a.b", book.books.get(1).name);
        assertEquals("mp3", book.books.get(2).extension);
        assertEquals(Integer.valueOf(11), book.books.get(2).size);
        // _impressum.pdf is kept apart from the rows, with its stamp 3 from position 2.
        assertEquals(Integer.valueOf(3), book.impressum.stamp);

        book.parseBook(new JSONObject("{\"group\": \"x\", \"title\": \"U\", \"media\": {}, \"files\": [], \"stamps\": [], \"sizes\": []}"));
        // The second reply, with a non-numeric group and no files, leaves the earlier title in
        // place.
        assertEquals("T", book.titleView.getText().toString());
    }
}
