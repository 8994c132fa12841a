/*
 * Fetches a license from a remote auth service on its own thread and reports the outcome through a
 * callback. requestAuth gets an auth context from FacePassLicenseManagerNative for
 * FacePassAuth.version and the duration. It form-encodes that context with the credentials, POSTs
 * it to the host plus FacePassAuth.url, and passes any reply other than "error" to setLicense.
 */
package mcv.facepass.auth;

import android.util.Log;

import java.net.URLEncoder;

import mcv.facepass.FacePassHttpConnection;
import mcv.facepass.FacePassLicenseManagerNative;

public final class AuthThread extends Thread {
    private final int duration;
    private final String apiKey;
    private final String apiSecret;
    private final String host;
    private final FacePassAuth.GetAuthResultCallback callback;

    public AuthThread(int duration, String api_key, String api_secret, String host, FacePassAuth.GetAuthResultCallback cb){
        this.duration = duration;
        apiKey = api_key;
        apiSecret = api_secret;
        this.host = host;
        callback = cb;
    }

    @Override
    public void run() {
        requestAuth();
    }

    /**
     * run only delegates here, so calling this directly performs the same request on the caller's
     * thread. A null context returns without calling the callback at all.
     */
    public void requestAuth() {
        String authMsg = FacePassLicenseManagerNative.getContext(FacePassAuth.version, duration);
        if (authMsg == null) {
            Log.e("FacePassAuth", "getContext failed!");
            return;
        }
        // start build authParams
        String authParams = "";
        // If an encoding call throws, authParams stays empty and the request below is still sent.
        try {
            // auth_msg
            String authMsgParam = "auth_msg" + "=" + URLEncoder.encode(authMsg, "UTF-8") + "&";

            // auth_duration
            String authDurationParam = "auth_duration" + "=" + URLEncoder.encode(String.valueOf(duration), "UTF-8") + "&";

            // api_key
            String apiKeyParam = "api_key" + "=" + URLEncoder.encode(apiKey, "UTF-8") + "&";

            // api_secret
            String apiSecretParam = "api_secret" + "=" + URLEncoder.encode(apiSecret, "UTF-8");

            authParams = authMsgParam + authDurationParam + apiKeyParam + apiSecretParam;

        } catch (Exception e) {
            e.printStackTrace();
        }
        // start request auth
        String reqUrl;
        if (host.matches("(https:|http:)//.*")) {
            reqUrl = host + FacePassAuth.url;
        } else {
            reqUrl = "https://" + host + FacePassAuth.url;
        }
        String authResponce = FacePassHttpConnection.httpConnection(reqUrl, authParams, "POST");
        if ("error".equals(authResponce)) {
            // error
            Log.e("FacePassAuth", "auth fail error");
        } else {
            // get authResponce
            int result = FacePassLicenseManagerNative.setLicense(authResponce);
            // Only a setLicense result of 0 returns early with true; the error reply and any other
            // result fall through to the false callback below.
            if (result == 0) {
                Log.d("FacePassAuth", "auth success");
                callback.onGetAuthResult(true);
                return;
            } else {
                Log.d("FacePassAuth", "auth fail " + result);
            }
        }
        callback.onGetAuthResult(false);
    }
}
