/*
 * Builds a list of ScheduleDateTime objects from the arrStartEndDateTime array of a JSON object,
 * one per array element and in array order. The id and name keys are read but not stored.
 */
package app.data.schedule;

import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScheduleDetail implements Serializable {
    public final String tag = ScheduleDetail.class.getSimpleName();

    public ArrayList<ScheduleDateTime> dateTimes;

    public ScheduleDetail(JSONObject obj) {
        // Created before the try, so dateTimes is an empty list rather than null when the key is
        // missing or parsing fails.
        dateTimes = new ArrayList<>();

        try {
            if (obj.has("iScheduleId"))
                obj.getString("iScheduleId");
            if (obj.has("sScheduleName"))
                obj.getString("sScheduleName");

            if (obj.has("arrStartEndDateTime")) {
                JSONArray dtArray = obj.getJSONArray("arrStartEndDateTime");

                // ScheduleDateTime catches its own errors, so only getJSONArray or getJSONObject
                // throwing here stops the loop, and the entries already added are kept.
                for (int i = 0; i < dtArray.length(); i++) {
                    JSONObject jb = dtArray.getJSONObject(i);
                    ScheduleDateTime dt = new ScheduleDateTime(jb);
                    dateTimes.add(dt);
                }
            }

        } catch (JSONException e) {
            Log.e(tag, "Exception: ", e);
        }
    }
}
