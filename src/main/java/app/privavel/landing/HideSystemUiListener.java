/*
 * Keeps the scanner screen in immersive full screen. ScannerFragment registers this on its root
 * view, and whenever the system bars come back, it reapplies the same flags that onViewCreated
 * set.
 */
package app.privavel.landing;

import android.view.View;

public class HideSystemUiListener implements View.OnSystemUiVisibilityChangeListener {
    public final View view;

    public HideSystemUiListener(ScannerFragment fragment, View view) {
        this.view = view;
    }

    @Override
    public void onSystemUiVisibilityChange(int visibility) {
        // The fullscreen bit is clear only once the bars have reappeared. A callback with the bit
        // still set does nothing, so reapplying the flags does not lead to another reapply.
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
