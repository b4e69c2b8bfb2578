/*
 * Pushes finished or failed image downloads into the fragment's web page. Only titles starting
 * with group- or banner- are handled. On completion the page's setImage function gets the title
 * and a file URI of the local image, and on failure it gets an empty URI. When pendingParams has
 * an entry for the path, the same call is repeated for that second name. Reading the title through
 * getTitle works because the manager removes the info only after notifying listeners.
 */
package com.ixtevo.plus;

import java.io.File;

public final class WebImageListener extends DownloadManager.DownloadListenerAdapter {
    public final IndexFragment fragment;
    public WebImageListener(IndexFragment indexFragment) {
        this.fragment = indexFragment;
    }
    @Override
    public final void onComplete(String path) {
        App.downloadManager.getTitle(path);
        String title = App.downloadManager.getTitle(path);
        if (title == null) { return; }
        if (title.indexOf("group-") == 0 || title.indexOf("banner-") == 0) {
            File file = App.downloadManager.fileFor(path);
            String uri = "file://" + file.getAbsolutePath();
            String script = "setImage('" + title + "', '" + uri + "');";
            fragment.webView.evaluateJavascript(script, null);
            if (fragment.pendingParams != null) {
                String param = (String) fragment.pendingParams.get(path);
                if (param != null) {
                    String script2 = "setImage('" + param + "', '" + uri + "');";
                    fragment.webView.evaluateJavascript(script2, null);
                }
            }
        }
    }
    @Override
    public final void onFailure(String path) {
        String title = App.downloadManager.getTitle(path);
        if (title == null) { return; }
        if (title.indexOf("group-") == 0 || title.indexOf("banner-") == 0) {
            String script = "setImage('" + title + "', '');";
            fragment.webView.evaluateJavascript(script, null);
            if (fragment.pendingParams != null) {
                String param = (String) fragment.pendingParams.get(path);
                if (param != null) {
                    String script2 = "setImage('" + param + "', '');";
                    fragment.webView.evaluateJavascript(script2, null);
                }
            }
        }
    }
}
