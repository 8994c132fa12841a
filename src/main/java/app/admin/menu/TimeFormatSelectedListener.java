package app.admin.menu;

import android.widget.AdapterView;
import android.view.View;

import common.PrefsUtils;

/**
 * Stores the chosen time format (12/24 hour) under "timeFormat". The first callback (the initial selection) only sets the
 * guard flag, as in the other spinner listeners, so it writes nothing.
 */
public class TimeFormatSelectedListener implements AdapterView.OnItemSelectedListener {

    public final SettingsFragment2 settingsFragment;

    public TimeFormatSelectedListener(SettingsFragment2 settingsFragment) {
        this.settingsFragment = settingsFragment;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        if (settingsFragment.isDownload) PrefsUtils.put(settingsFragment.preferences, "timeFormat", pos);

        settingsFragment.isDownload = true;
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        // Do nothing.
    }
}
