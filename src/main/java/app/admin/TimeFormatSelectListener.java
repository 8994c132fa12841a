/*
 * Stores the selected time format option's value in the admin settings. A call made while
 * isDownloading is false only sets that flag. The value comes from the spinner's selected item,
 * which must be a TimeFormatOption.
 */
package app.admin;

import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

public class TimeFormatSelectListener implements AdapterView.OnItemSelectedListener {
    private final AdminConfigFragment settings;

    public TimeFormatSelectListener(AdminConfigFragment settings) {
        this.settings = settings;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        if(settings.isDownloading){
            Log.d("TimeFormat SELECTED",String.valueOf(pos));

            AdminConfigFragment.TimeFormatOption option = (AdminConfigFragment.TimeFormatOption)settings.timeFormatSpinner.getSelectedItem();
            settings.settingsManager.timeFormat = option.value;
        }
        settings.isDownloading = true;
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {}
}
