/*
 * Click handler that replaces the fragment container with a new ScannerFragment, using fade
 * animations both ways. It does this only when the Bluetooth/GPS check passes.
 */
package app.scanner.screen;

import android.view.View;

import androidx.fragment.app.Fragment;

import androidx.fragment.app.FragmentTransaction;

import com.ixririx.qfmaster.R;

import app.alerts.CommonUtils;

import java.util.Objects;

public class FaceEntryClickListener implements View.OnClickListener {
    public final FaceScanFragment fragment;
    public FaceEntryClickListener(FaceScanFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        // Nothing in this method runs when the check returns false.
        if (CommonUtils.isBluetoothAndGpsEnabled(fragment.getActivity())) {
            FragmentTransaction transaction = Objects.requireNonNull(fragment.getActivity()).getSupportFragmentManager().beginTransaction();
            Fragment scannerFragment = new ScannerFragment();
            transaction.setCustomAnimations(R.anim.fadein, R.anim.fadeout,
                    R.anim.fadein, R.anim.fadeout);
            transaction.replace(R.id.fragment_container, scannerFragment,null);
            // The replaced screen goes on the back stack, so Back returns to it.
            // commitAllowingStateLoss commits even after the activity saved its state, at the cost
            // that this change may be lost on restore.
            transaction.addToBackStack(null);
            transaction.commitAllowingStateLoss();
        }
    }
}
