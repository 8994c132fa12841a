/*
 * OkHttp callback for a visitor lookup made by the face-scan fragment: it turns the reply into a
 * HelperState on the home activity and chooses the next step from the entry type in the fragment's
 * visitationSchedule. Check-in, entry and check-out each get a result code from LocaleUtils, then
 * either clear the pending state and call one of the fragment's request methods, or show a result
 * dialog. The ResultDialog singleton's showing flag stops a second dialog from stacking on the
 * first. requestInFlight is cleared on failure, on parse errors and after shown dialogs, but stays
 * set on returns that hand off to a request method, on a missing body, on an unmatched entry type
 * and on an already-showing dialog.
 */
package app.scanner.screen;

import android.app.Activity;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.widget.Toast;

import com.ixririx.qfmaster.R;
import com.ixririx.qfmaster.platformAccess.accessUtils.ResultDialog;

import app.alerts.CheckInDialogs;
import app.alerts.CommonUtils;

import common.LocaleUtils;

import okhttp3.Request;
import okhttp3.Call;
import okhttp3.Response;
import okhttp3.Callback;

import vms.data.HelperState;
import vms.data.VmsSettings;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class VisitorInfoCallback implements Callback {
    public final FaceScanFragment scanner;
    /**
     * The request is kept only so it can be logged in onResponse.
     */
    public final Request request;

    public VisitorInfoCallback(final FaceScanFragment scanner, final Request request) {
        this.scanner = scanner;
        this.request = request;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        // Without an activity there is nothing to show, so only requestInFlight is cleared.
        final Activity activity = this.scanner.getActivity();
        if (activity == null) {
            this.scanner.requestInFlight = false;
            return;
        }
        // After Html.fromHtml, String.valueOf passes plain text to the dialog: the breaks become
        // newlines and the bold styling is dropped.
        String title = new StringBuilder("<b>")
                .append(activity.getResources().getString(R.string.txt_no_internet_connection))
                .append("</b><br/><br/>")
                .append(activity.getResources().getString(R.string.txt_please_check_internet))
                .toString();
        Spanned result = Html.fromHtml(title);
        // The runnable looks up the activity again when it runs, instead of using the one checked
        // above.
        Runnable showDialog = () -> CommonUtils.showIconDialog(this.scanner.getActivity(), String.valueOf(result), R.drawable.icn_alert_cone);

        if (e instanceof SocketTimeoutException) {
            Log.e(FaceScanFragment.TAG, "Timeout Exception");

            // The dialog is posted only while the fragment is still added and has an activity.
            if (this.scanner.getActivity() != null && this.scanner.isAdded()) this.scanner.getActivity().runOnUiThread(showDialog);
        } else if (e instanceof IOException) {
            Log.e(FaceScanFragment.TAG, "IO Exception");

            if (this.scanner.getActivity() != null && this.scanner.isAdded()) this.scanner.getActivity().runOnUiThread(showDialog);
        } else {
            this.scanner.getActivity().runOnUiThread(() ->
                    Toast.makeText(
                            this.scanner.getActivity(),
                            "Fail to scan the QR Code.",
                            Toast.LENGTH_LONG
                    ).show());
        }

        // Every failure path that gets this far clears requestInFlight.
        this.scanner.requestInFlight = false;
    }

    /**
     * Only a response with a body is parsed. A JSONException is printed, clears
     * requestInFlight and shows the invalid result dialog.
     */
    @Override
    public void onResponse(Call call, Response response) throws IOException {
        try {
            // This return leaves requestInFlight as it was and shows nothing.
            if (response.body() == null) return;

            final String jsonData = response.body().string();

            // Here the whole reply is the top-level object; "data" is nested inside it as a JSON
            // string.
            final JSONObject renderData = new JSONObject(jsonData);
            String status = renderData.getString("status");

            Log.d(FaceScanFragment.TAG, "getVisitorInfo: " + this.request.toString());
            
            if (status.equalsIgnoreCase("success")) {
                this.scanner.requestInFlight = true;

                String data = renderData.getString("data")
                        .replace("\\\\u", "\\u");
                
                JSONObject object = new JSONObject(data);
                // Each of these keys is required; a missing one throws JSONException and ends in
                // the invalid result dialog.
                String visitorID = object.getString("visitorId");
                String visitationID = object.getString("visitationId");
                String visitorName = object.getString("visitorName");
                String hostName = object.getString("hostName");
                hostName = object.getString("hostName");
                String officeID = object.getString("officeId");
                String company = object.getString("company");
                String unit = object.getString("unit");
                String visitType = object.getString("visitType");
                String visitDate = object.getString("visitDate");
                String visitTime = object.getString("visitTime");
                String departDate = object.getString("departDate");
                String departTime = object.getString("departTime");
                String visStatus = object.getString("status");
                String resend = object.getString("checkOut");

                HelperState helperState = new HelperState();
                helperState.visitationId = visitationID;
                helperState.visitorName = visitorName;
                helperState.hostName = hostName;
                helperState.company = company;
                helperState.unit = unit;
                helperState.visitType = visitType;
                helperState.checkOut = resend;
                // Time comes first, then a comma and space, then the date.
                helperState.visitDateTime = visitTime + ", " + visitDate;
                Log.d("VisitDate", helperState.visitDateTime);

                // departDateTime is set only when both depart date and time are non-empty and not
                // "null"; otherwise it keeps the HelperState default.
                if (!departDate.isEmpty() && !departDate.equalsIgnoreCase("null")) {
                    if (!departTime.isEmpty() && !departTime.equalsIgnoreCase("null")) {
                        helperState.departDateTime = departTime + ", " + departDate;
                    }
                }

                helperState.status = visStatus;

                // The state is stored on the home activity before any branch runs, so it is
                // replaced even when the result is a failure dialog.
                this.scanner.homeActivity.helperState = helperState;

                Log.d(FaceScanFragment.TAG, "onResponse: " + this.scanner.visitationSchedule.entryType);
                Log.d(FaceScanFragment.TAG, "onResponse2: " + VmsSettings.CheckDirection.IN.name());
                // The entry type is matched, ignoring case, against the enum names IN, ENTRY_IN or
                // ENTRY_OUT, and OUT.
                if (this.scanner.visitationSchedule.entryType.equalsIgnoreCase(VmsSettings.CheckDirection.IN.name())) {
                    String responseResult = LocaleUtils.getCheckInResult(helperState, this.scanner.visitationSchedule.earlyCheckIn);

                    if (responseResult.equalsIgnoreCase("CHECK_IN_SUCCESS")) {
                        // With visitation hours disabled, a successful check-in goes straight to
                        // requestCheckIn.
                        if (!this.scanner.visitationSchedule.enableVisitationHours) {
                            this.scanner.clearPending();
                            this.scanner.requestCheckIn();
                            return;
                        }

                        boolean allowedToCheckIn = FaceScanFragment.checkVisitationHours(this.scanner);

                        // A false result also goes straight to requestCheckIn; only a true result
                        // shows the group check-in dialog below.
                        if (!allowedToCheckIn) {
                            this.scanner.clearPending();
                            this.scanner.requestCheckIn();
                            return;
                        }

                        // After posting the group dialog, control falls through and clears
                        // requestInFlight at the end of the try.
                        this.scanner.homeActivity.runOnUiThread(() -> {
                            this.scanner.showGroupCheckInDialog();
                        });
                    } else if (responseResult.equalsIgnoreCase("ENTRY_SUCCESS")) {
                        this.scanner.clearPending();
                        this.scanner.requestEntry();
                        return;
                    } else if (responseResult.equalsIgnoreCase("FAIL_NOT_YET_CHECK_IN_TIME")) {
                        // Each failure branch uses the same guard: return if a result dialog is
                        // already up, otherwise mark it showing and show one;
                        // DismissDialogClickListener2 resets the flag.
                        if (ResultDialog.getInstance().isShowing()) return;

                        ResultDialog.getInstance().setShowing(true);
                        // The early check-in dialog receives the configured earlyCheckIn value.
                        CheckInDialogs.showEarlyCheckInOnUiThread(this.scanner.homeActivity, null, this.scanner.visitationSchedule.earlyCheckIn);
                    } else {
                        if (ResultDialog.getInstance().isShowing()) return;

                        ResultDialog.getInstance().setShowing(true);
                        CheckInDialogs.showInvalidResult(this.scanner.homeActivity, null);
                    }
                } else if (this.scanner.visitationSchedule.entryType.equalsIgnoreCase(VmsSettings.CheckDirection.ENTRY_IN.name()) ||
                        this.scanner.visitationSchedule.entryType.equalsIgnoreCase(VmsSettings.CheckDirection.ENTRY_OUT.name())) {
                    // Entry results ignore earlyCheckIn and visitation hours.
                    String responseResult = LocaleUtils.getEntryResult(helperState);

                    if (responseResult.equalsIgnoreCase("ENTRY_SUCCESS")) {
                        this.scanner.clearPending();
                        this.scanner.requestEntry();
                        return;
                    } else if (responseResult.equalsIgnoreCase("FAIL_NOT_CHECKED_IN")) {
                        if (ResultDialog.getInstance().isShowing()) return;

                        ResultDialog.getInstance().setShowing(true);
                        CheckInDialogs.showNotYetCheckInOnUiThread(this.scanner.homeActivity, null);
                    } else if (responseResult.equalsIgnoreCase("FAIL_ALREADY_CHECKED_OUT")) {
                        if (ResultDialog.getInstance().isShowing()) return;

                        ResultDialog.getInstance().setShowing(true);
                        CheckInDialogs.showAlreadyCheckedOutOnUiThread(this.scanner.homeActivity, null);
                    } else {
                        if (ResultDialog.getInstance().isShowing()) return;

                        ResultDialog.getInstance().setShowing(true);
                        CheckInDialogs.showInvalidResult(this.scanner.homeActivity, null);
                    }
                } else if (this.scanner.visitationSchedule.entryType.equalsIgnoreCase(VmsSettings.CheckDirection.OUT.name())) {
                    String responseResult = LocaleUtils.getCheckOutResult(helperState);

                    // Both success codes are handled the same way; a MULTIPLE visit marks
                    // ResultDialog as showing without opening one and returns home instead of
                    // calling requestCheckOut.
                    if (responseResult.equalsIgnoreCase("CHECK_OUT_SUCCESS") || responseResult.equalsIgnoreCase("RECHECK_OUT_SUCCESS")) {
                        /* refer LocaleUtils.getCheckOutResult(HelperState) */
                        if (helperState.visitType.equalsIgnoreCase("MULTIPLE")) {
                            this.scanner.clearPending();
                            ResultDialog.getInstance().setShowing(true);
                            FaceScanFragment.returnToHome(this.scanner);
                        } else {
                            this.scanner.clearPending();
                            this.scanner.requestCheckOut(responseResult);
                        }
                        return;
                    } else if (responseResult.equalsIgnoreCase("FAIL_NOT_CHECKED_IN")) {
                        if (ResultDialog.getInstance().isShowing()) return;

                        ResultDialog.getInstance().setShowing(true);
                        CheckInDialogs.showNotYetCheckInOnUiThread(this.scanner.homeActivity, null);
                    } else if (responseResult.equalsIgnoreCase("FAIL_ALREADY_CHECKED_OUT")) {
                        if (ResultDialog.getInstance().isShowing()) return;

                        ResultDialog.getInstance().setShowing(true);
                        CheckInDialogs.showAlreadyCheckedOutOnUiThread(this.scanner.homeActivity, null);
                    } else {
                        if (ResultDialog.getInstance().isShowing()) return;

                        ResultDialog.getInstance().setShowing(true);
                        CheckInDialogs.showInvalidResult(this.scanner.homeActivity, null);
                    }
                } else {
                    // An unmatched entry type returns with no feedback and leaves requestInFlight
                    // set.
                    return;
                }
            } else {
                // For a non-success status, "data" is only logged and the reply is shown as an
                // invalid result.
                String data = renderData.getString("data");
                Log.d(this.getClass().getSimpleName(), data);

                if (ResultDialog.getInstance().isShowing()) return;

                ResultDialog.getInstance().setShowing(true);
                CheckInDialogs.showInvalidResult(this.scanner.homeActivity, null);
            }

            // Reached after a failure dialog or the group check-in dialog has been shown.
            this.scanner.requestInFlight = false;
        } catch (JSONException e) {
            e.printStackTrace();
            // requestInFlight is cleared before the dialog guard, so it is reset even when a
            // dialog is already showing.
            this.scanner.requestInFlight = false;

            if (ResultDialog.getInstance().isShowing()) return;

            ResultDialog.getInstance().setShowing(true);
            CheckInDialogs.showInvalidResult(this.scanner.homeActivity, null);
        }
    }
}
