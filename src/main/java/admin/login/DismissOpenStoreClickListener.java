package admin.login;

import com.kinda.alert.KAlertDialog;

/**
 * Optional update ("new version"): closes the prompt and opens the update.
 */
public class DismissOpenStoreClickListener implements KAlertDialog.OnSweetClickListener {
    public final AdminLoginFragment fragment;

    public DismissOpenStoreClickListener(AdminLoginFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(KAlertDialog dialog) {
        dialog.dismissWithAnimation();
        StoreOpener.openUpdate(fragment);
    }
}
