/*
 * Keeps a device's setup, hardware and credential values in one private preferences file. load
 * reads every field with an empty-string or false default, save writes all fourteen fields back
 * with apply, and clear removes every key so the next load returns only defaults. The Direction
 * and DeviceKind enums name access directions and hardware kinds; nothing in this class reads or
 * stores them.
 */
package app.settings;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Device setup and authentication settings
 */
public class DeviceSettings
{
    /**
     * Defines Access Direction
     */
    public static enum Direction
    {
        IN, OUT
    }
    
    /**
     * Defines hardware type
     */
    public static enum DeviceKind
    {
        BLE2,
        SMARTLOCK,
        BOOMGATE,
        LIFT
    }
    
    // Device info
    public String deviceName;
    public String neighbourhood;
    public String location;
    public String status;
    public String entryType;
    
    // Hardware info
    public boolean hardwareAvailable;
    public String hardwareId;
    public String serialNo;
    public String hardwareType;
    public String hardwareName;
    public String hardwareLocation;
    public String macAddress;
    
    // Credentials
    public String password;
    public String pairingCode;
    
    /**
     * Each call builds a new object from the stored values, so changes made to an earlier instance
     * are not seen until that instance is saved.
     */
    public static DeviceSettings load(Context context)
    {
        SharedPreferences sharedPrefs = context.getSharedPreferences
                ("com.ixririx.qfmaster.INBSettings", Context.MODE_PRIVATE);
        
        DeviceSettings settings = new DeviceSettings();
        
        settings.deviceName = sharedPrefs.getString("deviceName", "");
        settings.neighbourhood = sharedPrefs.getString("neighbourhood", "");
        settings.location = sharedPrefs.getString("location", "");
        settings.status = sharedPrefs.getString("status", "");
        settings.entryType = sharedPrefs.getString("entryType", "");
        
        // Read with getBoolean; a value stored under this key with another type makes getBoolean
        // throw ClassCastException.
        settings.hardwareAvailable = sharedPrefs.getBoolean("hardwareAvailable", false);
        settings.hardwareId = sharedPrefs.getString("hardwareId", "");
        settings.serialNo = sharedPrefs.getString("serialNo", "");
        settings.hardwareType = sharedPrefs.getString("hardwareType", "");
        settings.hardwareName = sharedPrefs.getString("hardwareName", "");
        settings.hardwareLocation = sharedPrefs.getString("hardwareLocation", "");
        settings.macAddress = sharedPrefs.getString("macAddress", "");
        
        settings.pairingCode = sharedPrefs.getString("pairingCode", "");
        settings.password = sharedPrefs.getString("password", "");
        
        return settings;
    }
    
    /**
     * apply makes the cleared state visible to later loads at once, while the disk write runs in
     * the background.
     */
    public static void clear(Context context)
    {
        SharedPreferences sharedPrefs = context.getSharedPreferences
                ("com.ixririx.qfmaster.INBSettings", Context.MODE_PRIVATE);
        
        SharedPreferences.Editor editor = sharedPrefs.edit();
        
        editor.clear();
        editor.apply();
    }
    
    /**
     * putString with a null value removes that key, so a null field saved here loads back as an
     * empty string.
     */
    public void save(Context context)
    {
        SharedPreferences sharedPrefs = context.getSharedPreferences
                ("com.ixririx.qfmaster.INBSettings", Context.MODE_PRIVATE);
        
        SharedPreferences.Editor editor = sharedPrefs.edit();
        
        editor.putString("deviceName", deviceName);
        editor.putString("neighbourhood", neighbourhood);
        editor.putString("location", location);
        editor.putString("status", status);
        editor.putString("entryType", entryType);
        
        editor.putBoolean("hardwareAvailable", hardwareAvailable);
        editor.putString("hardwareId", hardwareId);
        editor.putString("serialNo", serialNo);
        editor.putString("hardwareType", hardwareType);
        editor.putString("hardwareName", hardwareName);
        editor.putString("hardwareLocation", hardwareLocation);
        editor.putString("macAddress", macAddress);
        
        editor.putString("pairingCode", pairingCode);
        editor.putString("password", password);
        
        editor.apply();
    }
}
