/*
 * Parses the init response into app-wide state and saves each part: optional impressum and banner
 * descriptors, the group map and the book index. It then stamps the init time and opens the main
 * activity. An impressum or banner is kept when all its fields are present, and otherwise cleared
 * along with its saved file; a complete impressum is also queued for download. Index entries are
 * sorted and split into per-group ranges.
 */
package app.task;

import android.content.Context;

import com.ixtevo.plus.App;
import com.ixtevo.plus.BookIndex;
import com.ixtevo.plus.EntryComparator;
import com.ixtevo.plus.InitActivity;
import com.ixtevo.plus.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import util.DensityUtil;

public final class InitResponseHandler extends BaseResponseHandler {
    public InitResponseHandler(InitActivity activity, Context context) {
        super(context);
        this.activity = activity;
    }

    @Override
    public void onError() {
        App.showResourceAlert(context, R.string.app_alert_title_servererror,
                R.string.app_alert_msg_invalidresponse, new InitFinisher(this));
    }

    @Override
    public void onResult(JSONObject response) {
        JSONObject impressumObject = response.optJSONObject("impressum");
        boolean impressumParsed = false;
        if (impressumObject != null) {
            App.impressum = new HashMap<>();
            // A descriptor missing any field leaves this map partly filled with impressumParsed
            // still false, so the else branch sets it back to null.
            try {
                App.impressum.put("file", impressumObject.getString("file"));
                App.impressum.put("stamp", impressumObject.getInt("stamp"));
                App.impressum.put("size", impressumObject.getInt("size"));
                impressumParsed = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (impressumParsed) {
            DensityUtil.save(App.instance, "impressum", App.impressum);
            if (App.impressum != null) {
                String file = (String) App.impressum.get("file");
                int stamp = (Integer) App.impressum.get("stamp");
                int size = (Integer) App.impressum.get("size");
                App.downloadManager.enqueue(file, stamp, size, "impressum");
            }
        } else {
            App.impressum = null;
            App.instance.deleteFile("impressum");
        }
        JSONObject bannerObject = response.optJSONObject("banner");
        boolean bannerParsed = false;
        if (bannerObject != null) {
            App.banner = new HashMap<>();
            try {
                App.banner.put("file", bannerObject.getString("file"));
                App.banner.put("stamp", bannerObject.getInt("stamp"));
                App.banner.put("size", bannerObject.getInt("size"));
                // The banner also requires a "link"; without it, the banner is dropped like any
                // incomplete one.
                App.banner.put("link", bannerObject.getString("link"));
                bannerParsed = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (bannerParsed) {
            DensityUtil.save(App.instance, "banner", App.banner);
        } else {
            App.banner = null;
            App.instance.deleteFile("banner");
        }
        JSONObject groupsObject = response.optJSONObject("groups");
        App.groupIds = new ArrayList<>();
        App.groups = new HashMap<>();
        // A missing "groups" object or "index" array makes this code throw; the base handler's
        // catch then turns that into the server-error alert.
        Iterator<String> iterator = groupsObject.keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            // Group keys must be integer strings; any other key makes parseInt throw, which also
            // ends in the error alert.
            int id = Integer.parseInt(key);
            String title = groupsObject.optString(key);
            App.groupIds.add(id);
            App.groups.put(id, title);
        }
        DensityUtil.save(App.instance, "groupIDs", App.groupIds);
        DensityUtil.save(App.instance, "groups", App.groups);
        JSONArray indexArray = response.optJSONArray("index");
        App.index = new BookIndex();
        // Non-object entries are skipped, and an object missing a required field is logged and
        // skipped, so one bad entry does not abort the index.
        for (int i = 0; i < indexArray.length(); i++) {
            JSONObject entryObject = indexArray.optJSONObject(i);
            BookIndex index = App.index;
            if (entryObject != null) {
                try {
                    String dir = entryObject.getString("dir");
                    int group = entryObject.getInt("group");
                    String title = entryObject.getString("title");
                    int stamp = entryObject.getInt("stamp");
                    int size = entryObject.getInt("size");
                    int isNew = entryObject.optInt("new", 0);
                    index.entries.add(new BookIndex.Entry(dir, group, title, stamp, size, isNew == 1));
                    // New books are listed a second time under group 0
                    if (isNew == 1) {
                        index.entries.add(new BookIndex.Entry(dir, 0, title, stamp, size, isNew == 1));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        BookIndex index = App.index;
        // The range scan below starts a new run at each change of group, so it needs this sort to
        // place each group's entries next to each other.
        Collections.sort(index.entries, new EntryComparator());
        // Record, per group, where its run of sorted entries starts and how long it is
        index.groupRanges = new HashMap<>();
        int start = 0;
        // A value of -1 means no run is open yet, so the first entry starts a run without storing
        // one.
        int currentGroup = -1;
        int count = 0;
        for (int i = 0; i < index.entries.size(); i++) {
            BookIndex.Entry entry = index.entries.get(i);
            if (entry.group.intValue() != currentGroup) {
                if (currentGroup != -1) {
                    // Example: sorted groups [0, 0, 3, 3, 3, 5] give 0 to (0,2) and 3 to (2,3)
                    // here, and 5 to (5,1) after the loop.
                    index.groupRanges.put(currentGroup, new BookIndex.Range(start, count));
                }
                currentGroup = entry.group;
                start = i;
                count = 1;
            } else {
                count++;
            }
        }
        // Stores the final run, which the loop never closes; an empty index stores a range of
        // (0,0) under -1.
        index.groupRanges.put(currentGroup, new BookIndex.Range(start, count));
        DensityUtil.save(App.instance, "index", App.index);
        // The stamp is written only after every part is saved, and DelayedNavigationTask compares
        // it against the maximum cache age.
        App.bookStore.putStamp("/", "init", System.currentTimeMillis());
        activity.openMainActivity();
    }

    public final InitActivity activity;
}
