/*
 * Holds the settings for the VMS entry point: device and company details, check direction,
 * visitation hours, the door hardware with its credentials, and face recognition and screen-saver
 * options. load and save move every field through one SharedPreferences file, and clear empties
 * that file. load gives missing keys empty strings, false or 0. Lift boards are kept apart:
 * saveLiftBoards writes raw JSON to a private file, and loadLiftBoards reads it back through
 * LocaleUtils.loadString and flattens each board's channels into LiftChannel items.
 * getVisitationHoursSlots parses the stored slot JSON into maps.
 */
package vms.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import common.LocaleUtils;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*  this is one data object for all the settings fo the VMS entry point
 * */
public class VmsSettings {
    //basic settings
    public String deviceName;
    /**
     * Used by the result screen as the company name when the check-in itself has none.
     */
    public String company;
    public String location;
    public String status;
    /**
     * Holds a CheckDirection name; ResultCheckInFragment compares it ignoring case.
     */
    public String entryType;
    public boolean enableVisitationHours;
    /**
     * JSON array text of objects with day, startTime and endTime keys, parsed by
     * getVisitationHoursSlots.
     */
    public String visitationHoursSlot;
    public int earlyCheckIn;

    public String getCompany() {
        return company;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getEntryType() {
        return entryType;
    }

    //QF LIFT specific cache saving.

    public static void saveLiftBoards(String qfliftboards, Context context) {
        OutputStreamWriter outputStreamWriter = null;
        String FILENAME = "com.ixririx.qfmaster.VMSSettings_LIFT";

        try {
            // MODE_PRIVATE replaces the file's contents, so each call overwrites the boards saved
            // before. Write errors are logged and not passed to the caller.
            outputStreamWriter = new OutputStreamWriter(context.openFileOutput(FILENAME, Context.MODE_PRIVATE));
            outputStreamWriter.write(qfliftboards);
            outputStreamWriter.flush();
            outputStreamWriter.close();
        } catch (Exception e) {
            Log.e("FileUtils", "File Write Exception", e);
        } finally {
            try {
                if (outputStreamWriter != null)
                    outputStreamWriter.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Throws JSONException when the text is not a JSON array, or a board or channel lacks one of
     * the keys read with getString or getJSONArray. For example, one board with two channels gives
     * two items, each carrying that board's boardId and macAddress.
     */
    public static ArrayList<LiftChannel> loadLiftBoards(Context context) throws JSONException {
        String QFMasterSerialNo = "com.ixririx.qfmaster.VMSSettings_LIFT";

        String masterArray = LocaleUtils.loadString(context, QFMasterSerialNo);

        ArrayList<LiftChannel> listData = new ArrayList<>();
        // Missing or empty stored text gives an empty list, not null.
        if (masterArray != null && !masterArray.isEmpty()) {
            JSONArray jArray = new JSONArray(masterArray);
            for (int i = 0; i < jArray.length(); i++) {
                //get all the qf master settings
                JSONObject qfMaster = jArray.getJSONObject(i);
                String boardId = qfMaster.getString("boardId");
                String serialNo = qfMaster.getString("serialNo");
                String macAddress = qfMaster.getString("macAddress");

                //loop all the channels
                JSONArray channelArr = qfMaster.getJSONArray("channel");
                for (int j = 0; j < channelArr.length(); j++) {
                    JSONObject channel = channelArr.getJSONObject(j);
                    String levelId = channel.getString("levelId");
                    String levelNo = channel.getString("levelNo");
                    String channelNo = channel.getString("channelNo");

                    LiftChannel newItem = new LiftChannel();
                    newItem.boardId = boardId;
                    newItem.macAddress = macAddress;
                    newItem.levelId = levelId;
                    newItem.levelNo = levelNo;
                    newItem.channelNo = channelNo;

                    listData.add(newItem);
                }
            }
        }

        return listData;
    }

    //hardware settings
    public boolean hardwareAvailable;
    public String hardwareId;
    /**
     * openDoor in ResultCheckInFragment uses macAddress for BLE2 and BOOMGATE, and serialNo,
     * hardwareName, pairingCode and password for SMARTLOCK.
     */
    public String serialNo, hardwareType, hardwareName, hardwareLocation, macAddress, pairingCode, password;

    //face recognition settings
    public boolean enableFaceRecognition;
    public boolean enableCustomScreenSaver;
    public String customScreenSaverLink;

    /**
     * Matched against hardwareType by name, ignoring case.
     */
    public enum AccessType {
        BLE2, SMARTLOCK, BOOMGATE, LIFT
    }

    public boolean isFaceRecognitionEnabled() {
        return enableFaceRecognition;
    }

    /**
     * Each call builds a fresh object; changes made to it are not stored until save is called.
     */
    public static VmsSettings load(Context ctx) {
        //get the settings object if available
        SharedPreferences prefs = ctx.getSharedPreferences("com.ixririx.qfmaster.VMSSettings", Context.MODE_PRIVATE);
        VmsSettings settings = new VmsSettings();
        settings.deviceName = prefs.getString("deviceName", "");
        settings.company = prefs.getString("company", "");
        settings.location = prefs.getString("location", "");
        settings.status = prefs.getString("status", "");
        settings.entryType = prefs.getString("entryType", "");
        settings.hardwareAvailable = prefs.getBoolean("hardwareAvailable", false);
        settings.hardwareId = prefs.getString("hardwareId", "");
        settings.serialNo = prefs.getString("serialNo", "");
        settings.hardwareType = prefs.getString("hardwareType", "");
        settings.hardwareName = prefs.getString("hardwareName", "");
        settings.hardwareLocation = prefs.getString("hardwareLocation", "");
        settings.macAddress = prefs.getString("macAddress", "");
        settings.pairingCode = prefs.getString("pairingCode", "");
        settings.password = prefs.getString("password", "");
        settings.earlyCheckIn = prefs.getInt("earlyCheckIn", 0);
        settings.enableVisitationHours = prefs.getBoolean("enableVisitationHours", false);
        settings.enableFaceRecognition = prefs.getBoolean("enableFaceRecognition", false);
        settings.visitationHoursSlot = prefs.getString("visitationHoursSlot", "");
        settings.enableCustomScreenSaver = prefs.getBoolean("enableCustomScreenSaver", false);
        settings.customScreenSaverLink = prefs.getString("customScreenSaverLink", "");
        return settings;
    }

    /**
     * @return return day, start time, end time of each visitation hours slots
     */
    public ArrayList<HashMap<String, Object>> getVisitationHoursSlots() {
        String slotListJSON = visitationHoursSlot;

        if (slotListJSON == null) {
            Log.d("getVisitationHoursSlotList", "getVisitationHoursSlotList: is null, no saved data");
            return null;
        }

        ArrayList<HashMap<String, Object>> list = new ArrayList<>();
        try {
            JSONArray jsonArray = new JSONArray(slotListJSON);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject data = jsonArray.getJSONObject(i);

                // optString gives an empty string for a missing key, so every map always has all
                // three entries.
                String day = data.optString("day");
                String startTime = data.optString("startTime");
                String endTime = data.optString("endTime");

                HashMap<String, Object> singleSlot = new HashMap<>();
                singleSlot.put("day", day);
                singleSlot.put("startTime", startTime);
                singleSlot.put("endTime", endTime);

                list.add(singleSlot);
            }
        } catch (Exception e) {
            // Slots parsed before the error stay in the returned list.
            Log.d("getVisitationHoursSlotList", "getVisitationHoursSlotList: " + e);
        }

        return list;
    }

    /**
     * Removes every key from this preferences file; the lift-board file written by saveLiftBoards
     * stays as it is.
     */
    public static void clear(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("com.ixririx.qfmaster.VMSSettings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.clear();
        editor.apply();
    }

    /**
     * Writes every field in one apply. A null string field removes its key, so a later load
     * returns that key's default.
     */
    public void save(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences("com.ixririx.qfmaster.VMSSettings", Context.MODE_PRIVATE);
        SharedPreferences.Editor e = prefs.edit();
        e.putString("deviceName", deviceName);
        e.putString("company", company);
        e.putString("location", location);
        e.putString("status", status);
        e.putString("entryType", entryType);
        e.putBoolean("hardwareAvailable", hardwareAvailable);
        e.putString("hardwareId", hardwareId);
        e.putString("serialNo", serialNo);
        e.putString("hardwareType", hardwareType);
        e.putString("hardwareName", hardwareName);
        e.putString("hardwareLocation", hardwareLocation);
        e.putString("macAddress", macAddress);
        e.putString("pairingCode", pairingCode);
        e.putString("password", password);
        e.putInt("earlyCheckIn", earlyCheckIn);
        e.putBoolean("enableVisitationHours", enableVisitationHours);
        e.putString("visitationHoursSlot", visitationHoursSlot);
        e.putBoolean("enableFaceRecognition", enableFaceRecognition);
        e.putBoolean("enableCustomScreenSaver", enableCustomScreenSaver);
        e.putString("customScreenSaverLink", customScreenSaverLink);
        e.apply();
    }

    /**
     * ResultCheckInFragment acts on IN, ENTRY_IN and ENTRY_OUT; OUT changes none of its texts.
     */
    public enum CheckDirection {IN, OUT, ENTRY_IN, ENTRY_OUT}
}
