/*
 * Decides whether a user may pass by QR code, by face, or by either, by combining each method's
 * enabled flag with a check against the user's schedules. AccessUser is filled from one JSON
 * object: identity strings, "Y"-coded flags, and lists of weekly regular schedules and dated
 * custom schedules. isAccessAllowed compares the device's current time with those lists. The three
 * static status methods reduce the result to "SUCCESS" or "FAIL". Each call to isAccessAllowed
 * also rewrites the shared allowed field, so that field reflects the most recent check.
 */
package app.itt.data;

import android.text.TextUtils;
import android.util.Log;

import app.data.schedule.ScheduleDateTime;
import app.data.schedule.ScheduleWithDays;
import app.data.schedule.DaySchedule;
import app.data.schedule.ScheduleDetail;
import app.alerts.CommonUtils;

import okhttp3.HttpUrl;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccessStatus {
    /**
     * Because && short-circuits, isAccessAllowed runs, and updates allowed, only when qrEnabled is
     * true; otherwise the result is "FAIL" at once.
     */
    public static String getQrStatus(AccessUser user) {
        return user.isQrEnabled() && user.isAccessAllowed() ? "SUCCESS" : "FAIL";
    }

    /**
     * Same rule as the QR check, but gated on faceEnabled; faceEnrolled plays no part in the
     * decision.
     */
    public static String getFaceStatus(AccessUser user) {
        return user.faceEnabled && user.isAccessAllowed() ? "SUCCESS" : "FAIL";
    }

    /**
     * Either method flag is enough. For example, qrEnabled false, faceEnabled true and no
     * schedules gives "SUCCESS".
     */
    public static String getAnyStatus(AccessUser user) {
        return (user.isQrEnabled() || user.faceEnabled) && user.isAccessAllowed() ? "SUCCESS" : "FAIL";
    }

    /**
     * Holds one user's identity, photo URL, template id, method flags and schedules. Its fields
     * are public and are read directly, for example by TemplateDbHelper.saveUserTemplate.
     */
    public static class AccessUser {
        public String userId;
        public String profileId;
        public String userName;
        public String photoUrl;
        public String templateId;
        public boolean faceEnabled;
        public boolean faceEnrolled;
        public boolean qrEnabled;
        /**
         * Starts true and is overwritten by every isAccessAllowed call; the status methods use
         * that method's return value rather than reading this field.
         */
        public boolean allowed = true;

        /**
         * Weekly schedules, each with per-day entries. The list stays empty when the JSON has no
         * "arroRegularSchedule", and an empty list counts as no restriction.
         */
        public ArrayList<ScheduleWithDays> regularSchedules = new ArrayList<>();
        /**
         * Dated windows checked only after no regular window matched; the list stays empty when
         * "arroCustomSchedule" is absent.
         */
        public ArrayList<ScheduleDetail> customSchedules = new ArrayList<>();

        public String getProfileId() {
            return profileId;
        }

        public boolean isFaceEnrolled() {
            return faceEnrolled;
        }

        public boolean isQrEnabled() {
            return qrEnabled;
        }

        /**
         * Recomputes allowed and stores it on every call. With no schedules at all, access is
         * allowed. A regular time window that matches returns true at once; otherwise the custom
         * schedules can set the result. A schedule without an entry for today allows nothing.
         */
        public boolean isAccessAllowed() {
            if (regularSchedules.size() == 0 && customSchedules.size() == 0) { //If no regular and custom schedules set, allow user to enter as per normal
                allowed = true;
            } else {
                // Takes one Calendar snapshot so that the date string, the weekday name and
                // currentTime all describe the same instant.
                Calendar calendar = Calendar.getInstance();
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                // "EEEE" yields the full weekday name in the device's default locale, lowercased
                // to a form such as "monday" and matched case-insensitively against dayName.
                SimpleDateFormat sdf = new SimpleDateFormat("EEEE");
                String date = dateFormat.format(calendar.getTime());
                String currentday = sdf.format(calendar.getTime());
                currentday = currentday.toLowerCase(Locale.getDefault());
                Date currentTime = calendar.getTime();

                Log.d("d.g.a.d.c.m", "Current date: " + date + " currentweekday: " + currentday);
                allowed = false; // a scheduled user passes only through a window that matches now

                if(regularSchedules.size() > 0) { //Any regular schedule allowing the current time grants access right away
                    for(ScheduleWithDays schedule : regularSchedules) {
                        DaySchedule thisDay = null;
                        // If a schedule lists the same day more than once, the last matching entry
                        // wins.
                        for (DaySchedule d : schedule.days) {
                            if (d.dayName.equalsIgnoreCase(currentday)) { //Find saved schedule matching the current day of the week
                                thisDay = d;
                            }
                        }
                        if (thisDay == null) continue; // no entry for today in this schedule
                        if (thisDay.fullDay) {
                            return allowed = true;
                        } else {
                            boolean status = false;

                            // A literal "null" in either bound means the day has no time limits,
                            // and status becomes true at the else branch. Empty strings skip
                            // parsing and leave status false.
                            if (!thisDay.startTime.equalsIgnoreCase("null") && !thisDay.endTime.equalsIgnoreCase("null")) {
                                if (!thisDay.startTime.equalsIgnoreCase("") && !thisDay.endTime.equalsIgnoreCase("")) {
                                    SimpleDateFormat myFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                                    try {
                                        // Times are parsed on today's date. At 12:30 with start
                                        // "09:00" and end "17:00", the current time is after the
                                        // start and before the end, so the result is true. Both
                                        // comparisons are strict, so the exact start instant
                                        // fails.
                                        Date startTime = myFormat.parse(date + " " + thisDay.startTime);
                                        Date endTime = myFormat.parse(date + " " + thisDay.endTime);
                                        status = currentTime.after(startTime) && currentTime.before(endTime);
                                    } catch (ParseException e) {
                                        // An unparseable time leaves status false, so this window
                                        // denies access.
                                        e.printStackTrace();
                                    }
                                }
                            } else {
                                status = true;
                            }

                            // A non-matching window sets allowed to false and the loop moves on to
                            // the next regular schedule.
                            allowed = status;

                            if(allowed)
                                return true;
                        }
                    }
                }

                if(customSchedules.size() > 0) {
                    for (ScheduleDetail schedule : customSchedules) {
                        for (ScheduleDateTime dateTime : schedule.dateTimes) {
                            boolean status = false;

                            // Custom bounds are full timestamps in "yyyy-MM-dd HH:mm:ss". As with
                            // regular days, a "null" bound means no limit.
                            if (!dateTime.startDateTime.equalsIgnoreCase("null") && !dateTime.endDateTime.equalsIgnoreCase("null")) {
                                SimpleDateFormat myFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                try {
                                    Date startTime = myFormat.parse(dateTime.startDateTime);
                                    Date endTime = myFormat.parse(dateTime.endDateTime);
                                    status = currentTime.after(startTime) && currentTime.before(endTime);
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                status = true;
                            }

                            // The first matching window across all custom schedules returns true;
                            // each miss leaves allowed false.
                            if (status) {
                                return allowed = true;
                            } else {
                                allowed = false;
                            }
                        }
                    }
                }

            }
            // Reached only when nothing matched, so this is false whenever any schedule exists;
            // the no-schedule case set it to true above.
            return allowed;
        }

        /**
         * Reads each key only if it is present and otherwise uses an empty string or false. A
         * JSONException aborts at the failing key, so any later fields keep their Java defaults:
         * null strings, false flags, and lists holding only the elements added so far.
         */
        public AccessUser(JSONObject user) {
            try {
                if(user.has("iUserId"))
                    userId = user.getString("iUserId");
                else
                    userId = "";

                if(user.has("sUserName"))
                    userName = user.getString("sUserName");
                else
                    userName = "";

                if(user.has("iProfileId"))
                    profileId = user.getString("iProfileId");
                else
                    profileId = "";

                if(user.has("iTemplateId"))
                    templateId = user.getString("iTemplateId");
                else
                    templateId = "";

                // An empty photo value becomes "-" and an absent key becomes "". Otherwise the
                // builder's text, built from CommonUtils.scheme and a fixed host, is joined with
                // the photo path and passed through CommonUtils.fileUrl.
                if(user.has("sUserPhoto")) {
                    if(TextUtils.isEmpty(user.getString("sUserPhoto"))) {
                        photoUrl = "-";
                    }
                    else {
                        HttpUrl.Builder apiUrl = new HttpUrl.Builder();
                        apiUrl.scheme(CommonUtils.scheme);
                        apiUrl.host("www.portal.example");
                        photoUrl = CommonUtils.fileUrl(apiUrl + user.getString("sUserPhoto"));
                    }
                }
                else
                    photoUrl = "";

                // Only "Y", in any case, counts as true; any other value gives false.
                if(user.has("bFaceEnabled"))
                    faceEnabled = user.getString("bFaceEnabled").equalsIgnoreCase("Y");
                else
                    faceEnabled = false;

                if(user.has("bFaceEnrolled"))
                    faceEnrolled = user.getString("bFaceEnrolled").equalsIgnoreCase("Y");
                else
                    faceEnrolled = false;

                if(user.has("bQREnabled"))
                    qrEnabled = user.getString("bQREnabled").equalsIgnoreCase("Y");
                else
                    qrEnabled = false;

                // Each array element becomes a ScheduleWithDays through its JSON constructor, kept
                // in array order.
                if(user.has("arroRegularSchedule")) {
                    JSONArray arroRegular = user.getJSONArray("arroRegularSchedule");
                    for(int i = 0; i < arroRegular.length(); i ++) {
                        JSONObject regular = arroRegular.getJSONObject(i);
                        ScheduleWithDays oregular = new ScheduleWithDays(regular);
                        regularSchedules.add(oregular);
                    }
                }

                if(user.has("arroCustomSchedule")) {
                    JSONArray arroCustom = user.getJSONArray("arroCustomSchedule");
                    for(int i = 0; i < arroCustom.length(); i ++) {
                        JSONObject custom = arroCustom.getJSONObject(i);
                        ScheduleDetail ocustom = new ScheduleDetail(custom);
                        customSchedules.add(ocustom);
                    }
                }

            } catch (JSONException e) {
                Log.d("d.g.a.d.c.m", "error: " + e.getMessage());
            }
        }
    }
}
