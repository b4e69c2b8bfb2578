/*
 * Downloads files by relative path from a base URL into a local folder, at most two at a time, and
 * tells registered listeners about each step. enqueue and addToQueue append paths to a first-in
 * first-out queue. startNext moves the head into activeRequests and writes the response to a
 * temporary file, which is renamed to the final name on success. Each success, failure or cancel
 * frees the slot and calls startNext again, so the queue drains by itself. infos keeps each
 * download's stamp and title until it ends, and with a store the stamp is saved on success so
 * enqueue and checkStatus can later tell whether the local copy is current.
 */
package com.ixtevo.plus;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.loopj.android.http.RequestHandle;

import cz.msebera.android.httpclient.Header;

import app.task.BookStore;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

public final class DownloadManager {

    /**
     * Static, so all instances share one client, and each constructor call replaces it with a
     * newly configured one.
     */
    public static AsyncHttpClient client;

    public BookStore store;
    public String folder;
    /**
     * Remote files are fetched from this base joined to the relative path with a slash.
     */
    public String baseUrl = "https://appdata.vendor.example/content_v2";
    /**
     * Appended to a path to name the temporary file that a download writes to until it succeeds.
     */
    public String pendingSuffix;
    /**
     * Paths waiting for a free slot; startNext always takes index 0, so order is first in, first
     * out.
     */
    public ArrayList<String> queue;
    /**
     * Running downloads keyed by path; startNext keeps its size below two.
     */
    public HashMap<String, RequestHandle> activeRequests;
    /**
     * Stamp and title per path, kept from enqueue until the download succeeds, fails or is
     * cancelled.
     */
    public HashMap<String, DownloadInfo> infos;
    /**
     * A set, so adding the same listener twice has no effect; the order of notification is
     * unspecified.
     */
    public HashSet<DownloadListener> listeners;
    /**
     * While true, startNext starts nothing; after clearing it, queued paths move only on a later
     * startNext call.
     */
    public boolean paused;

    public interface DownloadListener {
        void onComplete(String path);

        void onFailure(String path);

        void onDeleted(String path);

        void onQueued(String path);

        void onStart(String path);

        void onProgress(String path, float progress);

        void onCancel(String path);
    }

    /**
     * Gives final no-op bodies to five callbacks, so subclasses implement only onComplete and
     * onFailure and cannot override the rest.
     */
    public abstract static class DownloadListenerAdapter implements DownloadListener {
        @Override
        public final void onQueued(String path) { }
        @Override
        public final void onDeleted(String path) { }
        @Override
        public final void onStart(String path) { }
        @Override
        public final void onProgress(String path, float progress) { }
        @Override
        public final void onCancel(String path) { }
    }

    public DownloadManager(String folder, BookStore store) {
        this.folder = folder;
        this.store = store;
        this.pendingSuffix = ".pending";
        this.queue = new ArrayList<>();
        this.activeRequests = new HashMap<>();
        this.infos = new HashMap<>();
        this.listeners = new HashSet<>();
        client = new AsyncHttpClient();
        client.setUserAgent("Acme Download Manager");
        // Up to five retries with 5000 ms between them; connect and response timeouts are 30 s
        // each, and two connections match the two-slot limit in startNext.
        client.setMaxRetriesAndTimeout(5, 5000);
        client.setConnectTimeout(30000);
        client.setResponseTimeout(30000);
        client.setMaxConnections(2);
        paused = false;
    }

