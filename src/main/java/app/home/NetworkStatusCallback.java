package app.home;

import android.net.ConnectivityManager;
import android.net.Network;

import androidx.core.content.ContextCompat;

import com.ixririx.qfmaster.R;
import com.ixririx.qfmaster.platformINB.home.INBHomeActivity;

/**
 * Follows the INB kiosk's connectivity: the online flag that gates the admin screen and the home
 * buttons, and the tint of the status dot.
 */
public class NetworkStatusCallback extends ConnectivityManager.NetworkCallback {
    public final INBHomeActivity homeActivity;

    public NetworkStatusCallback(INBHomeActivity homeActivity) {
        super();
        this.homeActivity = homeActivity;
    }

    /**
     * Network callbacks arrive off the UI thread, so the flag and the tint are changed there.
     */
    @Override
    public void onAvailable(Network network) {
        homeActivity.runOnUiThread(() -> {
            homeActivity.adminEnabled = true;
            homeActivity.statusView.setBackgroundTintList(ContextCompat.getColorStateList(homeActivity, R.color.online));
        });
    }

    @Override
    public void onLost(Network network) {
        homeActivity.runOnUiThread(() -> {
            homeActivity.adminEnabled = false;
            homeActivity.statusView.setBackgroundTintList(ContextCompat.getColorStateList(homeActivity, R.color.offline));
        });
    }
}
