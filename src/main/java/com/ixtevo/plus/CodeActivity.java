/*
 * Asks for a book's access code and unlocks the book when the user types it. onCreate reads the
 * book directory from the "dir" extra and, when the app is online, sends the directory and a token
 * as JSON to getcode.php, handing this activity to a CodeCheckResponseHandler. If the app is
 * offline, or building the request fails, it shows a no-connection alert instead. checkCode
 * compares the typed answer with expectedCode, records ownership and opens BookActivity.
 */
package com.ixtevo.plus;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.wang.avi.AVLoadingIndicatorView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import app.task.CodeActivityFinisher;
import app.task.CodeCheckResponseHandler;

import util.DensityUtil;

import cz.msebera.android.httpclient.entity.AbstractHttpEntity;
import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.message.BasicHeader;

import org.json.JSONObject;

public class CodeActivity extends AppCompatActivity {

    public String bookDir;
    /**
     * checkCode compares this case-insensitively with the trimmed answer. This class never assigns
     * it, so while it is null equalsIgnoreCase returns false and every answer is rejected.
     */
    public String expectedCode;
    public ViewGroup contentView;
    public AVLoadingIndicatorView loadingIndicator;
    public TextView textView;
    public TextView questionView;
    public TextView hintView;
    public EditText answerField;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_code);


        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        loadingIndicator = findViewById(R.id.loading);
        loadingIndicator.hide();

        contentView = findViewById(R.id.content);
        // The content starts hidden, and nothing in this class makes it visible again.
        contentView.setVisibility(View.INVISIBLE);

        textView = findViewById(R.id.tvText);
        questionView = findViewById(R.id.tvQuestion);
        hintView = findViewById(R.id.tvHint);
        answerField = findViewById(R.id.etAnswer);

        answerField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                // Only the keyboard's Done action submits the answer. Returning false for other
                // actions leaves them to the default handling.
                if (i == EditorInfo.IME_ACTION_DONE) {
                    checkCode(CodeActivity.this);
                    return true;
                } else {
                    return false;
                }
            }
        });


        ((Button)findViewById(R.id.btnCancel)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        ((Button)findViewById(R.id.btnNext)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                checkCode(CodeActivity.this);
            }
        });

        // This uses the same "dir" key that IndexFragment sets when it routes a book that is not
        // yet owned to this screen.
        this.bookDir = getIntent().getStringExtra("dir");

        // The early return after a successful send skips the alert below. If building the entity
        // throws, the spinner is hidden and control falls through to the same no-connection alert
        // used when offline.
        if(App.networkAvailable) {
            try {
                JSONObject postData = new JSONObject();
                postData.put("dir", bookDir);
                postData.put("token", "YOUR_API_TOKEN");
                AbstractHttpEntity entity = new StringEntity(postData.toString());
                entity.setContentType(new BasicHeader("Content-Type", "application/json"));
                loadingIndicator.show();
                App.httpClient.get(
                        this,
                        App.serverUrl + "/getcode.php",
                        entity,
                        "application/json",
                        new CodeCheckResponseHandler(this, CodeActivity.this)
                );
                return;
            } catch (Exception e) {
                e.printStackTrace();
                loadingIndicator.hide();
            }
        }

        // A CodeActivityFinisher for this activity is passed as the alert's callback.
        App.showResourceAlert(CodeActivity.this, R.string.app_alert_title_noconnection, R.string.app_alert_msg_cantcheckownership, new CodeActivityFinisher(this));
    }

    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar's up arrow behaves exactly like the back key.
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The input is trimmed before a case-insensitive match, so "  ab12 " matches "AB12". On a
     * match the code opens BookActivity but leaves this activity on the back stack. On a mismatch
     * it shows a wrong-code alert with no callback, and the user can try again.
     */
    public static void checkCode(CodeActivity obj) {
        String input = obj.answerField.getText().toString().trim();

        if (input.equalsIgnoreCase(obj.expectedCode)) {
            // The book is added to the in-memory set before the set is saved under "ownedBooks",
            // so the saved copy includes it. Later IndexFragment links then go straight to
            // BookActivity.
            App.ownedBooks.add(obj.bookDir);
            DensityUtil.save(App.instance, "ownedBooks", App.ownedBooks);

            Intent intent = new Intent(obj, BookActivity.class);
            intent.putExtra("dir", obj.bookDir);
            obj.startActivity(intent);
        } else {
            App.showResourceAlert(obj, R.string.app_name, R.string.code_wrongcode, null);
        }
    }
}
