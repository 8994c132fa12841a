/*
 * Receives the date chosen in a date picker dialog, formats it as zero-padded year-month-day text
 * and stores it on the owning AccessRecordFragment. The fragment's dataLoaded flag decides whether
 * the pick becomes the start date or the end date. The matching date view is then redrawn using
 * the saved "dateFormat" preference.
 */
package app.admin.menu;

import android.app.DatePickerDialog;
import android.widget.DatePicker;

import common.PrefsUtils;

public class DatePickedListener implements DatePickerDialog.OnDateSetListener {

    public final AccessRecordFragment owner;

    public DatePickedListener(AccessRecordFragment fragment) {
        owner = fragment;
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        String str_year = String.valueOf(year);
        // DatePicker months are zero-based, so the third month arrives as 2 and is stored as "3".
        String str_month = String.valueOf(month + 1);
        String str_day = String.valueOf(day);

        // Single digits are padded so the text always has two-digit month and day parts, e.g.
        // month "3" becomes "03" and day "7" becomes "07".
        if (str_month.length() == 1) {
            str_month = PrefsUtils.concat("0", str_month);
        }
        if (str_day.length() == 1) {
            str_day = PrefsUtils.concat("0", str_day);
        }
        // When dataLoaded is true the pick fills startDate, otherwise it fills endDate.
        if (owner.dataLoaded) {
            // Save selected date
            owner.startDate = str_year + "-" + str_month + "-" + str_day;
            owner.setDateText(owner.startDateView, owner.requireActivity().getApplicationContext(), owner.startDate, owner.preferences.getInt("dateFormat", 0));

            // Keep the picked start date in the calendar
            owner.endCalendar.setTimeInMillis(0);
            // Zeroing the time first clears the milliseconds, which set(...) leaves untouched, so
            // endCalendar holds exactly midnight of the picked day.
            owner.endCalendar.set(year, month, day, 0, 0, 0);
        } else {
            owner.endDate = str_year + "-" + str_month + "-" + str_day;
            owner.setDateText(owner.endDateView, owner.requireActivity().getApplicationContext(), owner.endDate, owner.preferences.getInt("dateFormat", 0));
        }
    }

}
