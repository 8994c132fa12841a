/*
 * Switches Wi-Fi through WifiManager and, when turning it on, polls until the radio reports
 * enabled.
 */
package com.quanetia.android.biometric.syvazo56;

import android.content.Context;
import android.net.wifi.WifiManager;

public final class WifiUtils {


    public static void  setWifiEnabledAndWait(Context context, boolean enabled){
        try {
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            wifiManager.setWifiEnabled(enabled);

            if (enabled) {
                //wait for wifi to be turned on
                int trials = 15;
                do {
                    try {
                        Thread.sleep(300);
                    } catch (InterruptedException e) {
                        // An interrupt ends the wait with the flag restored.
                        Thread.currentThread().interrupt();
                        return;
                    }
                } while (!isWifiEnabled2(context) && --trials > 0);
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

    public static boolean isWifiEnabled2(Context context){
        try {
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            return wifiManager.isWifiEnabled();
        }catch(Exception ex){
            ex.printStackTrace();
        }
        // A failed lookup counts as enabled, which also ends the polling loop above.
        return true;
    }
}
