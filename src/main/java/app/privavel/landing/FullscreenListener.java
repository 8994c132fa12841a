/*
 * Keeps the home activity in fullscreen. Whenever a visibility change arrives with the fullscreen
 * bit cleared, meaning the system bars have reappeared, it reapplies fixed flags to the activity's
 * decor view.
 */
package app.privavel.landing;

import android.view.View;

import com.ixririx.qfmaster.platformAccess.home._face_HomeActivity;

public class FullscreenListener implements View.OnSystemUiVisibilityChangeListener {
    public final _face_HomeActivity activity;

    public FullscreenListener(_face_HomeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSystemUiVisibilityChange(int visibility) {
        // Restore immersive fullscreen once the system bars come back
        if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
            activity.getWindow().getDecorView().setSystemUiVisibility(3846);
        }
    }
}
