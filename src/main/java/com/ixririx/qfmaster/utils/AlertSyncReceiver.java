/*
 * When the alarm fires, sends the "com.ixririx.qfmaster.sync_visitors" broadcast app-wide so that
 * its receivers start a visitor sync.
 */
package com.ixririx.qfmaster.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.Objects;

public class AlertSyncReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        Log.d("AlertSyncReceiver", "onReceive: alarm manager");
        Intent eventIntent = new Intent("com.ixririx.qfmaster.sync_visitors");
        Objects.requireNonNull(context).sendBroadcast(eventIntent);
    }
}
