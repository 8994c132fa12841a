/*
 * Processes the HTTP reply to a device-information request. When the JSON reply's status is
 * "success", it copies the fields under "data" into the stored DeviceSettings and saves them. It
 * then refreshes the account view on the UI thread and shows the home screen. The HARDWARE object
 * is optional: when present, its fields are copied and hardwareAvailable is set; when its string
 * form is "null", the hardware fields keep the values load() returned. Network failures and
 * replies with any other status change nothing.
 */
package app.home;

import com.ixririx.qfmaster.platformINB.home.INBHomeActivity;

import app.settings.DeviceSettings;

import okhttp3.Call;
import okhttp3.Response;
import okhttp3.Callback;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceInfoCallback implements Callback {
    /**
     * Serves as the Context for loading and saving settings, and as the target of the refresh and
     * showHome calls.
     */
    public final INBHomeActivity activity;

    public DeviceInfoCallback(INBHomeActivity activity) {
        this.activity = activity;
    }

    /**
     * Network errors are dropped here: no retry, message or settings change follows.
     */
    @Override
    public void onFailure(Call call, IOException e) {

    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        try {
            // A null body() skips everything: nothing is saved or refreshed.
            if (response.body() != null) {
                // body().string() reads the whole body, which can be consumed only once. A body
                // that is not a JSON object throws JSONException, which is caught below, so
                // nothing is saved.
                JSONObject jsonObject = new JSONObject(response.body().string());
                String status = jsonObject.getString("status");

                if (status.equalsIgnoreCase("success")) {

                    JSONObject _object = jsonObject.getJSONObject("data");

                    // Settings are loaded before being changed, so any field this reply does not
                    // set keeps its stored value. When HARDWARE is "null", that includes every
                    // hardware field.
                    DeviceSettings settings = DeviceSettings.load(activity);

                    String componentName = _object.getString("deviceName");
                    String blockName = _object.getString("neighbourhoodName");
                    String residentName = _object.getString("location");
                    String isActive = _object.getString("status");
                    String type = _object.getString("entryType");

                    settings.deviceName = componentName;
                    settings.neighbourhood = blockName;
                    settings.location = residentName;
                    settings.status = isActive;
                    settings.entryType = type;

                    // The value's string form is compared with "null" before it is read as an
                    // object. Any other value that is not an object makes getJSONObject throw
                    // JSONException.
                    String hardwareIDx = _object.getString("HARDWARE");
                    if(!hardwareIDx.equalsIgnoreCase("null")){
                        JSONObject _hardwareObject = _object.getJSONObject("HARDWARE");
                        String hardwareType = _hardwareObject.getString("type");
                        String hardwareName = _hardwareObject.getString("name");

                        String hardwareID = "";
                        String hardwareMacAddress = "";
                        String hardwarePairingCode = "";
                        String hardwarePassword = "";
                        String hardwareSerialNo = "";

                        // id, macAddress and serialno each fall back to an empty string when
                        // absent. Above them, type and name are required and throw if missing.
                        if(_hardwareObject.has("id")){
                            hardwareID = _hardwareObject.getString("id");
                        }

                        if(_hardwareObject.has("macAddress")){
                            hardwareMacAddress = _hardwareObject.getString("macAddress");
                        }

                        // Pairing code and password are read only as a pair: if either key is
                        // missing, both stay empty.
                        if(_hardwareObject.has("pairingcode") && _hardwareObject.has("password")){
                            hardwarePairingCode = _hardwareObject.getString("pairingcode");
                            hardwarePassword = _hardwareObject.getString("password");
                        }

                        if(_hardwareObject.has("serialno")){
                            hardwareSerialNo = _hardwareObject.getString("serialno");
                        }

                        settings.hardwareAvailable = true;
                        settings.hardwareId = hardwareID;
                        settings.hardwareType = hardwareType;
                        settings.hardwareName = hardwareName;
                        settings.macAddress = hardwareMacAddress;
                        settings.pairingCode = hardwarePairingCode;
                        settings.password = hardwarePassword;
                        settings.serialNo = hardwareSerialNo;
                    }

                    // Settings are written before the refresh and showHome calls run.
                    settings.save(activity);

                    // OkHttp runs onResponse off the UI thread, so the refresh is posted. showHome
                    // on the next line is called directly from the callback thread.
                    activity.runOnUiThread(() -> INBHomeActivity.refreshAccount(activity));

                    INBHomeActivity.showHome(activity);
                }
            }

        } catch (JSONException e) {
            // A malformed reply or a missing required key ends processing here. Values already
            // assigned to settings in memory are not stored, because save() is never reached.
            e.printStackTrace();
        }
    }
}
