package app.admin.menu;

import android.widget.AdapterView;
import android.view.View;

import common.PrefsUtils;

/**
 * Stores the chosen date format under "dateFormat". The first callback (the initial selection) only sets the
 * guard flag, as in the other spinner listeners, so it writes nothing.
 */
public class DateFormatSelectedListener implements AdapterView.OnItemSelectedListener {

    public final SettingsFragment2 settingsFragment;

    public DateFormatSelectedListener(SettingsFragment2 settingsFragment) {
        this.settingsFragment = settingsFragment;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        if (settingsFragment.isUploading) PrefsUtils.put(settingsFragment.preferences, "dateFormat", pos);

        settingsFragment.isUploading = true;
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        // Do nothing.
    }
}
