// Stand-in for androidx AppCompatActivity: the support action bar on the platform's.
package androidx.appcompat.app;

import android.app.Activity;
import androidx.appcompat.widget.Toolbar;

public class AppCompatActivity extends Activity {
    public void setSupportActionBar(Toolbar toolbar) {
        setActionBar(toolbar);
    }

    public ActionBar getSupportActionBar() {
        android.app.ActionBar platform = getActionBar();
        // A new wrapper on each call, where AppCompat returns the same ActionBar object each time.
        return platform == null ? null : new ActionBar(platform);
    }
}
