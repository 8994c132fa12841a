/*
 * Turns each connectivity broadcast into one boolean and hands it to the listener. The boolean
 * comes from CommonUtils.isNetworkAvailable, not from the intent's extras.
 */
package app.common.core.helper.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import app.alerts.CommonUtils;

/**
 * Connectivity receiver (registered for CONNECTIVITY_ACTION): tells its listener whether the
 * device is online after each change.
 */
public class BitmapDecoder extends BroadcastReceiver {

    public interface ConnectivityListener {
        /**
         * The default body only logs, so an implementer that does not override it still receives
         * every change.
         */
        default void onNetworkConnectionChanged(boolean isConnected) {
            Log.d("ConnectivityListener", "network connected: " + isConnected);
        }
    }

    public final ConnectivityListener listener;

    public BitmapDecoder(ConnectivityListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The intent is not read, so every broadcast this receiver gets produces one callback.
        listener.onNetworkConnectionChanged(CommonUtils.isNetworkAvailable(context));
    }
}
