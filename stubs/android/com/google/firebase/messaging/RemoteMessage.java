// Stand-in for com.google.firebase.messaging.RemoteMessage (firebase-messaging), which Maven Central
// does not serve: a push message's data map and optional notification body.
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    private final Map<String, String> data;
    private final Notification notification;

    /**
     * The library builds messages from a Bundle; this constructor takes the data map and the
     * notification body directly.
     */
    public RemoteMessage(Map<String, String> data, String notificationBody) {
        this.data = data == null ? Collections.emptyMap() : new HashMap<>(data);
        this.notification = notificationBody == null ? null : new Notification(notificationBody);
    }

    public Map<String, String> getData() {
        return data;
    }

    public Notification getNotification() {
        return notification;
    }

    public static class Notification {
        private final String body;

        Notification(String body) {
            this.body = body;
        }

        public String getBody() {
            return body;
        }
    }
}
