/*
 * Runs once at process start, before any activity. It configures the crash-handling library with
 * MobileIDActivity as its screen, and reads a stored server URL override into CommonUtils. It then
 * attaches the process lifecycle observer and schedules the network job.
 */
package com.ixririx.qfmaster.utils.network.appLifecycle;

import android.app.Application;

import androidx.lifecycle.ProcessLifecycleOwner;

import cat.ereza.customactivityoncrash.config.CaocConfig;

import com.ixririx.qfmaster.R;
import com.ixririx.qfmaster.sharedActivity.MobileIDActivity;

public class ThisApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();

        // Runs once per process, before any activity starts.
        final CaocConfig.Builder builder = CaocConfig.Builder.create();
        builder.backgroundMode(0);
        builder.enabled(true);
        builder.minTimeBetweenCrashesMs(2000);
        builder.errorDrawable(Integer.valueOf(R.drawable.icn_alert));
        // The same activity serves as both the restart target and the error screen shown after a
        // crash.
        builder.restartActivity(MobileIDActivity.class);
        builder.errorActivity(MobileIDActivity.class);
        // The cast selects the overload taking CustomActivityOnCrash.EventListener.
        builder.eventListener((cat.ereza.customactivityoncrash.CustomActivityOnCrash.EventListener) null);
        builder.apply();
        // getString returns null when "serverUrl" was never saved, so serverOverride stays null on
        // a fresh install.
        app.alerts.CommonUtils.serverOverride = getSharedPreferences("system_preference", android.content.Context.MODE_PRIVATE).getString("serverUrl", null);
        ProcessLifecycleOwner.get().getLifecycle().addObserver(new ApplicationLifecycleObserver());
        // Called on every process start; the fixed job id means the new job replaces an earlier
        // pending one.
        com.ixririx.qfmaster.utils.network.NetworkConnectionJobService.schedule(this);
    }
}
