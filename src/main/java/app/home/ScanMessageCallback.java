/*
 * Receives decoded QR text from the code scanner. On the UI thread, it restarts the activity's
 * idle timer and submits the text, unless the fragment's requestInProgress flag shows a request is
 * still running.
 */
package app.home;

import com.budiyev.android.codescanner.DecodeCallback;
import com.google.zxing.Result;

import java.util.Objects;

public class ScanMessageCallback implements DecodeCallback {
    public final HorusScannerFragment fragment;

    public ScanMessageCallback(HorusScannerFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onDecoded(final Result result) {
        // requireNonNull throws if the fragment has no activity when a code is decoded.
        Objects.requireNonNull(fragment.getActivity()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!fragment.requestInProgress) {
                    fragment.homeActivity.restartIdleTimer();
                    fragment.submitScan(result.getText());
                }
            }
        });
    }

}
