/*
 * Keeps kiosk device and attached-hardware settings in one private SharedPreferences file. save
 * writes every field, load reads them back with empty or false defaults, and clear wipes the file.
 * fromJson reads the same keys but uses values from a server JSON object only as fallbacks.
 * Preference keys differ from field names (enabled is "deviceEnable", serialNumber is
 * "hardwareSerialNumber"), so save, load and fromJson must keep the same key strings.
 */
package app.itt.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceSettings {
    /**
     * Hardware kinds as constants; the hardwareType field itself is kept as a plain String taken
     * from preferences or JSON.
     */
    public enum HardwareType {
        BLE2,
        SMARTLOCK,
        BOOMGATE
    }

    public enum EntryDirection {
        IN,
        OUT,
    }

    public String status;
    public boolean enabled;
    public String description;
    public String entryType;
    public boolean hardwareAvailable;
    public String hardwareId;
    public String serialNumber;
    /**
     * Free-form text, not a HardwareType constant, so any value from the server is kept as given.
     */
    public String hardwareType;
    public String hardwareName;
    public String macAddress;
    public String pairingCode;
    public String hardwarePassword;
    public boolean faceRecognitionEnabled;

    /**
     * putString with a null value removes that key, so any field left null by fromJson is erased
     * here and loads back as "".
     */
    public void save(Context context) {
        SharedPreferences settings = context.getSharedPreferences("com.example.kiosk.ITTSettings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        editor.putString("status", this.status);
        editor.putBoolean("deviceEnable", enabled);
        editor.putString("deviceDescription", this.description);
        editor.putString("entryType", this.entryType);
        editor.putBoolean("hardwareAvailable", hardwareAvailable);
        editor.putString("hardwareId", this.hardwareId);
        editor.putString("hardwareSerialNumber", this.serialNumber);
        editor.putString("hardwareType", this.hardwareType);
        editor.putString("hardwareName", this.hardwareName);
        editor.putString("hardwareMacAddress", this.macAddress);
        editor.putString("hardwarePairingCode", this.pairingCode);
        editor.putString("hardwarePassword", this.hardwarePassword);
        editor.putBoolean("enableFaceRecognition", this.faceRecognitionEnabled);
        editor.apply();
    }

    /**
     * Fields missing from the file come back as "" or false, never null.
     */
    public static DeviceSettings load(Context context) {
        SharedPreferences settings = context.getSharedPreferences("com.example.kiosk.ITTSettings", Context.MODE_PRIVATE);

        DeviceSettings setting = new DeviceSettings();
        setting.status = settings.getString("status", "");
        setting.enabled = settings.getBoolean("deviceEnable", false);

        setting.description = settings.getString("deviceDescription", "");
        setting.entryType = settings.getString("entryType", "");
        setting.hardwareAvailable = settings.getBoolean("hardwareAvailable", false);
        setting.hardwareId = settings.getString("hardwareId", "");
        setting.hardwareType = settings.getString("hardwareType", "");
        setting.hardwareName = settings.getString("hardwareName", "");
        setting.serialNumber = settings.getString("hardwareSerialNumber", "");
        setting.macAddress = settings.getString("hardwareMacAddress", "");
        setting.pairingCode = settings.getString("hardwarePairingCode", "");
        setting.hardwarePassword = settings.getString("hardwarePassword", "");
        setting.faceRecognitionEnabled = settings.getBoolean("enableFaceRecognition", false);

        return setting;
    }

    /**
     * Builds settings without writing anything; the caller must call save to persist them.
     */
    public static DeviceSettings fromJson(Context context, JSONObject data) {
        SharedPreferences settings = context.getSharedPreferences("com.example.kiosk.ITTSettings", Context.MODE_PRIVATE);

        DeviceSettings setting = new DeviceSettings();
        try {
            // A value already stored in preferences wins over the JSON. For example, with "status"
            // stored as "A" and deviceStatus "B" in the JSON, the result is "A"; with nothing
            // stored it is "B".
            setting.status = data.has("deviceStatus")  == true ? settings.getString("status", data.getString("deviceStatus")) : settings.getString("status", "");
            // The JSON flag counts as true only for "Y", in any case, and even then only when no
            // boolean is stored yet.
            setting.enabled = data.has("deviceEnable")  == true ? settings.getBoolean("deviceEnable", data.getString("deviceEnable").equalsIgnoreCase("Y")) : settings.getBoolean("deviceEnable", false);
            setting.description = data.has("deviceDescription")  == true ? settings.getString("deviceDescription", data.getString("deviceDescription")) : settings.getString("deviceDescription", "");
            setting.entryType = data.has("deviceEntryType")  == true ? settings.getString("entryType", data.getString("deviceEntryType")) : settings.getString("entryType", "");

            // The presence of "HARDWARE" makes true the fallback for hardwareAvailable, but a
            // stored false still wins.
            if(data.has("HARDWARE")) {
                setting.hardwareAvailable = settings.getBoolean("hardwareAvailable", true);
                JSONObject hardware = data.getJSONObject("HARDWARE");

                // Each hardware field follows the same rule: the stored preference first, then the
                // JSON value, then "".
                setting.hardwareId = hardware.has("hardwareId")  == true ? settings.getString("hardwareId", hardware.getString("hardwareId")) : settings.getString("hardwareId", "");
                setting.hardwareType = hardware.has("hardwareType")  == true ? settings.getString("hardwareType", hardware.getString("hardwareType")) : settings.getString("hardwareType", "");
                setting.hardwareName = hardware.has("hardwareName")  == true ? settings.getString("hardwareName", hardware.getString("hardwareName")) : settings.getString("hardwareName", "");
                setting.serialNumber = hardware.has("hardwareSerialNumber")  == true ? settings.getString("hardwareSerialNumber", hardware.getString("hardwareSerialNumber")) : settings.getString("hardwareSerialNumber", "");
                setting.macAddress = hardware.has("hardwareMacAddress")  == true ? settings.getString("hardwareMacAddress", hardware.getString("hardwareMacAddress")) : settings.getString("hardwareMacAddress", "");
                setting.pairingCode = hardware.has("hardwarePairingCode")  == true ? settings.getString("hardwarePairingCode", hardware.getString("hardwarePairingCode")) : settings.getString("hardwarePairingCode", "");
                setting.hardwarePassword = hardware.has("hardwarePassword")  == true ? settings.getString("hardwarePassword", hardware.getString("hardwarePassword")) : settings.getString("hardwarePassword", "");
            }
            else {
                // With no "HARDWARE" object the hardware string fields are never assigned and stay
                // null, so a later save removes those keys.
                setting.hardwareAvailable = settings.getBoolean("hardwareAvailable", false);
            }

            setting.faceRecognitionEnabled = data.has("enableFaceRecognition")  == true ? settings.getBoolean("enableFaceRecognition", data.getString("enableFaceRecognition").equalsIgnoreCase("Y")) : settings.getBoolean("enableFaceRecognition", false);
        } catch (JSONException e) {
            Log.d("d.g.a.d.c.l", "error: " + e.getMessage());
        }

        return setting;
    }

    /**
     * Removes every key in the file, so the next load returns all defaults.
     */
    public static void clear(Context context) {
        SharedPreferences settings = context.getSharedPreferences("com.example.kiosk.ITTSettings", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = settings.edit();
        editor.clear();
        editor.apply();
    }
}
