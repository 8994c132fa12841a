/*
 * Shows a generic error dialog on the fragment's activity; AdminMenuFragment passes it to
 * runOnUiThread when reading the device fingerprint fails.
 */
package app.admin.menu;

import com.kinda.alert.KAlertDialog;
import com.ixririx.qfmaster.R;

public class ErrorDialogRunnable implements Runnable{

    public final AdminMenuFragment adminFragment;

    public ErrorDialogRunnable(AdminMenuFragment adminFragment) {
        this.adminFragment = adminFragment;
        }

    @Override
    public void run() {
    	// getActivity and getResources are read at run time, so the fragment must still be
    	// attached when the runnable executes.
    	KAlertDialog kAlertDialog = new KAlertDialog(adminFragment.getActivity(), KAlertDialog.ERROR_TYPE)
                .setTitleText(adminFragment.getResources().getString(R.string.label_error))
                .setConfirmText(adminFragment.getResources().getString(R.string.ok));
        kAlertDialog.show();
    }
} // END Runnable : ErrorDialogRunnable
