// Stand-in for androidx ActionBar: a thin wrapper over the platform action bar.
package androidx.appcompat.app;

public class ActionBar {
    private final android.app.ActionBar platform;

    public ActionBar(android.app.ActionBar platform) {
        this.platform = platform;
    }

    public void setDisplayHomeAsUpEnabled(boolean enabled) {
        platform.setDisplayHomeAsUpEnabled(enabled);
    }
}
