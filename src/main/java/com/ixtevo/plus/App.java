/*
 * Sets up shared state in static fields when the process starts: the download folder path, an HTTP
 * client, the BookStore and DownloadManager, a network callback, and objects restored from storage
 * by key. Other classes, such as the audio player, read these statics, so they can only be used
 * after onCreate has run. The two alert helpers build the same single-button dialog, one from
 * resource ids and one from strings. setBookDownloaded keeps the downloaded set and its stored
 * copy in step.
 */
package com.ixtevo.plus;

import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;

import androidx.appcompat.app.AlertDialog;

import com.loopj.android.http.AsyncHttpClient;

import app.task.BookStore;
import app.task.NetworkStateCallback;
import util.DensityUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.TimeUnit;

public class App extends Application {

    /**
     * Set in the constructor, before onCreate runs, so onCreate and setBookDownloaded can pass it
     * as a Context.
     */
    public static App instance;

    public static String downloadDir;

    /**
     * The base of the init, book and code requests; media files come from DownloadManager.baseUrl.
     */
    public static String serverUrl = "https://appdata.example/app_v2/.release";

    public static AsyncHttpClient httpClient;

    public static DownloadManager downloadManager;

    public static BookStore bookStore;

    /**
     * Fifteen minutes in milliseconds, which is 900000.
     */
    public static final long CACHE_MAX_AGE_MS = TimeUnit.MINUTES.toMillis(15);
    public static boolean networkAvailable = false;

    public static HashMap<String, Object> impressum;

    public static HashMap<String, Object> banner;

    public static ArrayList<Integer> groupIds;

    public static HashMap<Integer, String> groups;

    public static BookIndex index;

    public static HashSet<String> downloadedBooks;

    public static HashSet<String> ownedBooks;

    public App() {
        instance = this;
    }

    /**
     * The OK button and cancelling, which setCancelable allows, both close the dialog and reach
     * the dismiss listener; onDismissed may be null.
     */
    public static void showResourceAlert(Context context, int titleRes, int messageRes, Runnable onDismissed) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(titleRes);
        builder.setMessage(messageRes);
        builder.setPositiveButton(android.R.string.ok, null);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setCancelable(true);
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (onDismissed != null)
                    onDismissed.run();
            }
        });
        builder.show();
    }

    /**
     * Builds the same dialog as showResourceAlert but takes the title and message as strings.
     */
    public static void showTextAlert(Context context, String title, String message, Runnable onDismissed) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, null);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setCancelable(true);
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (onDismissed != null)
                    onDismissed.run();
            }
        });
        builder.show();
    }

    @Override @SuppressWarnings("unchecked")
    public final void onCreate() {
        super.onCreate();

        // package local folder for downloaded files
        downloadDir = getFilesDir().getAbsolutePath() + File.separator + "downloads";

        // setup asynchronous HTTP client
        httpClient = new AsyncHttpClient();
        httpClient.setUserAgent("IxtevoPlus/1.0");
        // Allows five retries with a 5000 ms retry timeout, separate from the 30 s connect and
        // response timeouts below.
        httpClient.setMaxRetriesAndTimeout(5, 5000);
        httpClient.setConnectTimeout(30 * 1000);
        httpClient.setResponseTimeout(30 * 1000);
        // Caps the client at two parallel connections.
        httpClient.setMaxConnections(2);

        // setup data repository
        bookStore = new BookStore(this);

        // setup manager for downloads
        downloadManager = new DownloadManager(downloadDir, bookStore);

        // listen to network state changes
        try {
            ConnectivityManager cm = (ConnectivityManager)instance.getSystemService(CONNECTIVITY_SERVICE);

            // Any exception from the service lookup or from registering the callback is caught, so
            // startup goes on.
            cm.registerDefaultNetworkCallback(new NetworkStateCallback());

            networkAvailable = false;
        } catch (Exception e) {
            networkAvailable = false;
        }

        // retrieve persistent objects from disk
        impressum = (HashMap)DensityUtil.loadObject(instance, "impressum");
        banner = (HashMap)DensityUtil.loadObject(instance, "banner");
        groupIds = (ArrayList)DensityUtil.loadObject(instance, "groupIDs");
        groups = (HashMap)DensityUtil.loadObject(instance, "groups");
        index = (BookIndex)DensityUtil.loadObject(instance, "index");
        downloadedBooks = (HashSet<String>)DensityUtil.loadObject(instance, "downloadedBooks");
        if (downloadedBooks == null)
            downloadedBooks = new HashSet<>();
        ownedBooks = (HashSet<String>)DensityUtil.loadObject(instance, "ownedBooks");
        if (ownedBooks == null)
            ownedBooks = new HashSet<>();
    }

    /**
     * Updates the in-memory set, then writes the whole set back under the downloadedBooks key that
     * onCreate reads. Adding a name that is already there or removing one that is absent leaves
     * the set as it was but still saves it.
     */
    public static void setBookDownloaded(String file, boolean downloaded)
    {
        if (downloaded)
            downloadedBooks.add(file);
        else
            downloadedBooks.remove(file);

        DensityUtil.save(instance, "downloadedBooks", downloadedBooks);
    }
}
