/*
 * Covers MyFirebaseMessagingService through FirebaseMessagingService.deliver and deliverNewToken,
 * which pass a data map or a new token to the app. An ACTIVATE_DEVICE message must mark the
 * service activated, store its "extra" as the login key and send one local broadcast; the token
 * test expects a requested token and then the renewed one from getFcmToken.
 */
package com.ixririx.qfmaster.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessagingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashMap;
import java.util.Map;

/** Activation push and FCM token caching of MyFirebaseMessagingService. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ActivationPushTest {

    @Test
    public void activateDeviceMessageStoresKeyAndBroadcasts() {
        Application app = RuntimeEnvironment.getApplication();
        int[] received = new int[1];
        // The receiver only counts broadcasts; the array lets the anonymous class update it.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received[0]++;
            }
        }, new IntentFilter("com.ixririx.qfmaster.MobileIDActivity.ACTIVATE_DEVICE"));

        Map<String, String> data = new HashMap<>();
        data.put("type", "ACTIVATE_DEVICE");
        data.put("extra", "LK-NEW");
        FirebaseMessagingService.deliver(app, data, null);
        // Idling the main looper runs the handling posted by deliver before the checks.
        ShadowLooper.idleMainLooper();

        SharedPreferences prefs = app.getSharedPreferences("system_preference", 0);
        assertTrue(prefs.getBoolean("isServiceActivated", false));
        assertEquals("LK-NEW", prefs.getString("loginKey", null));
        // Exactly one broadcast is expected for one message, so a duplicate send would fail here.
        assertEquals(1, received[0]);
    }

    @Test
    public void tokenIsRequestedAndRenewed() {
        Application app = RuntimeEnvironment.getApplication();
        MyFirebaseMessagingService.requestFcmToken(app);
        // The token request completes only once the main looper is idled.
        ShadowLooper.idleMainLooper();
        assertFalse(MyFirebaseMessagingService.getFcmToken(app).isEmpty());

        // A renewed token replaces the cached one at once, with no idling needed.
        FirebaseMessagingService.deliverNewToken(app, "token-2");
        assertEquals("token-2", MyFirebaseMessagingService.getFcmToken(app));
    }
}
