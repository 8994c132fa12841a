package app.checkin.result;

import app.alerts.CommonUtils;

import d.e.d.n;

/**
 * Handles one scan result. It submits only when Bluetooth and GPS are on, and otherwise restarts
 * the scanner on the UI thread.
 */
public class ResultCheckRunnable implements Runnable {

    public final ScannerFragment host;

    public final n result;

    public ResultCheckRunnable(ScannerFragment host, n result) {
        this.host = host;
        this.result = result;
    }

    @Override
    public void run() {
        if (CommonUtils.isBluetoothAndGpsEnabled(host.o())) {
            host.homeActivity.resetScreenSaverTimer();

            // Skipped while isBusy is set; CheckInCallback clears it.
            if (!host.isBusy) {
                host.submitCode(result.a);
            }
        } else {
            host.h().runOnUiThread(
                    new Runnable() {
                        @Override
                        public void run() {
                            host.startScanner();
                        }
                    }
            );
        }
    }
}
