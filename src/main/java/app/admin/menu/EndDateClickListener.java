/*
 * Opens a date picker for the end date of AccessRecordFragment, but only once
 * StartDateClickListener has set the fragment's refreshing flag. It sets dataLoaded to false and
 * limits the picker to the range from endCalendar to startCalendar. It preselects the stored
 * endDate when one exists. The picked date goes to fragment.startDateListener, the same listener
 * the start picker uses, which sets dataLoaded to true.
 */
package app.admin.menu;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.view.View;

import com.ixririx.qfmaster.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class EndDateClickListener implements View.OnClickListener{

    public final AccessRecordFragment fragment;

    public EndDateClickListener(AccessRecordFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        fragment.dataLoaded = false;

        // Nothing happens until refreshing is true.
        if (fragment.refreshing) {
            DatePickerDialog startDaterPickerDialog = new DatePickerDialog(fragment.h(), R.style.TimePickerTheme, fragment.startDateListener, fragment.startCalendar.get(Calendar.YEAR),
                    fragment.startCalendar.get(Calendar.MONTH), fragment.startCalendar.get(Calendar.DAY_OF_MONTH));
            // Not cancelable, so the dialog closes only through its own buttons.
            startDaterPickerDialog.setCancelable(false);
            // Both limits are epoch milliseconds taken from the fragment's calendars.
            startDaterPickerDialog.getDatePicker().setMinDate(fragment.endCalendar.getTime().getTime());
            startDaterPickerDialog.getDatePicker().setMaxDate(fragment.startCalendar.getTime().getTime());


            if (fragment.endDate != null) {
                Date strDate = null;

                // endDate is read as yyyy-MM-dd. Calendar.MONTH is zero-based, which is what
                // updateDate expects, so no adjustment is made.
                @SuppressLint("SimpleDateFormat") SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                try {
                    strDate = sdf.parse(fragment.endDate);
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                Calendar calendar = Calendar.getInstance();
                calendar.setTime(strDate);

                startDaterPickerDialog.updateDate(calendar.get(Calendar.YEAR),
                        calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
            }

            startDaterPickerDialog.show();
        }
    }
}
