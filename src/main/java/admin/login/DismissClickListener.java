/*
 * Closes the dialog it is attached to with its dismiss animation; no other state changes.
 */
package admin.login;

import com.kinda.alert.KAlertDialog;

/**
 * Closes the update prompt; login stays refused.
 */
public class DismissClickListener implements KAlertDialog.OnSweetClickListener {
    public final AdminLoginFragment fragment;

    public DismissClickListener(AdminLoginFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(KAlertDialog dialog) {
        dialog.dismissWithAnimation();
    }
}
