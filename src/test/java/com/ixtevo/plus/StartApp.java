/*
 * Runs the app as a walkthrough that prints what it reaches rather than checking anything. It
 * starts the local publisher server, marks the network available, and builds the launcher activity
 * from the package manager's launch intent. It then follows started activities until the main
 * screen, printing each one on the way. print lists the visible texts of an activity's view tree
 * and any showing alert. On the main screen it first lets the covers download, then parses the
 * banner, group titles and covers from the list page. The server is stopped after the main screen
 * is reached.
 */
package com.ixtevo.plus;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import server.PublisherServer;

/**
 * The start (not part of the test run): the server stand-in, then the app from its launcher
 * activity, printing each screen it reaches.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        PublisherServer server = AppDriver.startServer();
        System.out.println("Server stand-in at " + server.url("") + " (data: " + server.dataDir + ")");
        AppDriver.networkAvailable();
        // The start activity comes from the launch intent, so the run begins where the device's
        // launcher would begin.
        Intent launcher = App.instance.getPackageManager().getLaunchIntentForPackage(App.instance.getPackageName());
        Activity activity = Robolectric.buildActivity(
                Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher).setup().get();
        // The loop ends on reaching MainActivity, or when follow returns null.
        while (activity != null) {
            print(activity);
            if (activity instanceof MainActivity) {
                break;
            }
            activity = AppDriver.follow();
        }
        server.stop();
    }

    private static void print(Activity activity) throws Exception {
        System.out.println();
        System.out.println("== " + activity.getClass().getSimpleName() + ": " + activity.getTitle());
        List<String> texts = new ArrayList<>();
        collectTexts(activity.getWindow().getDecorView(), texts);
        System.out.println("   texts: " + texts);
        if (activity instanceof MainActivity) {
            WebView webView = ((MainActivity) activity).indexFragment.webView;
            // The device's web view reports the page as loaded, then the covers download.
            shadowOf(webView).getWebViewClient().onPageFinished(webView, "file:///android_asset/html/");
            // Waits until nothing is queued or active, so each cover is reported as either
            // downloaded or missing.
            AppDriver.runUntil(() -> App.downloadManager.queue.isEmpty() && App.downloadManager.activeRequests.isEmpty());
            printBooks(shadowOf(webView).getLastLoadDataWithBaseURL().data);
        }
        AlertDialog alert = AppDriver.alert();
        if (alert != null) {
            System.out.println("   alert: " + shadowOf(alert).getTitle() + ": " + shadowOf(alert).getMessage());
        }
    }

    private static String downloaded(String path) {
        // Reports whether the file that the download manager assigns to this path exists.
        return App.downloadManager.fileFor(path).exists() ? " downloaded" : " missing";
    }

    private static void collectTexts(View view, List<String> texts) {
        // isShown also checks the view's ancestors, so a hidden view skips its whole subtree.
        if (!view.isShown()) {
            return;
        }
        // Only non-empty texts are kept, in tree order.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** The list page's banner, group titles and covers, in page order. */
    private static void printBooks(String page) {
        // Three alternatives, each with its own captures: group 1 for the banner, group 2 for a
        // section title, and groups 3 and 4 for a cover's group and entry numbers, with group 5
        // set only when the new marker follows. For example, "id=group-2-0 class=cover
        // src='loading.gif' />" gives group 2, entry 0 and no marker.
        Matcher m = Pattern.compile("id=(banner)-01|class=section-title>([^<]*)<"
                + "|id=group-(\\d+)-(\\d+) class=cover src='[^']*' />(<img src='0.png' class=neu-img />)?").matcher(page);
        while (m.find()) {
            if (m.group(1) != null) {
                System.out.println("   banner " + App.banner.get("file") + downloaded((String) App.banner.get("file"))
                        + " -> " + App.banner.get("link"));
            } else if (m.group(2) != null) {
                System.out.println("   [" + m.group(2) + "]");
            } else {
                // The numbers from the id look the entry up again in App.index.
                BookIndex.Entry book = App.index.getEntry(Integer.parseInt(m.group(3)), Integer.parseInt(m.group(4)));
                System.out.println("     " + book.title + " (" + book.dir + ")" + (m.group(5) != null ? " NEW" : "")
                        + ", cover" + downloaded(book.dir + "/_preview.jpg"));
            }
        }
    }
}
