/*
 * Runs once a second on the activity's handler to refresh the date, time and battery display and
 * to set the online or offline indicator. Offline mode forces the offline look; otherwise a
 * validated network shows online. The "isOnline" preference keeps the last state, and a change
 * from offline to online triggers a server sync on the face fragment. Indicator and preference
 * changes are made inside runOnUiThread.
 */
package app.home.face;

import androidx.core.content.ContextCompat;

import com.ixririx.qfmaster.R;
import com.ixririx.qfmaster.platformTA.home.TAHomeActivity;

import app.alerts.CommonUtils;
import common.PrefsUtils;

public class StatusUpdater implements Runnable {
    public final TAHomeActivity activity;
    public StatusUpdater(TAHomeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        CommonUtils.displayDateTime(activity.dateText, activity.getApplicationContext(), activity.prefs.getInt("dateFormat", 0), activity.prefs.getInt("timeFormat", 0));
        CommonUtils.updateBatteryStatus(activity.context, activity.batteryLevelText, activity.batteryIcon);

        // Offline mode takes priority over real connectivity, so the indicator shows offline even
        // while the network is up.
        if (activity.prefs.getBoolean("isOfflineModeEnable", false)) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.statusView.setBackgroundTintList(ContextCompat.getColorStateList(activity.getApplicationContext(), R.color.offline));
                    activity.statusText.setText(activity.getResources().getText(R.string.label_offline));
                    PrefsUtils.putBoolean(activity.prefs, "isOnline",  false);
                }
            });
        } else {
            if (CommonUtils.isNetworkValidated(activity.getApplicationContext())) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Reading the flag before it is overwritten below catches the
                        // offline-to-online change; the default of true means a first run with no
                        // stored value does not sync.
                        if (!activity.prefs.getBoolean("isOnline", true)) {
                            // The fragment is looked up by tag, and if nothing is found under that
                            // tag the sync is skipped and only the indicator changes.
                            HomeFaceFragment faceFragment = (HomeFaceFragment) activity.getSupportFragmentManager().findFragmentByTag("TAHomeFragment");
                            if (faceFragment != null) {
                                faceFragment.syncWithServer();
                            }
                        }
                        activity.statusView.setBackgroundTintList(ContextCompat.getColorStateList(activity.getApplicationContext(), R.color.online));
                        activity.statusText.setText(activity.getResources().getText(R.string.label_online));
                        PrefsUtils.putBoolean(activity.prefs, "isOnline",  true);
                    }
                });
            } else {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        activity.statusView.setBackgroundTintList(ContextCompat.getColorStateList(activity.getApplicationContext(), R.color.offline));
                        activity.statusText.setText(activity.getResources().getText(R.string.label_offline));
                        PrefsUtils.putBoolean(activity.prefs, "isOnline",  false);
                    }
                });
            }
        }
        // A delay of 1000 ms makes the whole check repeat about once a second.
        activity.handler.postDelayed(this, 1000);
    }
}
