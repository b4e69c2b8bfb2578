/*
 * Deletes a list of downloaded files together with their stored stamps, then runs an optional
 * callback. For each path, when the manager has a store, the stamps row for the path's id and
 * trimmed file name is deleted first. Then the local file is deleted, and only a successful delete
 * posts onDeleted to every listener on the UI thread.
 */
package com.ixtevo.plus;

import android.app.Activity;

import app.task.BookStore;

import java.util.ArrayList;

public final class FileDeleteTask implements Runnable {

    public final ArrayList paths;
    public final DownloadManager manager;
    public final Runnable callback;
    public final Activity activity;
    public FileDeleteTask(DownloadManager dm, ArrayList paths, Activity activity, Runnable callback) {
        this.manager = dm;
        this.paths = paths;
        this.activity = activity;
        this.callback = callback;
    }

    @Override
    public final void run() {
        for (int i = 0; i < this.paths.size(); i++) {
            final String path = (String) this.paths.get(i);
            BookStore store = manager.store;
            if (store != null) {
                String[] parts = BookStore.splitPath(path);
                String code = parts[0];
                String file = parts[1];
                long pathID = store.getPathId(code);
                // The name is trimmed for the row lookup, while the file delete below uses the
                // path as given.
                String file2 = file.trim();
                String[] args = new String[]{String.valueOf(pathID), file2};
                // The stamp is removed even if the file delete later fails.
                store.db.delete("stamps", "pathID=? AND file=?", args);
            }
            if (manager.fileFor(path).delete()) {
                activity.runOnUiThread(new Runnable() {
                    public final void run() {
                        for (DownloadManager.DownloadListener listener : manager.listeners) { listener.onDeleted(path); }
                    }
                });
            }
        }
        Runnable callback = this.callback;
        // Runs on the thread that called run, possibly before the posted onDeleted calls have run.
        if (callback != null) { callback.run(); }
    }
}
