/*
 * Handles the book-data response for a book activity. When the request ends, it hides the
 * activity's loading indicator. On success, it writes the result JSON as a serialized string to a
 * "_cache" file in the book's directory, stamps that cache with the current time, and then hands
 * the result to the activity for parsing.
 */
package app.task;

import android.content.Context;

import com.ixtevo.plus.App;
import com.ixtevo.plus.BookActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;

import org.json.JSONObject;

public final class BookDataCallback extends BaseResponseHandler {
    public BookDataCallback(BookActivity activity, Context context) {
        super(context);
        this.activity = activity;
    }

    @Override
    public void onComplete() {
        activity.loadingIndicator.hide();
    }

    @Override
    public void onResult(JSONObject result) {
        File cacheFile = App.downloadManager.fileFor(activity.directory + "/_cache");
        String resultString = result.toString();
        try (FileOutputStream outputStream = new FileOutputStream(cacheFile);
             ObjectOutputStream objectStream = new ObjectOutputStream(outputStream)) {
            objectStream.writeObject(resultString);
        } catch (Exception e) {
            // A failed cache write is only logged; the stamp and the parsing still follow.
            e.printStackTrace();
        }
        App.bookStore.putStamp(activity.directory, "_cache", System.currentTimeMillis());
        activity.parseBook(result);
    }

    public final BookActivity activity;
}