    // Drops queued and cancels running downloads whose path lies below the given folder.
    public final void cancelDownloads(String prefix) {
        // Past this return the prefix must be non-empty, since the next check reads its last
        // character.
        if (queue.isEmpty() && activeRequests.isEmpty()) { return; }
        String separator = File.separator;
        // Ensures a trailing separator so sibling names do not match: a/b becomes a/b/, which
        // matches a/b/c.pdf but not a/bc.pdf.
        if (!prefix.substring(prefix.length() - 1).equals(separator)) {
            prefix = prefix + separator;
        }
        // Matches are collected and removed afterwards, because removing from queue while
        // iterating it would throw ConcurrentModificationException.
        ArrayList<String> removed = new ArrayList<>();
        for (String path : queue) {
            if (path.indexOf(prefix) == 0) {
                removed.add(path);
                infos.remove(path);
            }
        }
        queue.removeAll(removed);
        // Iterates a copy of the keys because entries are removed inside the loop.
        for (String path : new HashSet<>(activeRequests.keySet())) {
            if (path.indexOf(prefix) == 0) {
                // cancel(false) does not interrupt a thread that is already running the request.
                activeRequests.get(path).cancel(false);
                activeRequests.remove(path);
                infos.remove(path);
            }
        }
    }

    /**
     * Returns false only when the local file already matches both the expected size and the
     * stored stamp. Returns true when the path is queued or already pending. Without
     * a store, any path that is not pending is queued again, with no info.
     */
    public final boolean enqueue(String path, Integer stamp, Integer size, String title) {
        if (store == null) {
            if (getStatus(path) != 1) { addToQueue(path, null); } return true;
        }
        // A path that is already running or queued is not added again and still reports true.
        if (!activeRequests.containsKey(path) && !queue.contains(path)) {
            boolean same;
            File file = fileFor(path);
            // A missing file or a length other than size forces a download; a 1000-byte file with
            // size 1200 is queued. size must be non-null when the file exists, as it is unboxed
            // here.
            if (store == null || !file.exists() || file.length() != size) {
                same = false;
            } else {
                same = store.getStamp(path) == stamp;
            }
            if (same) { return false; }
            // The info carries the stamp that onSuccess stores and the title that listeners read
            // through getTitle.
            DownloadInfo info = new DownloadInfo(); info.stamp = stamp; info.title = title; addToQueue(path, info);
        } return true;
    }
    public final void addToQueue(String path, DownloadInfo info) {
        queue.add(path);
        if (info != null) { infos.put(path, info); }
        // Listeners hear onQueued before startNext, which may move this path into activeRequests
        // at once and fire onStart.
        for (DownloadListener listener : listeners) { listener.onQueued(path); }
        startNext();
    }

    /**
     * Divides by 1024 until the value is below 1024 or the unit is TB: 1536 gives 1.50 KB, and
     * 2048 TB stays 2048.00 TB. String.format uses the default locale, so the decimal mark may be
     * a comma.
     */
    public final String formatSize(long size) {
        double s = size;
        String[] units = {"Bytes", "KB", "MB", "GB", "TB"};
        int i = 0;
        while (s >= 1024.0) {
            int next = i + 1;
            if (next >= units.length) { break; }
            s /= 1024.0;
            i = next;
        }
        return String.format("%.2f %s", s, units[i]);
    }

    public final File fileFor(String path) { return new File(getFolder(), path); }
    public final File getFolder() { return new File(folder); }

    // 0 = missing, 1 = queued or downloading, 2 = present
    public final int getStatus(String path) {
        // Running and queued are checked before the disk, so a path being downloaded reports 1
        // even when an older copy exists.
        if (activeRequests.containsKey(path)) { return 1; }
        if (queue.contains(path)) { return 1; }
        // Only the final name is tested, so a partly written pending file counts as missing.
        return fileFor(path).exists() ? 2 : 0;
    }

    // Like getStatus, plus 3 when the local file does not match the expected size or stamp.
    public final int checkStatus(String path, Integer stamp, Integer size) {
        if (activeRequests.containsKey(path)) { return 1; }
        if (queue.contains(path)) { return 1; }
        File file = fileFor(path);
        if (file.exists()) {
            // Without a store no stamp can be compared, so any existing file counts as present.
            if (store == null) { return 2; }
            if (file.length() != size || store.getStamp(path) != stamp) {
                return 3;
            } return 2;
        }
        return 0;
    }

