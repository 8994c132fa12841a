/*
 * Handles the server reply to a visitor lookup made from a PasscodeFragment. It parses the same
 * visitor fields as the QR scan path into a HelperState on the home activity. It then uses the
 * fragment's visitationData entry type and a LocaleUtils result to call checkIn, recordEntry or
 * checkOut, open the check-out selection screen, or show a CheckInDialogs message with
 * resumeCallback. Unlike the scan path there is no in-progress flag; instead the confirm button is
 * re-enabled on the UI thread once a reply or a failure has been handled.
 */
package app.scanner.screen;

import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.widget.Toast;

import androidx.fragment.app.FragmentTransaction;

import com.ixririx.qfmaster.R;

import common.PrefsUtils;
import common.LocaleUtils;

import app.alerts.CheckInDialogs;
import app.alerts.CommonUtils;

import okhttp3.Call;
import okhttp3.Response;
import okhttp3.Callback;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

import vms.data.HelperState;
import vms.data.VmsSettings.CheckDirection;

public class VisitorInfoCallback2 implements Callback {
    public final PasscodeFragment fragment;

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        String jsonresSData = null;
        try {
            if (response.body() != null) {
                // The body is read a single time, as OkHttp allows; a null body skips straight to
                // the button re-enable below.
                JSONObject jsonObject = new JSONObject(response.body().string());
                String status = jsonObject.getString("status");
                if (status.equalsIgnoreCase("success")) {
                    jsonresSData = jsonObject.getString("data");
                    // The server double-escapes unicode sequences
                    jsonresSData = jsonresSData.replace("\\\\u", "\\u");
                    // The data field holds a JSON document of its own and is parsed a second time.
                    JSONObject joData = new JSONObject(jsonresSData);

                    // A missing key makes getString throw JSONException, which is caught below and
                    // only logged before the button is re-enabled. A JSON null comes back as the
                    // text "null".
                    String visitorId = joData.getString("visitorId");
                    String visitationId = joData.getString("visitationId");
                    String visitorName = joData.getString("visitorName");
                    String hostId = joData.getString("hostName");
                    String hostName = joData.getString("hostName");
                    String officeId = joData.getString("officeId");
                    String companyName = joData.getString("company");

                    String unitNumber = joData.getString("unit");
                    String visitType = joData.getString("visitType");
                    String visitDate = joData.getString("visitDate");
                    String visitTime = joData.getString("visitTime");
                    String departDate = joData.getString("departDate");
                    String departTime = joData.getString("departTime");
                    String checkOutState = joData.getString("status");
                    String needPin = joData.getString("checkOut");

                    HelperState helperState = new HelperState();
                    helperState.visitationId = visitationId;
                    helperState.visitorName = visitorName;
                    helperState.hostName = hostName;
                    helperState.company = companyName;
                    helperState.unit = unitNumber;
                    helperState.visitType = visitType;
                    helperState.checkOut = needPin;
                    // Built as visitTime then visitDate, e.g. T and D give "T, D".
                    helperState.visitDateTime = visitTime + ", " + visitDate;
                    // departDateTime is assigned only when both parts are present and neither is
                    // the text "null".
                    if (!departDate.isEmpty() && !departDate.equalsIgnoreCase("null") && !departTime.isEmpty()
                            && !departTime.equalsIgnoreCase("null")) {
                        helperState.departDateTime = departTime + ", " + departDate;
                    }
                    helperState.status = checkOutState;
                    // Overwrites whatever visitor state the home activity held from an earlier
                    // lookup.
                    fragment.homeActivity.helperState = helperState;

                    // Entry types are compared with the CheckDirection names ignoring case. An
                    // entry type matching none of them leaves the reply unhandled, apart from the
                    // button re-enable below.
                    if (fragment.visitationData.entryType.equalsIgnoreCase(CheckDirection.IN.name())) {
                        String result = LocaleUtils.checkInResult(helperState, fragment.visitationData.earlyCheckIn);
                        if (result.equalsIgnoreCase("CHECK_IN_SUCCESS")) {
                            // Short-circuit: checkVisitationHours is called only when visitation
                            // hours are enabled. The group dialog opens only when it returns true,
                            // and every other case checks in directly.
                            if (fragment.visitationData.enableVisitationHours && fragment.checkVisitationHours()) {
                                fragment.homeActivity.runOnUiThread(() -> fragment.showGroupCheckInDialog());
                            } else {
                                fragment.checkIn();
                            }
                        } else if (result.equalsIgnoreCase("ENTRY_SUCCESS")) {
                            fragment.recordEntry();
                        } else if (result.equalsIgnoreCase("FAIL_NOT_YET_CHECK_IN_TIME")) {
                            // The early check-in dialog gets the schedule's earlyCheckIn value,
                            // and each rejection dialog in this method is given resumeCallback.
                            CheckInDialogs.showEarlyCheckInOnUiThread(Objects.requireNonNull(fragment.getActivity()), fragment.resumeCallback, fragment.visitationData.earlyCheckIn);
                        } else {
                            // Reached for any check-in result other than the three named above.
                            CheckInDialogs.showInvalidResult(Objects.requireNonNull(fragment.getActivity()), fragment.resumeCallback);
                        }
                    } else if (fragment.visitationData.entryType.equalsIgnoreCase(CheckDirection.ENTRY_IN.name())
                            || fragment.visitationData.entryType.equalsIgnoreCase(CheckDirection.ENTRY_OUT.name())) {
                        // entryResult is used for both ENTRY_IN and ENTRY_OUT and takes no early
                        // check-in allowance.
                        String result = LocaleUtils.entryResult(helperState);
                        if (result.equalsIgnoreCase("ENTRY_SUCCESS")) {
                            fragment.recordEntry();
                        } else if (result.equalsIgnoreCase("FAIL_NOT_CHECKED_IN")) {
                            CheckInDialogs.showNotYetCheckInOnUiThread(Objects.requireNonNull(fragment.getActivity()), fragment.resumeCallback);
                        } else if (result.equalsIgnoreCase("FAIL_ALREADY_CHECKED_OUT")) {
                            CheckInDialogs.showAlreadyCheckedOutOnUiThread(Objects.requireNonNull(fragment.getActivity()), fragment.resumeCallback);
                        } else {
                            CheckInDialogs.showInvalidResult(fragment.getActivity(), fragment.resumeCallback);
                        }
                    } else if (fragment.visitationData.entryType.equalsIgnoreCase(CheckDirection.OUT.name())) {
                        String result = LocaleUtils.checkOutResult(helperState);
                        // A first check-out and a re-check-out are handled the same way up to the
                        // visit-type test.
                        if (result.equalsIgnoreCase("CHECK_OUT_SUCCESS") ||
                                result.equalsIgnoreCase("RECHECK_OUT_SUCCESS")) {
                            // A MULTIPLE visit opens CheckOutSelectionFragment tagged with
                            // PasscodeFragment.TAG; nothing happens when the fragment has no
                            // activity.
                            if (helperState.visitType.equalsIgnoreCase("MULTIPLE")) {
                                if (fragment.getActivity() != null) {
                                    FragmentTransaction fragmentTransaction = fragment.getActivity().getSupportFragmentManager().beginTransaction();
                                    CheckOutSelectionFragment checkOutSelectionFragment = new CheckOutSelectionFragment(PasscodeFragment.TAG);
                                    fragmentTransaction.setCustomAnimations(R.anim.fadein, R.anim.fadeout, R.anim.fadein, R.anim.fadeout);
                                    fragmentTransaction.replace(R.id.fragment_container, checkOutSelectionFragment, null);
                                    fragmentTransaction.addToBackStack(null);
                                    // A plain commit throws IllegalStateException if the activity
                                    // has already saved its state.
                                    fragmentTransaction.commit();
                                }
                            } else {
                                // The result string is passed on so checkOut knows which of the
                                // two success cases applied.
                                fragment.checkOut(result);
                            }
                        } else if (result.equalsIgnoreCase("FAIL_NOT_CHECKED_IN")) {
                            CheckInDialogs.showNotYetCheckInOnUiThread(fragment.getActivity(), fragment.resumeCallback);
                        } else if (result.equalsIgnoreCase("FAIL_ALREADY_CHECKED_OUT")) {
                            CheckInDialogs.showAlreadyCheckedOutOnUiThread(fragment.getActivity(), fragment.resumeCallback);
                        } else {
                            CheckInDialogs.showInvalidResult(Objects.requireNonNull(fragment.getActivity()), fragment.resumeCallback);
                        }
                    }
                } else {
                    // Any non-success status shows the invalid-result dialog, whatever the data
                    // code is; the code itself is only logged.
                    jsonresSData = jsonObject.getString("data");
                    Log.d(this.getClass().getSimpleName(), jsonresSData);
                    CheckInDialogs.showInvalidResult(Objects.requireNonNull(fragment.getActivity()), fragment.resumeCallback);
                }

            }
        } catch (JSONException e) {
            // JSON errors are only logged; control still reaches the re-enable step.
            e.printStackTrace();
        }
        // Lets the user press confirm again after a success, a rejection or a JSON error, provided
        // an activity is still attached.
        if (fragment.getActivity() != null) {
            fragment.getActivity().runOnUiThread(() -> fragment.confirmButton.setEnabled(true));
        }

    }


    public VisitorInfoCallback2(PasscodeFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        // Returns before building the message when the fragment has no activity; in that case the
        // confirm button stays as it is.
        if (fragment.getActivity() == null) {
            return;
        }
        StringBuilder sb = PrefsUtils.startHtml("<b>");
        PrefsUtils.appendResource(Objects.requireNonNull(fragment.getActivity()), R.string.txt_no_internet_connection, sb, "</b><br/><br/>");
        sb.append(fragment.getActivity().getResources().getString(R.string.txt_please_check_internet));
        // The dialog receives the span's text via String.valueOf, without the HTML tags.
        Spanned msgSpan = Html.fromHtml(sb.toString());
        Runnable showDismissCallback = () -> CommonUtils.showIconDialog(fragment.getActivity(), String.valueOf(msgSpan), R.drawable.icn_alert_cone);
        // A timeout and any other IO error show the same no-internet dialog, but only while the
        // fragment is added.
        if (e instanceof SocketTimeoutException) {
            Log.e(PasscodeFragment.TAG, "Timeout Exception");
            if (fragment.getActivity() != null && fragment.isAdded()) {
                fragment.getActivity().runOnUiThread(showDismissCallback);
            }
        } else if (!(e instanceof IOException)) {
            fragment.getActivity().runOnUiThread(() -> Toast.makeText(fragment.getActivity(), "Fail to retrieve visitor info", Toast.LENGTH_LONG).show());
        } else {
            Log.e(PasscodeFragment.TAG, "IO Exception");
            if (fragment.getActivity() != null && fragment.isAdded()) {
                fragment.getActivity().runOnUiThread(showDismissCallback);
            }
        }
        // Re-enabled on every path past the early return, so another lookup can be sent after the
        // dialog.
        Objects.requireNonNull(fragment.getActivity()).runOnUiThread(() -> fragment.confirmButton.setEnabled(true));
    }
}
