/*
 * Click handler that, from a FaceScanFragment, swaps a new ScannerFragment into the activity's
 * fragment container with fade animations and a back-stack entry. It does this only when Bluetooth
 * and GPS are both enabled; otherwise the click does nothing.
 */
package app.checkin.result;

import android.view.View;

import androidx.fragment.app.FragmentTransaction;

import com.ixririx.qfmaster.R;

import app.alerts.CommonUtils;

public class OpenFragmentClickListener implements View.OnClickListener {
    public final FaceScanFragment fragment;

    public OpenFragmentClickListener(FaceScanFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        if (CommonUtils.isBluetoothAndGpsEnabled(fragment.getActivity())) {
            FragmentTransaction transaction = fragment.requireActivity().getSupportFragmentManager().beginTransaction();

            ScannerFragment dialog = new ScannerFragment();
            transaction.setCustomAnimations(R.anim.fadein, R.anim.fadeout, R.anim.fadein, R.anim.fadeout);
            transaction.replace(R.id.fragment_container, dialog);

            // Manage fragment backstack
            transaction.addToBackStack(null);
            // Allowing state loss lets the switch happen even after the activity has saved its
            // state.
            transaction.commitAllowingStateLoss();


        }
    }
}
