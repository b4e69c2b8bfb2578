/*
 * Builds the main screen: a drawer whose buttons restart the app through InitActivity, open two
 * web pages externally or open the Impressum PDF, plus two tabs and a search field that drive
 * refreshBookList. refreshBookList assembles the index page as HTML from an asset template, the
 * optional banner and every group of App.index, enqueues missing cover and banner files with
 * App.downloadManager, and loads the result into the IndexFragment's web view. selectedTab and
 * searchQuery hold the last rendered state, so a repeated call with the same tab and query does
 * nothing. onCreate also shows a what's-new alert once per configured version and a rating dialog
 * driven by counters in the "AppRater" preferences.
 */
package com.ixtevo.plus;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.tabs.TabLayout;

import app.task.MainDrawerCloser;

import apprater.AppRater;
import apprater.AppRaterDialogBuilder;
import apprater.NeverListener;
import apprater.NotNowListener;

import util.DensityUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

public class MainActivity extends androidx.appcompat.app.AppCompatActivity {

    public DrawerLayout drawerLayout;
    public ActionBarDrawerToggle drawerToggle;
    public TabLayout tabLayout;
    public SearchView searchView;
    public IndexFragment indexFragment;
    /**
     * Starts at -1, which no tab position equals, so the first refreshBookList call can never hit
     * the early return.
     */
    public int selectedTab = -1;
    /**
     * Last query that was rendered; refreshBookList compares it with equals, so it must never
     * become null.
     */
    public String searchQuery = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        drawerLayout = findViewById(R.id.drawer_layout);

        TextView tvTitle = findViewById(R.id.tvTitle);

        tabLayout = findViewById(R.id.tablayout);
        searchView = findViewById(R.id.searchview);

