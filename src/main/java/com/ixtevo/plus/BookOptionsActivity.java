/*
 * Shows a book options screen in which tapping the close frame just finishes, while each of three
 * buttons finishes with RESULT_OK and an "action" extra for the caller to read: 1 for the
 * download-all button, 2 for cancel and 3 for delete-all.
 */
package com.ixtevo.plus;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;

public class BookOptionsActivity extends AppCompatActivity {

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_book_options);

		findViewById(R.id.closeFrame).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});

		((ViewGroup)findViewById(R.id.btnDownloadAll)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finishWithAction(BookOptionsActivity.this, 1);
			}
		});

		((ViewGroup)findViewById(R.id.btnCancel)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finishWithAction(BookOptionsActivity.this, 2);
			}
		});

		((ViewGroup)findViewById(R.id.btnDeleteAll)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finishWithAction(BookOptionsActivity.this, 3);
			}
		});
	}

	/**
	 * Sets the result before finishing so that it reaches the caller. The close frame never calls
	 * this, so the caller then gets Android's default cancelled result with no data.
	 */
	public static void finishWithAction(BookOptionsActivity activity, int action) {
		Intent data = new Intent();
		data.putExtra("action", action);
		activity.setResult(RESULT_OK, data);
		activity.finish();
	}
}
