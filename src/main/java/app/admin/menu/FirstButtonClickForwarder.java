package app.admin.menu;

import android.view.View;

/**
 * Forwards a tap on the website text to its icon button, so both share one handler.
 */
public class FirstButtonClickForwarder implements View.OnClickListener {

    public final SettingsFragment2 fragment;

    public FirstButtonClickForwarder(SettingsFragment2 fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        fragment.websiteButton.performClick();
    }
}
