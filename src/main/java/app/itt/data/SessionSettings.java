/*
 * Reads the "qfSettingID" value from the private "ITTSession" preferences, returning an empty
 * string when it is absent; this class never writes it.
 */
package app.itt.data;

import android.content.Context;
import android.content.SharedPreferences;

public class SessionSettings {
    public String qfSettingId;

    public static SessionSettings load(Context context) {
        SharedPreferences settings = context.getSharedPreferences("ITTSession", Context.MODE_PRIVATE);

        SessionSettings setting = new SessionSettings();
        setting.qfSettingId = settings.getString("qfSettingID", "");

        return setting;
    }
}
