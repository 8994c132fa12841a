/*
 * Writes the picked date pattern into the owner's adminSettings. The first selection event is
 * ignored and only sets dateFormatSpinnerReady, so the spinner's initial selection does not count
 * as a user change.
 */
package app.admin.config;

import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

public class DateFormatSelectedListener implements AdapterView.OnItemSelectedListener{
    public final AdminConfigFragment owner;

    public DateFormatSelectedListener(AdminConfigFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        if (owner.dateFormatSpinnerReady) {
            Log.d("DateFormat SELECTED", String.valueOf(position));
            // Reads the item from owner.spinDateFormat rather than through position. The cast
            // fails unless that spinner holds DateFormatOption items.
            AdminConfigFragment.DateFormatOption selectedDateFormat = (AdminConfigFragment.DateFormatOption) owner.spinDateFormat.getSelectedItem();

            owner.adminSettings.dateFormat = selectedDateFormat.pattern;
        }

        owner.dateFormatSpinnerReady = true;
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        //do nothing
    }
}
