/*
 * Self-rescheduling task that pings the server through the public service every 180 seconds on the
 * activity's handler, and skips the network call while offline mode is enabled.
 */
package app.home.face;

import android.util.Log;

import com.ixririx.qfmaster.platformTA.home.TAHomeActivity;

import app.network.ApiServiceFactory;

public class ServerPinger implements Runnable {
    public final TAHomeActivity activity;
    public ServerPinger(TAHomeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        if (activity.prefs.getBoolean("isOfflineModeEnable", false)) {
            Log.d("pingServer_TA", "skip - offline mode on");
        } else {
            new ApiServiceFactory().createPublicService(activity.getApplicationContext()).ping().enqueue(new PingCallback(activity));
        }

        // Reposting happens in both branches, so pinging resumes on its own once offline mode is
        // switched off.
        activity.handler.postDelayed(this, 180000);
    }
}
