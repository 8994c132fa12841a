package com.ixririx.qfmaster.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.ixririx.qfmaster.utils.network.NetworkConnectionJobService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/** Reboot receiver, network-change job and visitor-sync alarm (issue 3, jobs 4-6). */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AppWidePartsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void rebootReceiverStartsTheLauncher() {
        new RebootReceiver().onReceive(app, new Intent("reboot"));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals("com.ixririx.qfmaster.sharedActivity.MobileIDActivity", started.getComponent().getClassName());
    }

    @Test
    public void networkJobReportsConnectivityChanges() {
        NetworkConnectionJobService.schedule(app);
        JobScheduler scheduler = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        assertEquals(1, scheduler.getAllPendingJobs().size());

        NetworkConnectionJobService service = Robolectric.setupService(NetworkConnectionJobService.class);
        assertTrue(service.onStartJob(null));
        ShadowLog.clear();
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper();
        assertTrue(ShadowLog.getLogsForTag("ConnectivityListener").get(0).msg.startsWith("network connected: "));
    }

    @Test
    public void syncAlarmFiresTheVisitorSyncBroadcast() throws Exception {
        AlertSyncReceiver.schedule(app, 5 * 60 * 1000L);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE))
                .getNextScheduledAlarm();
        assertNotNull(alarm);
        assertEquals(5 * 60 * 1000L, alarm.getIntervalMs());

        int[] heard = new int[1];
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard[0]++;
            }
        }, new IntentFilter("com.ixririx.qfmaster.sync_visitors"));
        new AlertSyncReceiver().onReceive(app, shadowOf(alarm.operation).getSavedIntent());
        ShadowLooper.idleMainLooper();
        assertEquals(1, heard[0]);
    }
}
