/*
 * Reads and writes four admin display values in the private preferences file named in both
 * methods. load fills each field from its key or a default, and save writes all four back with
 * apply, which updates memory at once and writes to disk in the background.
 */
package app.settings;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Admin display settings stored in shared preferences
 */
public class AdminSettings
{
    public String language;
    public String dateFormat;
    public String timeFormat;
    public int screenSaverLength;
    
    public static AdminSettings load(Context context)
    {
        SharedPreferences sharedPrefs = context.getSharedPreferences
                ("com.ixririx.qfmaster.INBAdminSettings", Context.MODE_PRIVATE);
        
        AdminSettings settings = new AdminSettings();
        
        // Any missing key yields its default, so a fresh install gets a screen saver length of 2
        // and the language en.
        settings.screenSaverLength = sharedPrefs.getInt("screenSaverLength", 2);
        settings.language = sharedPrefs.getString("language", "en");
        settings.dateFormat = sharedPrefs.getString("dateFormat", "dd MMM, yyyy");
        settings.timeFormat = sharedPrefs.getString("timeFormat", "h:mm a");
        
        return settings;
    }
    
    public void save(Context context)
    {
        SharedPreferences sharedPrefs = context.getSharedPreferences
                ("com.ixririx.qfmaster.INBAdminSettings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        
        editor.putInt("screenSaverLength", screenSaverLength);
        editor.putString("language", language);
        editor.putString("dateFormat", dateFormat);
        editor.putString("timeFormat", timeFormat);
        
        editor.apply();
    }
}
