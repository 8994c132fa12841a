/*
 * Confirm-button handler for the no-license alert shown when ZKSyvaZoService.init fails; it only
 * dismisses that dialog.
 */
package app.privavel.landing;

import com.kinda.alert.KAlertDialog;

public class NoLicenseDismissListener implements KAlertDialog.OnSweetClickListener {
    public NoLicenseDismissListener(ScannerFragment fragment) {
    }

    @Override
    public void onClick(KAlertDialog sweetAlertDialog) {
        sweetAlertDialog.dismiss();
    }
}
