/*
 * Forwards a click to the fragment's contactUsButton, so this view runs whatever click handler
 * that button has.
 */
package app.admin.menu;

import android.view.View;

public class ProxyClickListener implements View.OnClickListener{

    public final SettingsFragment2 fragment;

    public ProxyClickListener(SettingsFragment2 fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        fragment.contactUsButton.performClick();
    }
}
