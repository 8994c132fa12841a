/*
 * OkHttp callback that turns the server's kiosk-setting reply into the locally stored VmsSettings
 * and then updates the home activity. A failed call shows a no-internet dialog. A reply is parsed
 * as JSON, and its device, hardware, visitor and company settings are copied into the settings
 * loaded from the activity and saved; the entry display is then refreshed and the main fragment
 * swapped in. UI work is posted with runOnUiThread because OkHttp delivers callbacks off the main
 * thread, and both methods end by hiding the activity's progress bar.
 */
package app.scanner.screen;

import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.ixririx.qfmaster.R;
import com.ixririx.qfmaster.platformVMS.home.VMSHomeActivity;

import app.alerts.CommonUtils;

import vms.data.VmsSettings;

import okhttp3.Call;
import okhttp3.Response;
import okhttp3.Callback;

import java.io.IOException;
import java.net.SocketTimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

public class KioskSettingCallback implements Callback {
    public final VMSHomeActivity homeActivity;

    public KioskSettingCallback(final VMSHomeActivity homeActivity) {
        this.homeActivity = homeActivity;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        // The HTML holds a bold heading, two breaks and the advice text; after Html.fromHtml,
        // String.valueOf keeps only the plain text, so the dialog shows the breaks as newlines
        // without the bold styling.
        String title = new StringBuilder("<b>")
                .append(this.homeActivity.getResources().getString(R.string.txt_no_internet_connection))
                .append("</b><br/><br/>")
                .append(this.homeActivity.getResources().getString(R.string.txt_please_check_internet))
                .toString();
        Spanned result = Html.fromHtml(title);
        Runnable showDialog = () -> CommonUtils.showIconDialog(this.homeActivity, String.valueOf(result), R.drawable.icn_alert_cone);

        // Timeouts and other IO errors show the same dialog and differ only in the logged message.
        if (e instanceof SocketTimeoutException) {
            Log.e(VMSHomeActivity.TAG, "Timeout Exception");

            this.homeActivity.runOnUiThread(showDialog);
        } else if (e instanceof IOException) {
            Log.e(VMSHomeActivity.TAG, "IO Exception");

            this.homeActivity.runOnUiThread(showDialog);
        } else {
            this.homeActivity.runOnUiThread(() ->
                    Toast.makeText(
                            this.homeActivity,
                            "Unable to get kiosk setting.",
                            Toast.LENGTH_LONG
                    ).show());
        }

        // Runs after whichever branch was taken, so the progress bar is hidden on every failure.
        this.homeActivity.runOnUiThread(() -> this.homeActivity.progressBar.setVisibility(View.GONE));
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        try {
            // Returning here still runs the finally block, so the progress bar is hidden even when
            // there is no body.
            if (response.body() == null) return;

            // string() consumes the response body, so it is read once into jsonData and parsed
            // from there.
            final String jsonData = response.body().string();

            final JSONObject getResponse = new JSONObject(jsonData);

            // A missing "status" key throws JSONException, which ends in the same toast as a
            // non-success status.
            String status = getResponse.getString("status");

            if (status.equalsIgnoreCase("success")) {
                JSONObject renderData = getResponse.getJSONObject("data");

                // Stored settings are loaded first, so any field this reply does not set keeps its
                // saved value when save is called at the end.
                VmsSettings settings = VmsSettings.load(this.homeActivity);

                // All six keys are required; getString throws for any missing one, before anything
                // has been saved.
                String deviceName = renderData.getString("deviceName");
                String company = renderData.getString("company");
                String location = renderData.getString("location");
                String setStatus = renderData.getString("status");
                String setQfMasterAsCheckInOut = renderData.getString("setQfMasterAsCheckInOut");
                String entryType = renderData.getString("entryType");

                settings.deviceName = deviceName;
                settings.company = company;
                settings.location = location;
                settings.status = setStatus;

                // With the flag "Y" the raw entryType is stored as sent; otherwise "IN" maps to
                // the enum name "ENTRY_IN", "OUT" to "ENTRY_OUT", and anything else to an empty
                // string. Example: flag "N" with entryType "in" stores "ENTRY_IN".
                if (setQfMasterAsCheckInOut.equalsIgnoreCase("Y")) {
                    settings.entryType = entryType;
                } else {
                    if (entryType.equalsIgnoreCase("IN")) {
                        settings.entryType = VmsSettings.CheckDirection.ENTRY_IN.name();
                    } else if (entryType.equalsIgnoreCase("OUT")) {
                        settings.entryType = VmsSettings.CheckDirection.ENTRY_OUT.name();
                    } else {
                        settings.entryType = "";
                    }
                }

                // Reading "Hardware" as a string first tells a JSON null (which org.json renders
                // as "null") from an object, which is then read again with getJSONObject.
                String hardware = renderData.getString("Hardware");

                // When hardware is null, every hardware field, hardwareAvailable included, keeps
                // its previously saved value.
                if (!hardware.equalsIgnoreCase("null")) {
                    JSONObject hardwareObject = renderData.getJSONObject("Hardware");
                    String hardwareId = hardwareObject.getString("hardwareId");
                    String sSerialNo = hardwareObject.getString("sSerialNo");
                    String hardwareType = hardwareObject.getString("hardwareType");
                    String hardwareName = hardwareObject.getString("hardwareName");
                    String hardwareLocation = hardwareObject.getString("hardwareLocation");
                    String macAddress = hardwareObject.getString("macAddress");

                    // Only lift hardware carries a "Lift" entry, saved as its raw JSON text
                    // through saveLiftBoards.
                    if (hardwareType.equalsIgnoreCase(VmsSettings.AccessType.LIFT.name())) {
                        String liftBoardArray = hardwareObject.getString("Lift");

                        VmsSettings.saveLiftBoards(liftBoardArray, this.homeActivity);
                    }

                    // Pairing code and password stay empty unless both smartlock keys are present;
                    // one without the other stores empty strings for both.
                    String pairingCode = "";
                    String password = "";
                    if (hardwareObject.has("smartlockPairingCode") && hardwareObject.has("smartlockPassword")) {
                        pairingCode = hardwareObject.getString("smartlockPairingCode");
                        password = hardwareObject.getString("smartlockPassword");
                    }

                    settings.hardwareAvailable = true;
                    settings.hardwareId = hardwareId;
                    settings.serialNo = sSerialNo;
                    settings.hardwareType = hardwareType;
                    settings.hardwareName = hardwareName;
                    settings.hardwareLocation = hardwareLocation;
                    settings.macAddress = macAddress;
                    settings.pairingCode = pairingCode;
                    settings.password = password;
                }

                // Same null check as for hardware: a null VISITOR_SETTING leaves all visitor
                // fields untouched.
                String visitorSetting = renderData.getString("VISITOR_SETTING");

                if (!visitorSetting.equalsIgnoreCase("null")) {
                    JSONObject visitorObject = renderData.getJSONObject("VISITOR_SETTING");
                    // EarlyCheckIn is required, while optString returns an empty string for the
                    // two optional flags when they are absent.
                    String setEarlyCheckIn = visitorObject.getString("EarlyCheckIn");
                    String enableVisitationHour = visitorObject.optString("enableVisitationHour");
                    String enableFaceRecognition = visitorObject.optString("enableFaceRecognition");

                    // An empty or "null" value keeps the stored earlyCheckIn; a value such as "15"
                    // stores 15.
                    if (!setEarlyCheckIn.isEmpty() && !setEarlyCheckIn.equalsIgnoreCase("null")) {
                        settings.earlyCheckIn = Integer.parseInt(setEarlyCheckIn);
                    }

                    // Only "Y" enables visitation hours and copies the slot when one is present;
                    // any other value, empty or "null" disables them and leaves the stored slot as
                    // it was.
                    if (!TextUtils.isEmpty(enableVisitationHour) && !enableVisitationHour.equalsIgnoreCase("null")) {
                        if (enableVisitationHour.equalsIgnoreCase("Y")) {
                            settings.enableVisitationHours = true;

                            String visitationHoursSlot = visitorObject.optString("VISITATION_HOUR");

                            if (!TextUtils.isEmpty(visitationHoursSlot) && !visitationHoursSlot.equalsIgnoreCase("null")) {
                                settings.visitationHoursSlot = visitationHoursSlot;
                            }
                        } else {
                            settings.enableVisitationHours = false;
                        }
                    } else {
                        settings.enableVisitationHours = false;
                    }

                    // Face recognition is enabled only for "Y" in any case; every other value,
                    // including a missing one, disables it.
                    if (!TextUtils.isEmpty(enableFaceRecognition) && !enableFaceRecognition.equalsIgnoreCase("null")) {
                        if (enableFaceRecognition.equalsIgnoreCase("Y")) {
                            settings.enableFaceRecognition = true;
                        } else {
                            settings.enableFaceRecognition = false;
                        }
                    } else {
                        settings.enableFaceRecognition = false;
                    }
                }

                String companySetting = renderData.getString("COMPANY_SETTING");

                if (!companySetting.equalsIgnoreCase("null")) {
                    JSONObject companyObject = renderData.getJSONObject("COMPANY_SETTING");
                    String enableCustomScreenSaver = companyObject.optString("enableCustomScreenSaver");
                    String customScreenSaverLink = companyObject.optString("customScreenSaverLink");

                    // An empty or "null" flag keeps the stored screen-saver setting; otherwise
                    // only "Y" turns it on.
                    if (!TextUtils.isEmpty(enableCustomScreenSaver) && !enableCustomScreenSaver.equalsIgnoreCase("null")) {
                        settings.enableCustomScreenSaver = enableCustomScreenSaver.equalsIgnoreCase("Y");
                    }

                    if (!TextUtils.isEmpty(customScreenSaverLink) && !customScreenSaverLink.equalsIgnoreCase("null")) {
                        // Spaces are encoded before storing and downloading, so "my video.mp4"
                        // becomes "my%20video.mp4"; the download starts before the settings are
                        // saved.
                        settings.customScreenSaverLink = customScreenSaverLink.replace(" ", "%20");

                        this.homeActivity.startVideoDownload(customScreenSaverLink.replace(" ", "%20"));
                    }
                }

                // Saving comes only after all parsing succeeds, so a JSONException leaves stored
                // settings unchanged, although lift boards and a video download may already have
                // been handled.
                settings.save(this.homeActivity);

                this.homeActivity.runOnUiThread(() ->
                        this.homeActivity.refreshEntryDisplay());

                this.homeActivity.replaceWithMainFragment();
            } else {
                this.homeActivity.runOnUiThread(() ->
                        Toast.makeText(
                                this.homeActivity,
                                "Unable to get kiosk setting.",
                                Toast.LENGTH_LONG
                        ).show());
            }
        } catch (JSONException e) {
            // Malformed or incomplete JSON gives the same toast as a non-success status.
            e.printStackTrace();

            this.homeActivity.runOnUiThread(() ->
                    Toast.makeText(
                            this.homeActivity,
                            "Unable to get kiosk setting.",
                            Toast.LENGTH_LONG
                    ).show());
        } finally {
            // The finally block hides the progress bar on every path, including the early return
            // for a missing body.
            this.homeActivity.runOnUiThread(() -> this.homeActivity.progressBar.setVisibility(View.GONE));
        }
    }
}
