/*
 * Keeps the motion detection on/off flag in the motionDefectSettings preferences under key
 * motionDetect, defaulting to CommonUtils.motionDetectEnabled when unset. save also writes a flag
 * to qfmasterapp_motiondetect.txt under the QFMasterApp folder.
 */
package app.settings2;

import android.content.Context;
import android.content.SharedPreferences;

import app.alerts.CommonUtils;
import common.PrefsUtils;

import java.io.File;
import java.io.FileWriter;

public class MotionDetectSettings {
	public boolean enabled;
	
	public static MotionDetectSettings load(Context context)
	{
		SharedPreferences prefs = context.getSharedPreferences("motionDefectSettings", Context.MODE_PRIVATE);

		MotionDetectSettings settings = new MotionDetectSettings();
		settings.enabled = prefs.getBoolean("motionDetect", CommonUtils.motionDetectEnabled);
		return settings;
	}
	
	public void save(Context context)
	{
		SharedPreferences.Editor editor = context.getSharedPreferences("motionDefectSettings", Context.MODE_PRIVATE).edit();
		editor.putBoolean("motionDetect", this.enabled);
		editor.apply();

		File root = new File( PrefsUtils.buildPath(new StringBuilder(), "/QFMasterApp") );
		File gpxfile = new File(root, "qfmasterapp_motiondetect.txt");
		try
		{
			FileWriter writer = new FileWriter(gpxfile);
			// The file gets "true" or "false" from the static CommonUtils.motionDetectEnabled
			// rather than this.enabled, replacing any earlier contents; write failures are only
			// logged.
			writer.append( String.valueOf(CommonUtils.motionDetectEnabled) );
			writer.flush();
			writer.close();
		}
		catch(Exception e) { PrefsUtils.logError(e, PrefsUtils.newLogBuilder("error: "), "commonutils"); }
	}
}
