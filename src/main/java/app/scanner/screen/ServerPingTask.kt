package app.scanner.screen

import app.shared.support.request.RequestTags
import app.alerts.CommonUtils
import com.ixririx.qfmaster.platformVMS.home.VMSHomeActivity
import h.b0
import h.c0
import h.k0.b
import h.u
import h.z

/**
 * A self-rescheduling Runnable that reposts itself on activity.uiHandler every three minutes.
 */
class ServerPingTask(val activity: VMSHomeActivity) : Runnable {

    override fun run() {
        // The ping is sent only while admin access is granted, but rescheduling always happens, so
        // pinging starts once access is granted.
        if (activity.adminAccessGranted) {
            activity.apiClient = z()

            val urlBuilder = CommonUtils.createVmsServiceUrl()
            urlBuilder.a("sAction", "pingServer")
            urlBuilder.a("iQFMasterId", activity.masterConfig.masterId)

            val url = urlBuilder.a()
            val headers = u(ArrayList<String>().toTypedArray(), null)
            val tagMap =
                RequestTags.create("PINGSERVER", url.j)
            val tags =
                b.a(tagMap)
            val request = c0(
                url,
                "GET",
                headers,
                null,
                tags
            )


            (activity.apiClient.a(request) as b0).a(PingServerCallback(activity))

        }
        // ping again in three minutes
        activity.uiHandler.postDelayed(this, 1000L * 60 * 3)
    }
}
