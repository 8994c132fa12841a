/*
 * Click listener that dismisses the fragment's group dialog and then clears the shared
 * ResultDialog showing flag, so the result-dialog guards elsewhere stop suppressing new dialogs.
 */
package app.scanner.screen;

import android.view.View;

import com.ixririx.qfmaster.platformAccess.accessUtils.ResultDialog;

public class DismissDialogClickListener2 implements View.OnClickListener {
    public final FaceScanFragment scanner;

    public DismissDialogClickListener2(final FaceScanFragment scanner) {
        this.scanner = scanner;
    }

    @Override
    public void onClick(View view) {
        this.scanner.groupDialog.dismiss();
        ResultDialog.getInstance().setShowing(false);
    }
}
