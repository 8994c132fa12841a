/*
 * Schedules a JobScheduler job which, once it runs, registers a BitmapDecoder instance as a
 * receiver for connectivity-change broadcasts and unregisters it when the job stops. The instance
 * is built in onCreate, so it exists before either job callback uses it. The same service passes
 * itself to that instance as its ConnectivityListener.
 */
package com.ixririx.qfmaster.utils.network;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import app.common.core.helper.network.BitmapDecoder;

public class NetworkConnectionJobService extends JobService implements BitmapDecoder.ConnectivityListener {
    public BitmapDecoder connectivityReceiver;

    /** Schedules this job, so that it listens for connectivity changes once the device has a network. */
    public static void schedule(Context context) {
        // The job id is fixed at 0, so each call replaces any pending job with that id. The job
        // waits at least 1000 ms and runs by 2000 ms at the latest, even if no network is
        // available by then.
        JobInfo job = new JobInfo.Builder(0, new ComponentName(context, NetworkConnectionJobService.class))
                .setMinimumLatency(1000)
                .setOverrideDeadline(2000)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .build();
        ((JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE)).schedule(job);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created once per service instance, so the object registered in onStartJob is the same
        // one unregistered in onStopJob.
        connectivityReceiver = new BitmapDecoder(this);
    }

    @Override
    public boolean onStartJob(final JobParameters params) {
        try{
            // A failed registration is only logged, and the job still reports itself as running.
            registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }catch (Exception e){
            e.printStackTrace();
        }
        // True tells JobScheduler the work goes on after this method returns, so the job stays
        // active and the receiver keeps listening.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        try{
            // unregisterReceiver throws if the receiver was never registered, for example when
            // registration failed in onStartJob; the catch logs that case.
            unregisterReceiver(connectivityReceiver);
        }catch (Exception e){
            e.printStackTrace();
        }
        // True asks JobScheduler to reschedule the job after it is stopped.
        return true;
    }

    /**
     * If the service is started through startService and its process is killed, the system does
     * not recreate it.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags,
                              final int startId) {return START_NOT_STICKY;}
}
