/*
 * Click listener that closes the fragment's open dialog and then restarts scanning by calling the
 * fragment's resetScanner.
 */
package app.scanner.screen;

import android.view.View;

public class DismissDialogListener implements View.OnClickListener {
    public final ScannerFragment fragment;

    @Override
    public void onClick(View v) {
        fragment.openDialog.dismiss();
        fragment.resetScanner();
    }

    public DismissDialogListener(ScannerFragment fragment) {
        this.fragment = fragment;
    }
}
