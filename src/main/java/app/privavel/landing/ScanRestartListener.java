/*
 * Tap handler for the scanner view that restarts the camera preview, so a tap resumes scanning
 * after it has stopped.
 */
package app.privavel.landing;

import android.view.View;

public class ScanRestartListener implements View.OnClickListener {
    public final ScannerFragment fragment;

    public ScanRestartListener(ScannerFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        fragment.codeScanner.startPreview();
    }
}
