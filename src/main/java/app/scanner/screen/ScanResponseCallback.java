/*
 * Handles the server reply to a scanned QR code for a ScannerFragment. On a success status the
 * nested data JSON is parsed into a HelperState and stored on the home activity. That state is
 * then judged by a LocaleUtils result for the schedule's entry type: IN, ENTRY_IN or ENTRY_OUT, or
 * OUT. Accepted results go on to checkIn, recordEntry, recordCheckOut or a check-out selection
 * screen, and clear scanInProgress. Rejected results show a CheckInDialogs message with
 * cameraErrorCallback, but only when scanInProgress is already false. JSON errors and network
 * failures reset the scanner and clear the flag.
 */
package app.scanner.screen;

import android.app.Activity;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.widget.Toast;

import androidx.fragment.app.FragmentTransaction;

import com.ixririx.qfmaster.R;

import common.PrefsUtils;
import common.LocaleUtils;

import app.alerts.CheckInDialogs;
import app.alerts.CheckInDialogs.DismissCallback;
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

public class ScanResponseCallback implements Callback {
    public final ScannerFragment fragment;

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        // Declared outside the branches because both the success and the non-success paths fill it
        // from the data field.
        String jsonresSData = null;
        try {
            if (response.body() != null) {
                // The body is read once here, because OkHttp lets a response body be consumed only
                // one time. A null body skips everything, leaving the flag and the scanner
                // untouched.
                JSONObject jobj = new JSONObject(response.body().string());
                String status = jobj.getString("status");
                if (status.equalsIgnoreCase("success")) {
                    jsonresSData = jobj.getString("data");
                    // The server double-escapes unicode sequences
                    jsonresSData = jsonresSData.replace("\\\\u", "\\u");
                    // The data field is itself a JSON string, so it is parsed a second time into
                    // its own object.
                    JSONObject joData = new JSONObject(jsonresSData);

                    // Each getString throws JSONException when its key is absent, so a reply
                    // missing any one of these fields ends in the catch block below, which resets
                    // the scanner. A JSON null is returned as the text "null".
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
                    // Time comes first: visitTime T and visitDate D give "T, D".
                    helperState.visitDateTime = visitTime + ", " + visitDate;
                    Log.d("VisitDate",helperState.visitDateTime);
                    // Set only when both depart parts are non-empty and not "null"; otherwise
                    // departDateTime is not assigned here.
                    if (!departDate.isEmpty() && !departDate.equalsIgnoreCase("null") && !departTime.isEmpty()
                            && !departTime.equalsIgnoreCase("null")) {
                        helperState.departDateTime = departTime + ", " + departDate;
                    }
                    helperState.status = checkOutState;
                    // Replaces any visitor state left on the home activity by an earlier scan.
                    fragment.homeActivity.helperState = helperState;

                    Log.d(ScannerFragment.logTag, "onResponse entry or exit: " + fragment.visitationSchedule.entryType);

                    // Entry types are matched to the CheckDirection names ignoring case. A type
                    // that matches none of them falls through every branch, so no dialog appears
                    // and scanInProgress is not changed.
                    if (fragment.visitationSchedule.entryType.equalsIgnoreCase(CheckDirection.IN.name())) {
                        // The schedule's earlyCheckIn value is passed in, and a result of
                        // FAIL_NOT_YET_CHECK_IN_TIME gets its own dialog below.
                        String result = LocaleUtils.checkInResult(helperState, fragment.visitationSchedule.earlyCheckIn);
                        if (result.equalsIgnoreCase("CHECK_IN_SUCCESS")) {
                            // With visitation hours enabled, a time inside them opens the group
                            // check-in dialog on the UI thread and a time outside them checks in
                            // directly. With hours disabled the check-in is direct.
                            if (fragment.visitationSchedule.enableVisitationHours) {
                                if (ScannerFragment.isWithinVisitationHours(fragment)) {
                                    fragment.homeActivity.runOnUiThread(() -> fragment.showGroupCheckInDialog());
                                } else {
                                    fragment.checkIn();
                                }
                            } else {
                                fragment.checkIn();
                            }
                            // Cleared on each accepted result so the next scan can be handled.
                            fragment.scanInProgress = false;
                        } else if (result.equalsIgnoreCase("ENTRY_SUCCESS")) {
                            fragment.recordEntry();
                            fragment.scanInProgress = false;
                        } else if (result.equalsIgnoreCase("FAIL_NOT_YET_CHECK_IN_TIME")) {
                            // Rejection dialogs appear only when no scan is marked in progress,
                            // and these branches leave the flag unchanged.
                            if (!fragment.scanInProgress) {
                                // requireNonNull throws NullPointerException when the fragment has
                                // no activity; the catch below handles only JSONException.
                                Activity activity = Objects.requireNonNull(fragment.getActivity());
                                // The activity, callback and early check-in value are read into
                                // locals on this thread, so the posted lambda uses them as they
                                // were at this point.
                                DismissCallback callback = fragment.cameraErrorCallback;
                                int earlyCheckIn = fragment.visitationSchedule.earlyCheckIn;
                                activity.runOnUiThread(() -> CheckInDialogs.showEarlyCheckIn(activity, earlyCheckIn, callback, fragment));
                            }
                        } else {
                            if (!fragment.scanInProgress) {
                                Activity activity = Objects.requireNonNull(fragment.getActivity());
                                DismissCallback callback = fragment.cameraErrorCallback;
                                // Called directly, not through runOnUiThread as the dialogs above
                                // are.
                                CheckInDialogs.showInvalidResultForState(activity, callback, fragment);
                            }
                        }
                    } else if (fragment.visitationSchedule.entryType.equalsIgnoreCase(CheckDirection.ENTRY_IN.name())
                            || fragment.visitationSchedule.entryType.equalsIgnoreCase(CheckDirection.ENTRY_OUT.name())) {
                        // Entry scans use entryResult, which takes no early check-in allowance.
                        String result = LocaleUtils.entryResult(helperState);
                        if (result.equalsIgnoreCase("ENTRY_SUCCESS")) {
                            fragment.recordEntry();
                            fragment.scanInProgress = false;
                        } else if (result.equalsIgnoreCase("FAIL_NOT_CHECKED_IN")) {
                            if (!fragment.scanInProgress) {
                                Activity activity = Objects.requireNonNull(fragment.getActivity());
                                DismissCallback callback = fragment.cameraErrorCallback;
                                activity.runOnUiThread(() -> CheckInDialogs.showNotYetCheckIn(activity, callback, fragment));
                            }
                        } else if (result.equalsIgnoreCase("FAIL_ALREADY_CHECKED_OUT")) {
                            if (!fragment.scanInProgress) {
                                Activity activity = Objects.requireNonNull(fragment.getActivity());
                                DismissCallback callback = fragment.cameraErrorCallback;
                                activity.runOnUiThread(() -> CheckInDialogs.showAlreadyCheckedOut(activity, callback, fragment));
                            }
                        } else {
                            if (!fragment.scanInProgress) {
                                Activity activity = Objects.requireNonNull(fragment.getActivity());
                                DismissCallback callback = fragment.cameraErrorCallback;
                                CheckInDialogs.showInvalidResultForState(activity, callback, fragment);
                            }
                        }
                    } else if (fragment.visitationSchedule.entryType.equalsIgnoreCase(CheckDirection.OUT.name())) {
                        // Check-out scans treat CHECK_OUT_SUCCESS and RECHECK_OUT_SUCCESS alike up
                        // to the visit-type test.
                        String result = LocaleUtils.checkOutResult(helperState);
                        if (result.equalsIgnoreCase("CHECK_OUT_SUCCESS") ||
                                result.equalsIgnoreCase("RECHECK_OUT_SUCCESS")) {
                            // A MULTIPLE visit opens CheckOutSelectionFragment, tagged with the
                            // scanner's logTag, instead of recording the check-out here. The flag
                            // is cleared even when no activity is attached and no screen opens.
                            if (helperState.visitType.equalsIgnoreCase("MULTIPLE")) {
                                if (fragment.getActivity() != null) {
                                    FragmentTransaction fragmentTransaction = fragment.getActivity().getSupportFragmentManager().beginTransaction();
                                    CheckOutSelectionFragment checkOutSelectionFragment = new CheckOutSelectionFragment(ScannerFragment.logTag);
                                    fragmentTransaction.setCustomAnimations(R.anim.fadein, R.anim.fadeout, R.anim.fadein, R.anim.fadeout);
                                    fragmentTransaction.replace(R.id.fragment_container, checkOutSelectionFragment, null);
                                    // Added to the back stack, so Back returns from the selection
                                    // screen to the previous fragment.
                                    fragmentTransaction.addToBackStack(null);
                                    // commitAllowingStateLoss still commits after the activity has
                                    // saved its state, where commit would throw
                                    // IllegalStateException.
                                    fragmentTransaction.commitAllowingStateLoss();
                                }
                                fragment.scanInProgress = false;
                            } else {
                                // The result string is passed on, so recordCheckOut receives
                                // whether this was a first check-out or a re-check-out.
                                fragment.recordCheckOut(result);
                                fragment.scanInProgress = false;
                            }
                        } else if (result.equalsIgnoreCase("FAIL_NOT_CHECKED_IN")) {
                            if (!fragment.scanInProgress) {
                                Activity activity = Objects.requireNonNull(fragment.getActivity());
                                DismissCallback callback = fragment.cameraErrorCallback;
                                activity.runOnUiThread(() -> CheckInDialogs.showNotYetCheckIn(activity, callback, fragment));
                            }
                        } else if (result.equalsIgnoreCase("FAIL_ALREADY_CHECKED_OUT")) {
                            if (!fragment.scanInProgress) {
                                Activity activity = Objects.requireNonNull(fragment.getActivity());
                                DismissCallback callback = fragment.cameraErrorCallback;
                                activity.runOnUiThread(() -> CheckInDialogs.showAlreadyCheckedOut(activity, callback, fragment));
                            }
                        } else {
                            if (!fragment.scanInProgress) {
                                Activity activity = Objects.requireNonNull(fragment.getActivity());
                                DismissCallback callback = fragment.cameraErrorCallback;
                                CheckInDialogs.showInvalidResultForState(activity, callback, fragment);
                            }
                        }
                    }

                } else {
                    // A non-success status logs the data text as an error. It shows the
                    // invalid-result dialog only when no scan is in progress and an activity
                    // exists.
                    jsonresSData = jobj.getString("data");
                    Log.e(this.getClass().getSimpleName(), jsonresSData);
                    if (!fragment.scanInProgress) {
                        if (fragment.getActivity() != null) {
                            Activity activity = Objects.requireNonNull(fragment.getActivity());
                            DismissCallback callback = fragment.cameraErrorCallback;
                            CheckInDialogs.showInvalidResultForState(activity, callback, fragment);
                        }
                    }

                }

            }
        } catch (JSONException e) {
            // A malformed reply or a missing key lands here: the scanner is reset on the UI thread
            // and the flag is cleared, so scanning can resume.
            e.printStackTrace();
            fragment.homeActivity.runOnUiThread(fragment::resetScanner);
            fragment.scanInProgress = false;
        }
    }


    public ScanResponseCallback(ScannerFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        // The message is assembled as bold no-internet text, the given suffix of a closing tag and
        // two line breaks, and then the please-check text.
        StringBuilder sb = PrefsUtils.startHtml("<b>");
        // Without an activity no message can be built, so only the scanner is reset.
        Activity activity = fragment.getActivity();
        if (activity == null) {
            fragment.homeActivity.runOnUiThread(fragment::resetScanner);
            fragment.scanInProgress = false;
            return;
        }
        PrefsUtils.appendResource(activity, R.string.txt_no_internet_connection, sb, "</b><br/><br/>");
        sb.append(activity.getResources().getString(R.string.txt_please_check_internet));
        Spanned msgSpan = Html.fromHtml(sb.toString());
        // The dialog receives String.valueOf of the span, which is its text with the HTML tags
        // removed.
        Runnable showDismissCallback = () -> CommonUtils.showIconDialog(fragment.getActivity(), String.valueOf(msgSpan), R.drawable.icn_alert_cone);
        // Timeouts and other IO errors show the same dialog, and only when an activity exists and
        // fragment.isAdded() is true.
        if (e instanceof SocketTimeoutException) {
            Log.e(ScannerFragment.logTag, "Timeout Exception");
            if (fragment.getActivity() != null && fragment.isAdded()) {
                fragment.getActivity().runOnUiThread(showDismissCallback);
            }
        } else if (!(e instanceof IOException)) {
            fragment.getActivity().runOnUiThread(() -> Toast.makeText(fragment.getActivity(), "Fail to scan the QR Code.", Toast.LENGTH_LONG).show());
        } else {
            Log.e(ScannerFragment.logTag, "IO Exception");
            if (fragment.getActivity() != null && fragment.isAdded()) {
                fragment.getActivity().runOnUiThread(showDismissCallback);
            }
        }
        // Each path of this method ends with the scanner reset posted to the UI thread and
        // scanInProgress cleared, whether or not a dialog was shown.
        fragment.homeActivity.runOnUiThread(fragment::resetScanner);
        fragment.scanInProgress = false;
    }
}
