/*
 * Toggles the license-expiry group between visible and invisible on each click. The new state is
 * chosen from the visibility at click time, and the change is posted to the view's message queue
 * rather than applied at once.
 */
package app.home.face;

import android.view.View;

import com.ixririx.qfmaster.platformTA.home.TAHomeActivity;

public class TimerToggleClickListener implements View.OnClickListener {
    public final TAHomeActivity activity;
    public TimerToggleClickListener(TAHomeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        if (activity.licenseExpiryGroup.getVisibility() == View.VISIBLE) {
            activity.licenseExpiryGroup.post(new Runnable() {
                @Override
                public void run() {
                    // INVISIBLE keeps the group's space in the layout, so the surrounding views do
                    // not shift.
                    activity.licenseExpiryGroup.setVisibility(View.INVISIBLE);
                }
            });
        } else {
            activity.licenseExpiryGroup.post(new Runnable() {
                @Override
                public void run() {
                    activity.licenseExpiryGroup.setVisibility(View.VISIBLE);
                }
            });
        }
    }
}
