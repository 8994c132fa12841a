package admin.login;

import com.kinda.alert.KAlertDialog;

/**
 * Obsolete version: opens the update; the prompt stays until the update replaces the app.
 */
public class DismissOpenStoreAltListener implements KAlertDialog.OnSweetClickListener {
    public final AdminLoginFragment fragment;

    public DismissOpenStoreAltListener(AdminLoginFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(KAlertDialog dialog) {
        StoreOpener.openUpdate(fragment);
    }
}
