/*
 * Dialog button handler that only closes the dialog it belongs to, with its dismiss animation.
 */
package app.admin.menu;

import com.kinda.alert.KAlertDialog;

public class DismissClickListener implements KAlertDialog.OnSweetClickListener {
    public DismissClickListener(AdminLoginFragment fragment) {

    }
    @Override
    public void onClick(KAlertDialog sweetAlertDialog) {
        sweetAlertDialog.dismissWithAnimation();
    }
}
