/*
 * Hides the login fragment's error text as soon as the password changes, so an error from the last
 * attempt disappears while the user types.
 */
package app.admin.config;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

public class PasswordWatcher implements TextWatcher {
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        loginFragment.errorText.setVisibility(View.GONE);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    public PasswordWatcher(AdminLoginFragment loginFragment) {
        this.loginFragment = loginFragment;
    }

    public final AdminLoginFragment loginFragment;
}
