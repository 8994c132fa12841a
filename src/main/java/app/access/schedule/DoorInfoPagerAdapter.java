/*
 * Builds one ViewPager page per door, each showing the door's path, a sentence naming the access
 * group and door, a row of weekday and holiday toggles, and a circular time dial. When a page is
 * created, the door's time settings are grouped by a day-of-week key into a map. Toggle changes go
 * to a DayChoiceListener built from this adapter, the dial, that map and the page position.
 * Today's weekday is taken from a UTC+8 clock, its toggle is checked, and the dial title and
 * holiday notice are set through showDayAndHoliday. Fields such as holidayView, holidayToggle and
 * dayOfWeek are overwritten by each page that is built, so they refer to the most recently created
 * page.
 */
package app.access.schedule;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import com.nex3z.togglebuttongroup.SingleSelectToggleGroup;
import com.ixririx.qfmaster.R;
import com.ixririx.qfmaster.platformAccess.accessUtils.customView.CircularSeekBar;
import com.ixririx.qfmaster.platformAccess.accessUtils.customView.CustomCircularToggle;
import com.ixririx.qfmaster.utils.object.DoorObject;
import com.ixririx.qfmaster.utils.object.TimeSettings;

import com.nex3z.togglebuttongroup.button.CircularToggle;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class DoorInfoPagerAdapter extends PagerAdapter {

    public Context context;
    /**
     * Static, so it is shared by every adapter instance. Each page adds its container here and
     * destroyItem removes it.
     */
    public static ArrayList<LinearLayout> layouts;
    public String groupName;
    public String doorGroupName;
    /**
     * Looked up with the Sunday-first 0-based day index in instantiateItem and showDayAndHoliday;
     * a present key means that day has a holiday note.
     */
    public HashMap<Integer, String> holidayDescriptions = new HashMap<Integer, String>();
    public ArrayList<DoorObject> doors;
    public CustomCircularToggle holidayToggle;
    public CircularToggle saturdayToggle;
    /**
     * Reassigned by every instantiateItem call, so showDayAndHoliday always writes to the latest
     * page's view.
     */
    public TextView holidayView;
    public TextView groupAssignedView;
    public SharedPreferences prefs;
    /**
     * Holds a number where Monday is 1 and Sunday is 7; drawDaySchedule compares its day keys
     * against this value as a string.
     */
    public int dayOfWeek;

    public DoorInfoPagerAdapter(Context context, String groupName, ArrayList<DoorObject> doors, HashMap<Integer, String> holidayDescriptions) {
        this.context = context;
        this.groupName = groupName;
        this.doors = doors;
        this.holidayDescriptions = holidayDescriptions;
        prefs = context.getSharedPreferences("system_preference", Context.MODE_PRIVATE);
    }


    @Override
    public Object instantiateItem(ViewGroup container, int position) {

        ViewGroup layout = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.container_door_info, container, false);

        holidayView = (TextView) layout.findViewById(R.id.tv_holiday);
        groupAssignedView = (TextView) layout.findViewById(R.id.activity_access_time_access_group_assigned);

        TextView title = (TextView) layout.findViewById(R.id.activity_access_time_title);
        title.setText("Access Group & Access Time");

        SingleSelectToggleGroup day_toggle = (SingleSelectToggleGroup) layout.findViewById(R.id.activity_access_time_group_choices);
        day_toggle.setScaleX((float) 1.2);
        day_toggle.setScaleY((float) 1.2);

        final CircularToggle sundayToggle = (CircularToggle) layout.findViewById(R.id.activity_access_time_choice_sunday);
        final CircularToggle mondayToggle = (CircularToggle) layout.findViewById(R.id.activity_access_time_choice_monday);
        final CircularToggle tuesdayToggle = (CircularToggle) layout.findViewById(R.id.activity_access_time_choice_tuesday);
        final CircularToggle wednesdayToggle = (CircularToggle) layout.findViewById(R.id.activity_access_time_choice_wednesday);
        final CircularToggle thursdayToggle = (CircularToggle) layout.findViewById(R.id.activity_access_time_choice_thursday);
        final CircularToggle fridayToggle = (CircularToggle) layout.findViewById(R.id.activity_access_time_choice_friday);

        saturdayToggle = (CircularToggle) layout.findViewById(R.id.activity_access_time_choice_saturday);
        holidayToggle = (CustomCircularToggle) layout.findViewById(R.id.activity_access_time_choice_holiday);

        final CircularToggle pageSaturdayToggle = saturdayToggle;
        final CustomCircularToggle pageHolidayToggle = holidayToggle;

        // Runs after the first layout pass. The listener removes itself, then copies Saturday's
        // measured size onto the holiday toggle so the two match. Measured sizes are zero before
        // layout, so this cannot be done inline.
        pageSaturdayToggle.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onGlobalLayout() {
                // removeOnGlobalLayoutListener exists only from API 16; older versions need the
                // deprecated name.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    pageSaturdayToggle.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    pageSaturdayToggle.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }

                int width = pageSaturdayToggle.getMeasuredWidth();
                int height = pageSaturdayToggle.getMeasuredHeight();

                pageHolidayToggle.getLayoutParams().width = width;
                pageHolidayToggle.getLayoutParams().height = height;
                pageHolidayToggle.requestLayout();
            }
        });

        final CircularSeekBar seekBar = (CircularSeekBar) layout.findViewById(R.id.activity_access_time_circular_seek_bar);
        // A stored timeFormat of 1 selects the 24-hour dial. Any other value, including the
        // default 0, does not.
        boolean is24Format = prefs.getInt("timeFormat",0)==1;
        seekBar.setIs25Hour(is24Format);

        LinearLayout llContainer = (LinearLayout) layout.findViewById(R.id.llContainer);

        // Created lazily by the first page of any adapter, because the list is static.
        if (layouts == null) {
            layouts = new ArrayList<>();
        }
        layouts.add(llContainer);

        TextView tvDoorPath = layout.findViewById(R.id.tvDoorPath);
        tvDoorPath.setText(doors.get(position).getDoorPath());

        // Maps a day-of-week string, such as "3", to every setting for that day. Using string keys
        // lets drawDaySchedule look a day up by its text.
        final HashMap<String, ArrayList<TimeSettings>> ats = new HashMap<>();
        final ArrayList<TimeSettings> settings = doors.get(position).getAccessTimeSettings();

        // The listener receives the map before the loop below fills it. Because it holds the same
        // object, it sees the entries added afterwards.
        day_toggle.setOnCheckedChangeListener(new DayChoiceListener(this,seekBar,ats,position));

        String groupInfo = context.getString(R.string.desc_accessgrouptime);
        // A null group name falls back to a generic phrase; appending "" only turns the name into
        // a string.
        String newGroupName = groupName == null ? "this group" : groupName + "";
        int[] boundaries = new int[4];
        // Each span start is the first "@" found before that replacement, so this assumes the
        // group placeholder comes before the door placeholder. Example: "Group @GROUP_NAME@ at
        // @DOOR_NAME@" with group "Staff" gives start 6 and a span of 6 to 11. The text then
        // becomes "Group Staff at @DOOR_NAME@", so the door "Main" gets a span of 15 to 19.
        int start = groupInfo.indexOf("@"); //start index of the group name placeholder
        groupInfo = groupInfo.replace("@GROUP_NAME@", newGroupName);
        boundaries[0] = start;
        boundaries[1] = start + newGroupName.length();

        String newDoorName = doors.get(position).getDoorName();

        start = groupInfo.indexOf("@");
        groupInfo = groupInfo.replace("@DOOR_NAME@", newDoorName);
        boundaries[2] = start;
        boundaries[3] = start + newDoorName.length();

        Spannable spannable = new SpannableString(groupInfo);
        ForegroundColorSpan fcs = new ForegroundColorSpan(context.getColor(R.color.color_primary_dark));

        StyleSpan boldFont = new StyleSpan(Typeface.BOLD);
        // Both inserted names are bolded using the boundaries computed above.
        spannable.setSpan(boldFont, boundaries[0], boundaries[1], Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        spannable.setSpan(new StyleSpan(Typeface.BOLD), boundaries[2], boundaries[3], Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        groupAssignedView.setText(spannable);


        // Settings are bucketed per day. Any exception during grouping is only logged and leaves
        // the map filled up to that point.
        try {
            if (settings.size() != 0) {
                for (TimeSettings ts : settings) {
                    if (!ats.containsKey("" + ts.getDayOfWeek())) {
                        ats.put(ts.getDayOfWeek() + "", new ArrayList<TimeSettings>());
                    }
                    ats.get(ts.getDayOfWeek() + "").add(ts);
                }
            }
        } catch(Exception e) {
            Log.d("DOOR INFO PAGER ADAPTER", "ERROR");
        }

        // The clock string is parsed with the same pattern it was formatted with, so the weekday
        // read below is the UTC+8 weekday. If parsing fails, d keeps the device's current time.
        String currentTime = currentTimeUtc8();

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date d = new Date();
        try {
            d = sdf.parse(currentTime);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        Calendar cal = Calendar.getInstance();
        cal.setTime(d);

        // Calendar numbers Sunday 1 to Saturday 7. This switch remaps dayOfWeek to Monday 1
        // through Sunday 7 for the schedule keys, while indexSelected keeps a Sunday-first 0 to 6
        // index for the toggles and holiday lookups. Example: Sunday gives dayOfWeek 7 and
        // indexSelected 0.
        dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
        int indexSelected = -1;
        switch(dayOfWeek) {
            case Calendar.SUNDAY:
                dayOfWeek = 7;
                indexSelected = 0;
                day_toggle.check(R.id.activity_access_time_choice_sunday);
                break;
            case Calendar.MONDAY:
                dayOfWeek = 1;
                indexSelected = 1;
                day_toggle.check(R.id.activity_access_time_choice_monday);
                break;
            case Calendar.TUESDAY:
                dayOfWeek = 2;
                indexSelected = 2;
                day_toggle.check(R.id.activity_access_time_choice_tuesday);
                break;
            case Calendar.WEDNESDAY:
                dayOfWeek = 3;
                indexSelected = 3;
                day_toggle.check(R.id.activity_access_time_choice_wednesday);
                break;
            case Calendar.THURSDAY:
                dayOfWeek = 4;
                indexSelected = 4;
                day_toggle.check(R.id.activity_access_time_choice_thursday);
                break;
            case Calendar.FRIDAY:
                dayOfWeek = 5;
                indexSelected = 5;
                day_toggle.check(R.id.activity_access_time_choice_friday);
                break;
            case Calendar.SATURDAY:
                dayOfWeek = 6;
                indexSelected = 6;
                day_toggle.check(R.id.activity_access_time_choice_saturday);
                break;
        }

        showDayAndHoliday(indexSelected, seekBar);

        // If today has a holiday description, the holiday toggle is checked in place of the
        // weekday one.
        if (holidayDescriptions.containsKey(indexSelected)) {
            day_toggle.check(R.id.activity_access_time_choice_holiday);
        }

        // ViewPager expects the page to be added to the container here. The returned layout is the
        // key that isViewFromObject compares against.
        container.addView(layout);
        return layout;
    }

    /**
     * Adds one range to the dial for each setting stored under the day key, then recalculates the
     * dial once after all ranges are in. When the key is absent nothing happens, not even the
     * recalculation.
     */
    public final void drawDaySchedule(String day, CircularSeekBar seekBar, HashMap<String, ArrayList<TimeSettings>> ats) {
        if (ats.containsKey(day)) {
            for (TimeSettings ts : ats.get(day)) {
                seekBar.addRangePair(ts.getStartTime(), ts.getEndTime());

                if (day.equals("" + dayOfWeek)) {
                    Log.i("", "" + day);
                    String currentTime = currentTimeUtc8();
                    // Characters 11 to 13 and 14 to 16 of the "yyyy-MM-dd HH:mm:ss" string are the
                    // hour and minute, giving "HH:mm".
                    String timeOfDay = currentTime.substring(11, 13) + ":" + currentTime.substring(14, 16);

                    Date currentTimeObject = new Date();
                    Date s = new Date();
                    Date e = new Date();
                    try {
                        currentTimeObject = new SimpleDateFormat("HH:mm").parse(timeOfDay);
                        s = new SimpleDateFormat("HH:mm").parse(ts.getStartTime());
                        e = new SimpleDateFormat("HH:mm").parse(ts.getEndTime());
                    } catch (ParseException e1) {
                        e1.printStackTrace();
                    }

                }
            }
            seekBar.recalculateAll2();
        }
    }

    /**
     * Formats the current instant in UTC, parses that text back in the default zone, adds 8 hours
     * and formats again. The result is the UTC+8 wall-clock time as "yyyy-MM-dd HH:mm:ss".
     */
    public static String currentTimeUtc8() {
        SimpleDateFormat sdfAmerica = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        TimeZone tzInAmerica = TimeZone.getTimeZone("UTC");
        Calendar calendar = Calendar.getInstance(tzInAmerica);
        SimpleDateFormat sdfMalaysia = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        sdfMalaysia.setTimeZone(tzInAmerica);
        String sDateInMalaysia = sdfMalaysia.format(calendar.getTime());

        Date d = null;
        try {
            d = sdfAmerica.parse(sDateInMalaysia);
        } catch (ParseException e) {
            e.printStackTrace();
        }


        Calendar cal = Calendar.getInstance();
        cal.setTime(d);
        cal.add(Calendar.HOUR, 8); // convert UTC to UTC+8
        cal.add(Calendar.MINUTE, 0);
        Date newTime = cal.getTime();

        DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return formatter.format(newTime);
    }

    @Override
    public int getCount() {
        return doors.size();
    }



    /**
     * Maps index 0 to 6 (Sunday first) and 7 to localized names for the dial title; any other
     * index leaves the title empty. The holiday notice is shown only when holidayDescriptions has
     * that index.
     */
    public final void showDayAndHoliday(int day, final CircularSeekBar seekBar) {



        List<String> items = new ArrayList<String>();
        items.add( "Sunday" );
        items.add( "Monday" );
        items.add( "Tuesday" );
        items.add( "Wednesday" );
        items.add( "Thursday" );
        items.add( "Friday" );
        items.add( "Saturday" );

        String seekBarDayName = "";
        if (day == 0) {
            seekBarDayName = context.getResources().getString(R.string.sunday);
        } else if (day == 1) {
            seekBarDayName = context.getResources().getString(R.string.monday);
        } else if (day == 2) {
            seekBarDayName = context.getResources().getString(R.string.tuesday);
        } else if (day == 3) {
            seekBarDayName = context.getResources().getString(R.string.wednesday);
        } else if (day == 4) {
            seekBarDayName = context.getResources().getString(R.string.thursday);
        } else if (day == 5) {
            seekBarDayName = context.getResources().getString(R.string.friday);
        } else if (day == 6) {
            seekBarDayName = context.getResources().getString(R.string.saturday);
        } else if (day == 7) {
            seekBarDayName = context.getResources().getString(R.string.holiday);
        }

        if (holidayDescriptions.containsKey(day)) {
            holidayView.setVisibility(View.VISIBLE);
            holidayView.setText(context.getResources().getString(R.string.holiday_desc) +  " " + holidayDescriptions.get(day));
        } else {
            holidayView.setVisibility(View.GONE);
        }
        // The dial receives the same index along with the name.
        seekBar.setTitleAndDayOfWeek(seekBarDayName, day);



    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View)object);
        // Removes this page's container from the shared static list, matching the add in
        // instantiateItem.
        layouts.remove(((View) object).findViewById(R.id.llContainer));
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Pages are identified by the view itself, because instantiateItem returns the layout.
        return view == object;
    }
}
