/*
 * Saves the verification interval spinner's position under "verification_interval". A callback
 * that arrives while settingsFragment.isFeatureEnabled is false is not stored; each callback then
 * sets the flag, so later selections are saved.
 */
package app.admin.menu;

import android.view.View;
import android.widget.AdapterView;

import common.PrefsUtils;

public class VerificationIntervalListener implements AdapterView.OnItemSelectedListener {

	public final SettingsFragment2 settingsFragment;

	public VerificationIntervalListener(SettingsFragment2 settingsFragment) {
	    this.settingsFragment = settingsFragment;
	    }

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
	    // Stores the spinner index, not an interval length.
	    if (settingsFragment.isFeatureEnabled) PrefsUtils.put(settingsFragment.preferences, "verification_interval", pos);
        
	    settingsFragment.isFeatureEnabled = true;
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	// Do nothing.
	}
} // END OnItemSelectedListener : VerificationIntervalListener
