/*
 * Holds the unlock timer code, stored in the appUnlockTimerSettings preferences and written to
 * qfmasterapp_unlocktimer.txt under the QFMasterApp folder, plus a lazily built list of selectable
 * timer options. The shared CommonUtils.unlockTimer used as the load default and as the file
 * content is also what BleGateOpener puts into each command payload.
 */
package app.settings2;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.ixririx.qfmaster.utils.object.UnlockTimer;

import app.alerts.CommonUtils;
import common.PrefsUtils;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;

public class UnlockTimerSettings {
	public String unlockTimer;
	public ArrayList<UnlockTimer> timers;

	/**
	 * Starts the option list empty but non-null, so getTimerOptions can test its size directly.
	 */
	public UnlockTimerSettings() {
		timers = new ArrayList<>();
	}

	public static UnlockTimerSettings load(Context context)
	{
		SharedPreferences prefs = context.getSharedPreferences("appUnlockTimerSettings", Context.MODE_PRIVATE);

		UnlockTimerSettings settings = new UnlockTimerSettings();
		// Only the code string is loaded; timers stays empty until getTimerOptions runs.
		settings.unlockTimer = prefs.getString("unlockTimer", CommonUtils.unlockTimer);
		return settings;
	}
	
	public void save(Context context)
	{
		SharedPreferences.Editor editor = context.getSharedPreferences("appUnlockTimerSettings", Context.MODE_PRIVATE).edit();
		editor.putString("unlockTimer", this.unlockTimer);
		editor.apply();

		File root = new File( PrefsUtils.buildPath(new StringBuilder(), "/QFMasterApp") );
		File gpxfile = new File(root, "qfmasterapp_unlocktimer.txt");
		// Logs whether the QFMasterApp folder exists and the current shared timer code before the
		// write.
		Log.d("commonutils", PrefsUtils.newLogBuilder("fileexist: ").append(root.exists()).append(" afterTail: ").append(CommonUtils.unlockTimer).toString());
		try
		{
			FileWriter writer = new FileWriter(gpxfile);
			// The file receives CommonUtils.unlockTimer, not this.unlockTimer.
			writer.append( CommonUtils.unlockTimer );
			writer.flush();
			writer.close();
		}
		catch(Exception e) { PrefsUtils.logError(e, PrefsUtils.newLogBuilder("error: "), "commonutils"); }
	}

	public ArrayList<UnlockTimer> getTimerOptions() {
		// Filled only while empty, so later calls return the same list object and any changes a
		// caller makes to it stay on this instance.
		if (timers.size() == 0) {
			timers.add(new UnlockTimer("1E", "3 secs"));
			timers.add(new UnlockTimer("32", "5 secs"));
			timers.add(new UnlockTimer("46", "7 secs"));
			timers.add(new UnlockTimer("5A", "9 secs"));
		}
		return timers;
	}

}