    public final String getTitle(String path) {
        // Null for paths queued without info, and once a download has ended and its entry was
        // removed.
        DownloadInfo info = infos.get(path); return info == null ? null : info.title;
    }

    public final void startNext() {
        // Starts at most one download per call; the two-slot limit holds because each finished,
        // failed or cancelled download calls startNext again.
        if (!paused && queue.size() > 0 && activeRequests.size() < 2) {
            final String path = queue.get(0);
            queue.remove(0);
            try {
                // Data goes to a temporary name, so the final file appears only after a complete
                // download.
                final File tmp = new File(getFolder(), path + pendingSuffix);
                RequestHandle request = client.get(baseUrl + "/" + path, new FileAsyncHttpResponseHandler(tmp) {
                    // Time of the last progress notice, used to throttle onProgress.
                    public long lastUpdate;

                    @Override
                    public final void onSuccess(int statusCode, Header[] headers, File responseBody) {
                        File target = new File(getFolder(), path);
                        // The slot is freed before listeners run and before startNext, which needs
                        // it free to start the next path.
                        activeRequests.remove(path);
                        // If the rename fails, the temporary file is deleted and listeners get
                        // onCancel instead of onComplete.
                        if (responseBody.renameTo(target)) {
                            if (DownloadManager.this.store != null) {
                                DownloadInfo info = infos.get(path);
                                // The stamp is stored only for paths queued with info; that stored
                                // stamp lets enqueue and checkStatus later treat the file as
                                // current.
                                if (info != null) {
                                    String[] parts = BookStore.splitPath(path);
                                    store.putStamp(parts[0], parts[1], info.stamp);
                                }
                            }
                            for (DownloadListener listener : listeners) { listener.onComplete(path); }
                        } else {
                            responseBody.delete();
                            for (DownloadListener listener : listeners) { listener.onCancel(path); }
                        }
                        // Removed only after onComplete, so listeners can still read the title.
                        infos.remove(path);
                        startNext();
                    }

                    @Override
                    public final void onStart() {
                        super.onStart();
                        lastUpdate = System.currentTimeMillis();
                        for (DownloadListener listener : listeners) { listener.onStart(path); }
                    }

                    @Override
                    public final void onProgress(long transferred, long total) {
                        float progress;
                        // Percent of the total: 512 of 2048 bytes gives 25.0, and an unknown total
                        // gives -1.
                        if (total > 0) { progress = (float) transferred / total * 100.0f; }
                        else { progress = -1.0f; }
                        long now = System.currentTimeMillis();
                        // Listeners get at most one update per 150 ms, so the last progress value
                        // before completion may never be sent.
                        if (now - lastUpdate > 150) {
                            lastUpdate = now;
                            for (DownloadListener listener : listeners) { listener.onProgress(path, progress); }
                        }
                    }

                    @Override
                    public final void onFailure(int statusCode, Header[] header, Throwable error, File response) {
                        error.printStackTrace();
                        // infos is removed only after listeners run, so onFailure can still read
                        // the title.
                        response.delete();
                        activeRequests.remove(path);
                        for (DownloadListener listener : listeners) { listener.onFailure(path); }
                        infos.remove(path);
                        startNext();
                    }

                    @Override
                    public final void onCancel() {
                        super.onCancel();
                        // Removes the partial temporary file; when cancelDownloads has already
                        // removed the path, the removals below find nothing.
                        tmp.delete();
                        activeRequests.remove(path);
                        for (DownloadListener listener : listeners) { listener.onCancel(path); }
                        infos.remove(path);
                        startNext();
                    }
                });
                // Registered under the path so that getStatus, checkStatus and cancelDownloads can
                // find it.
                activeRequests.put(path, request);
            } catch (Exception e) { e.printStackTrace(); }
        }
    }

    /**
     * Inner class, so each instance belongs to a manager; enqueue creates it.
     */
    public final class DownloadInfo {
        public Integer stamp;
        public String title;
    }
}
