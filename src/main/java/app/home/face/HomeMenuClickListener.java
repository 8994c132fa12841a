/*
 * Opens the admin screen on a click, but only when the shared rapid-click guard reports that this
 * click is not a quick repeat of an earlier one.
 */
package app.home.face;

import android.view.View;

import com.ixririx.qfmaster.platformTA.home.TAHomeActivity;

import app.alerts.CommonUtils;

public class HomeMenuClickListener implements View.OnClickListener {
    public final TAHomeActivity activity;
    public HomeMenuClickListener(TAHomeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        if (!CommonUtils.isRapidClick()) {
           activity.openAdminActivity();
        }
    }
}
