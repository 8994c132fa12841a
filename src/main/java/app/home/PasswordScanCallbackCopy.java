/*
 * Handles the reply to a password check-in from CheckInPasswordFragment. On success, the nested
 * JSON string in "data" is parsed and its visitor, resident and unit names are passed to
 * navigateToResult. On other statuses, "data" is a reason code mapped to result codes 2 to 4.
 * Every parsed reply ends in a 300 ms vibration. Network failures show a no-internet dialog and
 * re-enable confirmButton; JSON errors only re-enable it.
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

public class PasswordScanCallbackCopy implements Callback {
    public final CheckInPasswordFragment fragment;

    public PasswordScanCallbackCopy(CheckInPasswordFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        // Without an activity there is nowhere to post UI work, so the failure is ignored and
        // confirmButton stays as it was.
        if (fragment.getActivity() == null) return;
        fragment.getActivity().runOnUiThread(() -> {
            // Builds a bold heading followed by two line breaks and the hint. Html.fromHtml
            // renders the markup, and String.valueOf flattens it to plain text, dropping the bold
            // style before the dialog shows it.
            StringBuilder _b = new StringBuilder("<b>");
            PrefsUtils.appendString(Objects.requireNonNull(fragment.getActivity()), R.string.txt_no_internet_connection, _b, "</b><br/><br/>");
            Spanned _message = Html.fromHtml(_b.append(fragment.getActivity().getResources().getString(R.string.txt_please_check_internet)).toString());
            Runnable _r = () -> CommonUtils.showIconDialog(fragment.getActivity(),
                    String.valueOf(_message), R.drawable.icn_alert_cone);
            if (e instanceof SocketTimeoutException) {
                Log.e(CheckInPasswordFragment.fragmentTag, "Timeout Exception");
                // The dialog is skipped when getActivity() is null or isAdded() is false. The button is still
                // re-enabled.
                if (fragment.getActivity() != null && fragment.isAdded()) {
                    // The enclosing block already runs on the UI thread, so runOnUiThread executes
                    // the dialog at once.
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

            // Every failure path reaches this line, so the button always becomes usable again
            // after a network error.
            fragment.confirmButton.setEnabled(true);
        });
    }

    @SuppressLint("ResourceType")
    @Override
    public void onResponse(Call call, Response response) throws IOException {
        Context context;

        try {
            // With a null body(), confirmButton is left as it was.
            if (response.body() != null) {
                // The body can be read only once. A non-object body throws JSONException, handled
                // in the catch block.
                JSONObject responseObject = new JSONObject(response.body().string());
                String status = responseObject.getString("status");
                Log.d(getClass().getSimpleName(), responseObject.toString());
                if (status.equalsIgnoreCase("success")) {
                    // On success, "data" is itself a JSON document encoded as a string.
                    String encodeData = responseObject.getString("data");
                    encodeData = encodeData.replace("\\\\u", "\\u");
                    JSONObject decodeData = new JSONObject(encodeData);
                    String visitorName = decodeData.getString("visitorName");
                    String residentName = decodeData.getString("residentName");
                    String unitName = decodeData
                            .getString("unit");

                    // Runs on the callback thread, not posted to the UI thread.
                    CheckInPasswordFragment.navigateToResult(fragment, visitorName, residentName, unitName);
                    context = fragment.getActivity();
                } else {
                    String reason = responseObject.getString("data");
                    Log.d(getClass().getSimpleName(), reason);
                    // Reason codes map as INVALID_STATUS to 2, ACCESS_DENIAL to 3 and
                    // INVALID_QRCODE to 4. Unknown reasons cause no navigation, only the
                    // vibration.
                    if (reason.equalsIgnoreCase("INVALID_STATUS")) {
                        CheckInPasswordFragment.navigateToResult(fragment, 2);
                    } else if (reason.equalsIgnoreCase("ACCESS_DENIAL")) {
                        CheckInPasswordFragment.navigateToResult(fragment, 3);
                    } else if (reason.equalsIgnoreCase("INVALID_QRCODE")) {
                        CheckInPasswordFragment.navigateToResult(fragment, 4);
                    }
                    context = fragment.getActivity();
                }

                // The vibration follows both branches once the body has parsed.
                CommonUtils.vibrate(context, 300);

            }

        } catch (JSONException e1) {
            // On a JSON error the button is re-enabled silently, and only when an activity exists
            // to post to.
            if (fragment.getActivity() != null) fragment.getActivity().runOnUiThread(() -> fragment.confirmButton.setEnabled(true));
            e1.printStackTrace();
        }
    }
}
