/*
 * Status tick for the home activity. It refreshes the date and time with the stored "dateFormat"
 * and "timeFormat" (0 when unset) and updates the battery display. It then checks network
 * validation and runs a UI-thread update that sets the indicator tint, the label and the
 * "isOnline" preference. When the state changes from offline to online, the "TAHomeFragment"
 * HomeFragment, if present, is asked to sync. The task reposts itself after 1000 ms, so once
 * posted it runs about once a second.
 */
package app.privavel.landing;

import androidx.core.content.ContextCompat;

import com.ixririx.qfmaster.R;
import com.ixririx.qfmaster.platformAccess.home._face_HomeActivity;

import app.alerts.CommonUtils;

public class OnlineStatusTask implements Runnable {
    public final _face_HomeActivity activity;

    public OnlineStatusTask(_face_HomeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        CommonUtils.displayDateTime(activity.dateText, activity.getApplicationContext(),
                activity.prefs.getInt("dateFormat", 0), activity.prefs.getInt("timeFormat", 0));
        CommonUtils.updateBatteryStatus(activity.activity, activity.batteryLevelText, activity.batteryIcon);

        Runnable updateUIRunnable;

        // The network check runs on whatever thread runs this task; only the view and preference
        // changes are moved to the UI thread.
        if (CommonUtils.isNetworkValidated(activity.getApplicationContext())) {
            updateUIRunnable = new Runnable() {
                @Override
                public void run() {
                    // Previously offline and now online: let the home fragment sync its data
                    if (!activity.prefs.getBoolean("isOnline", true)) {
                        HomeFragment fragment = (HomeFragment) activity.getSupportFragmentManager().findFragmentByTag("TAHomeFragment");
                        if (fragment != null) {
                            fragment.syncData();
                        }
                    }

                    activity.statusIndicator.setBackgroundTintList(ContextCompat.getColorStateList(activity.getApplicationContext(), R.color.online));
                    activity.statusText.setText(activity.getResources().getString(R.string.label_online));
                    activity.prefs.edit().putBoolean("isOnline", true).apply();
                }
            };
        } else {
            updateUIRunnable = new Runnable() {
                @Override
                public void run() {
                    activity.statusIndicator.setBackgroundTintList(ContextCompat.getColorStateList(activity.getApplicationContext(), R.color.offline));
                    activity.statusText.setText(activity.getResources().getString(R.string.label_offline));
                    activity.prefs.edit().putBoolean("isOnline", false).apply();
                }
            };
        }

        activity.runOnUiThread(updateUIRunnable);

        activity.handler.postDelayed(this, 1000);
    }
}