        // Looked up through the framework fragment manager; refreshBookList reads its
        // pendingParams, context and webView, so this must be set before any tab or search event
        // arrives.
        indexFragment = (IndexFragment)getFragmentManager().findFragmentById(R.id.index);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar);
        drawerLayout.addDrawerListener(drawerToggle);
        // syncState after registering the listener makes the toolbar indicator match the drawer's
        // current open or closed state.
        drawerToggle.syncState();

        findViewById(R.id.btnReload).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reload needs a connection; the CLEAR_TASK and NEW_TASK flags discard this
                // activity and its back stack so InitActivity starts from an empty task.
                if (App.networkAvailable) {
                    // The drawer is closed 100 ms later by closeDrawerDelayed rather than at once.
                    closeDrawerDelayed(MainActivity.this);
                    Intent intent = new Intent(MainActivity.this, InitActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
                            | Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                } else
                    App.showResourceAlert(v.getContext(), R.string.app_alert_title_noconnection, R.string.app_alert_msg_noconnection, null);
            }
        });

        findViewById(R.id.btnNewsletter).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeDrawerDelayed(MainActivity.this);
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.publisher.example/content/newsletter/"));
                startActivity(intent);
            }
        });

        findViewById(R.id.btnDatenschutz).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeDrawerDelayed(MainActivity.this);
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.publisher.example/content/publisher-datenschutz#c18156-1"));
                startActivity(intent);
            }
        });

        findViewById(R.id.btnInfo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeDrawerDelayed(MainActivity.this);
                // Nothing happens when App.impressum is not loaded; its "file" entry is a path
                // that PDFViewerActivity resolves against the download folder.
                if (App.impressum != null) {
                    Intent intent = new Intent(MainActivity.this, PDFViewerActivity.class);
                    intent.putExtra("file", (String)App.impressum.get("file"));
                    intent.putExtra("title", "Impressum");
                    startActivity(intent);
                }
            }
        });

        // Setup tab layout
        TabLayout.Tab tabAll = tabLayout.newTab();
        tabAll.setText(R.string.tab_index_all);
        tabLayout.addTab(tabAll);
        TabLayout.Tab tabOwning = tabLayout.newTab();
        tabOwning.setText(R.string.tab_index_owning);
        tabLayout.addTab(tabOwning);
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabReselected(TabLayout.Tab tab) { }

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // A newly selected tab is rendered with the query currently stored in searchQuery.
                refreshBookList(MainActivity.this, tab.getPosition(), searchQuery);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                // Unselect runs before the new tab's select: for a switch away from tab 0 with
                // query "abc", this renders tab 0 with "" and stores "", so the following
                // onTabSelected renders the new tab with an empty query.
                searchView.setQuery("", false);
                searchView.setIconified(true);
                refreshBookList(MainActivity.this, tab.getPosition(), null);
            }
        });

        // Neither text changes nor submit refresh the list directly; submit only drops focus, and
        // the focus listener below does the refresh, so filtering applies when the field loses
        // focus.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                searchView.clearFocus();
                // Returning false leaves the SearchView's default submit handling in place.
                return false;
            }
            @Override
            public boolean onQueryTextChange(String newText) {
                return false;
            }
        });
        searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    String newQuery = searchView.getQuery().toString();
                    // An empty query collapses the field back to its icon before the list is
                    // refreshed.
                    if (newQuery.isEmpty())
                        searchView.setIconified(true);
                    refreshBookList(MainActivity.this, tabLayout.getSelectedTabPosition(), newQuery);
                }
            }
        });

        // Tab 0 is the only tab on which refreshBookList shows the search field and filters by the
        // query.
        tabLayout.getTabAt(0).select();

        // What's-new check
        final SharedPreferences preferences = App.instance.getSharedPreferences("settings", Context.MODE_PRIVATE);
        int whatsNewShown = preferences.getInt("WhatsNewVersion", 0);
        int whatsNewVersion = getResources().getInteger(R.integer.app_whats_new_version);
        // The new version is saved before the alert is shown, so the alert appears once per
        // increase: stored 3 and resource 4 shows it and saves 4, and the next start compares 4 >
        // 4 and skips it.
        if (whatsNewVersion > whatsNewShown) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt("WhatsNewVersion", whatsNewVersion);
            editor.apply();
            App.showResourceAlert(this, R.string.app_whats_new_title, R.string.app_whats_new_msg, null);
        }

        // App rating prompt: after 3 days, from the fifth launch on every second launch
        TimeUnit raterTimeUnit = AppRater.TIME_UNIT;
        String raterTitle = getString(R.string.AppRaterTitle);
        String raterMessage = getString(R.string.AppRaterMessage);
        String raterRate = getString(R.string.AppRaterRate);
        String raterNotNow = getString(R.string.AppRaterNotNow);
        String raterNever = getString(R.string.AppRaterNever);
        SharedPreferences raterPreferences = getSharedPreferences("AppRater", Context.MODE_PRIVATE);
        // The first-start timestamp is written only while the -1 sentinel is still stored, so
        // later starts keep the original time.
        if (raterPreferences.getLong("days", -1L) == -1L)
            raterPreferences.edit().putLong("days", System.currentTimeMillis()).apply();
        long firstLaunch = getSharedPreferences("AppRater", Context.MODE_PRIVATE).getLong("days", -1L);
        // Three units of AppRater.TIME_UNIT are converted to milliseconds and added to the
        // first-start time; the dialog is eligible once the current time reaches that point.
        boolean daysPassed = firstLaunch != -1L
                && System.currentTimeMillis() >= TimeUnit.MILLISECONDS.convert(3L, raterTimeUnit) + firstLaunch;
        long launches = getSharedPreferences("AppRater", Context.MODE_PRIVATE).getLong("launches", 0L);
        long minLaunches = 5;
        // launches counts earlier starts because it is incremented only at the end of onCreate: it
        // reads 5 on the sixth start, which passes, 6 fails, 7 passes, and anything below 5 fails.
        boolean launchesReached = launches >= minLaunches && (launches - minLaunches) % 2 == 0L;
        // A stored false under "show" suppresses the dialog regardless of the day and launch
        // checks.
        boolean showRater = getSharedPreferences("AppRater", Context.MODE_PRIVATE).getBoolean("show", true);
        if (daysPassed && launchesReached && showRater) {
            AppRaterDialogBuilder rater = new AppRaterDialogBuilder(this);
            if (raterTitle != null)
                rater.setTitle(raterTitle);
            if (raterMessage != null)
                rater.setMessage(raterMessage + "\n");
            if (raterRate != null)
                rater.setPositiveButton(raterRate, rater.new RateListener());
            if (raterNotNow != null)
                rater.setNeutralButton(raterNotNow, new NotNowListener());
            if (raterNever != null)
                rater.setNegativeButton(raterNever, new NeverListener(rater));
            rater.packageName = "com.ixtevo.plus";
            // Not cancelable, so back or an outside tap cannot dismiss it and one of the buttons
            // must be chosen.
            rater.setCancelable(false);
            AlertDialog dialog = rater.show();
            // Styling happens after show() because the dialog's title, message and buttons exist
            // only once it is shown; the title view has no public id, so it is found by name in
            // the android package.
            TextView dialogTitle = (TextView) dialog.findViewById(getResources().getIdentifier("alertTitle", "id", "android"));
            dialogTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20.0f);
            dialogTitle.setTextColor(Color.BLACK);
            dialogTitle.setTypeface(null, Typeface.BOLD);
            TextView dialogMessage = (TextView) dialog.findViewById(android.R.id.message);
            dialogMessage.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20.0f);
            dialogMessage.setTextColor(Color.BLACK);
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20.0f);
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.BLACK);
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTypeface(null, Typeface.BOLD);
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20.0f);
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(0xFFAAAAAA);
            dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20.0f);
            dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setTextColor(0xFFAAAAAA);
        }
        // Runs on every onCreate, so the counter grows with each creation of this activity,
        // including creations after a configuration change.
        long launchCount = getSharedPreferences("AppRater", Context.MODE_PRIVATE).getLong("launches", 0L);
        getSharedPreferences("AppRater", Context.MODE_PRIVATE).edit().putLong("launches", launchCount + 1L).apply();
    }

    public static void closeDrawerDelayed(final MainActivity activity) {
        // Posting to the drawer view runs a MainDrawerCloser for this activity on the UI thread
        // after 100 ms.
        activity.drawerLayout.postDelayed(new MainDrawerCloser(activity), 100);
    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer first and leaves the activity only when no drawer is open.
        if (drawerLayout.isOpen()) {
            drawerLayout.closeDrawers();
        } else {
            super.onBackPressed();
        }
    }

    public static void refreshBookList(MainActivity activity, int tab, String query) {
        // null is treated as an empty query, so a null from onTabUnselected and a stored "" count
        // as equal.
        if (query == null) query = "";
        // Skips all work when nothing changed, e.g. tab 0 with "" after tab 0 with "" was already
        // rendered.
        if (tab == activity.selectedTab && activity.searchQuery.equals(query))
            return;
        activity.selectedTab = tab;
        activity.searchQuery = query;
        // INVISIBLE keeps the field's layout space on other tabs, so the page does not shift when
        // switching.
        activity.searchView.setVisibility(tab == 0 ? View.VISIBLE : View.INVISIBLE);
        // Tab 1 ignores the query for filtering, although searchQuery above still stores it.
        if (tab == 1)
            query = "";

        IndexFragment indexFragment = activity.indexFragment;

        // Rebuilt on every render and filled only with file path to element id pairs for covers
        // whose download was already active or queued before this render.
        indexFragment.pendingParams = new HashMap<>();
        // Lowercased once here; null means no title filter is applied.
        String query2 = query.isEmpty() ? null : query.toLowerCase();

        // Downloads stay paused while enqueue is called below, and they are resumed at the end
        // only when nothing reported loading.
        App.downloadManager.paused = true;

        Context context = indexFragment.getContext();
        String filename = "html/books.html";

        String content = "";
        try {
            // On a read failure content stays empty and the page is built without the template.
            content = DensityUtil.readText(context.getAssets().open(filename));
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Smallest screen width under 600 dp selects "phone", otherwise "tablet": 411 gives phone,
        // 800 gives tablet; the name replaces every %platform% in the template.
        int platform_max = Resources.getSystem().getConfiguration().smallestScreenWidthDp;
        int platform_phone = platform_max < 600 ? 1 : 0;
        String platformName = platform_phone != 0 ? "phone" : "tablet";
        content = content.replace("%platform%", platformName);

        boolean modified = false;
        boolean loading = false;

        if (App.banner != null) {
            String filePath  = (String) App.banner.get("file");
            int stamp = (int) App.banner.get("stamp");
            int size = (int) App.banner.get("size");
            File file = App.downloadManager.fileFor(filePath);
            String bannerURI = "file://" + file.getAbsolutePath();
            // A true result marks the banner as loading, so the page shows loading.gif in place of
            // the local file URI and downloads stay paused at the end.
            loading = App.downloadManager.enqueue(filePath, stamp, size, "banner-01");
            String bannerSrc = loading ? "loading.gif" : bannerURI;
            String bannerContent = "";
            bannerContent += "<div class=banner>";
            bannerContent += "<img id=banner-01 class=banner-img src='" + TextUtils.htmlEncode(bannerSrc) + "' onclick=\"location.href='engine://banner'\">";
            bannerContent += "</div>";
            content += bannerContent;
        }

        // NOTE: ArrayList wird für sortieren verwendet.

        ArrayList<Integer> keys = new ArrayList<>(App.index.groupRanges.keySet());
        // Sorting the group IDs makes sections appear in ascending order, with group 0 first.
        Collections.sort(keys);

        for (Integer groupID : keys) {
            BookIndex.Range gp = App.index.groupRanges.get(groupID);
            // Groups with no range or a count of 0 produce no output.
            int sectionItems = gp == null ? 0 : gp.count;
            if (sectionItems > 0) {
                boolean sectionAdded = false;
                for (int itemIndex = 0; itemIndex < (App.index.groupRanges.get(groupID) == null ? 0 : App.index.groupRanges.get(groupID).count); ++itemIndex) {
                    // Ids look like group-3-0; the same value is the img id, the pendingParams
                    // value and the argument of the showbook link.
                    String coverID = "group-" + groupID + "-" + itemIndex;
                    BookIndex.Entry book = App.index.getEntry(groupID, itemIndex);
                    if (book != null) {
                        // Determine file path and status
                        String filePath = book.dir + "/_preview.jpg";
                        File file = App.downloadManager.fileFor(filePath);
                        String fileURI = "file://" + file.getAbsolutePath();

                        // Check if book on owning tab is included
                        boolean bookAllowed = true;
                        // Tab 1 shows only books whose dir is in App.ownedBooks.
                        if (tab == 1)
                            bookAllowed = App.ownedBooks.contains(book.dir);
                        else if (tab == 2)
                            bookAllowed = App.downloadedBooks.contains(book.dir);
                        // Case-insensitive substring match: query "Abc" becomes "abc" and matches
                        // the title "The ABC Book".
                        if (bookAllowed && query2 != null)
                            bookAllowed = book.title.toLowerCase().contains(query2);

                        if (bookAllowed) {
                            // Checked before enqueue, so only downloads already running or queued
                            // from earlier renders are recorded in pendingParams.
                            boolean coverLoadPending = App.downloadManager.activeRequests.containsKey(filePath)
                                    || App.downloadManager.queue.contains(filePath);
                            if (coverLoadPending)
                                indexFragment.pendingParams.put(filePath, coverID);
                            String coverSrc = fileURI;
                            // A true result means the cover is not yet on disk for this stamp and
                            // size, so loading.gif is shown and downloads stay paused.
                            if (App.downloadManager.enqueue(filePath, book.stamp, book.size, coverID)) {
                                loading = true;
                                coverSrc = "loading.gif";
                            }

                            // Add section title
                            if (!sectionAdded) {
                                // Group 0 is titled with the book_new string; other titles come
                                // from App.groups, and String.valueOf turns a missing title into
                                // the text "null" instead of throwing.
                                String sectionTitle = (groupID == 0) ? indexFragment.getString(R.string.book_new) : App.groups.get(groupID);
                                content += "<div class=sectionhead onclick=\"togglehead(this, '#group" + groupID + "')\">";
                                content += "<div class=left><img src='0.png' id=arrow class=arrow-opened /></div>";
                                content += "<div class=section-title>" + TextUtils.htmlEncode(String.valueOf(sectionTitle)) + "</div>" + "</div>";
                                // This div wraps the group's covers and is closed after the item
                                // loop; togglehead in the header receives its id.
                                content += "<div class=section-opened id=group" + groupID + ">";
                                sectionAdded = true;
                            }

                            // Add cover
                            content += "<div class=book onclick=\"location.href='engine://showbook," + coverID + "'\">";
                            content += "<img id=" + coverID + " class=cover src='" + TextUtils.htmlEncode(coverSrc) + "' />";
                            // New books get an extra overlay image on top of the cover.
                            if (book.isNew) {
                                content += "<img src='0.png' class=neu-img />";
                            }
                            content += "</div>";
                            // Set only when a cover was written, so it decides whether the empty
                            // hint appears.
                            modified = true;
                        }
                    }
                }

                // Close section
                if (sectionAdded) {
                    content += "</div>";
                    content += "<div class=spacer></div>";
                }
            }
        }

        // Show empty hint
        if (!modified) {
            content += "<div class=fullcentered>";
            content += indexFragment.getString(R.string.index_empty);
            content += "</div>";
        }

        // Close content and load web view
        content += "</body></html>";
        // The asset base URL lets relative names such as loading.gif and 0.png resolve inside the
        // app's html asset folder.
        indexFragment.webView.loadDataWithBaseURL("file:///android_asset/html/", content, "text/html", null, null);

        // Resume downloads if neither banner nor any cover is loading
        if (!loading)
            App.downloadManager.paused = false;
        if (!loading)
            App.downloadManager.startNext();
    }
}
