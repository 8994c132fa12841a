package admin.login;

import android.view.View;
import android.widget.AdapterView;

/**
 * Stores the chosen verification interval index (verification_interval, 0-4 = 2.5-6.5 s re-arm). The first call (made when the spinner is laid out) is skipped.
 */
public class VerificationIntervalSelectListener implements AdapterView.OnItemSelectedListener {
    public final AdminConfigFragment fragment;

    public VerificationIntervalSelectListener(AdminConfigFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        if (!fragment.flagFour) {
            fragment.flagFour = true;
            return;
        }
        fragment.sp.edit().putInt("verification_interval", position).apply();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
