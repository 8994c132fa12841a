/*
 * Processes the server reply to a scanned QR code for HorusScannerFragment, and resets
 * fragment.requestInProgress, which ScanMessageCallback checks to drop new scans while a request
 * runs. On success, the nested "data" JSON is parsed and showVisitorDetails is called, with the
 * flag left set. Reason codes map to showScanResult 2 to 4 or to the entry-not-setup dialog, each
 * followed by a flag reset. Each parsed reply vibrates for 300 ms. Network failures show a
 * no-internet dialog, and JSON errors show a toast.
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

public class ScanResponseHandler implements Callback {
    public final HorusScannerFragment fragment;

    public ScanResponseHandler(HorusScannerFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onFailure(Call call, IOException e) {

        if (fragment.getActivity() == null || fragment.getActivity() == null) return;
        // The message is built on the OkHttp thread; only the dialog itself is posted to the UI
        // thread.
        StringBuilder _b = new StringBuilder("<b>");
        PrefsUtils.appendString(Objects.requireNonNull(fragment.getActivity()), R.string.txt_no_internet_connection, _b, "</b><br/><br/>");
        Spanned _message = Html.fromHtml(_b.append(fragment.getActivity().getResources().getString(R.string.txt_please_check_internet)).toString());
        Runnable _r = () -> CommonUtils.showIconDialog(fragment.getActivity(),
                String.valueOf(_message), R.drawable.icn_alert_cone);
        // Timeouts and other I/O errors show the same dialog. The early returns when getActivity() is null
        // or isAdded() is false also skip the requestInProgress reset at the end.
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
    public void onResponse(Call call, Response responseBody) throws IOException {
        Context context;

        try {
            if (responseBody.body() != null) {
                // The body is read in full, and only once. A non-object body throws JSONException,
                // caught below.
                JSONObject responseObject = new JSONObject(responseBody.body().string());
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

                    // Nothing in this method clears requestInProgress after success, so
                    // ScanMessageCallback ignores further codes until other code resets the flag.
                    HorusScannerFragment.showVisitorDetails(fragment, visitorName, residentName, unitName);
                    context = Objects.requireNonNull(fragment.getActivity());
                } else {
                    String reason = responseObject.getString("data");
                    Log.d(getClass().getSimpleName(), reason);
                    // INVALID_STATUS maps to 2, ACCESS_DENIAL to 3 and INVALID_QRCODE to 4, and
                    // INVALID_HARDWARE shows a dialog. Any other reason leaves requestInProgress
                    // set.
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
                        // getContext() is read on the callback thread and captured by the posted lambda.
                        Context _context = fragment.getContext();
                        fragment.homeActivity.runOnUiThread(() -> fragment.showEntryNotSetupDialog(_context));
                        fragment.requestInProgress = false;
                    }
                    // requireNonNull throws NullPointerException, not JSONException, if the
                    // fragment has detached, and the catch below does not handle it.
                    context = Objects.requireNonNull(fragment.getActivity());
                }

                // Both branches end with this 300 ms vibration.
                CommonUtils.vibrate(context, 300);

            } else {
                // A null body just reopens scanning, without vibration or message.
                fragment.requestInProgress = false;
            }

        } catch (JSONException e1) {
            // The flag is reset first, so scanning resumes even when there is no activity to show
            // the toast.
            fragment.requestInProgress = false;
            e1.printStackTrace();
            // The activity is read once into _c, so the posted toast uses a context already
            // checked for null.
            Context _c = fragment.getActivity();
            if (_c != null) {
                fragment.getActivity().runOnUiThread(() ->
                        Toast.makeText(_c, "Fail to scan the QR Code.", Toast.LENGTH_LONG).show());
            }
        }
    }
}
