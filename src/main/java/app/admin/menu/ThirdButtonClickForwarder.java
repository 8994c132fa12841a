package app.admin.menu;

import android.view.View;

/**
 * Forwards a tap on the terms of use text to its icon button, so both share one handler.
 */
public class ThirdButtonClickForwarder implements View.OnClickListener {

    public final SettingsFragment2 fragment;

    public ThirdButtonClickForwarder(SettingsFragment2 fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        fragment.touButton.performClick();
    }
}
