/*
 * Handles one decoded QR result for ScannerFragment. With Bluetooth and GPS both on, it resets the
 * screen-saver timer and submits the code text unless a submission is in progress; otherwise it
 * only restarts the scanner on the UI thread.
 */
package app.checkin.result;

import app.alerts.CommonUtils;

import com.google.zxing.Result;

public class ResultCheckRunnable implements Runnable {

    public final ScannerFragment host;

    public final Result result;

    public ResultCheckRunnable(ScannerFragment host, Result result) {
        this.host = host;
        this.result = result;
    }

    @Override
    public void run() {
        if (CommonUtils.isBluetoothAndGpsEnabled(host.getContext())) {
            host.homeActivity.resetScreenSaverTimer();

            // CheckInCallback clears isBusy; while it is set, the result is dropped.
            if (!host.isBusy) {
                host.submitCode(result.getText());
            }
        } else {
            host.getActivity().runOnUiThread(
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
