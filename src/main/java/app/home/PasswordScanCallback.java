/*
 * Processes the reply to a password check-in sent from CheckInPasswordFragment. A success reply
 * carries a second JSON document as a string in "data"; its visitor, resident and unit names go to
 * navigateToResult. Otherwise "data" holds a reason code that maps to result codes 2 to 4. Each
 * parsed reply vibrates for 300 ms. Network failures show a no-internet dialog and re-enable
 * confirmButton; a JSON error only re-enables it.
 */
package app.home;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.widget.Toast;

import com.ixririx.qfmaster.R;

import common.PrefsUtils;

import app.alerts.CommonUtils;

import okhttp3.Call;
import okhttp3.Response;
import okhttp3.Callback;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class PasswordScanCallback implements Callback {
    public final CheckInPasswordFragment fragment;

    public PasswordScanCallback(CheckInPasswordFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        // With no activity, there is no UI thread to post to, so the failure is dropped and
        // confirmButton is not touched.
        if (fragment.getActivity() == null) return;
        fragment.getActivity().runOnUiThread(() -> {
            // The markup is a bold heading, two line breaks, then the hint. Html.fromHtml renders
            // it, and String.valueOf turns the Spanned back into plain characters, so the dialog
            // receives the text without the bold styling.
            StringBuilder _b = new StringBuilder("<b>");
            PrefsUtils.appendString(Objects.requireNonNull(fragment.getActivity()), R.string.txt_no_internet_connection, _b, "</b><br/><br/>");
            Spanned _message = Html.fromHtml(_b.append(fragment.getActivity().getResources().getString(R.string.txt_please_check_internet)).toString());
            Runnable _r = () -> CommonUtils.showIconDialog(fragment.getActivity(),
                    String.valueOf(_message), R.drawable.icn_alert_cone);
            if (e instanceof SocketTimeoutException) {
                Log.e(CheckInPasswordFragment.fragmentTag, "Timeout Exception");
                // The dialog appears only when getActivity() is non-null and isAdded() is true. The button is
                // re-enabled either way.
                if (fragment.getActivity() != null && fragment.isAdded()) {
                    // This code is already on the UI thread, so runOnUiThread runs the dialog
                    // immediately.
                    fragment.getActivity().runOnUiThread(_r);
                }

            } else if (!(e instanceof IOException)) {
                fragment.getActivity().runOnUiThread(() ->
                        Toast.makeText(fragment.getActivity(), "Fail to scan the QR Code.", Toast.LENGTH_LONG).show());
            } else {
                Log.e(CheckInPasswordFragment.fragmentTag, "IO Exception");
                if (fragment.getActivity() != null && fragment.isAdded()) {
                    fragment.getActivity().runOnUiThread(_r);
                }
            }

            // Runs for every failure kind, so the user can retry even when no dialog was shown.
            fragment.confirmButton.setEnabled(true);
        });
    }

    @SuppressLint("ResourceType")
    @Override
    public void onResponse(Call call, Response responseBody) throws IOException {
        Context context;

        try {
            // With a null body, nothing happens: no navigation, no vibration and no button change.
            if (responseBody.body() != null) {
                JSONObject responseObject = new JSONObject(responseBody.body().string());
                String status = responseObject.getString("status");
                Log.d(getClass().getSimpleName(), responseObject.toString());
                if (status.equalsIgnoreCase("success")) {
                    // "data" is a JSON document sent as a string, so it is parsed a second time.
                    String encodeData = responseObject.getString("data");
                    encodeData = encodeData.replace("\\\\u", "\\u");
                    JSONObject decodeData = new JSONObject(encodeData);
                    String visitorName = decodeData.getString("visitorName");
                    String residentName = decodeData.getString("residentName");
                    String unitName = decodeData
                            .getString("unit");

                    // Called directly on the OkHttp callback thread.
                    CheckInPasswordFragment.navigateToResult(fragment, visitorName, residentName, unitName);
                    context = fragment.getActivity();
                } else {
                    String reason = responseObject.getString("data");
                    Log.d(getClass().getSimpleName(), reason);
                    // INVALID_STATUS maps to 2, ACCESS_DENIAL to 3 and INVALID_QRCODE to 4. Any
                    // other reason navigates nowhere but still vibrates.
                    if (reason.equalsIgnoreCase("INVALID_STATUS")) {
                        CheckInPasswordFragment.navigateToResult(fragment, 2);
                    } else if (reason.equalsIgnoreCase("ACCESS_DENIAL")) {
                        CheckInPasswordFragment.navigateToResult(fragment, 3);
                    } else if (reason.equalsIgnoreCase("INVALID_QRCODE")) {
                        CheckInPasswordFragment.navigateToResult(fragment, 4);
                    }
                    context = fragment.getActivity();
                }

                // Both the success and the reason-code branches end with this 300 ms vibration.
                CommonUtils.vibrate(context, 300);

            }

        } catch (JSONException e1) {
            // A JSON error only re-enables the button, with no message. The post is skipped when
            // there is no activity.
            if (fragment.getActivity() != null) fragment.getActivity().runOnUiThread(() -> fragment.confirmButton.setEnabled(true));
            e1.printStackTrace();
        }
    }
}
