/*
 * Pings the server while the home activity is in the foreground, then schedules itself to run
 * again. Each run sends a pingServer request with the session's master id, and PingCallback
 * handles the reply.
 */
package app.home

import android.os.Handler
import android.util.Log
import androidx.lifecycle.Lifecycle
import com.ixririx.qfmaster.platformINB.home.INBHomeActivity
import app.alerts.CommonUtils
import okhttp3.Request

class PingRunnable(val activity: INBHomeActivity, val handler: Handler) : Runnable {
    override fun run() {
        if (activity.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
            val url = CommonUtils.createServiceUrl()
                .addQueryParameter("sAction", "pingServer")
                .addQueryParameter("iQrMasterId", activity.session.qfMasterId)
                .build()
            Log.d("PINGSERVER", url.toString())
            val request = Request.Builder().url(url).build()
            val call = activity.httpClient.newCall(request)
            call.enqueue(PingCallback(activity))
        }
        // The task reposts itself every 1000*60*3 ms = 3 minutes whether or not a ping was sent,
        // so a paused activity skips pings but keeps the schedule going.
        handler.postDelayed(this,1000*60*3)
    }
}
