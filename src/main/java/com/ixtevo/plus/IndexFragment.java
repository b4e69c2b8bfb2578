package com.ixtevo.plus;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import android.app.Fragment;

import app.task.SilentAlertClient;

import java.util.HashMap;

public class IndexFragment extends Fragment {

	public static final int DEFAULT_INDEX = 0;

	public WebView webView;

	public HashMap<String, String> pendingParams;

	public WebImageListener imageListener;

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		return inflater.inflate(R.layout.fragment_index, container, false);
	}

	@Override
	public final void onViewCreated(View view, Bundle savedInstanceState) {

		// Das WebView konfigurieren
		webView = view.findViewById(R.id.webview);

		// Der zum Webview gehörende WebViewClient ist zuständig für alle
		// Ereignisse des Webviews, z.B. für "Eine Seite wurde geladen."
		// Da wir auf manche dieser Ereignisse reagieren müssen, zeigen wir dem
		// WebView unseren eigenen, passenden WebViewClient
		webView.setWebViewClient(new IndexFragment.EngineUrlClient());

		// Der WebChromeClient fängt JS-Ereignisse wie Alert oder Confirm ab.
		webView.setWebChromeClient(new SilentAlertClient());

		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setAllowFileAccess(true);

		imageListener = new WebImageListener(this);
		App.downloadManager.listeners.add(imageListener);
	}

	// The listener goes with the view it writes to.
	@Override
	public final void onDestroyView() {
		App.downloadManager.listeners.remove(imageListener);
		super.onDestroyView();
	}

	public final class EngineUrlClient extends WebViewClient {

		/**
		 * This flag is shared between the click handler and the delayed reset posted on the view.
		 */
		public boolean navigationPending = false;

		@Override
		public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest url) {

			// ignore duplicate navigation attempts
			if(navigationPending) return true;
			else {
				// The first click opens a 1000 ms window, and any further click inside it is
				// swallowed entirely rather than queued.
				navigationPending = true;
				view.postDelayed(new Runnable() {
					@Override
					public void run() {
						navigationPending = false;
					}
				}, 1000);
			}

			String urlString = url.getUrl().toString();
			Intent intent = null;
			if(urlString.indexOf("engine://") == 0) {
				String params = urlString.substring(9);
				String[] cmd = params.split(",");
				if(cmd.length == 1 && cmd[0].equals("banner")) {
					if(App.banner != null) {
						// The banner's "link" value is opened as a view intent. When App.banner is
						// null, nothing happens.
						intent = new Intent(Intent.ACTION_VIEW, Uri.parse((String)App.banner.get("link")));
					}
				} else if(cmd.length == 2 && cmd[0].equals("showbook")) {
					String[] part = cmd[1].split("-");
					if(part.length == 3) {
						Integer bookNr = Integer.parseInt(part[1]);
						Integer modNr = Integer.parseInt(part[2]);
						BookIndex.Entry entry = App.index.getEntry(bookNr, modNr);
						if(entry != null) {
							String bookDir = entry.dir;
							if(App.ownedBooks.contains(bookDir)) {
								intent = new Intent(getContext(), BookActivity.class);
							} else {
								intent = new Intent(getContext(), CodeActivity.class);
							}
							intent.putExtra("dir", entry.dir);
						}
					}
				}
			} else if(urlString.indexOf("http://") == 0 || urlString.indexOf("https://") == 0 || urlString.indexOf("mailto:") == 0) {
				intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlString));
			}

			if(intent != null) {
				startActivity(intent);
			}

			// This always returns true, so the WebView never loads a clicked URL itself, even when
			// no intent was built.
			return true;
		}

		@Override
		public final void onPageCommitVisible(WebView view, String url)
		{
		}

		// Downloads fortsetzen, sobald die Seite geladen ist
		@Override
		public final void onPageFinished (WebView view, String url) {
			// This runs after every finished load, including reloads, and clears paused before
			// asking for the next download.
			App.downloadManager.paused = false;
			App.downloadManager.startNext();
		}
	}
}
