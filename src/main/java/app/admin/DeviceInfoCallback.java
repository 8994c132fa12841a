/*
 * Handles the reply to a device information request. On a success status it copies the device
 * fields, and the hardware fields when present, into the stored DeviceSettings, saves them and
 * shows the update dialog on the UI thread. Parsing runs on OkHttp's background thread; only the
 * dialog and the error toast are posted to the UI thread. A missing required key throws
 * JSONException, which ends in a failure toast without saving.
 */
package app.admin;

import android.widget.Toast;

import com.ixririx.qfmaster.platformINB.admin.INBAdminActivity;

import app.alerts.CommonUtils;
import app.settings.DeviceSettings;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceInfoCallback implements Callback {
    private final INBAdminActivity activity;

    public DeviceInfoCallback(INBAdminActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onFailure(Call call, IOException e) {

    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        try {
            if (response.body() != null) {
                // The body can be read only once, and body().string() also closes it. An
                // IOException here propagates to OkHttp.
                JSONObject jsonObject = new JSONObject(response.body().string());
                String status = jsonObject.getString("status");
                // Any other status does nothing: no message and no save.
                if (status.equalsIgnoreCase("success")) {
                    JSONObject dataObject = jsonObject.getJSONObject("data");
                    // Settings are loaded first so that fields this reply does not set keep their
                    // stored values.
                    DeviceSettings deviceSettings = DeviceSettings.load(activity);

                    String deviceName = dataObject.getString("deviceName");
                    String neighbourhood = dataObject.getString("neighbourhoodName");
                    String location = dataObject.getString("location");
                    String status1 = dataObject.getString("status");
                    String entryType = dataObject.getString("entryType");
                    deviceSettings.deviceName = deviceName;
                    deviceSettings.neighbourhood = neighbourhood;
                    deviceSettings.location = location;
                    deviceSettings.status = status1;
                    deviceSettings.entryType = entryType;

                    // getString turns a JSON null into the text null. A null HARDWARE entry
                    // therefore skips this block, and the stored hardware fields, including
                    // hardwareAvailable, stay as they were.
                    if (!dataObject.getString("HARDWARE").equalsIgnoreCase("null")) {
                        JSONObject hardwareObject = dataObject.getJSONObject("HARDWARE");

                        String type = hardwareObject.getString("type");
                        String hardwareName = hardwareObject.getString("name");

                        // Optional hardware keys default to the empty string when absent.
                        String hardwareId = "";
                        if (hardwareObject.has("id")) {
                            hardwareId = hardwareObject.getString("id");
                        }

                        String macAddress = "";
                        if (hardwareObject.has("macAddress")) {
                            macAddress = hardwareObject.getString("macAddress");
                        }

                        String pairingCode = "";
                        String password = "";
                        // The pairing code and password are taken only as a pair. If either key is
                        // missing, both are stored empty.
                        if (hardwareObject.has("pairingcode") && hardwareObject.has("password")) {
                            pairingCode = hardwareObject.getString("pairingcode");
                            password = hardwareObject.getString("password");
                        }

                        String serialNo = "";
                        if (hardwareObject.has("serialno")) {
                            serialNo = hardwareObject.getString("serialno");
                        }

                        deviceSettings.hardwareAvailable = true;
                        deviceSettings.hardwareId = hardwareId;
                        deviceSettings.hardwareType = type;
                        deviceSettings.hardwareName = hardwareName;
                        deviceSettings.macAddress = macAddress;
                        deviceSettings.pairingCode = pairingCode;
                        deviceSettings.password = password;
                        deviceSettings.serialNo = serialNo;
                    }
                    // Saving happens before the dialog is posted, so the dialog appears only after
                    // the settings are stored.
                    deviceSettings.save(activity);
                    activity.runOnUiThread(() -> CommonUtils.showUpdateSuccessDialog(activity));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            activity.runOnUiThread(() -> Toast.makeText(activity, "Fail to retrieve info.", Toast.LENGTH_LONG).show());
        }
    }
}
