/*
 * Handles the server reply to a scanned code that ScannerFragment submitted. A failure shows a
 * no-internet dialog on the UI thread while the fragment is attached, then calls host.onResume()
 * and clears host.isBusy. A reply whose message is "success" becomes an AccessUser, which is
 * stored as the activity's pendingTemplate. Then, by the device's entry direction, a SUCCESS QR
 * status sends the check-in or check-out log and clears isBusy, and any other status shows the
 * invalid-template dialog unless isBusy is set. host.isBusy is the state shared with the scanner:
 * ResultCheckRunnable submits nothing while it is set.
 */
package app.checkin.result;

import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.widget.Toast;

import com.ixririx.qfmaster.R;

import app.alerts.CommonUtils;
import app.itt.data.AccessStatus;
import app.itt.data.DeviceSettings;
import app.itt.data.ResultDialogHelper;

import okhttp3.Call;
import okhttp3.Response;
import okhttp3.Callback;

import java.io.IOException;
import java.net.SocketTimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

public class CheckInCallback implements Callback {
    public final ScannerFragment host;

    public CheckInCallback(ScannerFragment host) {
        this.host = host;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        // Built when the popup runs so both failure kinds show the same dialog.
        Runnable errorPopup = () -> {
            // Checked again when the posted runnable runs, as the activity can be gone by then.
            if (host.getActivity() == null) {
                return;
            }
            // Html.fromHtml turns the two <br/> tags into line breaks, and String.valueOf on the
            // next line passes only the plain text of the Spanned, without the bold style.
            Spanned htmlAsSpanned = Html.fromHtml("<b>"+host.getActivity().getResources().getString(R.string.txt_no_internet_connection)+"</b><br/><br/>"+host.getActivity().getResources().getString(R.string.txt_please_check_internet));
            CommonUtils.showIconDialog(host.getActivity(),String.valueOf(htmlAsSpanned),R.drawable.icn_alert_cone);
        };

        // Timeouts and other IO errors differ only in the log line. The popup is posted only while
        // host.getActivity() is non-null and host.isAdded() holds.
        if (e instanceof SocketTimeoutException) {
            // Handle timeout exception
            Log.e(ScannerFragment.TAG, "Timeout Exception");
            if (host.getActivity() != null && host.isAdded()) {
                host.getActivity().runOnUiThread(errorPopup);
            }
        } else if (e instanceof IOException) {
            // Handle IO exception
            Log.e(ScannerFragment.TAG, "IO Exception");
            if (host.getActivity() != null && host.isAdded()) {
                host.getActivity().runOnUiThread(errorPopup);
            }
        } else {
            host.getActivity().runOnUiThread(() -> Toast.makeText(host.getActivity(), "Fail to scan the QR Code.", Toast.LENGTH_LONG).show());
        }

        // Clearing isBusy lets ResultCheckRunnable submit the next scanned code.
        host.onResume();
        host.isBusy = false;
    }

    @Override
    public void onResponse(Call call, Response response ) throws IOException {
        try {
            // With a null body nothing happens: no dialog is shown and isBusy keeps its value.
            if(response.body() != null) {
                // An OkHttp body can be read only once, so the string is taken a single time here.
                JSONObject Jobject = new JSONObject(response.body().string());
                String message = Jobject.getString("message");
                if (message.equalsIgnoreCase("success")) {
                    JSONObject data = new JSONObject(Jobject.getString("data").replace("\\\\u", "\\u"));
                    AccessStatus.AccessUser accessUser = new AccessStatus.AccessUser(data);
                    // CheckInResultFragment reads this to show the visitor's name.
                    host.homeActivity.pendingTemplate = accessUser;

                    Log.d(ScannerFragment.TAG, "onResponse entry or exit: "+ host.deviceSettings.entryType);

                    // An entry type that matches neither IN nor OUT, compared case-insensitively,
                    // gives no log and no dialog and leaves isBusy unchanged.
                    if (host.deviceSettings.entryType.equalsIgnoreCase(DeviceSettings.EntryDirection.IN.name())) {
                        if (AccessStatus.getQrStatus(accessUser).equalsIgnoreCase("SUCCESS")) {
                            host.sendCheckInLog();
                            host.isBusy = false;
                        } else if (host.isBusy) {
                            return;
                        } else {
                            ResultDialogHelper.showInvalidTemplateDialog(host.requireActivity(),host.dialogCallback,host);
                        }
                    } else if (host.deviceSettings.entryType.equalsIgnoreCase(DeviceSettings.EntryDirection.OUT.name())) {
                        if (AccessStatus.getQrStatus(accessUser).equalsIgnoreCase("SUCCESS")) {
                            host.sendCheckOutLog();
                            host.isBusy = false;
                        } else if (host.isBusy) {
                            return;
                        } else {
                            ResultDialogHelper.showInvalidTemplateDialog(host.requireActivity(),host.dialogCallback,host);
                        }
                    }
                } else {
                    String error = Jobject.getString("message");
                    Log.e(ScannerFragment.TAG, "Error: " + error);
                    if (host.isBusy) {
                        return;
                    } else {
                        ResultDialogHelper.showInvalidTemplateDialog(host.requireActivity(),host.dialogCallback,host);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // A malformed reply is handled like a network failure: the host resumes and isBusy is
            // cleared, but no dialog is shown.
            host.onResume();
            host.isBusy = false;
        }
    }
}
