/*
 * Refreshes the home activity's date text and battery display, then reposts itself on uiHandler.
 * It keeps repeating every 2000 ms until this same instance is removed from that handler.
 */
package app.scanner.screen;

import com.ixririx.qfmaster.platformVMS.home.VMSHomeActivity;

import app.alerts.CommonUtils;

public class HomeStatusUpdater implements Runnable {

    public final VMSHomeActivity activity;

    public HomeStatusUpdater(VMSHomeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.updateDateText();

        // Update status icons
        CommonUtils.updateBatteryStatus(activity.appContext, activity.batteryLevelView, activity.batteryIcon);

        activity.uiHandler.postDelayed(this, 2000);
    }
}
