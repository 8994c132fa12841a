/*
 * Holds the screen-saver length, language, and date and time formats kept in the
 * "vmsAdminSettings" SharedPreferences file. load builds a new object, using defaults for any
 * missing key, and save writes all four values back.
 */
package vms.data;

import android.content.Context;
import android.content.SharedPreferences;

public class AdminSettings {
    public int screenSaverLength;
    public String language;
    public String dateFormat;
    public String timeFormat;

    public static AdminSettings load(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences("vmsAdminSettings", Context.MODE_PRIVATE);
        AdminSettings settings = new AdminSettings();
        settings.screenSaverLength = prefs.getInt("screenSaverLength", 2);
        settings.language = prefs.getString("language", "en");
        settings.dateFormat = prefs.getString("dateFormat", "dd MMM, yyyy");
        settings.timeFormat = prefs.getString("timeFormat", "h:mm a");
        return settings;
    }

    public String getLanguage() {
        return language;
    }

    public void save(Context ctx) {
        SharedPreferences editor = ctx.getSharedPreferences("vmsAdminSettings", Context.MODE_PRIVATE);
        SharedPreferences.Editor e = editor.edit();
        e.putInt("screenSaverLength", screenSaverLength);
        e.putString("language", language);
        e.putString("dateFormat", dateFormat);
        e.putString("timeFormat", timeFormat);
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a load right after sees the new values.
        e.apply();
    }
}
