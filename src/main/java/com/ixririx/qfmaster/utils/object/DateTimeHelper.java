/*
 * Formats dates and times for display and computes a few reference dates. An instance parses one
 * "yyyy-MM-dd HH:mm:ss" string in its constructor, and its instance methods then format that
 * stored Date. The static methods take a Date plus SharedPreferences holding the "dateFormat",
 * "timeFormat" and "languagecode" choices, or work from the current clock and stored sync and
 * license strings. The shared static formatters use the device's default locale and time zone, so
 * their text output depends on both.
 */
package com.ixririx.qfmaster.utils.object;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.util.Log;

import com.ixririx.qfmaster.R;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.WeekFields;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateTimeHelper {
    /**
     * Display patterns chosen by index 0, 1 and 2 in getDateString(SharedPreferences, Date):
     * month/day/year, day/month/year and year/month/day, each after the short weekday name.
     */
    public static final SimpleDateFormat dateOptionOne = new SimpleDateFormat("EEE, MM/dd/yyyy");
    public static final SimpleDateFormat dateOptionTwo = new SimpleDateFormat("EEE, dd/MM/yyyy");
    public static final SimpleDateFormat dateOptionThree = new SimpleDateFormat("EEE, yyyy/MM/dd");

    public static final SimpleDateFormat apiDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    public static final SimpleDateFormat dayFormat = new SimpleDateFormat("EEE");
    public static final SimpleDateFormat timeFormat12 = new SimpleDateFormat("hh:mm a");
    public static final SimpleDateFormat timeFormat24 = new SimpleDateFormat("HH:mm");
    public String TAG = DateTimeHelper.class.getSimpleName();
    public Context context;
    public SharedPreferences langPref;
    /**
     * Stays null when the constructor string does not parse.
     */
    public Date currentDate;

    public DateTimeHelper(Context context, String dateTimeString){
        this.context = context;
        langPref= context.getSharedPreferences("access",Context.MODE_PRIVATE);
        try {
            // A string in any other layout throws ParseException, which is only logged.
            this.currentDate = apiDateFormat.parse(dateTimeString);
        } catch (ParseException e) {
            Log.e(TAG , e.toString());
        }
    }

    /**
     * Puts the AM/PM marker before the hour with "a hh:mm". Only a lowercase "am" or "pm" from the
     * locale is turned into uppercase; any other marker text falls back to 24-hour "HH:mm".
     * Example for 14:05: a locale giving "pm" yields "pm 02:05", which becomes "PM 02:05". A
     * locale that already gives "PM" yields "14:05".
     */
    public String getArabicTimeString(){
        SimpleDateFormat sdf = new SimpleDateFormat("a hh:mm");
        String result = sdf.format(currentDate);
        String time = sdf.format(currentDate);
        if (time.contains("am")){
            result = sdf.format(currentDate);
            return result.replace("am", "AM");
        }else if (time.contains("pm")){
            result = sdf.format(currentDate);
            return result.replace("pm", "PM");
        }else{
            return timeFormat24.format(currentDate);
        }

    }

    /**
     * Same check as the instance method, except that the fallback returns the "a hh:mm" text
     * unchanged. For 14:05 with an uppercase "PM" marker, this gives "PM 02:05".
     */
    public static String getArabicTimeString(Date currentDate){
        SimpleDateFormat sdf = new SimpleDateFormat("a hh:mm");
        String result = sdf.format(currentDate);
        String time = sdf.format(currentDate);
        if (time.contains("am")){
            result = sdf.format(currentDate);
            return result.replace("am", "AM");
        }else if (time.contains("pm")){
            result = sdf.format(currentDate);
            return result.replace("pm", "PM");
        }else{
        	return sdf.format(currentDate);
        }
    }
    
    /**
     * Formatting today as "yyyy-MM-dd" and parsing it back drops the time of day, giving midnight
     * at the start of today in the default time zone. Returns null only if that parse fails.
     */
    public static Date getCurrentDateTime() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        Date result = null;
        String today = sdf.format(Calendar.getInstance().getTime());
        try {
            result = sdf.parse(today);
        } catch (ParseException e) {
            e.printStackTrace();

        }

        return result;
    }

    /**
     * Returns seven "yyyy-MM-dd" strings, Sunday through Saturday of the week that contains today.
     * It uses java.time on API 26 and above, and Calendar below that.
     */
    public static ArrayList<String> getCurrentWeek(){

        ArrayList<String> week = new ArrayList<>();
        if (Build.VERSION.SDK_INT >= 26) {
            LocalDate now = LocalDate.now(ZoneId.systemDefault());
            // With SUNDAY_START, day-of-week 1 is Sunday, so a Wednesday moves back 3 days and a
            // Sunday stays put.
            LocalDate weekStart = now.with(WeekFields.SUNDAY_START.dayOfWeek(), 1);
            for (int i = 0; i<7; i++){
                Log.e("thisweek",weekStart.toString());
                week.add(weekStart.toString());
                weekStart = weekStart.plusDays(1);
            }
        } else {
            Calendar now = Calendar.getInstance();
            // Calendar.SUNDAY is 1 and DAY_OF_WEEK runs 1 to 7, so this subtracts (day - 1). A
            // Wednesday (4) moves back 3 days, and a Sunday moves back 0.
            now.add(Calendar.DATE, Calendar.SUNDAY - now.get(Calendar.DAY_OF_WEEK));
            // Locale.US keeps the digits ASCII, matching LocalDate.toString on the other branch.
            DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            for(int i = 0; i<7; i++){
                Log.e("day", sdf.format(now.getTime()));
                week.add(sdf.format(now.getTime()));
                now.add(Calendar.DATE, 1);
            }
        }
        return week;
    }

    /**
     * "dateFormat" defaults to 0 when unset; any stored value outside 0 to 2 returns null.
     */
    public static String getDateString(SharedPreferences headerPref , Date currentDate){
        switch(headerPref.getInt("dateFormat",0)){
            case 0:
                return dateOptionOne.format(currentDate);
            case 1:
                return dateOptionTwo.format(currentDate);
            case 2:
                return dateOptionThree.format(currentDate);
        }
        return null;
    }

    /**
     * Always uses the day/month/year pattern, whatever the preferences say.
     */
    public String getDateString(){
        return dateOptionTwo.format(currentDate);
    }
    /**
     * dayFormat follows the default locale, so the English abbreviations match only when that
     * locale produces them. With any other abbreviation the result is "Unknown".
     */
    public String getDayString(){
        String day = dayFormat.format(currentDate);
        if(day.equals("Mon"))
            return context.getResources().getText(R.string.short_mon).toString();
        else if(day.equals("Tue"))
            return context.getResources().getText(R.string.short_tue).toString();
        else if(day.equals("Wed"))
            return context.getResources().getText(R.string.short_wed).toString();
        else if(day.equals("Thu"))
            return context.getResources().getText(R.string.short_thu).toString();
        else if(day.equals("Fri"))
            return context.getResources().getText(R.string.short_fri).toString();
        else if(day.equals("Sat"))
            return context.getResources().getText(R.string.short_sat).toString();
        else if(day.equals("Sun"))
            return context.getResources().getText(R.string.short_sun).toString();
        else
            return "Unknown";
    }

    /**
     * Adds minutes to the stored "sync_lastRequestTime". A stored 23:30:00 plus 90 gives 01:00:00
     * the next day, and negative minutes move the time back. A missing key yields "", which fails
     * to parse, so the method returns null.
     */
    public static Date getExpireOfflineAccessDateUTC(int minutes, SharedPreferences systemPref){
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String mLastCheckTime = systemPref.getString("sync_lastRequestTime", "");
        Date newDate = null;
        try {
            newDate = sdf.parse(mLastCheckTime);
            Calendar c = Calendar.getInstance();
            c.setTime(newDate);
            c.add(Calendar.MINUTE, minutes);
            Date newSyncDate = c.getTime();
            return newSyncDate;
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return newDate;
    }

    /**
     * Parses a "yyyy-MM-dd" expiry string to midnight of that day in the default time zone; the
     * Calendar round trip returns the same instant.
     */
    public static Date getLicenseDateTime(String expiryDate) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        Date licenseExpDate = null;

        try {
            licenseExpDate = sdf.parse(expiryDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(licenseExpDate);
        Date result = calendar.getTime();

        return result;
    }

    /**
     * Writes the current instant as UTC clock text, then parses that text in the default time
     * zone. The returned Date therefore shows UTC wall-clock fields when read locally. Example: at
     * 16:00 local time in a UTC+8 zone, the text is "08:00:00", which is parsed back as 08:00
     * local.
     */
    public static Date getUTCDate() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date restDate = null;
        TimeZone tz = TimeZone.getTimeZone("UTC");
        Calendar c = Calendar.getInstance(tz);
        SimpleDateFormat sport = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        sport.setTimeZone(tz);
        String utcStringTime = sport.format(c.getTime());
        try {
            restDate = sdf.parse(utcStringTime);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return restDate;
    }

    public Date getCurrentDate(){
        return currentDate;
    }

    /**
     * "timeFormat" 0 gives 12-hour "hh:mm a", 1 gives "HH:mm", and any other value gives null. For
     * "languagecode" "zh", the marker is swapped for the Chinese equivalent. The check ignores
     * case, but the swap only happens when the marker is literally "AM" or "PM". Example: 14:05
     * gives "02:05 PM".
     */
    public static String getTimeString(SharedPreferences headerPref ,Date currentDate){
            switch(headerPref.getInt("timeFormat",0)){
            case 0:
                timeFormat12.format(currentDate);
                if(timeFormat12.format(currentDate).toUpperCase().contains("AM")){
                    if(headerPref.getString("languagecode", "en").equals("zh")){
                        return timeFormat12.format(currentDate).replace("AM","上午");
                    }else{
                        return timeFormat12.format(currentDate);
                    }
                }else if(timeFormat12.format(currentDate).toUpperCase().contains("PM")){
                    if(headerPref.getString("languagecode", "en").equals("zh")){
                        return timeFormat12.format(currentDate).replace("PM","下午");
                    }else{
                        return timeFormat12.format(currentDate);
                    }
                }else{
                    return timeFormat12.format(currentDate);
                }
            case 1:
                return timeFormat24.format(currentDate);
        }
        return null;
    }

    /**
     * Same rules as the static version, but it reads the "system_preference" file itself and
     * formats the stored date.
     */
    public String getTimeString(Context context){
        SharedPreferences headerPref=context.getSharedPreferences("system_preference",Context.MODE_PRIVATE);

        switch(headerPref.getInt("timeFormat",0)){
            case 0:
                timeFormat12.format(currentDate);
                if(timeFormat12.format(currentDate).toUpperCase().contains("AM")){
                    if(headerPref.getString("languagecode", "en").equals("zh")){
                        return timeFormat12.format(currentDate).replace("AM","上午");
                    }else{
                        return timeFormat12.format(currentDate);
                    }
                }else if(timeFormat12.format(currentDate).toUpperCase().contains("PM")){
                    if(headerPref.getString("languagecode", "en").equals("zh")){
                        return timeFormat12.format(currentDate).replace("PM","下午");
                    }else{
                        return timeFormat12.format(currentDate);
                    }
                }else{
                    return timeFormat12.format(currentDate);
                }
            case 1:
                return timeFormat24.format(currentDate);
        }
        return null;
    }

}
