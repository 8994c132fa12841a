package com.wellenia.bleandroiddevelopmentkit;

import android.util.Log;

import androidx.annotation.Keep;

@Keep
public class WelleniaBleKeyFold {
    public static final String KEYFOLD_SETTING_SERVICE_UUID = "0000fee9-0000-1000-8000-00805f9b34fb";
    public static final String KEYFOLD_SETTING_CHARACTERISTIC_UUID = "d44bc439-abfd-45a2-b575-925416129600";
    public static final String setFloorHead = "D102";
    public static final String setIdHead = "D406";
    public static final String TAG = "WelleniaBleKeyFold";

    /**
     * Generate parameter to set the floor of keyfold when button setting is pressed
     * @param buttonNo button number, 1 to 4
     * @param floorNo floor number, 1 to 16
     * @return bytes data to parse into the characteristic
     */
    public byte[] getSetFloorParam(int buttonNo, int floorNo) {
        if (floorNo < 1 || floorNo > 16) {
            Log.e("getSetFloorParam()", "floorNo must be between 1 and 16!");
            return null;
        }
        if (buttonNo <= 0 || buttonNo >= 5) {
            Log.e("getSetFloorParam()", "buttonNo must be between 1 and 4!");
            return null;
        }
        StringBuilder sb = new StringBuilder(setFloorHead + "0")
                .append(Integer.toString(buttonNo))
                .append(floorNo <= 15 ? "0" : "")
                .append(Integer.toHexString(floorNo).toUpperCase());
        return WelleniaBleSdk.hexToBytes(sb.toString());
    }
}
