/*
 * When a button of its dialog is clicked, it cancels the book directory's downloads and collects
 * each book's file name. It then starts the delete activity with the directory as "dir" and the
 * names as "files", and marks the book as not downloaded.
 */
package app.task;

import android.content.DialogInterface;
import android.content.Intent;

import com.ixtevo.plus.App;
import com.ixtevo.plus.BookActivity;
import com.ixtevo.plus.BookDeleteActivity;

import java.util.ArrayList;

public final class DeleteAllListener implements DialogInterface.OnClickListener {
    public DeleteAllListener(BookActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        App.downloadManager.cancelDownloads(activity.directory);
        activity.adapter.notifyDataSetChanged();
        ArrayList<String> files = new ArrayList<>();
        for (int i = 0; i < activity.books.size(); i++) {
            BookActivity.BookFile book = activity.books.get(i);
            // For example, a book named "ch1" with extension "pdf" yields "ch1.pdf".
            files.add(book.name + "." + book.extension);
        }
        Intent intent = new Intent(activity, BookDeleteActivity.class);
        intent.putExtra("dir", activity.directory);
        intent.putStringArrayListExtra("files", files);
        activity.startActivity(intent);
        App.setBookDownloaded(activity.directory, false);
    }

    public final BookActivity activity;
}
