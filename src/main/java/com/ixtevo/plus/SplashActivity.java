/*
 * Immediately forwards to InitActivity and finishes itself so it does not stay on the back stack.
 */
package com.ixtevo.plus;

import android.content.Intent;
import android.os.Bundle;

public class SplashActivity extends androidx.appcompat.app.AppCompatActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        startActivity(new Intent(SplashActivity.this, InitActivity.class));
        finish();
    }
}
