/*
 * Saves the scan distance spinner's selected position under "scan_distance". A callback that
 * arrives while settingsFragment.isLoaded is false is not stored; every callback sets the flag, so
 * every later selection is saved.
 */
package app.admin.menu;

import android.view.View;
import android.widget.AdapterView;

import common.PrefsUtils;

public class ScanDistanceListener implements AdapterView.OnItemSelectedListener {

	public final SettingsFragment2 settingsFragment;

	public ScanDistanceListener(SettingsFragment2 settingsFragment) {
		this.settingsFragment = settingsFragment;
		}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
		
	    // The stored value is the spinner index, not a distance.
	    if (settingsFragment.isLoaded) PrefsUtils.put(settingsFragment.preferences, "scan_distance", pos);

	    settingsFragment.isLoaded = true;
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	// Do nothing.
	}
} // END OnItemSelectedListener : ScanDistanceListener
