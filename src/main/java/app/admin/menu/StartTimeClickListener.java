/*
 * Opens a 12-hour time picker for the start time of AccessRecordFragment. It first sets
 * pickingStartTime to true; the result goes to fragment.startTimeListener, which the end-time
 * listener shares with the flag false. The picker starts at midnight when no startTime is stored,
 * and at the stored value otherwise.
 */
package app.admin.menu;

import android.annotation.SuppressLint;
import android.app.TimePickerDialog;
import android.view.View;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class StartTimeClickListener implements View.OnClickListener{

    public final AccessRecordFragment fragment;

    public StartTimeClickListener(AccessRecordFragment fragment) {
        this.fragment = fragment;
    }


    @Override
    public void onClick(View v) {
        fragment.pickingStartTime = true;

        TimePickerDialog timePickerDialog;

        if (fragment.startTime == null) {
            // 0 and 0 give midnight, shown as 12:00 AM in 12-hour mode.
            timePickerDialog = new TimePickerDialog(fragment.h(), fragment.startTimeListener, 0, 0, false);
        }
        else {
            // Only hour and minute are parsed. For example, 08:30 gives HOUR_OF_DAY 8 and MINUTE
            // 30 for the picker.
            @SuppressLint("SimpleDateFormat") SimpleDateFormat formatter = new SimpleDateFormat("HH:mm");
            Date strDate = null;
            try {
                strDate = formatter.parse(fragment.startTime);
            } catch (ParseException e) {
                e.printStackTrace();
            }

            Calendar calendar = Calendar.getInstance();
            calendar.setTime(strDate);

            timePickerDialog = new TimePickerDialog(fragment.h(), fragment.startTimeListener, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), false);

        }

        timePickerDialog.show();
    }
}
