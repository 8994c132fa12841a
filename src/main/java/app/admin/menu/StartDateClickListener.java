/*
 * Opens the start date picker for AccessRecordFragment and then sets the fragment's refreshing
 * flag, which unlocks EndDateClickListener's picker. It sets dataLoaded to true. Selectable dates
 * are capped at startCalendar, or at endDate when one exists. The stored startDate is preselected
 * if present, and the result goes to fragment.startDateListener.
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

public class StartDateClickListener implements View.OnClickListener{

    public final AccessRecordFragment fragment;

    public StartDateClickListener(AccessRecordFragment fragment) {
        this.fragment = fragment;
    }


    @Override
    public void onClick(View v) {
        fragment.dataLoaded = true;

        DatePickerDialog startDaterPickerDialog = new DatePickerDialog(fragment.h(), R.style.TimePickerTheme, fragment.startDateListener, fragment.startCalendar.get(Calendar.YEAR),
                fragment.startCalendar.get(Calendar.MONTH), fragment.startCalendar.get(Calendar.DAY_OF_MONTH));
        startDaterPickerDialog.setCancelable(false);
        // This cap is replaced below when endDate is set, so a stored end date always wins over
        // startCalendar.
        startDaterPickerDialog.getDatePicker().setMaxDate(fragment.startCalendar.getTime().getTime());

        Date strDate = null;

        if (fragment.endDate != null) {
            // Dates are read as yyyy-MM-dd, and the parsed value's epoch milliseconds become the
            // new maximum.
            @SuppressLint("SimpleDateFormat") SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            Date maxDate = null;
            try {
                maxDate = sdf.parse(fragment.endDate);
            } catch (ParseException e) {
                e.printStackTrace();
            }

            startDaterPickerDialog.getDatePicker().setMaxDate(maxDate.getTime());
        }

        if (fragment.startDate != null) {
            @SuppressLint("SimpleDateFormat") SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            try {
                strDate = sdf.parse(fragment.startDate);
            } catch (ParseException e) {
                e.printStackTrace();
            }

            // Calendar.MONTH is zero-based, as updateDate expects.
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(strDate);

            startDaterPickerDialog.updateDate(calendar.get(Calendar.YEAR),
                    calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        }

        startDaterPickerDialog.show();
        // Set as soon as the picker is shown, before any date is chosen; the picker cannot be
        // cancelled.
        fragment.refreshing = true;
    }
}
