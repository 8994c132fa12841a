package admin.login;

import android.view.View;

import com.ixririx.qfmaster.platformTA.admin.TAAdminActivity;

/**
 * The status-bar back button acts as the back key.
 */
public class BackClickListener implements View.OnClickListener {
    public final TAAdminActivity activity;

    public BackClickListener(TAAdminActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.onBackPressed();
    }
}
