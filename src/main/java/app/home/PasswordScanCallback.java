package app.home;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.widget.Toast;

import com.ixririx.qfmaster.R;

import d.a.a.a.a_2;

import app.alerts.CommonUtils;

import h.e_2;
import h.f0;
import h.f_2;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles the submit reply for ConfigFragment. The error and parse-failure paths re-enable
 * confirmButton for another try.
 */
public class PasswordScanCallback implements f_2 {
    public final ConfigFragment fragment;

    public PasswordScanCallback(ConfigFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void a(e_2 call, IOException e) {
        // The whole block runs on the UI thread, including the confirmButton change, since views
        // must be touched there.
        fragment.h().runOnUiThread(() -> {
            StringBuilder _b = new StringBuilder("<b>");
            a_2.a(Objects.requireNonNull(fragment.h()), R.string.txt_no_internet_connection, _b, "</b><br/><br/>");
            Spanned _message = Html.fromHtml(_b.append(fragment.h().getResources().getString(R.string.txt_please_check_internet)).toString());
            Runnable _r = () -> CommonUtils.showIconDialog(fragment.h(),
                    String.valueOf(_message), R.drawable.icn_alert_cone);
            if (e instanceof SocketTimeoutException) {
                Log.e(ConfigFragment.fragmentTag, "Timeout Exception");
                // The dialog appears only when h() is non-null and T() is true. The button is
                // re-enabled either way.
                if (fragment.h() != null && fragment.T()) {
                    fragment.h().runOnUiThread(_r);
                }

            } else if (!(e instanceof IOException)) {
                fragment.h().runOnUiThread(() ->
                        Toast.makeText(fragment.h(), "Fail to scan the QR Code.", Toast.LENGTH_LONG).show());
            } else {
                Log.e(ConfigFragment.fragmentTag, "IO Exception");
                if (fragment.h() != null && fragment.T()) {
                    fragment.h().runOnUiThread(_r);
                }
            }

            fragment.confirmButton.setEnabled(true);
        });
    }

    @SuppressLint("ResourceType")
    @Override
    public void a(e_2 call, f0 responseBody) {
        Context context;

        try {
            // A null body leaves confirmButton as it is.
            if (responseBody.p != null) {
                JSONObject responseObject = new JSONObject(responseBody.p.i());
                String status = responseObject.getString("status");
                Log.d(getClass().getSimpleName(), responseObject.toString());
                if (status.equalsIgnoreCase("success")) {
                    String encodeData = responseObject.getString("data");
                    encodeData = encodeData.replace("\\\\u", "\\u");
                    JSONObject decodeData = new JSONObject(encodeData);
                    String visitorName = decodeData.getString("visitorName");
                    String residentName = decodeData.getString("residentName");
                    String unitName = decodeData
                            .getString("unit");

                    ConfigFragment.navigateToResult(fragment, visitorName, residentName, unitName);
                    context = fragment.h();
                } else {
                    String reason = responseObject.getString("data");
                    Log.d(getClass().getSimpleName(), reason);
                    // Reasons map to showScanError codes 2, 3 and 4. Other reasons show nothing,
                    // yet still vibrate below.
                    if (reason.equalsIgnoreCase("INVALID_STATUS")) {
                        ConfigFragment.showScanError(fragment, 2);
                    } else if (reason.equalsIgnoreCase("ACCESS_DENIAL")) {
                        ConfigFragment.showScanError(fragment, 3);
                    } else if (reason.equalsIgnoreCase("INVALID_QRCODE")) {
                        ConfigFragment.showScanError(fragment, 4);
                    }
                    context = fragment.h();
                }

                // 300 ms vibration after either outcome.
                CommonUtils.vibrate(context, 300);

            }

        } catch (JSONException e1) {
            // Malformed JSON or a missing key re-enables the button so the user can resubmit.
            fragment.confirmButton.setEnabled(true);
            e1.printStackTrace();
        }
    }
}
