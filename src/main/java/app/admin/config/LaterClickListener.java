/*
 * Cancel handler for the optional-update dialog: it dismisses the dialog, records that the user
 * deferred the update, and replaces the login screen with the admin menu.
 */
package app.admin.config;

import androidx.fragment.app.FragmentTransaction;

import com.kinda.alert.KAlertDialog;
import com.ixririx.qfmaster.R;

import common.PrefsUtils;

import java.util.Objects;

public class LaterClickListener implements KAlertDialog.OnSweetClickListener {

    @Override
    public void onClick(KAlertDialog sweetDialog) {
        sweetDialog.dismissWithAnimation();
        // The dialog is gone, so the login fragment no longer blocks navigation on it.
        loginFragment.updateDialogShown = false;
        // With islater true, later logins skip the version checks until VersionCheckCallback sees
        // a changed min or max code and resets it.
        PrefsUtils.putBoolean(loginFragment.prefs, "islater", true);
        FragmentTransaction fragmentTransaction = Objects.requireNonNull(loginFragment.getActivity()).getSupportFragmentManager().beginTransaction();
        AdminMenuFragment fragment = new AdminMenuFragment();
        fragmentTransaction.setCustomAnimations(R.anim.fadein, R.anim.fadeout);
        fragmentTransaction.replace(R.id.fragment_container, fragment, null);
        fragmentTransaction.commit();
    }

    public LaterClickListener(AdminLoginFragment loginFragment) {
        this.loginFragment = loginFragment;
    }

    public final AdminLoginFragment loginFragment;
}
