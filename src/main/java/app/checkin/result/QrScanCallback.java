/*
 * Handles the OkHttp result of a face-scan request on behalf of a FaceScanFragment. A network
 * failure shows a no-internet dialog on the UI thread, restores the scan screen through onResume
 * and clears the fragment's checkingIn flag. A response whose message is success is parsed into an
 * AccessUser and stored on the activity as pendingTemplate. If its face status is SUCCESS, it goes
 * to checkIn or checkOut according to the session's entry type. Other outcomes clear checkingIn
 * and show the invalid-face dialog, using the ResultDialog singleton's showing flag so dialogs
 * never stack.
 */
package app.checkin.result;

import android.app.Activity;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.ixririx.qfmaster.R;
import com.ixririx.qfmaster.platformAccess.accessUtils.ResultDialog;

import common.PrefsUtils;
import app.itt.data.AccessStatus;
import app.itt.data.DeviceSettings;
import app.itt.data.ResultDialogHelper;
import app.alerts.CommonUtils;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import java.io.IOException;
import java.net.SocketTimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

public class QrScanCallback implements Callback {
    public final FaceScanFragment fragment;

    public QrScanCallback(FaceScanFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onFailure(@NonNull Call call, @NonNull IOException e) {

        // Built before the exception type is checked; left empty if the fragment has already
        // detached.
        final Activity activity = fragment.getActivity();
        final String message = activity == null ? "" : PrefsUtils.builder("<b>")
                .append(activity.getResources().getString(R.string.txt_no_internet_connection))
                .append("</b><br/><br/>")
                .append(activity.getResources().getString(R.string.txt_please_check_internet))
                .toString();

        final Spanned text = Html.fromHtml(message);
        // The runnable calls getActivity() again when it runs on the UI thread instead of using
        // the activity captured above.
        final Runnable noInternetDialogTask  = (() -> CommonUtils.showIconDialog(fragment.getActivity(), String.valueOf(text), R.drawable.icn_alert_cone));

        // Both branches below differ only in their log line; the isAdded check keeps the dialog
        // from opening for a detached fragment.
        if (e instanceof SocketTimeoutException) {
            Log.e( FaceScanFragment.TAG, "Timeout Exception" );

            if (fragment.getActivity() != null && fragment.isAdded()) {
                fragment.getActivity().runOnUiThread(noInternetDialogTask);
            }
        } else if (e instanceof IOException) {
            Log.e( FaceScanFragment.TAG, "IO Exception" );

            if (fragment.getActivity() != null && fragment.isAdded()) {
                fragment.getActivity().runOnUiThread(noInternetDialogTask);
            }
        } else {
            fragment.getActivity().runOnUiThread(() -> Toast.makeText(fragment.getActivity(), "Fail to scan the QR Code.", Toast.LENGTH_LONG).show());
        }

        // Called on the callback's own thread to restore the scan screen; checkingIn is then
        // cleared so that another scan can start.
        fragment.onResume(); // Restore GUI after scan callback
        fragment.checkingIn = false;
    }

    @Override
    public void onResponse(@NonNull Call call, @NonNull final Response response) throws IOException {
        // A null body ends the callback without changing checkingIn or the screen.
        if (response.body() != null) {

            try {
                // Expects a top-level message string and, on success, a data field holding a JSON
                // object encoded as a string; a missing field or bad JSON goes to the
                // JSONException handler.
                String result = response.body().string();
                final JSONObject object = new JSONObject(result);
                final String message = object.getString("message");

                if (message.equalsIgnoreCase("success")) {
                    final String data = object.getString("data").replace("\\\\u", "\\u");

                    // Set before the direction check; only the failure branches below clear it
                    // again.
                    fragment.checkingIn = true;
                    final JSONObject dataObject = new JSONObject(data);
                    final AccessStatus.AccessUser template = new AccessStatus.AccessUser(dataObject);
                    // Stored on the host activity before the face status is checked, so it is set
                    // even when the scan is rejected.
                    fragment.homeActivity.pendingTemplate = template;
                    Log.d(FaceScanFragment.TAG, "onResponse entry or exit: " + fragment.sessionManager.entryType);
                    // entryType is compared without regard to case against the enum names IN and
                    // OUT; any other value falls through with no dialog and with checkingIn still
                    // true.
                    if (fragment.sessionManager.entryType.equalsIgnoreCase(DeviceSettings.EntryDirection.IN.name())) {
                        if (AccessStatus.getFaceStatus(template).equalsIgnoreCase("SUCCESS")) {
                            fragment.checkIn();
                        } else {
                            fragment.checkingIn = false;
                            // The singleton's showing flag acts as a guard: if a result dialog is
                            // already up, nothing is shown; otherwise the flag is set before
                            // showing, so a second callback cannot open another one.
                            if (ResultDialog.getInstance().isShowing()) {
                                return;
                            }
                            ResultDialog.getInstance().setShowing(true);
                            ResultDialogHelper.showInvalidFaceDialog(fragment.homeActivity, null);
                        }
                    } else if (fragment.sessionManager.entryType.equalsIgnoreCase(DeviceSettings.EntryDirection.OUT.name())) {
                        if (AccessStatus.getFaceStatus(template).equalsIgnoreCase("SUCCESS")) {
                            fragment.checkOut();
                        } else {
                            // Ask user to try again or show error msg
                            fragment.checkingIn = false;
                            if (ResultDialog.getInstance().isShowing()) {
                                return;
                            }
                            ResultDialog.getInstance().setShowing(true);
                            ResultDialogHelper.showInvalidFaceDialog(fragment.homeActivity, null);
                        }
                    }
                } else {
                    final String error = object.getString("message");
                    Log.e(FaceScanFragment.TAG, "Error: " + error);

                    fragment.checkingIn = false;
                    if (ResultDialog.getInstance().isShowing()) {
                        return;
                    }
                    ResultDialog.getInstance().setShowing(true);
                    ResultDialogHelper.showInvalidFaceDialog(fragment.homeActivity, null);
                    return;
                }

            } catch (JSONException e) {
                // Malformed JSON restores the screen and clears checkingIn, the same as the
                // network-failure path.
                e.printStackTrace();

                fragment.onResume();
                fragment.checkingIn = false;
            }
        }
    }
}
