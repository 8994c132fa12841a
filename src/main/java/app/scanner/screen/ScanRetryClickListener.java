/*
 * Click handler whose only job is to call startScanner on the owning scanner fragment, so scanning
 * starts again.
 */
package app.scanner.screen;

import android.view.View;

public class ScanRetryClickListener implements View.OnClickListener {
    public final ScannerFragment fragment;

    public ScanRetryClickListener(ScannerFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        fragment.startScanner();
    }
}
