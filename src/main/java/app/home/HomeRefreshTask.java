package app.home;

import android.os.Handler;

import com.ixririx.qfmaster.platformINB.home.INBHomeActivity;

import app.alerts.CommonUtils;

/**
 * Refreshes the INB home bar: date/time text and battery level. Reposts itself on the given
 * handler every 2000 ms, so the refresh runs until the handler's callbacks are removed.
 */
public class HomeRefreshTask implements Runnable {

    public final INBHomeActivity activity;
    public final Handler handler;

    public HomeRefreshTask(INBHomeActivity activity, Handler handler) {
        this.activity = activity;
        this.handler = handler;
    }

    @Override
    public void run() {
        INBHomeActivity.refreshDate(activity);

        CommonUtils.updateBatteryStatus(activity, activity.batteryLevelText, activity.batteryIcon);

        handler.postDelayed(this, 2000);
    }
}
