/*
 * Deletes the given files of one book directory on a background thread while this screen is shown.
 * onCreate reads the "dir" and "files" extras. After a one-second delay on the main thread, it
 * prefixes each name with the directory and hands the paths to a FileDeleteTask on a single-thread
 * executor, along with the download manager, this activity and a PlayerTask helper.
 */
package com.ixtevo.plus;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import app.task.PlayerTask;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BookDeleteActivity extends AppCompatActivity {

    public String directory;
    public ArrayList<String> files;

    public static final int DEFAULT_VALUE = 0;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_book_delete);

        Intent intent = getIntent();
        directory = intent.getStringExtra("dir");
        files = intent.getStringArrayListExtra("files");

        // The paths are built on the main looper; only the deletion runs on the executor.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                ArrayList<String> paths = new ArrayList<String>();
                for (int i = 0; i < files.size(); i++) {
                    paths.add(directory + "/" + files.get(i));
                }
                DownloadManager manager = App.downloadManager;
                PlayerTask helper = new PlayerTask(BookDeleteActivity.this, 3);
                ExecutorService executor = Executors.newSingleThreadExecutor();
                executor.execute(new FileDeleteTask(manager, paths, BookDeleteActivity.this, helper));
                // The thread ends once the task has run.
                executor.shutdown();
            }
        }, 1000);
    }

    /**
     * The empty override means the back key does nothing on this screen.
     */
    @Override
    public final void onBackPressed() {
    }
}
