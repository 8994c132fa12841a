package app.privavel.landing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the local "door deactivated" broadcast (sent when checkPermission answers 809). It shows
 * the deactivated message on the home screen and syncs, which brings the door's deactivation date
 * and with it the suspended screen.
 */
public class DoorReceiver extends BroadcastReceiver {
    public final HomeFragment fragment;

    public DoorReceiver(HomeFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (fragment.getActivity() == null) {
            return;
        }
        fragment.showVerificationResult(fragment.errorCodeDeactivated);
        fragment.syncData();
    }
}
