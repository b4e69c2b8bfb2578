/*
 * Chooses between cached init data and a fresh request. When group ids, groups or the index are
 * missing, or the init stamp is at least the maximum cache age old, it fetches init data if the
 * network is up. Offline, stale but present data still opens the main activity, while absent data
 * shows an alert carrying an InitActivityFinisher.
 */
package app.task;

import com.ixtevo.plus.App;
import com.ixtevo.plus.InitActivity;
import com.ixtevo.plus.R;

public final class DelayedNavigationTask implements Runnable {
    public DelayedNavigationTask(InitActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        boolean ok = App.groupIds != null && App.groups != null
                && App.index != null;
        if (!ok
                || (App.bookStore.getStamp("/", "init") <= System.currentTimeMillis() - App.CACHE_MAX_AGE_MS)) {
            if (App.networkAvailable) {
                App.httpClient.get(activity, App.serverUrl + "/init.php",
                        new InitResponseHandler(activity, activity));
                return;
            }
            ok = App.groupIds != null && App.groups != null
                    && App.index != null;
            if (!ok) {
                App.showResourceAlert(activity, R.string.app_alert_title_noconnection,
                        R.string.app_alert_msg_needconnection, new InitActivityFinisher(activity));
                return;
            }
        }
        activity.openMainActivity();
    }

    public final InitActivity activity;
}
