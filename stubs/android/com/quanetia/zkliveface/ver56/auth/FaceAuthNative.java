// Stand-in for the ZK face licence library (JNI), which cannot load on the JVM. It always refuses:
// no licence chip, expiry time 0 (never licensed), and every licence given to setLicense fails
// with -13 (licence check failed). The hardware id and device fingerprint are computed locally
// from ANDROID_ID and Build fields; they identify the device and carry no licence.
package com.quanetia.zkliveface.ver56.auth;

import android.app.Application;
import android.os.Build;
import android.provider.Settings;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class FaceAuthNative {

    public static final int ERR_AUTH_CHECK_LICENSE_FAIL = -13;

    private static int lastErrorCode = 0;
    private static String lastError = "";

    public static synchronized int init(boolean useChip) {
        return 0;
    }

    public static synchronized int setLicense(String license) {
        lastErrorCode = ERR_AUTH_CHECK_LICENSE_FAIL;
        lastError = "Check license failed";
        return lastErrorCode;
    }

    public static synchronized String getLasterror() {
        return lastError;
    }

    public static synchronized int getLasterrorCode() {
        return lastErrorCode;
    }

    /** Seconds of licence left; 0 means not licensed. */
    public static synchronized long getExpireTime() {
        return 0L;
    }

    /** There is no licence chip. */
    public static synchronized boolean getChipAuthStatus() {
        return false;
    }

    /** Stable 16-hex-digit id of this device (works without init). */
    public static String getHardwareID() {
        byte[] digest = sha256(androidId() + "|" + Build.MANUFACTURER + "|" + Build.MODEL + "|" + Build.DEVICE
                + "|" + Build.BOARD + "|" + Build.HARDWARE);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 8; i++) {
            sb.append(String.format("%02X", digest[i] & 0xFF));
        }
        return sb.toString();
    }

    /** Base64 of the hardware id and the Build fields, as the vendor's licence request takes it. */
    public static String getDeviceFingerprint() {
        String text = "hwid=" + getHardwareID() + ";manufacturer=" + Build.MANUFACTURER + ";model=" + Build.MODEL
                + ";device=" + Build.DEVICE + ";board=" + Build.BOARD + ";hardware=" + Build.HARDWARE
                + ";fingerprint=" + Build.FINGERPRINT;
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    private static String androidId() {
        try {
            Class<?> activityThread = Class.forName("android.app.ActivityThread");
            Application app = (Application) activityThread.getMethod("currentApplication").invoke(null);
            if (app != null) {
                String id = Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID);
                if (id != null) return id;
            }
        } catch (ReflectiveOperationException | RuntimeException e) {
            // No application yet: the Build fields alone make the id.
        }
        return "";
    }

    private static byte[] sha256(String text) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
