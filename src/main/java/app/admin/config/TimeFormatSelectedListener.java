/*
 * Writes the picked time format into the owner's adminSettings. The first selection event only
 * sets timeFormatSpinnerReady, so the spinner's initial selection is not treated as a user change.
 */
package app.admin.config;

import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

public class TimeFormatSelectedListener implements AdapterView.OnItemSelectedListener {
    public final AdminConfigFragment owner;

    public TimeFormatSelectedListener(AdminConfigFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        if (owner.timeFormatSpinnerReady) {
            Log.d("TimeFormat SELECTED", String.valueOf(position));
            // Reads the item from owner.spinTimeFormat, which must hold TimeFormatOption items for
            // the cast to succeed.
            AdminConfigFragment.TimeFormatOption selectedTimeFormat = (AdminConfigFragment.TimeFormatOption) owner.spinTimeFormat.getSelectedItem();

            owner.adminSettings.timeFormat = selectedTimeFormat.format;
        }

        owner.timeFormatSpinnerReady = true;
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        //do nothing
    }
}
