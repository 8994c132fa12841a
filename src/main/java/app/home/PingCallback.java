/*
 * OkHttp callback for the INB pingServer request. Both methods run on OkHttp's worker thread, so
 * only the dialog call is moved onto the UI thread.
 */
package app.home;

import android.text.Html;
import android.text.Spanned;
import android.util.Log;

import com.ixririx.qfmaster.R;
import com.ixririx.qfmaster.platformINB.home.INBHomeActivity;

import app.alerts.CommonUtils;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles the INB pingServer reply. A reply only logs its status; a failure shows the
 * no-connection dialog on the home activity.
 */
public class PingCallback implements Callback {
    public final INBHomeActivity homeActivity;

    public PingCallback(INBHomeActivity homeActivity) {
        this.homeActivity = homeActivity;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        Log.e(INBHomeActivity.TAG, "pingServer failed: " + e);
        // The message is assembled on the worker thread from two string resources, bold title then
        // body, and passed to the dialog as text through String.valueOf.
        Spanned message = Html.fromHtml("<b>"
                + homeActivity.getString(R.string.txt_no_internet_connection)
                + "</b><br/><br/>"
                + homeActivity.getString(R.string.txt_please_check_internet));
        homeActivity.runOnUiThread(() ->
                CommonUtils.showIconDialog(homeActivity, String.valueOf(message), R.drawable.icn_alert_cone));
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        // A reply with no body returns without logging anything.
        if (response.body() == null) return;
        try {
            // string() reads the body once. A reply that is not JSON, or has no "status" key,
            // throws JSONException, which is caught below and only printed.
            JSONObject reply = new JSONObject(response.body().string());
            Log.d("PINGSERVER", reply.getString("status"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
