/*
 * Hides fragment.errorBar on any text change, whatever the edit; the before and after callbacks
 * are left empty.
 */
package admin.login;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

/**
 * Hides the login error bar while the username is typed.
 */
public class ResetErrorTextWatcher implements TextWatcher {
    public final AdminLoginFragment fragment;

    public ResetErrorTextWatcher(AdminLoginFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Runs for each insertion or deletion, so even clearing the field hides the bar.
        fragment.errorBar.setVisibility(View.GONE);
    }

    @Override
    public void afterTextChanged(Editable s) {
    }
}
