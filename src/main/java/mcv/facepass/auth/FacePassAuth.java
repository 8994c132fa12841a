/*
 * Entry points for license authorization. getAuth calls Init with the chip flag and then starts an
 * AuthThread, which reads url and version from here. getAuthStatus checks the current license
 * state locally through FacePassLicenseManagerNative.
 */
package mcv.facepass.auth;

import android.util.Log;

import mcv.facepass.FacePassLicenseManagerNative;

/**
 * Static entry point for license authorization. The licence calls go to
 * FacePassLicenseManagerNative (a stand-in for the native licence library, which always refuses).
 */
public class FacePassAuth {
    public static String url = "/sdk/v3/auth";
    public static String version = "McvFacePass 2.0.0A";
    public static final String DEBUG_TAG = "FacePassAuth";
    public static final int MG_RETCODE_OK = 0;
    public static final int FacePassAuth_DURATION_30DAYS = 30;
    public static final int FacePassAuth_DURATION_36500DAYS = 36500;

    public interface GetAuthResultCallback {

        void onGetAuthResult(boolean result);
    }

    /**
     * Returns at once, and the result arrives later on the worker thread through cb. The requested
     * duration is always 36500 days, whatever the caller wants.
     */
    public static void getAuth(String host, String api_key, String api_secret, GetAuthResultCallback cb, boolean isChip){
        FacePassLicenseManagerNative.Init(isChip);
        int duration = FacePassAuth_DURATION_36500DAYS;
        Log.d("Duration = ", String.valueOf(duration));

        AuthThread authThread = new AuthThread(duration, api_key, api_secret, host, cb);
        authThread.start();
    }

    public static boolean getAuthStatus(){
        int ref = FacePassLicenseManagerNative.CheckChipAuth();
        if (ref == MG_RETCODE_OK){
            Log.d(DEBUG_TAG, "chip auth >>>");
            return true;
        } else {
            // The cast to long comes before the multiply, so the seconds-to-milliseconds
            // conversion is done in 64 bits. An expiry of 0, or one less than a second away,
            // counts as unauthorized.
            long expireTime = (long)FacePassLicenseManagerNative.getExpireTime(FacePassAuth.version) * 1000;
            if ( (expireTime == 0) || (System.currentTimeMillis() + 1000 > expireTime)) {
                Log.e(DEBUG_TAG, "auth fail >>>");
                return false;
            } else {
                Log.d(DEBUG_TAG, "auth success >>>");
                return true;
            }
        }
    }
}
