/*
 * Reads a start and an end date-time string from one JSON object, using an empty string when a key
 * is absent and logging any JSONException instead of throwing it.
 */
package app.data.schedule;

import android.util.Log;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class ScheduleDateTime implements Serializable {
    public final String tag = ScheduleDateTime.class.getSimpleName();

    public String startDateTime, endDateTime;

    public ScheduleDateTime(JSONObject obj) {
        try {
            // The id is read but not kept; if reading it throws, both date fields stay null.
            if (obj.has("iScheduleDateTimeId"))
                obj.getString("iScheduleDateTimeId");

            if (obj.has("sStartDateTime"))
                startDateTime = obj.getString("sStartDateTime");
            else
                startDateTime = "";

            if (obj.has("sEndDateTime"))
                endDateTime = obj.getString("sEndDateTime");
            else
                endDateTime = "";
        } catch (JSONException e) {
            Log.e(tag, "Exception: ", e);
        }
    }
}
