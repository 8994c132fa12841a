/*
 * Handles the server reply to a passcode check-in request for a PasscodeFragment. A success status
 * hands the reply's data string to openLiftActivity, and a failure status maps the data codes
 * INVALID_HARDWARE and NO_ACCESS to their dialogs. Network failures show a no-internet dialog, but
 * only while the fragment is attached.
 */
package app.scanner.screen;

import android.annotation.SuppressLint;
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

public class CheckInCallback implements Callback {
    public final PasscodeFragment fragment;

    @SuppressLint("ResourceType")
    @Override
    public void onResponse(Call call, Response response) throws IOException {
        try {
            if (response.body() != null) {
                // The body is read once into a string, because an OkHttp response body can be
                // consumed only one time.
                JSONObject jsonObject = new JSONObject(response.body().string());
                String status = jsonObject.getString("status");
                Log.d(this.getClass().getSimpleName(), jsonObject.toString());
                if (status.equalsIgnoreCase("success")) {
                    String jsonresSData = jsonObject.getString("data");
                    jsonresSData = jsonresSData.replace("\\\\u", "\\u");
                    fragment.openLiftActivity(jsonresSData);
                } else {
                    String jsonresSData = jsonObject.getString("data");
                    Log.d(this.getClass().getSimpleName(), jsonresSData);
                    // Matching ignores case; any other failure code is only logged and shows no
                    // dialog.
                    if (jsonresSData.equalsIgnoreCase("INVALID_HARDWARE")) {
                        fragment.showNotSetupDialog(fragment.getContext());
                    } else if (jsonresSData.equalsIgnoreCase("NO_ACCESS")) {
                        fragment.showInvalidResultDialog(fragment.getContext());
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Runs after every reply, including a JSON error or a missing body, while an activity is attached.
        android.app.Activity activity = fragment.getActivity();
        if (activity != null) {
            activity.runOnUiThread(() -> fragment.confirmButton.setEnabled(true));
        }
    }

    public CheckInCallback(PasscodeFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        // Leaves at once when the fragment has no activity, since the message text needs that
        // activity's resources.
        if (fragment.getActivity() == null) {
            return;
        }
        StringBuilder sb = PrefsUtils.startHtml("<b>");
        PrefsUtils.appendResource(Objects.requireNonNull(fragment.getActivity()), R.string.txt_no_internet_connection, sb, "</b><br/><br/>");
        sb.append(fragment.getActivity().getResources().getString(R.string.txt_please_check_internet));
        // The dialog gets String.valueOf of this span, which is its text with the HTML tags
        // removed.
        Spanned msgSpan = Html.fromHtml(sb.toString());
        Runnable showDismissCallback = () -> CommonUtils.showIconDialog(fragment.getActivity(), String.valueOf(msgSpan), R.drawable.icn_alert_cone);
        // Timeouts and other IO errors both end at the dialog post below, provided the fragment is
        // still added; a detached fragment returns with no dialog.
        if (e instanceof SocketTimeoutException) {
            Log.e(PasscodeFragment.TAG, "Timeout Exception");
            if (fragment.getActivity() == null || !fragment.isAdded()) {
                return;
            }
        } else {
            if (!(e instanceof IOException)) {
                fragment.getActivity().runOnUiThread(() -> Toast.makeText(fragment.getActivity(), "Fail to check in visitor", Toast.LENGTH_LONG).show());
                return;
            }
            Log.e(PasscodeFragment.TAG, "IO Exception");
            if (fragment.getActivity() == null || !fragment.isAdded()) {
                return;
            }
        }
        fragment.getActivity().runOnUiThread(showDismissCallback);
    }
}
