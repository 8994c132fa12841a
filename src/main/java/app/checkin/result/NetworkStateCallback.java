package app.checkin.result;

import android.net.ConnectivityManager;
import android.net.Network;

import androidx.core.content.ContextCompat;

import com.ixririx.qfmaster.R;
import com.ixririx.qfmaster.platformITT.home.ITTHomeActivity;

/**
 * Follows the ITT kiosk's connectivity: isAdminMode (which gates the admin screen and the ping)
 * and the tint of the status dot. Network callbacks arrive off the UI thread.
 */
public class NetworkStateCallback extends ConnectivityManager.NetworkCallback {
    public final ITTHomeActivity homeActivity;

    public NetworkStateCallback(ITTHomeActivity homeActivity) {
        super();
        this.homeActivity = homeActivity;
    }

    @Override
    public void onAvailable(Network network) {
        homeActivity.runOnUiThread(() -> {
            homeActivity.isAdminMode = true;
            homeActivity.statusView.setBackgroundTintList(ContextCompat.getColorStateList(homeActivity, R.color.online));
        });
    }

    @Override
    public void onLost(Network network) {
        homeActivity.runOnUiThread(() -> {
            homeActivity.isAdminMode = false;
            homeActivity.statusView.setBackgroundTintList(ContextCompat.getColorStateList(homeActivity, R.color.offline));
        });
    }
}
