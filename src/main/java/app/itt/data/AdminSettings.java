/*
 * Stores four display settings in the private preference file "vmsAdminSettings" and reads them
 * back. save writes all four fields and calls apply, which commits in the background. load builds
 * a new instance and supplies defaults for missing keys: 2 for screenSaverLength, "en", "dd MMM,
 * yyyy" and "h:mm a".
 */
package app.itt.data;

import android.content.Context;
import android.content.SharedPreferences;

public class AdminSettings {
    public int screenSaverLength;
    public String language;
    public String dateFormat;
    public String timeFormat;

    public void save(Context context) {
        SharedPreferences settings = context.getSharedPreferences("vmsAdminSettings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        editor.putInt("screenSaverLength", this.screenSaverLength);
        editor.putString("language", this.language);
        editor.putString("dateFormat", this.dateFormat);
        editor.putString("timeFormat", this.timeFormat);
        editor.apply();
    }

    public static AdminSettings load(Context context) {
        SharedPreferences settings = context.getSharedPreferences("vmsAdminSettings", Context.MODE_PRIVATE);

        AdminSettings setting = new AdminSettings();
        // The 2 here is only the fallback for when save has never stored a length.
        setting.screenSaverLength = settings.getInt("screenSaverLength", 2);
        setting.language = settings.getString("language", "en");
        setting.dateFormat = settings.getString("dateFormat", "dd MMM, yyyy");
        setting.timeFormat = settings.getString("timeFormat", "h:mm a");

        return setting;
    }
}
