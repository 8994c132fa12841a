package app.admin.config;

import b.k.d.l0;

import com.kinda.alert.KAlertDialog;
import com.ixririx.qfmaster.R;

import common.util.PrefsUtils;

import java.util.Objects;

public class LaterClickListener implements KAlertDialog.OnSweetClickListener {

    @Override
    public void onClick(KAlertDialog sweetDialog) {
        sweetDialog.dismissWithAnimation();
        loginFragment.updateDialogShown = false;
        PrefsUtils.putBoolean(loginFragment.prefs, "islater", true);
        l0 fragmentTransaction = Objects.requireNonNull(loginFragment.h()).j().a();
        AdminMenuFragment fragment = new AdminMenuFragment();
        fragmentTransaction.a(R.anim.fadein, R.anim.fadeout);
        fragmentTransaction.a(R.id.fragment_container, fragment, null);
        fragmentTransaction.a();
    }

    public LaterClickListener(AdminLoginFragment loginFragment) {
        this.loginFragment = loginFragment;
    }

    public final AdminLoginFragment loginFragment;
}
