/*
 * Reads the login form and either shows the error bar or blocks input and starts the login chain
 * with fragment.fetchAppVersion(false).
 */
package admin.login;

import android.view.View;
import android.view.WindowManager;

import com.ixririx.qfmaster.R;

/**
 * Login button: with an empty field the error bar explains (not online, or wrong login);
 * otherwise touches are blocked and the version check starts the password login.
 */
public class LoginClickListener implements View.OnClickListener {
    public final AdminLoginFragment fragment;

    public LoginClickListener(AdminLoginFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        String username = fragment.usernameInput.getText().toString();
        String password = fragment.passwordInput.getText().toString();
        // An empty username or password never reaches the server. isOnline defaults to true, so a
        // missing preference shows the wrong-login text.
        if (username.equalsIgnoreCase("") || password.equalsIgnoreCase("")) {
            fragment.errorBar.setVisibility(View.VISIBLE);
            if (!fragment.prefs.getBoolean("isOnline", true)) {
                fragment.errorBar.setText(R.string.desc_toast_notOnline);
            } else {
                fragment.errorBar.setText(R.string.error_login);
            }
            // Keeps the login button usable for another try.
            fragment.loginButton.setEnabled(true);
        } else {
            fragment.progressBar.setVisibility(View.VISIBLE);
            fragment.loginButton.setEnabled(false);
            fragment.faceLoginButton.setEnabled(false);
            // This class never clears this flag or re-enables the two buttons on this path.
            fragment.requireActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            fragment.fetchAppVersion(false);
        }
    }
}
