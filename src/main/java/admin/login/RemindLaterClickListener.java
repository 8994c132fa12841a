package admin.login;

import com.kinda.alert.KAlertDialog;

import common.PrefsUtils;

/**
 * "Later" on the optional update: closes the prompt and remembers the choice (islater), so the
 * version prompt is skipped until the server announces another version. The login itself has
 * already gone on to the menu.
 */
public class RemindLaterClickListener implements KAlertDialog.OnSweetClickListener {
    public final AdminLoginFragment fragment;

    public RemindLaterClickListener(AdminLoginFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(KAlertDialog dialog) {
        dialog.dismissWithAnimation();
        PrefsUtils.putBoolean(fragment.prefs, "islater", true);
    }
}
