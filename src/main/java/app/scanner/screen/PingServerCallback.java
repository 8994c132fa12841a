/*
 * OkHttp callback for a server ping. A failed call shows the same no-internet dialog used by the
 * kiosk-setting callback, while a reply is parsed only to log its JSON and its status field. A
 * successful ping changes nothing in the activity, and JSON errors are only printed.
 */
package app.scanner.screen;

import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.widget.Toast;

import com.ixririx.qfmaster.R;
import com.ixririx.qfmaster.platformVMS.home.VMSHomeActivity;

import app.alerts.CommonUtils;

import okhttp3.Call;
import okhttp3.Response;
import okhttp3.Callback;

import java.io.IOException;
import java.net.SocketTimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

public class PingServerCallback implements Callback {
    public final VMSHomeActivity homeActivity;

    public PingServerCallback(final VMSHomeActivity homeActivity) {
        this.homeActivity = homeActivity;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        // After Html.fromHtml, String.valueOf passes plain text to the dialog: the breaks become
        // newlines and the bold styling is dropped.
        String title = new StringBuilder("<b>")
                .append(this.homeActivity.getResources().getString(R.string.txt_no_internet_connection))
                .append("</b><br/><br/>")
                .append(this.homeActivity.getResources().getString(R.string.txt_please_check_internet))
                .toString();
        Spanned result = Html.fromHtml(title);
        Runnable showDialog = () ->
                CommonUtils.showIconDialog(this.homeActivity, String.valueOf(result), R.drawable.icn_alert_cone);

        // Timeouts and other IO errors show the same dialog and differ only in the logged message.
        if (e instanceof SocketTimeoutException) {
            Log.e(VMSHomeActivity.TAG, "Timeout Exception");

            this.homeActivity.runOnUiThread(showDialog);
        } else if (e instanceof IOException) {
            Log.e(VMSHomeActivity.TAG, "IO Exception");

            this.homeActivity.runOnUiThread(showDialog);
        } else {
            this.homeActivity.runOnUiThread(() ->
                    Toast.makeText(
                            this.homeActivity,
                            "Fail to ping server.",
                            Toast.LENGTH_LONG
                    ).show()
            );
        }
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        try {
            // A reply without a body is ignored silently; unlike the kiosk-setting callback, there
            // is no progress bar to reset here.
            if (response.body() == null) return;

            final String jsonData = response.body().string();

            final JSONObject getResponse = new JSONObject(jsonData);

            // A reply without "status" throws JSONException before anything is logged, and the
            // catch only prints it.
            String status = getResponse.getString("status");

            Log.d("PINGSERVER", getResponse.toString());
            Log.d("PINGSERVER", status);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
