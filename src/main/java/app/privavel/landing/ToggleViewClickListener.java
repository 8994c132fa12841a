/*
 * Click handler that switches the home activity's toggleView between VISIBLE and INVISIBLE.
 * INVISIBLE, unlike GONE, keeps the view's space in the layout. The change is posted to the view's
 * queue rather than applied inside the click.
 */
package app.privavel.landing;

import android.view.View;

import com.ixririx.qfmaster.platformAccess.home._face_HomeActivity;

public class ToggleViewClickListener implements View.OnClickListener {
    public final _face_HomeActivity activity;

    public ToggleViewClickListener(_face_HomeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // Any state other than VISIBLE, GONE included, counts as hidden and becomes VISIBLE.
        if (activity.toggleView.getVisibility() == View.VISIBLE) {
            activity.toggleView.post(new Runnable() {
                @Override
                public void run() {
                    activity.toggleView.setVisibility(View.INVISIBLE);
                }
            });
        } else {
            activity.toggleView.post(new Runnable() {
                @Override
                public void run() {
                    activity.toggleView.setVisibility(View.VISIBLE);
                }
            });
        }
    }
}
