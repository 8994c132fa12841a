/*
 * Listener that keeps the root view full screen. Whenever a visibility change arrives with
 * SYSTEM_UI_FLAG_FULLSCREEN cleared, it sets the fixed flag value below again; other changes are
 * ignored.
 */
package app.scanner.screen;

import android.view.View;

public class SystemUiVisibilityListener implements View.OnSystemUiVisibilityChangeListener {
    public final View rootView;

    public SystemUiVisibilityListener(ScannerFragment fragment, View view) {
        this.rootView = view;
    }

    @Override
    public void onSystemUiVisibilityChange(int visibility) {
        if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
            // Re-applies immersive full screen flags
            this.rootView.setSystemUiVisibility(3846);
        }
    }
}
