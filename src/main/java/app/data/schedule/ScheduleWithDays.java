/*
 * Builds a list of DaySchedule objects, one per element of the arroSchedule array in a JSON
 * object, keeping array order. The id and name keys are read but not stored.
 */
package app.data.schedule;

import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScheduleWithDays implements Serializable {
    public final String tag = ScheduleWithDays.class.getSimpleName();

    public ArrayList<DaySchedule> days;

    public ScheduleWithDays(JSONObject obj) {
        // Set before the try, so days is an empty list rather than null when the key is missing or
        // parsing fails.
        days = new ArrayList<>();

        try {
            if (obj.has("iScheduleId"))
                obj.getString("iScheduleId");
            if (obj.has("sScheduleName"))
                obj.getString("sScheduleName");

            if (obj.has("arroSchedule")) {
                JSONArray dayArray = obj.getJSONArray("arroSchedule");

                // DaySchedule catches its own JSONExceptions, so a failure here comes from
                // getJSONObject on an element that is not an object; it ends the loop and keeps
                // the days already added.
                for (int i = 0; i < dayArray.length(); i++) {
                    JSONObject jb = dayArray.getJSONObject(i);
                    DaySchedule day = new DaySchedule(jb);
                    days.add(day);
                }
            }

        } catch (JSONException e) {
            Log.e(tag, "Exception: ", e);
        }
    }
}
