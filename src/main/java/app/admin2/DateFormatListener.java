/*
 * Puts the date pattern chosen in the config screen's date spinner into its admin store, which
 * onDestroyView saves.
 */
package app.admin2;

import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

public class DateFormatListener implements AdapterView.OnItemSelectedListener {
    public final AdminConfigFragment fragment;

    public DateFormatListener(AdminConfigFragment fragment){
        this.fragment = fragment;
    }
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // The first call after each new view only sets the flag, so the selection restored in code
        // is not written back; later calls store the selected entry's pattern.
        if (fragment.dateFormatReady) {
            Log.d("DateFormat SELECTED", String.valueOf(position));
            AdminConfigFragment.DateFormatOption selectedFormat = (AdminConfigFragment.DateFormatOption) fragment.dateFormatSpinner.getSelectedItem();
            fragment.preferenceStore.dateFormat = selectedFormat.pattern;
        }
        fragment.dateFormatReady = true;
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }
}
