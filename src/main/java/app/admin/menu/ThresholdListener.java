/*
 * Saves the threshold spinner's position under "threshold" and sets AppConfig.upperBound to match.
 * A callback that arrives while settingsFragment.isRefreshing is false changes nothing; every
 * callback sets the flag, so later selections take effect.
 */
package app.admin.menu;

import android.view.View;
import android.widget.AdapterView;

import common.PrefsUtils;
import app.alerts.AppConfig;

public class ThresholdListener implements AdapterView.OnItemSelectedListener {

	public final SettingsFragment2 settingsFragment;

	public ThresholdListener(SettingsFragment2 settingsFragment) {
		this.settingsFragment = settingsFragment;
		}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
			
        if (settingsFragment.isRefreshing) {
            PrefsUtils.put(settingsFragment.preferences, "threshold", pos);
            
            // Maps position to bound: 0 gives 85, 1 gives 75, 2 gives 70, 3 gives 63. Selecting
            // position 2 stores 2 and sets upperBound to 70; a position above 3 is still stored
            // but leaves upperBound as it was.
            switch (pos) {
                case 0:
                    AppConfig.upperBound = 85;
                    break;
                case 1:
                    AppConfig.upperBound = 75;
                    break;
                case 2:
                    AppConfig.upperBound = 70;
                    break;
                case 3:
                    AppConfig.upperBound = 63;
                    break;
            }
        }
	    
	    
	    settingsFragment.isRefreshing = true;
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	// Do nothing.
	}
} // END OnItemSelectedListener : ThresholdListener
