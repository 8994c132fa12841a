package app.checkin.result;

import com.ixririx.qfmaster.platformITT.home.ITTHomeActivity;

import app.alerts.CommonUtils;

/**
 * Refreshes the ITT home bar (date/time text and battery) every 2000 ms. It reposts itself on the
 * activity's screenSaverHandler, whose callbacks onPause removes.
 */
public class HomeRefresher implements Runnable {

    public final ITTHomeActivity activity;

    public HomeRefresher(ITTHomeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.updateDate();

        CommonUtils.updateBatteryStatus(activity, activity.batteryLevelText, activity.batteryIcon);

        activity.getScreenSaverHandler().postDelayed(this, 2000);
    }
}
