package com.ixririx.qfmaster.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.Objects;

/**
 * Alarm-triggered receiver that rebroadcasts the sync_visitors action. It requires a non-null
 * context.
 */
public class AlertSyncReceiver extends BroadcastReceiver {

    /** Sets the repeating alarm that fires this receiver every intervalMs. */
    public static void schedule(Context context, long intervalMs) {
        PendingIntent pending = PendingIntent.getBroadcast(context, 0, new Intent(context, AlertSyncReceiver.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + intervalMs, intervalMs, pending);
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        Log.d("AlertSyncReceiver", "onReceive: alarm manager");
        Intent eventIntent = new Intent("com.ixririx.qfmaster.sync_visitors");
        Objects.requireNonNull(context).sendBroadcast(eventIntent);
    }
}
