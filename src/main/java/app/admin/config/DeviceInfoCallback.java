/*
 * Handles the reply to a device-info request for VMSAdminActivity. On a "success" status it copies
 * device, hardware, visitor and company settings from the data object into VmsSettings and saves
 * them. It then swaps in AdminMenuFragment and shows a success dialog. Network failures show a
 * no-connection dialog. Dialogs, toasts and the fragment change are posted with runOnUiThread
 * because both callbacks run on an OkHttp thread.
 */
package app.admin.config;

import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.fragment.app.FragmentTransaction;

import com.ixririx.qfmaster.R;
import com.ixririx.qfmaster.platformVMS.admin.VMSAdminActivity;

import app.alerts.CommonUtils;
import vms.data.VmsSettings;

import okhttp3.Call;
import okhttp3.Response;
import okhttp3.Callback;

import java.io.IOException;
import java.net.SocketTimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceInfoCallback implements Callback {
    public final VMSAdminActivity activity;

    public DeviceInfoCallback(VMSAdminActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onFailure(Call call, IOException exc) {
        final String bold = new StringBuilder()
                .append("<b>")
                .append(activity.getResources()
                        .getString(R.string.txt_no_internet_connection))
                .append("</b><br/><br/>")
                .append(activity.getResources()
                        .getString(R.string.txt_please_check_internet))
                .toString();
        // The whole text is parsed as HTML, and String.valueOf below passes its plain text to the
        // dialog.
        final Spanned message = Html.fromHtml(bold);
        final Runnable alert = () -> CommonUtils.showIconDialog(activity,
                String.valueOf(message),
                R.drawable.icn_alert_cone);
        // A timeout and any other I/O error show the same dialog.
        if(exc instanceof SocketTimeoutException) {
            activity.runOnUiThread(alert);
        } else if(exc instanceof IOException) {
            activity.runOnUiThread(alert);
        } else {
            activity.runOnUiThread(() -> Toast.makeText(activity,
                    "Fail to retrieve info.",
                    Toast.LENGTH_LONG).show());
        }
    }

    @Override
    public void onResponse(Call call, Response r) throws IOException {
        try {
            // A null body or a status other than success leaves the settings untouched and shows
            // nothing.
            if(r.body() != null) {
                JSONObject jsonObject = new JSONObject(r.body().string());
                String status = jsonObject.getString("status");

                if (status.equalsIgnoreCase("success")) {
                    jsonObject = jsonObject.getJSONObject("data");

                    // Loads the stored settings and overwrites only the fields present in this
                    // reply, so values the reply omits keep their saved state.
                    VmsSettings settings = VmsSettings.load(activity);

                    // save device info into settings.
                    String deviceName = jsonObject.getString("deviceName");
                    String company = jsonObject.getString("company");
                    String location = jsonObject.getString("location");
                    String entryStatus = jsonObject.getString("status");
                    String gatewayToggle = jsonObject.getString("setQfMasterAsCheckInOut");
                    String entryType = jsonObject.getString("entryType");

                    settings.deviceName = deviceName;
                    settings.company = company;
                    settings.location = location;
                    settings.status = entryStatus;

                    // With the gateway toggle "Y" the server's entryType is kept as sent.
                    // Otherwise it is normalised: "in" in any case becomes ENTRY_IN's name, "OUT"
                    // becomes ENTRY_OUT's name, and anything else becomes an empty string.
                    if (gatewayToggle.equalsIgnoreCase("Y")) {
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

                    // A JSON null read with getString comes back as the text "null", which marks a
                    // device without hardware. A present object is then read in full.
                    if (!jsonObject.getString("Hardware").equalsIgnoreCase("null")) {
                        JSONObject hardwareData = jsonObject.getJSONObject("Hardware");

                        String hardwareId = hardwareData.getString("hardwareId");
                        String serialNo = hardwareData.getString("sSerialNo");
                        String hardwareType = hardwareData.getString("hardwareType");
                        String name = hardwareData.getString("hardwareName");
                        String hardwareLocation = hardwareData.getString("hardwareLocation");
                        String macAddress = hardwareData.getString("macAddress");

                        settings.hardwareAvailable = true;

                        settings.hardwareId = hardwareId;
                        settings.serialNo = serialNo;
                        settings.hardwareType = hardwareType;
                        settings.hardwareName = name;
                        settings.hardwareLocation = hardwareLocation;
                        settings.macAddress = macAddress;

                        // Lift boards are saved from the raw "Lift" string only when hardwareType
                        // matches the LIFT name, ignoring case.
                        if (hardwareType.equalsIgnoreCase(VmsSettings.AccessType.LIFT.name())) {
                            VmsSettings.saveLiftBoards(hardwareData.getString("Lift"), activity);
                        }

                        // The pairing code and password are written only when both keys exist, so
                        // a reply carrying only one of them keeps the stored pair.
                        if (hardwareData.has("smartlockPairingCode")
                                && hardwareData.has("smartlockPassword")) {
                            String pCode = hardwareData.getString("smartlockPairingCode");
                            String password = hardwareData.getString("smartlockPassword");

                            settings.pairingCode = pCode;
                            settings.password = password;
                        }
                    }

                    if (!jsonObject.getString("VISITOR_SETTING").equalsIgnoreCase("null")) {
                        String checkInTime = jsonObject.getJSONObject("VISITOR_SETTING")
                                .getString("EarlyCheckIn");
                        String visitationEnable = jsonObject.getJSONObject("VISITOR_SETTING")
                                .optString("enableVisitationHour");
                        String faceRecogniserEnable = jsonObject.getJSONObject("VISITOR_SETTING")
                                .optString("enableFaceRecognition");

                        // EarlyCheckIn must exist, but it is parsed only when it is non-empty and
                        // not the text "null", e.g. "15" sets 15 minutes of allowance per the
                        // field name.
                        if (!checkInTime.isEmpty()
                                && !checkInTime.equalsIgnoreCase("null"))
                            settings.earlyCheckIn = Integer.parseInt(checkInTime);

                        // optString gives an empty string for a missing key, so the chain reduces
                        // to "Y" in any case. Every other value, including a missing one, turns
                        // the feature off.
                        if (!TextUtils.isEmpty(visitationEnable)
                                && !visitationEnable.equalsIgnoreCase("null")
                                && visitationEnable.equalsIgnoreCase("Y")) {
                            settings.enableVisitationHours = true;

                            String visitationSlot = jsonObject.getJSONObject("VISITOR_SETTING")
                                    .optString("VISITATION_HOUR");

                            // The slot is replaced only when present, so turning the feature on
                            // with no slot keeps the saved one.
                            if (!TextUtils.isEmpty(visitationSlot)
                                    && !visitationSlot.equalsIgnoreCase("null")) {
                                settings.visitationHoursSlot = visitationSlot;
                            }
                        } else {
                            settings.enableVisitationHours = false;
                        }

                        // Same rule as visitation: only "Y", ignoring case, enables face
                        // recognition.
                        if (!TextUtils.isEmpty(faceRecogniserEnable)
                                && !faceRecogniserEnable.equalsIgnoreCase("null")
                                && faceRecogniserEnable.equalsIgnoreCase("Y")) {
                            settings.enableFaceRecognition = true;
                        } else {
                            settings.enableFaceRecognition = false;
                        }
                    }

                    if (!jsonObject.getString("COMPANY_SETTING").equalsIgnoreCase("null")) {
                        JSONObject settingsObj = jsonObject.getJSONObject("COMPANY_SETTING");
                        String customScreenEnable = settingsObj.optString("enableCustomScreenSaver");
                        String customScreenLink = settingsObj.optString("customScreenSaverLink");

                        // The screen saver flag changes only when the key carries a real value. A
                        // missing key leaves the stored setting as it was.
                        if (!TextUtils.isEmpty(customScreenEnable)
                                && !customScreenEnable.equalsIgnoreCase("null")) {
                            final boolean enabled = customScreenEnable.equalsIgnoreCase("Y");
                            settings.enableCustomScreenSaver = enabled;
                        }

                        if (!TextUtils.isEmpty(customScreenLink)
                                && !customScreenLink.equalsIgnoreCase("null")) {
                            settings.customScreenSaverLink = customScreenLink;

                            // The download is started from this callback thread, before the
                            // settings are saved.
                            activity.downloadVideo(customScreenLink);
                        }
                    }

                    // Saved before the UI switch, so AdminMenuFragment reads the new values.
                    settings.save(activity);

                    activity.runOnUiThread(() -> {
                        final AdminMenuFragment f = new AdminMenuFragment();
                        FragmentTransaction transaction = activity.getSupportFragmentManager()
                                .beginTransaction();

                        transaction.replace(R.id.fragment_container, f, null);
                        transaction.commit();
                    });
                    this.activity.runOnUiThread(() -> CommonUtils.showUpdateSuccessDialog(activity));
                }
            }
        } catch (JSONException exc) {
            exc.printStackTrace();
            activity.runOnUiThread(() -> Toast.makeText(activity,
                    "Fail to retrieve info.",
                    Toast.LENGTH_LONG).show());
        }
    }
}
