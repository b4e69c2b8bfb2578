/*
 * Suppresses JavaScript alerts in a web view: each alert is cancelled and reported as handled, so
 * no dialog appears.
 */
package app.task;

import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

public final class SilentAlertClient extends WebChromeClient {
    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        result.cancel();
        return true;
    }
}
