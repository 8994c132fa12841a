/*
 * Keeps the admin screens fullscreen. When a visibility change reports the fullscreen bit cleared,
 * meaning the status bar came back, it re-applies flags that hide the status and navigation bars
 * on the stored decor view. Changes that keep the bit set are ignored, which stops the re-apply
 * from looping.
 */
package app.admin;

import android.view.View;

public class StatusBarVisibilityListener implements View.OnSystemUiVisibilityChangeListener {
    private final View decorView;

    public StatusBarVisibilityListener(AdminConfigFragment config, View decorView) {
        this.decorView = decorView;
    }

    @Override
    public void onSystemUiVisibilityChange(int visibility) {
        if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
            decorView.setSystemUiVisibility(
                    /* hide status bar */ View.SYSTEM_UI_FLAG_FULLSCREEN |
                    /* hide navigation bar */ View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                    View.SYSTEM_UI_FLAG_IMMERSIVE |
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        }
    }
}
