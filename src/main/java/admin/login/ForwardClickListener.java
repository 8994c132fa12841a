package admin.login;

import android.view.View;

/**
 * Makes the terms-of-use text act as the terms-of-use button.
 */
public class ForwardClickListener implements View.OnClickListener {
    public final AdminConfigFragment fragment;

    public ForwardClickListener(AdminConfigFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        fragment.toubtn.performClick();
    }
}
