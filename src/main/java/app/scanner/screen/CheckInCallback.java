package app.scanner.screen;

import android.annotation.SuppressLint;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.widget.Toast;

import com.ixririx.qfmaster.R;

import app.util.PrefsUtils;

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
 * Handles the check-in reply for a passcode entry. On success the data, with its doubled unicode
 * escapes undone, goes to the lift screen. Of the failure texts, only INVALID_HARDWARE and
 * NO_ACCESS get a dialog; any other shows nothing.
 */
public class CheckInCallback implements f_2 {
    public final PasscodeFragment fragment;

    @SuppressLint("ResourceType")
    @Override
    public void a(e_2 call, f0 response) {
        try {
            if (response.p != null) {
                JSONObject jsonObject = new JSONObject(response.p.i());
                String status = jsonObject.getString("status");
                Log.d(this.getClass().getSimpleName(), jsonObject.toString());
                if (status.equalsIgnoreCase("success")) {
                    String jsonresSData = jsonObject.getString("data");
                    jsonresSData = jsonresSData.replace("\\\\u", "\\u");
                    PasscodeFragment.openLiftScreen(fragment, jsonresSData);
                } else {
                    String jsonresSData = jsonObject.getString("data");
                    Log.d(this.getClass().getSimpleName(), jsonresSData);
                    if (jsonresSData.equalsIgnoreCase("INVALID_HARDWARE")) {
                        PasscodeFragment.showNotSetupDialog(fragment, fragment.o());
                    } else if (jsonresSData.equalsIgnoreCase("NO_ACCESS")) {
                        PasscodeFragment.showInvalidResultDialog(fragment, fragment.o());
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Runs after every reply, including a JSON error or a missing body, and needs an activity.
        fragment.h().runOnUiThread(() -> fragment.confirmButton.setEnabled(true));
    }

    public CheckInCallback(PasscodeFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void a(e_2 call, IOException e) {
        StringBuilder sb = PrefsUtils.startHtml("<b>");
        PrefsUtils.appendResource(Objects.requireNonNull(fragment.h()), R.string.txt_no_internet_connection, sb, "</b><br/><br/>");
        sb.append(fragment.h().getResources().getString(R.string.txt_please_check_internet));
        Spanned msgSpan = Html.fromHtml(sb.toString());
        Runnable showDismissCallback = () -> CommonUtils.showIconDialog(fragment.h(), String.valueOf(msgSpan), R.drawable.icn_alert_cone);
        if (e instanceof SocketTimeoutException) {
            Log.e(PasscodeFragment.TAG, "Timeout Exception");
            if (fragment.h() == null || !fragment.T()) {
                return;
            }
        } else {
            if (!(e instanceof IOException)) {
                fragment.h().runOnUiThread(() -> Toast.makeText(fragment.h(), "Fail to check in visitor", Toast.LENGTH_LONG).show());
                return;
            }
            Log.e(PasscodeFragment.TAG, "IO Exception");
            if (fragment.h() == null || !fragment.T()) {
                return;
            }
        }
        fragment.h().runOnUiThread(showDismissCallback);
    }
}
