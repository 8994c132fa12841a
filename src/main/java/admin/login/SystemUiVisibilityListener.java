/*
 * Puts a page back into fullscreen when the system reports the status bar shown again.
 */
package admin.login;

import android.view.View;

import androidx.fragment.app.Fragment;

/**
 * Keeps an admin page in immersive fullscreen whenever the system bars come back.
 */
public class SystemUiVisibilityListener implements View.OnSystemUiVisibilityChangeListener {
    public final View view;

    public SystemUiVisibilityListener(Fragment fragment, View view) {
        this.view = view;
    }

    @Override
    public void onSystemUiVisibilityChange(int visibility) {
        // Only the FULLSCREEN bit is tested. Visibility 0 re-hides the bars, while a value with
        // FULLSCREEN still set does nothing, so the listener's own change does not retrigger it.
        if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
            view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN);
        }
    }
}
