/*
 * Click handler that opens the home activity's admin screen. It ignores any click that
 * CommonUtils.isRapidClick reports as coming too soon after an earlier one.
 */
package app.privavel.landing;

import android.view.View;

import com.ixririx.qfmaster.platformAccess.home._face_HomeActivity;

import app.alerts.CommonUtils;

public class HomeActionClickListener implements View.OnClickListener {
    public final _face_HomeActivity activity;

    public HomeActionClickListener(_face_HomeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        if (CommonUtils.isRapidClick()) {
            return;
        }
        activity.openAdminActivity();
    }
}
