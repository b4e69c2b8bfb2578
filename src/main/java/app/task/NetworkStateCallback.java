package app.task;

import android.net.ConnectivityManager;
import android.net.Network;

import com.ixtevo.plus.App;

/**
 * The last callback wins. Losing any network clears App.networkAvailable, even if another network
 * is still up.
 */
public final class NetworkStateCallback extends ConnectivityManager.NetworkCallback {
    @Override
    public void onAvailable(Network network) {
        network.toString();
        network.getNetworkHandle();
        App.networkAvailable = true;
    }

    @Override
    public void onLost(Network network) {
        network.toString();
        network.getNetworkHandle();
        App.networkAvailable = false;
    }
}
