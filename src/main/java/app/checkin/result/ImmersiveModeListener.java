/*
 * Keeps the window in immersive full screen: whenever the system reports that the full-screen flag
 * has been cleared, the same flags are set again on the stored decor view. The host fragment
 * argument is not kept.
 */
package app.checkin.result;

import android.view.View;

public class ImmersiveModeListener implements View.OnSystemUiVisibilityChangeListener {

    public final View decorView;

    public ImmersiveModeListener(androidx.fragment.app.Fragment host, View decorView) {
        this.decorView = decorView;
    }

    @Override
    public void onSystemUiVisibilityChange(int visibility) {
        // Hide the system bars again as soon as they become visible
        if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
            // Uses plain IMMERSIVE here, whereas the check-in result screen uses IMMERSIVE_STICKY.
            decorView.setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_IMMERSIVE
                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
            );
        }
    }
}
