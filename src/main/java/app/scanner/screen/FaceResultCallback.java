/*
 * Receives each decoded scan result and handles it on the UI thread. If the Bluetooth/GPS check
 * passes, it resets the screen saver timer and passes the decoded text to the lift lookup or the
 * visitor lookup, chosen by the schedule's hardware type. Otherwise it restarts the scanner.
 */
package app.scanner.screen;

import com.budiyev.android.codescanner.DecodeCallback;
import com.google.zxing.Result;

import vms.data.VmsSettings;

import app.alerts.CommonUtils;

import java.util.Objects;

public class FaceResultCallback implements DecodeCallback {
    public final ScannerFragment fragment;

    public FaceResultCallback(ScannerFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onDecoded(final Result faceData) {
        // All fragment work is posted to the UI thread. requireNonNull throws if the fragment has
        // no activity when a result arrives.
        Objects.requireNonNull(this.fragment.getActivity()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (CommonUtils.isBluetoothAndGpsEnabled(fragment.getContext())) {
                    fragment.homeActivity.resetScreenSaverTimer();

                    // Lift lookups run for every result. The visitor lookup is skipped while
                    // scanInProgress is set, so a decode that arrives during a running lookup is
                    // dropped.
                    if (fragment.visitationSchedule.hardwareType.equalsIgnoreCase(VmsSettings.AccessType.LIFT.name())) {
                        fragment.lookUpVisitorLift(faceData.getText());
                    } else {
                        if (!fragment.scanInProgress) {
                            fragment.lookUpVisitor(faceData.getText());
                        }
                    }

                } else {
                    fragment.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            fragment.startScanner();
                        }
                    });
                }
            }
        });
    }
}
