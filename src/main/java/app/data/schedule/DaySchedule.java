/*
 * Turns one day entry's JSON object into a serializable DaySchedule, reading each field only when
 * its key is present and otherwise using a default. Parse errors are logged rather than thrown, so
 * a caller always gets an object back.
 */
package app.data.schedule;

import android.util.Log;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class DaySchedule implements Serializable {
    public final String tag = DaySchedule.class.getSimpleName();

    public String dayName;
    public String startTime, endTime;
    public boolean fullDay;

    public DaySchedule(JSONObject obj) {
        // Fields are set in order, so if a getString call fails partway, earlier fields keep their
        // values and later ones stay null (fullDay stays false).
        try {
            if (obj.has("sDayName"))
                dayName = obj.getString("sDayName");
            else
                dayName = "";

            if (obj.has("sStartTime"))
                startTime = obj.getString("sStartTime");
            else
                startTime = "";

            if (obj.has("sEndTime"))
                endTime = obj.getString("sEndTime");
            else
                endTime = "";

            // An absent cFullDay counts as a full day; when present, only "Y" or "y" gives true,
            // so "N" or "" gives false.
            if (obj.has("cFullDay"))
                fullDay = obj.getString("cFullDay").equalsIgnoreCase("Y");
            else
                fullDay = true;

        } catch (JSONException e) {
            Log.e(tag, "Exception: ", e);
        }
    }
}
