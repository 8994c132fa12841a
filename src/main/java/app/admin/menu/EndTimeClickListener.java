/*
 * Opens a 12-hour time picker for the end time of AccessRecordFragment. It first sets
 * pickingStartTime to false; the result goes to fragment.startTimeListener, which
 * StartTimeClickListener also uses with the flag set to true. The picker starts at 23:59 when no
 * endTime is stored, and at the stored value otherwise.
 */
package app.admin.menu;

import android.annotation.SuppressLint;
import android.app.TimePickerDialog;
import android.view.View;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class EndTimeClickListener implements View.OnClickListener {

    public final AccessRecordFragment fragment;

    public EndTimeClickListener(AccessRecordFragment fragment) {
        this.fragment = fragment;
    }


    @Override
    public void onClick(View v) {
        fragment.pickingStartTime = false;

        TimePickerDialog timePickerDialog;

        if (fragment.endTime == null) {
            // The default is the last minute of the day.
            timePickerDialog = new TimePickerDialog(fragment.h(), fragment.startTimeListener, 23, 59, false);
        }
        else {
            // Only hour and minute are parsed. For example, 17:45 gives HOUR_OF_DAY 17 and MINUTE
            // 45, shown as 5:45 PM because the final false selects 12-hour mode.
            @SuppressLint("SimpleDateFormat") SimpleDateFormat formatter = new SimpleDateFormat("HH:mm");
            Date strDate = null;
            try {
                strDate = formatter.parse(fragment.endTime);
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
