/*
 * Closes the fragment's groupDialog and then calls the fragment's onResume directly, so its resume
 * work runs again without a lifecycle change.
 */
package app.scanner.screen;

import android.view.View;

public class DismissDialogClickListener implements View.OnClickListener {

    public final VisitorScannerFragment fragment;

    public DismissDialogClickListener(VisitorScannerFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        fragment.groupDialog.dismiss();
        fragment.onResume();
    }
}
