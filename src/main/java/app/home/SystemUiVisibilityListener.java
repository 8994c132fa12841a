/*
 * Keeps a view in immersive fullscreen: whenever the system reports that the FULLSCREEN flag was
 * cleared, for example after a swipe reveals the bars, it reapplies the full set of hide flags.
 */
package app.home;

import android.view.View;

public class SystemUiVisibilityListener implements View.OnSystemUiVisibilityChangeListener{
        public final View view;
        public SystemUiVisibilityListener(HorusScannerFragment horusScannerFragment, View view) {
        this.view = view;
       }

        @Override
        public
        void onSystemUiVisibilityChange(int i) {
        // Example: flags of 0 trigger the reapply; any value that includes FULLSCREEN leaves the
        // view unchanged.
        if ((i & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
            view.setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_IMMERSIVE
                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_FULLSCREEN);
        }
        }
}
