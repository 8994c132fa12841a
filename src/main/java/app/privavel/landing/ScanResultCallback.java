/*
 * Handles each QR code decoded by the CodeScanner. The work moves to the UI thread, where the
 * code's text is looked up through ScannerFragment's DatabaseHelper and ResultDialog shows the
 * outcome. A scan is discarded, and the preview restarted at once, while the home activity's
 * update view is visible or while Bluetooth or GPS is off. Otherwise the screen-saver timer is
 * reset and the preview restarts 2 seconds after the result is shown.
 */
package app.privavel.landing;

import android.os.Handler;
import android.view.View;

import com.budiyev.android.codescanner.DecodeCallback;
import com.google.zxing.Result;
import com.ixririx.qfmaster.R;
import com.ixririx.qfmaster.platformAccess.accessUtils.ResultDialog;
import com.ixririx.qfmaster.platformAccess.home._face_HomeActivity;

import app.alerts.CommonUtils;

public class ScanResultCallback implements DecodeCallback {
    public final ScannerFragment scanner;

    public ScanResultCallback(ScannerFragment fragment) {
        scanner = fragment;
    }

    @Override
    public void onDecoded(Result result) {
        // The scanner library delivers results off the main thread, so all view and dialog work is
        // moved onto it.
        scanner.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                _face_HomeActivity activity = (_face_HomeActivity) scanner.getActivity();
                // While the update view is showing, ignore the scan and just resume the preview
                if (activity.findViewById(R.id.view_update2).getVisibility() == View.VISIBLE) {
                    scanner.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            scanner.codeScanner.startPreview();
                        }
                    });
                    return;
                }
                activity.resetScreenSaverTimer();
                if (CommonUtils.isBluetoothAndGpsEnabled(scanner.getContext())) {
                    // The QR text is matched against the fragment's open database.
                    int uid = scanner.databaseHelper.getUIDbyQRCode(scanner.database, result.getText());
                    // A nonzero uid is passed to showResult with type 1. Zero takes the type-4
                    // branch with uid 0.
                    if (uid != 0) {
                        ResultDialog.getInstance().showResult(scanner.getActivity(), scanner.getContext(), 1, uid, 0);
                    } else {
                        ResultDialog.getInstance().showResult(scanner.getActivity(), scanner.getContext(), 4, 0, 0);
                    }
                    // Handler() binds to the main looper because this code already runs inside
                    // runOnUiThread. The 2000 ms delay keeps scanning paused while the result is
                    // on screen.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            scanner.codeScanner.startPreview();
                        }
                    }, 2000);
                } else {
                    scanner.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            scanner.codeScanner.startPreview();
                        }
                    });
                }
            }
        });
    }
}
