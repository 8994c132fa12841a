/*
 * Puts the admin activity's decor view back into sticky fullscreen each time the system reports a
 * visibility change.
 */
package admin.login;

import android.view.View;

import com.ixririx.qfmaster.platformTA.admin.TAAdminActivity;

/**
 * Hides the system bars of the admin activity again whenever they come back.
 */
public class ImmersiveModeListener implements View.OnSystemUiVisibilityChangeListener {
    public final TAAdminActivity activity;

    public ImmersiveModeListener(TAAdminActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSystemUiVisibilityChange(int visibility) {
        // Acts only once the fullscreen bit has been cleared, as when the bars are swiped in.
        // While the bit is still set, nothing is re-applied.
        if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
            activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
        }
    }
}
