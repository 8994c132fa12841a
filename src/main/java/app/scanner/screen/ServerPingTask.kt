/*
 * Pings the server every three minutes while admin access is granted, sending the master id
 * asynchronously to PingServerCallback. The task reposts itself on the activity's uiHandler each
 * run, whether or not a ping was sent, so it keeps going after being posted once.
 */
package app.scanner.screen

import app.alerts.CommonUtils
import com.ixririx.qfmaster.platformVMS.home.VMSHomeActivity
import okhttp3.OkHttpClient
import okhttp3.Request

class ServerPingTask(val activity: VMSHomeActivity) : Runnable {

    override fun run() {
        if (activity.adminAccessGranted) {
            activity.apiClient = OkHttpClient()

            val urlBuilder = CommonUtils.createVmsServiceUrl()
            urlBuilder.addQueryParameter("sAction", "pingServer")
            // masterConfig!! throws if the activity has no master config.
            urlBuilder.addQueryParameter("iQFMasterId", activity.masterConfig!!.masterId)

            val url = urlBuilder.build()
            val request = Request.Builder().url(url).build()


            activity.apiClient.newCall(request).enqueue(PingServerCallback(activity))

        }
        // ping again in three minutes
        activity.uiHandler.postDelayed(this, 1000L * 60 * 3)
    }
}
