/*
 * Checks two app-wide parts: the reboot receiver starts the launcher, MobileIDActivity, and
 * NetworkConnectionJobService schedules one job and, once started, logs connectivity broadcasts
 * under the ConnectivityListener tag.
 */
package com.ixririx.qfmaster.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.ixririx.qfmaster.utils.network.NetworkConnectionJobService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/** Reboot receiver and network-change job. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AppWidePartsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void rebootReceiverStartsTheLauncher() {
        // Any intent is passed; the receiver is expected to start the launcher whatever its
        // action.
        new RebootReceiver().onReceive(app, new Intent("reboot"));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals("com.ixririx.qfmaster.sharedActivity.MobileIDActivity", started.getComponent().getClassName());
    }

    @Test
    public void networkJobReportsConnectivityChanges() {
        NetworkConnectionJobService.schedule(app);
        JobScheduler scheduler = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // schedule() must leave exactly one pending job; a second schedule call is not covered
        // here.
        assertEquals(1, scheduler.getAllPendingJobs().size());

        NetworkConnectionJobService service = Robolectric.setupService(NetworkConnectionJobService.class);
        // onStartJob receives null params and must return true, keeping the job running while it
        // listens.
        assertTrue(service.onStartJob(null));
        // Logs are cleared so the first ConnectivityListener entry read below comes from this
        // broadcast.
        ShadowLog.clear();
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper();
        assertTrue(ShadowLog.getLogsForTag("ConnectivityListener").get(0).msg.startsWith("network connected: "));
    }
}
