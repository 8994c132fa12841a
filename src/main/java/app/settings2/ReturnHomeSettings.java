/*
 * Keeps the return-home flag in the returnHomeSettings preferences and also writes a flag to
 * qfmasterapp_returnHome.txt under the QFMasterApp folder. load and save must use the same
 * preference name and key, returnHomeSettings and returnHome, or a saved value would not be read
 * back.
 */
package app.settings2;

import android.content.Context;
import android.content.SharedPreferences;

import app.alerts.CommonUtils;
import common.PrefsUtils;

import java.io.File;
import java.io.FileWriter;

public class ReturnHomeSettings {
    public boolean enabled;

    public static ReturnHomeSettings load(Context context)
            {
                    SharedPreferences prefs = context.getSharedPreferences("returnHomeSettings", Context.MODE_PRIVATE);

                    ReturnHomeSettings settings = new ReturnHomeSettings();
                    // With no stored value, the current static CommonUtils.returnHomeEnabled
                    // becomes the default.
                    settings.enabled = prefs.getBoolean("returnHome", CommonUtils.returnHomeEnabled);
                    return settings;
            }

    public void save(Context context)
            {
                    SharedPreferences.Editor editor	= context.getSharedPreferences("returnHomeSettings", Context.MODE_PRIVATE).edit();
                    editor.putBoolean("returnHome", this.enabled);
                    editor.apply();

                    File root = new File( PrefsUtils.buildPath(new StringBuilder(), "/QFMasterApp") );
                    File gpxfile = new File(root, "qfmasterapp_returnHome.txt");
                    try
                            {
                                    FileWriter writer = new FileWriter(gpxfile);
                                    // Written as "true" or "false" from
                                    // CommonUtils.returnHomeEnabled, not from this.enabled; the
                                    // preference goes out asynchronously through apply while this
                                    // file write runs synchronously.
                                    writer.append( String.valueOf(CommonUtils.returnHomeEnabled) );
                                    writer.flush();
                                    writer.close();
                            }
                    catch(Exception e) { PrefsUtils.logError(e, PrefsUtils.newLogBuilder("error: "), "commonutils"); }
            }
}
