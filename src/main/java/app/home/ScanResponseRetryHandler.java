/*
 * Handles the server reply to a QR scan for HorusScannerFragment, keeping
 * fragment.requestInProgress in step with the outcome, since ScanMessageCallback drops new scans
 * while it is true. On success, the nested "data" JSON is parsed and showVisitorDetails is called,
 * with the flag left set. Reason codes lead to showScanResult 2 to 4 or the entry-not-setup
 * dialog, each clearing the flag. Each parsed reply vibrates for 300 ms. Network errors show a
 * no-internet dialog, and JSON errors a toast.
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

public class ScanResponseRetryHandler implements Callback {
    public final HorusScannerFragment fragment;

    public ScanResponseRetryHandler(HorusScannerFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        StringBuilder _b = new StringBuilder("<b>");
        // When there is no activity, the flag is cleared before returning, so scanning can resume
        // without any dialog.
        if (fragment.getActivity() == null || fragment.getActivity() == null) {
            fragment.requestInProgress = false;
            return;
        }
        // The message is composed on the OkHttp thread; only the dialog is posted to the UI
        // thread.
        PrefsUtils.appendString(Objects.requireNonNull(fragment.getActivity()), R.string.txt_no_internet_connection, _b, "</b><br/><br/>");
        Spanned _message = Html.fromHtml(_b.append(fragment.getActivity().getResources().getString(R.string.txt_please_check_internet)).toString());
        Runnable _r = () -> CommonUtils.showIconDialog(fragment.getActivity(),
                String.valueOf(_message), R.drawable.icn_alert_cone);
        // Both timeout and I/O errors lead to one dialog. Returning early when getActivity() is null or isAdded()
        // is false also bypasses the final requestInProgress reset.
        if (e instanceof SocketTimeoutException) {
            Log.e(HorusScannerFragment.TAG, "Timeout Exception");
            if (fragment.getActivity() == null) return;
            if (!fragment.isAdded()) return;
            fragment.getActivity().runOnUiThread(_r);

        } else if (!(e instanceof IOException)) {
            fragment.getActivity().runOnUiThread(() ->
                    Toast.makeText(fragment.getActivity(), "Fail to scan the QR Code.", Toast.LENGTH_LONG).show());
        } else {
            Log.e(HorusScannerFragment.TAG, "IO Exception");
            if (fragment.getActivity() == null ) return;
            if (!fragment.isAdded()) return;
            fragment.getActivity().runOnUiThread(_r);
        }

        // Reached only after a dialog was posted, so new scans are accepted again.
        fragment.requestInProgress = false;
    }

    @SuppressLint("ResourceType")
    @Override
    public void onResponse(Call call, Response response) throws IOException {
        Context context;

        try {
            if (response.body() != null) {
                // The body is consumed once. A body that is not a JSON object throws
                // JSONException, which is caught below.
                JSONObject responseObject = new JSONObject(Objects.requireNonNull(response.body()).string());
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

                    // requestInProgress stays true after success; nothing here clears it, so
                    // ScanMessageCallback keeps ignoring codes until other code does.
                    HorusScannerFragment.showVisitorDetails(fragment, visitorName, residentName, unitName);
                    context = Objects.requireNonNull(fragment.getActivity());
                } else {
                    String reason = responseObject.getString("data");
                    Log.d(getClass().getSimpleName(), reason);
                    // INVALID_STATUS maps to 2, ACCESS_DENIAL to 3 and INVALID_QRCODE to 4.
                    // INVALID_HARDWARE posts a dialog using a context captured on this thread. An
                    // unrecognized reason leaves the flag set.
                    if (reason.equalsIgnoreCase("INVALID_STATUS")) {
                        HorusScannerFragment.showScanResult(fragment, 2);
                        fragment.requestInProgress = false;
                    } else if (reason.equalsIgnoreCase("ACCESS_DENIAL")) {
                        HorusScannerFragment.showScanResult(fragment, 3);
                        fragment.requestInProgress = false;
                    } else if (reason.equalsIgnoreCase("INVALID_QRCODE")) {
                        HorusScannerFragment.showScanResult(fragment, 4);
                        fragment.requestInProgress = false;
                    } else if (reason.equalsIgnoreCase("INVALID_HARDWARE")) {
                        Context _context = fragment.getContext();
                        fragment.homeActivity.runOnUiThread(() -> fragment.showEntryNotSetupDialog(_context));
                        fragment.requestInProgress = false;
                    }
                    // If the fragment has detached, this throws NullPointerException, which the
                    // JSONException handler does not catch.
                    context = Objects.requireNonNull(fragment.getActivity());
                }

                CommonUtils.vibrate(context, 300);

            } else {
                // A null body only clears the flag: no vibration and no message.
                fragment.requestInProgress = false;
            }

        } catch (JSONException e1) {
            // Clearing the flag comes first, so scanning reopens whether or not the toast can be
            // shown.
            fragment.requestInProgress = false;
            e1.printStackTrace();
            // The activity is captured once, and the toast uses that checked reference.
            Context _c = fragment.getActivity();
            if (_c != null) {
                fragment.getActivity().runOnUiThread(() ->
                        Toast.makeText(_c, "Fail to scan the QR Code.", Toast.LENGTH_LONG).show());
            }
        }
    }
}
