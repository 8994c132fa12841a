/*
 * Keeps the master ID in the "VMSSession" SharedPreferences file under the key "qfMasterID".
 * loadSession returns a new object with that ID, or with an empty string if none was saved.
 */
package vms.data;

import android.content.Context;
import android.content.SharedPreferences;

public class VmsSession {
    public String masterId;

    public static VmsSession loadSession(Context ctx) {
        //get the session object if available
        SharedPreferences prefs = ctx.getSharedPreferences("VMSSession", Context.MODE_PRIVATE);
        VmsSession session = new VmsSession();
        session.masterId = prefs.getString("qfMasterID", "");

        return session;
    }

    public String getMasterId() {
        return masterId;
    }

    /**
     * Stores masterId under "qfMasterID", where loadSession reads it.
     */
    public void save(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences("VMSSession", Context.MODE_PRIVATE);
        // apply writes to disk in the background, but a loadSession in the same process sees the
        // new value at once.
        prefs.edit().putString("qfMasterID", masterId).apply();
    }
}
