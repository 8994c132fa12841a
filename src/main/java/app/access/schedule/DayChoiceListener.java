/*
 * Reacts to the single-select day toggle group by redrawing the circular seek bar with the stored
 * schedule for the chosen day. Every branch follows the same order: set drawPhase to 1, clear the
 * bar's range pairs, have the DoorInfoPagerAdapter show the day and holiday, record the group key
 * in its doorGroupName, then draw that group from dayValues. The adapter, bar and map are
 * references supplied by the caller, so every write here lands directly in their state.
 */
package app.access.schedule;

import android.util.Log;

import com.nex3z.togglebuttongroup.SingleSelectToggleGroup;
import com.ixririx.qfmaster.R;
import com.ixririx.qfmaster.platformAccess.accessUtils.customView.CircularSeekBar;

import java.util.HashMap;

public class DayChoiceListener implements SingleSelectToggleGroup.OnCheckedChangeListener {

    /**
     * Receives the selected group key in doorGroupName, and that value stays on the adapter after
     * the callback returns.
     */
    public final DoorInfoPagerAdapter settings;

    /**
     * Raw map handed unchanged to drawDaySchedule; this class never reads or writes it itself.
     */
    public final HashMap dayValues;
    public final CircularSeekBar seekBar;
    public final int position;

    public DayChoiceListener(DoorInfoPagerAdapter settings,
                      CircularSeekBar seekBar,
                      HashMap dayValues, int position)
    {
        this.settings = settings;
        this.seekBar = seekBar;
        this.dayValues = dayValues;
        this.position = position;
    }

    @Override
    public void onCheckedChanged(SingleSelectToggleGroup group, int checkedId) {
        String dayGroup;

        Log.i("","onCheckedChanged");

        // Two numberings are in play: the index given to showDayAndHoliday and the string group
        // key. They match for Monday through Saturday (1 to 6) but differ for Sunday (index 0, key
        // "7") and holiday (index 7, key "8").
        switch (checkedId) {
            case R.id.activity_access_time_choice_friday:
                seekBar.drawPhase = 1;
                // The clear comes before showDayAndHoliday and drawDaySchedule in every branch, so
                // drawing starts from a bar with no range pairs.
                seekBar.clearRangePairs();

                settings.showDayAndHoliday(5,seekBar);
                settings.doorGroupName = "5";
                dayGroup = "5";

                settings.drawDaySchedule(dayGroup,seekBar,dayValues);
                break;
            case R.id.activity_access_time_choice_monday:
                seekBar.drawPhase = 1;
                seekBar.clearRangePairs();

                settings.showDayAndHoliday(1,seekBar);
                settings.doorGroupName = "1";
                dayGroup = "1";

                settings.drawDaySchedule(dayGroup,seekBar,dayValues);
                break;
            case R.id.activity_access_time_choice_saturday:
                seekBar.drawPhase = 1;
                seekBar.clearRangePairs();

                settings.showDayAndHoliday(6,seekBar);

                settings.doorGroupName = "6";
                dayGroup = "6";

                settings.drawDaySchedule(dayGroup,seekBar,dayValues);
                break;
            case R.id.activity_access_time_choice_sunday:
                seekBar.drawPhase = 1;
                seekBar.clearRangePairs();

                settings.showDayAndHoliday(0,seekBar);
                settings.doorGroupName = "7";
                dayGroup = "7";

                settings.drawDaySchedule(dayGroup,seekBar,dayValues);
                break;
            case R.id.activity_access_time_choice_thursday:
                seekBar.drawPhase = 1;
                seekBar.clearRangePairs();

                settings.showDayAndHoliday(4,seekBar);
                settings.doorGroupName = "4";
                dayGroup = "4";

                settings.drawDaySchedule(dayGroup,seekBar,dayValues);
                break;
            case R.id.activity_access_time_choice_tuesday:
                seekBar.drawPhase = 1;
                seekBar.clearRangePairs();

                settings.showDayAndHoliday(2,seekBar);
                settings.doorGroupName = "2";
                dayGroup = "2";

                settings.drawDaySchedule(dayGroup,seekBar,dayValues);
                break;
            case R.id.activity_access_time_choice_wednesday:
                seekBar.drawPhase = 1;
                seekBar.clearRangePairs();

                settings.showDayAndHoliday(3,seekBar);
                settings.doorGroupName = "3";
                dayGroup = "3";

                settings.drawDaySchedule(dayGroup,seekBar,dayValues);
                break;
            case R.id.activity_access_time_choice_holiday:
                seekBar.drawPhase = 1;
                seekBar.clearRangePairs();

                settings.showDayAndHoliday(7,seekBar);
                settings.doorGroupName = "8";
                dayGroup = "8";

                settings.drawDaySchedule(dayGroup,seekBar,dayValues);
                break;
            // Any checked id not listed above returns before invalidate, so the bar is left
            // exactly as it was.
            default:
                return;
        }

        // A single redraw request after whichever branch ran, so the bar shows the ranges just
        // drawn.
        seekBar.invalidate();

    }
}
