/*
 * Receives Firebase Cloud Messaging pushes and keeps this device's FCM token. Data messages carry
 * "type" and "extra". "ACTIVATE_DEVICE" sets isServiceActivated in system_preference and sends an
 * in-process activation broadcast, and a non-empty extra is saved as loginKey. The token is stored
 * in fcmPreference under fcmToken. onNewToken and requestFcmToken write it, and getFcmToken reads
 * it. onNewToken also sends the same activation broadcast.
 */
package com.ixririx.qfmaster.utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import common.PrefsUtils;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    public SharedPreferences preferences;
    public static Context appContext;

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    // [START receive_message]
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        super.onMessageReceived(remoteMessage);

        // The preferences are fetched again for every message instead of once at service creation.
        preferences = getApplicationContext().getSharedPreferences("system_preference", Context.MODE_PRIVATE);

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {

            Map<String, String> stringStringMap = remoteMessage.getData();

            // getString throws when a key is missing, so both keys are required. For example,
            // {"type":"ACTIVATE_DEVICE"} with no "extra" throws at the second getString;
            // activation is skipped and only a stack trace is printed.
            JSONObject jsonObject = new JSONObject(stringStringMap);

            try {
                String type = jsonObject.getString("type");
                String extra = jsonObject.getString("extra");

                Log.d("PUSHDATA", jsonObject.toString());
                Log.d("PUSHDATA", type);

                if (type.equalsIgnoreCase("ACTIVATE_DEVICE")) {
                    preferences.edit().putBoolean("isServiceActivated", true).apply();

                    Intent intent = new Intent();
                    intent.setAction("com.ixririx.qfmaster.MobileIDActivity.ACTIVATE_DEVICE");
                    // LocalBroadcastManager reaches only receivers registered inside this app's
                    // process.
                    LocalBroadcastManager.getInstance(MyFirebaseMessagingService.this).sendBroadcast(intent);
                }

                if (!extra.equalsIgnoreCase("") && !extra.equalsIgnoreCase(null)) {
                    preferences.edit().putString("loginKey", extra).apply();
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

            // The whole payload is logged whether or not parsing succeeded.
            Log.d("FCM DATA", PrefsUtils.newBuilder("Message data payload: ").append(remoteMessage.getData()).toString());
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            Log.d("NOTIFICATION", PrefsUtils.newBuilder("Message Notification Body: ").append(remoteMessage.getNotification().getBody()).toString());
        }
    }
    // [END receive_message]

    public static String getFcmToken(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("fcmPreference", Context.MODE_PRIVATE);

        // Returns "" when no token has been stored yet.
        return preferences.getString("fcmToken", "");
    }

    public static void requestFcmToken(final Context context) {

        SharedPreferences preferences = context.getSharedPreferences("fcmPreference", Context.MODE_PRIVATE);

        String fcmToken = preferences.getString("fcmToken", "");

        // A token is requested only when none is cached. It is written asynchronously on success,
        // and if the request fails nothing is stored, so a later call asks again.
        if (fcmToken == null || fcmToken.isEmpty()) {
            FirebaseInstanceId.getInstance().getInstanceId()
                    .addOnSuccessListener((result) -> {

                        String token = result.getToken();

                        context.getSharedPreferences("fcmPreference", Context.MODE_PRIVATE).edit().putString("fcmToken", token).apply();
                    });
        }
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);

        SharedPreferences preference;

        preference = getSharedPreferences("fcmPreference", Context.MODE_PRIVATE);

        // Overwrites the cached token, so getFcmToken returns the new value afterwards.
        preference.edit().putString("fcmToken", token).apply();

        Intent intent = new Intent();
        intent.setAction("com.ixririx.qfmaster.MobileIDActivity.ACTIVATE_DEVICE");
        // Uses the same action as the ACTIVATE_DEVICE message, so listeners handle a token refresh
        // the same way as an activation.
        LocalBroadcastManager.getInstance(MyFirebaseMessagingService.this).sendBroadcast(intent);
    }
}
