/*
 * OkHttp callback for the kiosk settings request. Both methods run on OkHttp's background thread,
 * so all view work is posted with runOnUiThread. The settings are saved before the UI block is
 * posted, so updateEntryType and showHomeFragment run after the save.
 */
package app.checkin.result;

import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.View;

import com.ixririx.qfmaster.R;
import com.ixririx.qfmaster.platformITT.home.ITTHomeActivity;

import app.alerts.CommonUtils;
import app.itt.data.DeviceSettings;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles the ITT getQFMasterSetting reply at kiosk start: a "success" message saves the device
 * settings, then (on the UI thread) the entry label is refreshed and the home screen shown. A
 * failure shows the no-internet dialog and hides the progress bar.
 */
public class KioskSettingsCallback implements Callback {
    public final ITTHomeActivity activity;

    public KioskSettingsCallback(ITTHomeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        // A reply without a body is dropped and the progress bar is left as it is.
        if (response.body() == null) return;
        try {
            // body().string() reads and closes the body, so it can be read only once.
            JSONObject obj = new JSONObject(response.body().string());
            // A missing "message" throws JSONException. The match ignores case.
            if (obj.getString("message").equalsIgnoreCase("success")) {
                // A missing "data" object also throws, which reaches the catch before anything is
                // saved.
                DeviceSettings.fromJson(activity, obj.getJSONObject("data")).save(activity);
                activity.runOnUiThread(() -> {
                    activity.updateEntryType();
                    activity.showHomeFragment();
                });
            } else {
                // Any other message is only logged, and the screen stays as it is.
                Log.e(ITTHomeActivity.Companion.getLOG_TAG(), "getQFMasterSetting: " + obj.getString("message"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // On malformed JSON, only the progress bar is hidden.
            activity.runOnUiThread(() -> activity.findViewById(R.id.pb_home).setVisibility(View.GONE));
        }
    }

    @Override
    public void onFailure(Call call, IOException e) {
        // String.valueOf turns the styled text into plain text, so the dialog gets the wording
        // without its bold styling.
        Spanned message = Html.fromHtml("<b>" + activity.getString(R.string.txt_no_internet_connection)
                + "</b><br/><br/>" + activity.getString(R.string.txt_please_check_internet));
        activity.runOnUiThread(() -> {
            activity.findViewById(R.id.pb_home).setVisibility(View.GONE);
            CommonUtils.showIconDialog(activity, String.valueOf(message), R.drawable.icn_alert_cone);
        });
    }
}
