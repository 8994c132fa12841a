// Stand-in for com.google.firebase.messaging.FirebaseMessagingService (firebase-messaging), which
// Maven Central does not serve. There is no push service here: deliver(...) and deliverNewToken(...)
// hand a message or token to the app's service declared for com.google.firebase.MESSAGING_EVENT in
// the manifest, as FCM would (tests and tools use them).
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.IBinder;

import java.util.List;
import java.util.Map;

public class FirebaseMessagingService extends Service {
    public static final String ACTION_MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT";

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /** Delivers a data message (and optional notification body) to the app's messaging service. */
    public static void deliver(Context context, Map<String, String> data, String notificationBody) {
        FirebaseMessagingService service = startDeclaredService(context);
        try {
            service.onMessageReceived(new RemoteMessage(data, notificationBody));
        } finally {
            service.onDestroy();
        }
    }

    /** Hands a new registration token to the app's messaging service. */
    public static void deliverNewToken(Context context, String token) {
        FirebaseMessagingService service = startDeclaredService(context);
        try {
            service.onNewToken(token);
        } finally {
            service.onDestroy();
        }
    }

    private static FirebaseMessagingService startDeclaredService(Context context) {
        Intent intent = new Intent(ACTION_MESSAGING_EVENT).setPackage(context.getPackageName());
        List<ResolveInfo> services = context.getPackageManager().queryIntentServices(intent, 0);
        if (services.isEmpty()) {
            throw new IllegalStateException("No service declared for " + ACTION_MESSAGING_EVENT);
        }
        try {
            FirebaseMessagingService service = (FirebaseMessagingService) Class
                    .forName(services.get(0).serviceInfo.name).getDeclaredConstructor().newInstance();
            service.attachBaseContext(context.getApplicationContext());
            service.onCreate();
            return service;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
