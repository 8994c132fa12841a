package app.scanner.screen;

import d.b.a.a.d_2;
import d.e.d.n;

import vms.data.VmsSettings;

import app.alerts.CommonUtils;

import java.util.Objects;

/**
 * Handles a scan result on the UI thread. Lift schedules always look up the visitor. Other types
 * skip the lookup while scanInProgress is set, so one scan is not handled twice.
 */
public class FaceResultCallback implements d_2 {
    public final ScannerFragment fragment;

    public FaceResultCallback(ScannerFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void a(final n faceData) {
        Objects.requireNonNull(this.fragment.h()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (CommonUtils.isBluetoothAndGpsEnabled(fragment.o())) {
                    fragment.homeActivity.resetScreenSaverTimer();

                    if (fragment.visitationSchedule.type.equalsIgnoreCase(VmsSettings.AccessType.LIFT.name())) {
                        fragment.lookUpVisitorLift(faceData.a);
                    } else {
                        if (!fragment.scanInProgress) {
                            fragment.lookUpVisitor(faceData.a);
                        }
                    }

                } else {
                    // Without Bluetooth and GPS the result is dropped and scanning restarts.
                    fragment.h().runOnUiThread(new Runnable() {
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
