/*
 * Connectivity callback that mirrors network availability on the home activity: when a network
 * becomes available it sets adminAccessGranted and tints the status view with the online colour,
 * and when one is lost it clears the flag and uses the offline colour. Both updates are posted to
 * the UI thread because these callbacks arrive off the main thread.
 */
package app.scanner.screen;

import android.net.ConnectivityManager;
import android.net.Network;

import androidx.core.content.ContextCompat;

import com.ixririx.qfmaster.R;
import com.ixririx.qfmaster.platformVMS.home.VMSHomeActivity;

public class NetworkStateCallback extends ConnectivityManager.NetworkCallback {
    public final VMSHomeActivity homeActivity;

    public NetworkStateCallback(final VMSHomeActivity homeActivity) {
        super();

        this.homeActivity = homeActivity;
    }

    @Override
    public void onAvailable(Network network) {
        this.homeActivity.runOnUiThread(() -> {
            this.homeActivity.adminAccessGranted = true;

            this.homeActivity.statusView.setBackgroundTintList(ContextCompat.getColorStateList(this.homeActivity, R.color.online));
        });
    }

    @Override
    public void onLost(Network network) {
        // Losing any single network clears the flag, even if another network is still available.
        this.homeActivity.runOnUiThread(() -> {
            this.homeActivity.adminAccessGranted = false;

            this.homeActivity.statusView.setBackgroundTintList(ContextCompat.getColorStateList(this.homeActivity, R.color.offline));
        });
    }
}
