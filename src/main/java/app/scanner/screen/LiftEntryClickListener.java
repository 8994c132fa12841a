/*
 * Click handler on the passcode screen that hides the keyboard and then, when the Bluetooth/GPS
 * check passes, swaps in a new ScannerFragment with fade animations. The passcode screen is pushed
 * on the back stack.
 */
package app.scanner.screen;

import android.view.View;

import androidx.fragment.app.Fragment;

import androidx.fragment.app.FragmentTransaction;

import com.ixririx.qfmaster.R;

import app.alerts.CommonUtils;

import java.util.Objects;

public class LiftEntryClickListener implements View.OnClickListener {
    public final PasscodeFragment fragment;

    public LiftEntryClickListener(PasscodeFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        fragment.hideKeyboard(v);
        if (CommonUtils.isBluetoothAndGpsEnabled(fragment.getActivity())) {
            FragmentTransaction transaction = Objects.requireNonNull(fragment.getActivity()).getSupportFragmentManager().beginTransaction();
            Fragment scannerFragment = new ScannerFragment();
            transaction.setCustomAnimations(R.anim.fadein, R.anim.fadeout,
                    R.anim.fadein, R.anim.fadeout);
            transaction.replace(R.id.fragment_container, scannerFragment,null);
            transaction.addToBackStack(null);
            // commit() throws IllegalStateException if the activity has already saved its state.
            transaction.commit();
        }
    }
}
