// Stand-in for the Wellenia BLE SDK's native library "native.lob" (libnative.lob.so, not available here):
// getPrefName, getKey, initialize, generateSeed and encryptData, which WelleniaBleSdk and SdkLicenseAuthenticator
// declared as native. The licence stays in force: encryptData gives a door code only for a MAC whose
// sha256(MAC + key) the licence authenticator stored in the preferences (mac_size, address_no_<i>), and "0,0"
// otherwise. The code itself is an HMAC-SHA256 of the two command parts under the MAC, not the maker's cipher.
package com.wellenia.bleandroiddevelopmentkit;

import android.content.Context;
import android.content.SharedPreferences;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class WelleniaNative {
    public static final String PREF_NAME = "wellenia_ble";
    public static final String KEY = "wellenia-native-stand-in";

    private long[] seed;

    public static String getPrefName() {
        return PREF_NAME;
    }

    public static String getKey() {
        return KEY;
    }

    public void initialize() {
        seed = null;
    }

    public void generateSeed(long part1, long part2, long part3, long part4, long part5, long part6) {
        seed = new long[]{part1, part2, part3, part4, part5, part6};
    }

    public String encryptData(Context context, long premier, long entier) {
        if (seed == null || !isLicensed(context)) {
            return "0,0";
        }
        try {
            byte[] macBytes = new byte[6];
            for (int i = 0; i < 6; i++) {
                macBytes[i] = (byte) seed[i];
            }
            Mac hmac = Mac.getInstance("HmacSHA256");
            hmac.init(new SecretKeySpec(macBytes, "HmacSHA256"));
            byte[] code = hmac.doFinal(ByteBuffer.allocate(16).putLong(premier).putLong(entier).array());
            ByteBuffer parts = ByteBuffer.wrap(code);
            long first = parts.getInt() & 0xFFFFFFFFL;
            long second = parts.getInt() & 0xFFFFFFFFL;
            return first + "," + second;
        } catch (GeneralSecurityException e) {
            return "0,0";
        }
    }

    private boolean isLicensed(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREF_NAME, 0);
        int size = preferences.getInt("mac_size", 0);
        if (size == 0) {
            return false;
        }
        StringBuilder mac = new StringBuilder();
        for (long part : seed) {
            if (mac.length() > 0) {
                mac.append(':');
            }
            mac.append(String.format(Locale.US, "%02X", part & 0xFF));
        }
        String upper = sha256(mac + KEY);
        String lower = sha256(mac.toString().toLowerCase(Locale.US) + KEY);
        for (int i = 0; i < size; i++) {
            String stored = preferences.getString("address_no_" + i, "");
            if (stored.equals(upper) || stored.equals(lower)) {
                return true;
            }
        }
        return false;
    }

    private static String sha256(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes());
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(Integer.toString((b & 0xff) + 0x100, 16).substring(1));
            }
            return hex.toString();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
