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
 * Same handling as PasswordScanCallback for ConfigFragment. The error paths make confirmButton
 * usable again.
 */
public class PasswordScanCallbackCopy implements f_2 {
    public final ConfigFragment fragment;

    public PasswordScanCallbackCopy(ConfigFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void a(e_2 call, IOException e) {
        // Posted to the UI thread as a whole, so the button and dialogs are updated there.
        fragment.h().runOnUiThread(() -> {
            StringBuilder _b = new StringBuilder("<b>");
            a_2.a(Objects.requireNonNull(fragment.h()), R.string.txt_no_internet_connection, _b, "</b><br/><br/>");
            Spanned _message = Html.fromHtml(_b.append(fragment.h().getResources().getString(R.string.txt_please_check_internet)).toString());
            Runnable _r = () -> CommonUtils.showIconDialog(fragment.h(),
                    String.valueOf(_message), R.drawable.icn_alert_cone);
            if (e instanceof SocketTimeoutException) {
                Log.e(ConfigFragment.fragmentTag, "Timeout Exception");
                // The dialog is skipped when h() is null or T() is false. The button is still
                // re-enabled.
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
    public void a(e_2 call, f0 response) {
        Context context;

        try {
            // With a null body p, confirmButton is left as it was.
            if (response.p != null) {
                JSONObject responseObject = new JSONObject(response.p.i());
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
                    // Error codes 2, 3 and 4 go to showScanError. Unmatched reasons show nothing
                    // but still vibrate.
                    if (reason.equalsIgnoreCase("INVALID_STATUS")) {
                        ConfigFragment.showScanError(fragment, 2);
                    } else if (reason.equalsIgnoreCase("ACCESS_DENIAL")) {
                        ConfigFragment.showScanError(fragment, 3);
                    } else if (reason.equalsIgnoreCase("INVALID_QRCODE")) {
                        ConfigFragment.showScanError(fragment, 4);
                    }
                    context = fragment.h();
                }

                // Vibrates for 300 ms whichever branch ran.
                CommonUtils.vibrate(context, 300);

            }

        } catch (JSONException e1) {
            // Any JSON error turns the button back on so another attempt can be made.
            fragment.confirmButton.setEnabled(true);
            e1.printStackTrace();
        }
    }
}
