package app.home.face;

import android.view.View;

import com.ixririx.qfmaster.platformTA.home.TAHomeActivity;

public class SystemUiVisibilityListener implements View.OnSystemUiVisibilityChangeListener {
    public final TAHomeActivity activity;
    public SystemUiVisibilityListener(TAHomeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSystemUiVisibilityChange(int flags) {
        // When the system bars reappear (fullscreen flag cleared), the immersive fullscreen flags
        // are applied again to hide the status and navigation bars.
        if ((flags & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
            activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN);
        }
    }
}
