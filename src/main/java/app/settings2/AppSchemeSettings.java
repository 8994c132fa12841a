/*
 * Keeps the HTTPS scheme string in the appSchemeSettings preferences and also writes a scheme
 * value to a text file under the QFMasterApp folder. load falls back to CommonUtils.scheme when
 * nothing is stored.
 */
package app.settings2;

import android.content.Context;
import android.content.SharedPreferences;

import app.alerts.CommonUtils;
import common.PrefsUtils;

import java.io.File;
import java.io.FileWriter;

public class AppSchemeSettings {
	public String scheme;
	
	public static AppSchemeSettings load(Context context)
	{
		SharedPreferences prefs = context.getSharedPreferences("appSchemeSettings", Context.MODE_PRIVATE);

		AppSchemeSettings settings = new AppSchemeSettings();
		settings.scheme = prefs.getString("httpsScheme", CommonUtils.scheme);
		return settings;
	}
	
	public void save(Context context)
	{
		SharedPreferences.Editor editor = context.getSharedPreferences("appSchemeSettings", Context.MODE_PRIVATE).edit();
		editor.putString("httpsScheme", this.scheme);
		// apply commits asynchronously, so the preference may not be on disk yet when save
		// returns.
		editor.apply();

		File root = new File( PrefsUtils.buildPath(new StringBuilder(), "/QFMasterApp") );
		File gpxfile = new File(root, "qfmasterapp_scheme.txt");
		try
		{
			FileWriter writer = new FileWriter(gpxfile);
			// The file is written from the static CommonUtils.scheme, not this.scheme, and
			// FileWriter replaces any earlier contents.
			writer.append(CommonUtils.scheme);
			writer.flush();
			writer.close();
		}
		catch(Exception e) { PrefsUtils.logError(e, PrefsUtils.newLogBuilder("error: "), "commonutils"); }
	}
}
