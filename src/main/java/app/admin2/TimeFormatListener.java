/*
 * Puts the time pattern chosen in the config screen's spinner, such as "HH:mm" for the 24-hour
 * entry, into its admin store.
 */
package app.admin2;

import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

public class TimeFormatListener implements AdapterView.OnItemSelectedListener {
    public final AdminConfigFragment fragment;

    public TimeFormatListener(AdminConfigFragment fragment){
        this.fragment = fragment;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // The first call after each new view is skipped; later calls store the pattern, not the
        // shown label.
        if (fragment.timeFormatReady) {
            Log.d("TimeFormat SELECTED", String.valueOf(position));
            AdminConfigFragment.TimeFormatOption selectedFormat = (AdminConfigFragment.TimeFormatOption) fragment.timeFormatSpinner.getSelectedItem();
            fragment.preferenceStore.timeFormat = selectedFormat.pattern;
        }
        fragment.timeFormatReady = true;
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }
}
