/*
 * Confirm-button handler for the error alert in ScannerFragment.activateLicense; it only dismisses
 * the dialog it was clicked on.
 */
package app.privavel.landing;

import com.kinda.alert.KAlertDialog;

public class ErrorDismissListener implements KAlertDialog.OnSweetClickListener {
    public ErrorDismissListener(ScannerFragment fragment) {
    }

    @Override
    public void onClick(KAlertDialog sweetAlertDialog) {
        sweetAlertDialog.dismiss();
    }
}
