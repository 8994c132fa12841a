/*
 * Stores the chosen date format pattern in the admin settings when the spinner selection changes.
 * A call made while isInstalling is false only sets that flag, so the first selection reported
 * after the flag is cleared, such as a spinner's initial selection, leaves the setting unchanged.
 */
package app.admin;

import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

public class DateFormatSelectListener implements AdapterView.OnItemSelectedListener {
    private final AdminConfigFragment settings;

    public DateFormatSelectListener(AdminConfigFragment settings) {
        this.settings = settings;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        if(settings.isInstalling) {
            Log.d("DateFormat SELECTED",String.valueOf(pos));

            AdminConfigFragment.DateFormatOption option = (AdminConfigFragment.DateFormatOption)settings.dateFormatSpinner.getSelectedItem();
            settings.settingsManager.dateFormat = option.pattern;
        }
        settings.isInstalling = true;
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {}
}
