/*
 * Builds a pingServer URL carrying the stored QF setting id and sends it on a new OkHttp client
 * without waiting for the reply. Each run schedules the next one, whether or not a ping was sent,
 * so the loop keeps going while isAdminMode is false and starts pinging again once it turns true.
 */
package app.checkin.result;

import android.util.Log;

import com.ixririx.qfmaster.platformITT.home.ITTHomeActivity;

import app.alerts.CommonUtils;
import app.itt.data.SessionSettings;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Pings the ITT server every three minutes while the kiosk is online (isAdminMode). It reposts
 * itself on the activity's screenSaverHandler, whose callbacks onPause removes; the reply is only
 * logged.
 */
public class ServerPingTask implements Runnable {

    public final ITTHomeActivity activity;

    public ServerPingTask(ITTHomeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // When the flag is off, no request is made, but the repost at the end still runs.
        if (activity.isAdminMode) {
            HttpUrl url = CommonUtils.createServiceUrl()
                    .addQueryParameter("sAction", "pingServer")
                    .addQueryParameter("iQFSettingId", SessionSettings.load(activity).qfSettingId)
                    .build();
            Log.d("PINGSERVER", url.toString());
            // enqueue returns at once; the callbacks run later on an OkHttp worker thread, not on
            // the handler's thread.
            new OkHttpClient().newCall(new Request.Builder().url(url).build()).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Log.e("PINGSERVER", "ping failed: " + e);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    if (response.body() != null) {
                        Log.d("PINGSERVER", response.body().string());
                    }
                    // Closing the response releases its connection; body().string() has already
                    // read the body by this point.
                    response.close();
                }
            });
        }
        // 1000 × 60 × 3 = 180,000 ms. The repost always happens, so the loop stops only when the
        // handler's callbacks are removed.
        activity.getScreenSaverHandler().postDelayed(this, 1000L * 60 * 3);
    }
}
