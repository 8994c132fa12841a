package admin.login;

import com.kinda.alert.KAlertDialog;

/**
 * Mandatory update (version below the minimum): opens the update; the prompt cannot be closed.
 */
public class OpenStoreClickListener implements KAlertDialog.OnSweetClickListener {
    public final AdminLoginFragment fragment;

    public OpenStoreClickListener(AdminLoginFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(KAlertDialog dialog) {
        StoreOpener.openUpdate(fragment);
    }
}
