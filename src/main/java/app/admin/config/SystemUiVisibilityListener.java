/*
 * Reapplies a fixed set of system UI visibility flags on the root view whenever the system clears
 * the fullscreen bit, so bars that appear after a swipe are hidden again.
 */
package app.admin.config;

import android.view.View;

public class SystemUiVisibilityListener implements View.OnSystemUiVisibilityChangeListener {
    public final View view;

    public SystemUiVisibilityListener(final AdminConfigFragment f, final View root) {
        this.view = root;
    }

    @Override
    public void onSystemUiVisibilityChange(int visibility) {
        // hide the system bars again once they show up
        if((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0)
            this.view.setSystemUiVisibility(3846);
    }
}
