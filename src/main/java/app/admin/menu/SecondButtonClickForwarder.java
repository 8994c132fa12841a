package app.admin.menu;

import android.view.View;

/**
 * Forwards a tap on the privacy policy text to its icon button, so both share one handler.
 */
public class SecondButtonClickForwarder implements View.OnClickListener {

    public final SettingsFragment2 fragment;

    public SecondButtonClickForwarder(SettingsFragment2 fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        fragment.policyButton.performClick();
    }
}
