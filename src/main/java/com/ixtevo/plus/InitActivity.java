/*
 * Shows a start screen with the version view hidden. After 1000 ms on the main looper it runs a
 * DelayedNavigationTask built with this activity.
 */
package com.ixtevo.plus;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;

import app.task.DelayedNavigationTask;

public class InitActivity extends AppCompatActivity {

    public static final int DEFAULT_VALUE = 0;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_init);

        ViewGroup versionView = (ViewGroup)findViewById(R.id.version);
        versionView.setVisibility(View.INVISIBLE);

        new Handler(Looper.getMainLooper()).postDelayed(new DelayedNavigationTask(this), 1000);
    }

    /**
     * Starts MainActivity after a further 100 ms on the main looper. This activity is not
     * finished, so it stays on the back stack.
     */
    public final void openMainActivity() {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                InitActivity.this.startActivity(new Intent(InitActivity.this, MainActivity.class));
            }
        }, 100);
    }
}
