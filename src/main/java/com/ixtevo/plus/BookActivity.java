/*
 * Shows the files of one book directory as a filterable list and drives their downloads, streaming
 * and opening. onCreate gets the book JSON from a fresh cache file or the server, and falls back
 * to an older cache when neither works; parseBook turns it into BookFile entries. filterBooks then
 * derives filteredBooks, positionByPath and a new ItemAdapter for the current tab and query. Taps
 * go through handleItemClick, which asks the shared App.downloadManager for the file's status and
 * then opens, cancels, streams or enqueues it. While started, the activity is a download listener
 * whose callbacks redraw single rows and open a file the user was waiting for.
 */
package com.ixtevo.plus;

import AIM.widget.ProgressPieView;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.StatFs;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import app.task.BookActivityFinisher;
import app.task.BookDataCallback;
import app.task.DeleteAllListener;

import com.google.android.material.tabs.TabLayout;
import com.loopj.android.http.RequestHandle;
import com.wang.avi.AVLoadingIndicatorView;

import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.message.BasicHeader;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class BookActivity extends AppCompatActivity implements DownloadManager.DownloadListener, android.widget.AdapterView.OnItemClickListener {

    /**
     * Tab position of the by-code list; filterBooks sorts by title only when the mode is 1.
     */
    public static final int DEFAULT_MODE = 0;

    /**
     * Taken from the "dir" extra; every file path here is built as directory + "/" + name + "." +
     * extension, and that string is the key used with the download manager and positionByPath.
     */
    public String directory;
    /**
     * Per-file metadata read with keys of the form name + ":title" and name + ":sprout"; optString
     * yields "" for absent keys, so a missing title or sprout acts as empty.
     */
    public JSONObject media;

    /**
     * It stays -1 when nothing is waiting, and it indexes filteredBooks, not books.
     */
    public int pendingPosition = -1;  // position of the item to be opened once its download completes;

    public AVLoadingIndicatorView loadingIndicator;
    public ListView listView;
    public ItemAdapter adapter;
    /**
     * Maps each file path to its index in filteredBooks so download callbacks can find the
     * matching row; rebuilt every time filterBooks rebuilds the list.
     */
    public HashMap<String, Integer> positionByPath;

    public TextView titleView;
    public TabLayout tabLayout;
    public SearchView searchView;
    public android.view.View impressumButton;
    public TextView freeSpaceView;

    public int tabMode = DEFAULT_MODE;
    /**
     * Null until the first list is built, which forces filterBooks to run once even when mode and
     * text look unchanged.
     */
    public String query = null;
    /**
     * Set by parseBook when the listing contains _impressum.pdf; it is kept out of books and
     * reached only through the impressum button.
     */
    public BookFile impressum;

    /**
     * All listed files in parseBook's sorted order; filteredBooks is the subset shown for the
     * current tab and query.
     */
    public ArrayList<BookFile> books;
    public ArrayList<BookFile> filteredBooks;
    /**
     * One listing entry, split at the last dot into name and lower-case extension; size and stamp
     * come from the parallel JSON arrays and are passed with the path to checkStatus and enqueue.
     */
    public static final class BookFile {
        public String name;
        public String extension;
        public Integer size;
        public Integer stamp;
    }

    /**
     * Wires up the views, then gets the book data in up to three steps: a cache file whose stamp
     * is younger than App.CACHE_MAX_AGE_MS, else a server request whose BookDataCallback delivers
     * the result, else the cache at any age. If all of them fail, an alert is shown with
     * BookActivityFinisher as its handler.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_book);
        setSupportActionBar(findViewById(R.id.toolbar));

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        titleView = findViewById(R.id.tvTitle);
        titleView.setText("");

        listView = findViewById(R.id.list);
        listView.setOnItemClickListener(this);

        tabLayout = findViewById(R.id.tablayout);

        TabLayout.Tab tab;
        tab = tabLayout.newTab();
        tab.setText(R.string.tab_books_bycode);
        tabLayout.addTab(tab);
        tab = tabLayout.newTab();
        tab.setText(R.string.tab_books_bytitle);
        tabLayout.addTab(tab);

        // Leaving a tab clears the search box and resets the filter for the tab being left; the
        // newly selected tab is filtered with the current query field.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                filterBooks(tab.getPosition(), query);
            }
            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                searchView.setQuery("", false);
                searchView.setIconified(true);
                filterBooks(tab.getPosition(), null);
            }
            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        searchView = findViewById(R.id.searchview);
        // Filtering does not follow keystrokes: submit only drops focus, and the focus listener
        // below applies the text.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String queryText) {
                searchView.clearFocus();
                return false;
            }
            @Override
            public boolean onQueryTextChange(String queryText) {
                return false;
            }
        });
        searchView.setOnQueryTextFocusChangeListener(new android.view.View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(android.view.View v, boolean hasFocus) {
                // Losing focus is where typed text becomes a filter; an empty query also collapses
                // the search view.
                if (!hasFocus) {
                    String queryText = searchView.getQuery().toString();
                    if (queryText.isEmpty()) {
                        searchView.setIconified(true);
                    }
                    filterBooks(tabMode, queryText);
                }
            }
        });

        freeSpaceView = findViewById(R.id.tvFreespace);

        impressumButton = findViewById(R.id.btnImpressum);
        // Starts dimmed and disabled; parseBook or onComplete enables it once the impressum file
        // is handled.
        impressumButton.setEnabled(false);
        impressumButton.setAlpha(0.25f);
        impressumButton.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                if (impressum != null) {
                    Intent intent = new Intent(BookActivity.this, PDFViewerActivity.class);
                    intent.putExtra("file", directory + "/" + impressum.name + "." + impressum.extension);
                    intent.putExtra("title", titleView.getText().toString() + " - Impressum");
                    startActivity(intent);
                }
            }
        });

        android.view.View optionsButton = findViewById(R.id.btnOptions);
        optionsButton.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(final android.view.View view) {
                // Disabled for one second so a double tap does not start BookOptionsActivity
                // twice; request code 1 is the one onActivityResult checks.
                view.setEnabled(false);
                startActivityForResult(new Intent(BookActivity.this, BookOptionsActivity.class), 1);
                view.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        view.setEnabled(true);
                    }
                }, 1000);
            }
        });

        loadingIndicator = findViewById(R.id.loading);
        loadingIndicator.hide();

        updateFreeSpace();

        Intent intent = getIntent();
        directory = intent.getStringExtra("dir");

        DownloadManager manager = App.downloadManager;

        File dataFile = manager.fileFor(directory + "/_cache");  // file to keep the book data in cache
        if (dataFile.exists()) {
            // The cache is fresh when its stamp from App.bookStore is later than now minus the max
            // age; with a max age of one hour, a stamp two hours old fails this test, so the
            // server is tried first.
            long oldestCacheTime = System.currentTimeMillis() - App.CACHE_MAX_AGE_MS;
            long fileCacheTime = App.bookStore.getStamp(directory, "_cache");
            if ((fileCacheTime > oldestCacheTime) && loadCachedBook(dataFile)) {
                return;
            }
        }

        // The spinner is shown just before the request; if building or sending the request throws,
        // it is hidden again and control falls through to the cache.
        if (App.networkAvailable) {
            try {
                JSONObject requestData = new JSONObject();
                requestData.put("dir", directory);
                StringEntity requestEntity = new StringEntity(requestData.toString());
                requestEntity.setContentType(new BasicHeader("Content-Type", "application/json"));
                loadingIndicator.show();
                App.httpClient.get(this, App.serverUrl + "/getbook.php", requestEntity,
                        "application/json", new BookDataCallback(this, this));
                return;
            }
            catch (Exception e) {
                e.printStackTrace();
                loadingIndicator.hide();
            }
        }

        // Reached when offline or when the request could not be started; here the cache is used
        // whatever its age.
        if (!loadCachedBook(dataFile)) {
            App.showTextAlert(this, getString(R.string.app_alert_title_noconnection), getString(R.string.app_alert_msg_nobookdata),
                    new BookActivityFinisher(this));
        }
    }

    /**
     * Reads one serialized String from dataFile and hands it to parseBook. It returns false when
     * the file is missing, the read fails or yields null, or the text is not valid JSON. parseBook
     * catches its own exceptions, so an incomplete book still gives true.
     */
    public final boolean loadCachedBook(File dataFile) {
        if (!dataFile.exists()) {
            return false;
        }
        Object cached = null;
        try (FileInputStream fis = new FileInputStream(dataFile);
             ObjectInputStream ois = new ObjectInputStream(fis)) {
            cached = ois.readObject();
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        String bookdata = (String) cached;
        if (bookdata == null) {
            return false;
        }
        try {
            parseBook(new JSONObject(bookdata));
            return true;
        }
        catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Fills books, impressum, media and the title from the book JSON, where files, stamps and
     * sizes are parallel arrays indexed alike. Any exception, such as a missing key or a
     * non-numeric group, is logged, and the remaining steps are skipped.
     */
    public final void parseBook(JSONObject book) {
        try {
            String title;
            JSONArray names;
            JSONArray stamps;
            JSONArray sizes;

            impressum = null;

            // the group must be numeric, otherwise parsing is aborted
            Integer.parseInt(book.getString("group"));
            title = book.getString("title");

            media = book.getJSONObject("media");
            names = book.getJSONArray("files");
            stamps = book.getJSONArray("stamps");
            sizes = book.getJSONArray("sizes");

            books = new ArrayList<>();
            for (int i = 0; i < names.length(); i++) {
                String name = names.getString(i);
                // Names starting with an underscore are never listed; of these, only
                // _impressum.pdf is kept, as the impressum.
                if (name.substring(0, 1).equals("_")) {
                    if (name.equals("_impressum.pdf")) {
                        impressum = new BookFile();
                        impressum.name = "_impressum";
                        impressum.extension = "pdf";
                        impressum.size = sizes.getInt(i);
                        impressum.stamp = stamps.getInt(i);
                    }
                }
                else {
                    // Splits at the last dot: "A01.Part.MP3" gives name "A01.Part" and extension
                    // "mp3". A name with no dot, or whose only dot is its first character, gives
                    // pos <= 0 and is skipped.
                    int pos = name.lastIndexOf(".");
                    if (pos > 0) {
                        BookFile book_file = new BookFile();
                        book_file.name = name.substring(0, pos);
                        book_file.extension = name.substring(pos + 1).toLowerCase();
                        book_file.size = sizes.getInt(i);
                        book_file.stamp = stamps.getInt(i);
                        books.add(book_file);
                    }
                }
            }
            Collections.sort(books, new NameComparator());

            // This call builds the first list and adapter; any call before books was set returned
            // early.
            titleView.setText(title);
            filterBooks(tabMode, null);

            // When enqueue returns false, the button is enabled at once. Otherwise onComplete
            // enables it when the impressum path finishes. Without an impressum it stays disabled.
            if (impressum != null && !App.downloadManager.enqueue(directory + "/" + impressum.name + "." + impressum.extension,
                    impressum.stamp, impressum.size, null)) {
                impressumButton.setEnabled(true);
                impressumButton.setAlpha(1f);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public final void onPause() {
        super.onPause();
    }

    @Override
    public final void onResume() {
        super.onResume();

        // Redraws rows on return, because download states may have changed while the activity was
        // not registered as a listener (see onStop).
        if (adapter != null) {
            adapter.notifyDataSetChanged();
            updateFreeSpace();
        }
    }

    @Override
    public final void onStart() {
        super.onStart();
        // Registration here and removal in onStop are paired, so the shared manager calls back
        // into this activity only while it is started.
        App.downloadManager.listeners.add(this);
    }

    @Override
    public final void onStop() {
        App.downloadManager.listeners.remove(this);
        super.onStop();
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only request code 1 from BookOptionsActivity is handled; its "action" extra picks the
        // bulk operation, and an unknown action does nothing.
        if (resultCode != RESULT_OK) {
            return;
        }

        if (requestCode == 1) {
            switch (data.getIntExtra("action", 0)) {
                case 1: /* Download All */
                    // Enqueues every file in books, regardless of the current filter.
                    for (int i = 0; i < books.size(); i++) {
                        BookFile book_file = books.get(i);
                        DownloadManager manager = App.downloadManager;
                        manager.enqueue(directory + "/" + book_file.name + "." + book_file.extension, book_file.stamp, book_file.size, null);
                    }
                    break;
                case 2: /* Cancel All */
                    // Cancels all downloads under this directory, then redraws the rows.
                    App.downloadManager.cancelDownloads(directory);
                    adapter.notifyDataSetChanged();
                    break;
                case 3: /* Delete All */
                    // Only asks for confirmation here; the deletion itself runs in
                    // DeleteAllListener when the user answers yes.
                    AlertDialog.Builder alert = new AlertDialog.Builder(this);
                    alert.setTitle(getText(R.string.book_options_deleteall));
                    alert.setMessage(getText(R.string.book_options_deleteall_msg));
                    alert.setPositiveButton(R.string.yes, new DeleteAllListener(this));
                    alert.setNegativeButton(R.string.no, null);
                    alert.setIcon(android.R.drawable.ic_dialog_alert);
                    alert.show();
                    break;
            }
        }
    }

    public final void updateFreeSpace() {
        DownloadManager manager = App.downloadManager;
        String format = getString(R.string.freespace_format);
        // Both figures come from StatFs on the download manager's folder; formatSize formats them,
        // and they go into freespace_format as free space, then total.
        String freeSizeText = manager.formatSize(new StatFs(manager.getFolder().getAbsolutePath()).getAvailableBytes());
        String totalSizeText = manager.formatSize(new StatFs(manager.getFolder().getAbsolutePath()).getTotalBytes());
        String text = String.format(format, freeSizeText, totalSizeText);
        freeSpaceView.setText(text);
    }

    /**
     * Tapping a row opens a finished file, cancels an active download, or starts a stream or
     * download. stream asks for streaming instead of downloading.
     */
    public final void handleItemClick(int position, boolean stream) {
        // getItem returns null for a position outside filteredBooks, and the tap then has no
        // effect.
        BookFile book_file = adapter.getItem(position);
        if (book_file == null) {
            return;
        }

        String path = directory + "/" + book_file.name + "." + book_file.extension;
        DownloadManager manager = App.downloadManager;
        int status = manager.checkStatus(path, book_file.stamp, book_file.size);
        int type = typeCodeOf(book_file.extension);

        // Streaming is kept only for type 3 (mp4) files that have a sprout entry in media; any
        // other file falls back to downloading.
        if (stream && ((type != 3) || media.optString(book_file.name + ":sprout").isEmpty())) {
            stream = false;
        }

        switch (status) {
            case 0: /* Nicht downgeloadet */
                break;
            case 1: /* Download aktiv */
                // The path is first taken out of the queue. If no request is running yet,
                // listeners are told of the cancel directly; otherwise cancelling the
                // RequestHandle stops the transfer. In both cases the stored info for the path is
                // dropped.
                manager.queue.remove(path);
                RequestHandle handle = manager.activeRequests.get(path);
                if (handle == null) {
                    for (DownloadManager.DownloadListener listener : manager.listeners) {
                        listener.onCancel(path);
                    }
                }
                else {
                    manager.activeRequests.remove(path);
                    handle.cancel(true);
                }
                manager.infos.remove(path);
                return;
            case 2: /* Download abgeschlossen */
                openBookFile(book_file);
                return;
            case 3: /* Update verfügbar */
                break;
            default:
                return;
        }

        // Only statuses 0 and 3 get this far.
        if (stream) {
            // Starting a stream clears any pending open.
            pendingPosition = -1;
            if (!App.networkAvailable) {
                App.showResourceAlert(this, R.string.app_alert_title_noconnection, R.string.app_alert_msg_noconnection, null);
            }
            else {
                String title = media.optString(book_file.name + ":title");
                String sprout = media.optString(book_file.name + ":sprout");
                // The sprout value must split on "/" into exactly two parts, e.g. "12/345" gives
                // IDitem1 "12" and IDitem2 "345"; any other form starts nothing.
                String[] IDs = sprout.split("/");
                if (IDs.length == 2) {
                    Intent intent = new Intent(this, SproutPlayerActivity.class);
                    intent.putExtra("title", title);
                    intent.putExtra("IDitem1", IDs[0]);
                    intent.putExtra("IDitem2", IDs[1]);
                    startActivity(intent);
                }
            }
        }
        else {
            // Only the first waiting item is kept; a later tap while one is pending still enqueues
            // its file but does not open it on completion.
            if (pendingPosition < 0) {
                pendingPosition = position;  // open the selected item when the download is completed
            }
            manager.enqueue(path, book_file.stamp, book_file.size, null);
        }
    }

    /**
     * Maps an extension to the code used by openBookFile and as index into
     * BookItemViewHolder.TYPE_ICONS. The match is case-sensitive, so unknown or upper-case
     * extensions give 0.
     */
    public static int typeCodeOf(String extension) {

        switch (extension) {
            case "jpg":
                return 1;

            case "mp3":
                return 2;

            case "mp4":
                return 3;
            case "pdf":
                return 4;
        }
        return 0;
    }

    /**
     * Starts the viewer for the file's type with its path and media title; for type 0 nothing is
     * opened.
     */
    public final void openBookFile(BookFile book_file) {
        String path = directory + "/" + book_file.name + "." + book_file.extension;
        String title = media.optString(book_file.name + ":title");
        Intent intent;

        switch (typeCodeOf(book_file.extension)) {
            case 1:
                intent = new Intent(this, ZoomImageActivity.class);
                break;
            case 2:
                intent = new Intent(this, AudioPlayerActivity.class);
                break;
            case 3:
                intent = new Intent(this, VideoPlayerActivity.class);
                break;
            case 4:
                intent = new Intent(this, PDFViewerActivity.class);
                break;
            default:
                intent = null;
        }
        if (intent != null) {
            intent.putExtra("file", path);
            intent.putExtra("title", title);
            startActivity(intent);
        }
    }

    /**
     * A row tap asks for streaming first; handleItemClick turns it into a download when the file
     * cannot be streamed.
     */
    @Override
    public final void onItemClick(AdapterView<?> adapterView, android.view.View itemView, int position, long id) {
        handleItemClick(position, true);
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Rebuilds filteredBooks, positionByPath and a new adapter for a tab mode and lower-cased
     * query, and does nothing when both equal the current ones. A file matches when its name and
     * title, joined by a space and lower-cased, contain the query: name "B12" with title "Intro"
     * gives "b12 intro", which matches "2 in". Mode 1 reorders by title with case-sensitive
     * String.compareTo, so missing titles ("") come first.
     */
    public final void filterBooks(int mode, String queryText) {
        if (queryText == null) {
            queryText = "";
        }
        queryText = queryText.toLowerCase();
        if ((mode != tabMode) || (query == null) || !query.equals(queryText)) {
            tabMode = mode;
            // Before the book has loaded there is nothing to list; query stays null, so
            // parseBook's call builds the list for this tab.
            if (books == null) {
                return;
            }
            query = queryText;

            int count = queryText.length();
            if (count == 0) {
                // An empty query keeps every file, copied so that a title sort does not reorder
                // books.
                filteredBooks = new ArrayList<>(books);
            }
            else {
                filteredBooks = new ArrayList<>();
                for (int i = 0; i < books.size(); i++) {
                    BookFile book_file = books.get(i);
                    String title = media.optString(book_file.name + ":title");
                    if ((book_file.name.toLowerCase() + " " + title.toLowerCase()).contains(queryText)) {
                        filteredBooks.add(book_file);
                    }
                }
            }

            if (mode == 1) /* sort by title */ {
                Collections.sort(filteredBooks, new Comparator() {
                    @Override
                    public int compare(Object obj1, Object obj2) {
                        BookFile item1 = (BookFile) obj1;
                        BookFile item2 = (BookFile) obj2;
                        String title1 = media.optString(item1.name + ":title");
                        String title2 = media.optString(item2.name + ":title");
                        return title1.compareTo(title2);
                    }
                });
            }

            // Keys must be built exactly like the paths that download callbacks report, or
            // updateItemProgress finds no row.
            positionByPath = new HashMap<>();
            for (int i = 0; i < filteredBooks.size(); i++) {
                BookFile book_file = filteredBooks.get(i);
                String path = directory + "/" + book_file.name + "." + book_file.extension;
                positionByPath.put(path, i);
            }

            // A new adapter replaces the old one; handleItemClick and onComplete read the adapter
            // field, so they see the new list.
            adapter = new ItemAdapter(this);
            listView.setAdapter(adapter);
        }
    }

    /**
     * Reads the activity's filteredBooks on each call, so it always reflects the list that
     * filterBooks last built.
     */
    public final class ItemAdapter extends BaseAdapter {

        public LayoutInflater inflater;

        public ItemAdapter(Context context) {
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public boolean isEnabled(int position) {
            return true;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public BookFile getItem(int position) {
            if ((position < 0) || (position >= filteredBooks.size())) {
                return null;
            }
            return filteredBooks.get(position);
        }

        @Override
        public int getCount() {
            return filteredBooks.size();
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public int getItemViewType(int position) {
            return 0;
        }

        /**
         * Reuses the holder stored in a recycled view's tag, or else inflates a new row. Each bind
         * reads the download status again, so rows are correct after scrolling; sizeView gets a
         * "Stream, " prefix when the file has a sprout entry.
         */
        @Override
        public android.view.View getView(final int position, android.view.View itemView, ViewGroup parent) {
            BookItemViewHolder holder;
            if (itemView != null) {
                holder = (BookItemViewHolder) itemView.getTag();
            } else {
                holder = new BookItemViewHolder(BookActivity.this, inflater, parent);
            }

            BookFile book_file = getItem(position);
            if (book_file != null) {
                String path = directory + "/" + book_file.name + "." + book_file.extension;
                DownloadManager manager = App.downloadManager;
                int status = manager.checkStatus(path, book_file.stamp, book_file.size);
                String title = media.optString(book_file.name + ":title");
                boolean isSprout = !media.optString(book_file.name + ":sprout").isEmpty();
                int size = book_file.size;

                BookItemViewHolder.ItemActions actions = new BookItemViewHolder.ItemActions() {
                    public BookActivity getActivity() { return BookActivity.this; }
                };
                holder.titleView.setText(book_file.name);
                holder.descriptionView.setText(title);
                holder.sizeView.setText((isSprout ? "Stream, " : "") + App.downloadManager.formatSize(size));
                // The state button has its own listener holding the row position, apart from the
                // row tap that onItemClick handles.
                holder.stateButton.setOnClickListener(new PageClickListener(actions, position));

                int type = BookActivity.typeCodeOf(book_file.extension);
                Drawable drawable = null;
                // Type 0 gets no icon, since index 0 of TYPE_ICONS holds no drawable.
                if (type > 0) {
                    drawable = holder.context.getDrawable(BookItemViewHolder.TYPE_ICONS[type]);
                }
                holder.typeIcon.setImageDrawable(drawable);
                // The row is bound with progress 0; live values arrive later through
                // updateItemProgress.
                holder.setState(status, 0);
            }
            return holder.view;
        }
    }

    /**
     * Holds the views of one row and is stored as that row's tag, so getView and
     * updateItemProgress can find it again.
     */
    public static final class BookItemViewHolder {
        // icons indexed by file type code
        public static final int[] TYPE_ICONS = {0, R.drawable.sym_image, R.drawable.sym_audio, R.drawable.sym_video,
                R.drawable.sym_document};
        // icons indexed by download status
        public static final int[] STATE_ICONS = {R.drawable.sym_download, 0, 0, R.drawable.sym_update};
        public Context context;
        public android.view.View view;
        public TextView titleView;
        public TextView descriptionView;
        public TextView sizeView;
        public ImageView typeIcon;
        public ImageButton stateButton;
        public ProgressPieView progressView;

        /**
         * status indexes STATE_ICONS, so it must be 0 to 3. The button shows for 0 and 3, the
         * progress pie only for 1, and status 0 rows are drawn at half opacity. For 1 and 2 the
         * icon is left unchanged, since the button is hidden then.
         */
        public final void setState(int status, int progress) {
            int icon = STATE_ICONS[status];
            if (icon > 0) {
                Drawable drawable = context.getDrawable(icon);
                stateButton.setImageDrawable(drawable);
            }
            progressView.setProgress(progress);
            stateButton.setVisibility(status != 0 && status != 3 ? android.view.View.GONE : android.view.View.VISIBLE);
            progressView.setVisibility(status == 1 ? android.view.View.VISIBLE : android.view.View.GONE);
            view.setAlpha(status == 0 ? 0.5f : 1f);
        }

        public BookItemViewHolder(Context context, LayoutInflater inflater, ViewGroup parent) {
            this.context = context;
            view = inflater.inflate(R.layout.listview_book, parent, false);
            titleView = (TextView) view.findViewById(R.id.tvTitle);
            descriptionView = (TextView) view.findViewById(R.id.tvDesc);
            sizeView = (TextView) view.findViewById(R.id.tvSize);
            typeIcon = (ImageView) view.findViewById(R.id.ivTyp);
            stateButton = (ImageButton) view.findViewById(R.id.btnState);
            progressView = (ProgressPieView) view.findViewById(R.id.progress);
            view.setTag(this);
        }

        /**
         * Given to PageClickListener together with the position, as its link back to this
         * activity.
         */
        public interface ItemActions {
            BookActivity getActivity();
        }
    }

    /**
     * Redraws one visible row without rebuilding the list. The list position from positionByPath
     * becomes a child index by subtracting the first visible position: position 12 with first
     * visible 10 gives child 2. Rows off screen give null and are skipped; getView redraws them
     * when they scroll back in.
     */
    public final void updateItemProgress(String path, int value) {
        if (positionByPath == null) {
            return;
        }
        Integer position = positionByPath.get(path);
        if (position == null) {
            return;
        }
        android.view.View parentView = listView.getChildAt(position - listView.getFirstVisiblePosition());
        if (parentView == null) {
            return;
        }
        BookItemViewHolder holder = (BookItemViewHolder) parentView.getTag();
        DownloadManager manager = App.downloadManager;
        // Uses getStatus with the path alone, unlike the checkStatus call in getView.
        int status = manager.getStatus(path);
        holder.setState(status, value);
    }

    /**
     * Failures, deletions and cancels reset the row's progress and refresh the free space display.
     */
    @Override
    public final void onFailure(String path) {
        updateItemProgress(path, 0);
        updateFreeSpace();
    }

    @Override
    public final void onStart(String path) {
        updateItemProgress(path, 0);
    }

    @Override
    public final void onProgress(String path, float progress) {
        updateItemProgress(path, (int) progress);
    }

    /**
     * The impressum has no row, so its completion only enables the button. Any other path updates
     * its row; if it matches the item at pendingPosition, that file is opened and the pending mark
     * is cleared.
     */
    @Override
    public final void onComplete(String path) {
        if ((impressum != null) && path.equals(directory + "/" + impressum.name + "." + impressum.extension)) {
            impressumButton.setEnabled(true);
            impressumButton.setAlpha(1f);
        }
        else {
            updateItemProgress(path, 100);
            updateFreeSpace();
            if (pendingPosition >= 0) {
                BookFile book_file = adapter.getItem(pendingPosition);
                if (book_file != null) {
                    if ((directory + "/" + book_file.name + "." + book_file.extension).equals(path)) {
                        openBookFile(book_file);
                        pendingPosition = -1;
                    }
                }
            }
        }
    }

    @Override
    public final void onDeleted(String path) {
        updateItemProgress(path, 0);
        updateFreeSpace();
    }

    @Override
    public final void onCancel(String path) {
        updateItemProgress(path, 0);
        updateFreeSpace();
    }

    /**
     * Flags the directory through App.setBookDownloaded when one of its files is queued, then
     * resets that row.
     */
    @Override
    public final void onQueued(String path) {
        App.setBookDownloaded(directory, true);
        updateItemProgress(path, 0);
    }

}
