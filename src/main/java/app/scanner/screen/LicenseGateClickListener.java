/*
 * Click handler on the scanner screen that hides the keyboard and then either shows a no-license
 * alert or opens the face scan screen. The choice comes from the boolean "isFaceActivate" in
 * fragment.sp. Opening also needs the Bluetooth/GPS check to pass, and it replaces the container
 * with fade animations, keeping the scanner screen on the back stack.
 */
package app.scanner.screen;

import android.view.View;

import androidx.fragment.app.Fragment;

import androidx.fragment.app.FragmentTransaction;

import com.ixririx.qfmaster.R;

import app.alerts.CommonUtils;

import java.util.Objects;

public class LicenseGateClickListener implements View.OnClickListener {
    public final ScannerFragment fragment;
    public LicenseGateClickListener(ScannerFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        ScannerFragment.hideKeyboardFor(fragment, v);
        // A missing key counts as true, so the alert appears only when the flag was stored as
        // false.
        if (!fragment.sp.getBoolean("isFaceActivate", true)){
            // The message is HTML: a bold heading, two line breaks, then the detail text. The
            // alert reports back through the fragment's responseCallback.
            StringBuilder builder = new StringBuilder();
            builder.append("<b>");
            builder.append(Objects.requireNonNull(fragment.getActivity()).getResources().getString(R.string.txt_no_license_found)).append("</b><br/><br/>");
            builder.append(fragment.getActivity().getResources().getString(R.string.txt_face_recognition_disabled));
            String message = builder.toString();
            CommonUtils.showAlertDialog(fragment.getActivity(), fragment.responseCallback, message, R.drawable.icn_alert);
        } else {
            if (CommonUtils.isBluetoothAndGpsEnabled(fragment.getActivity())) {
                FragmentTransaction transaction = Objects.requireNonNull(fragment.getActivity()).getSupportFragmentManager().beginTransaction();
                Fragment scannerFragment = new FaceScanFragment();
                transaction.setCustomAnimations(R.anim.fadein, R.anim.fadeout,
                        R.anim.fadein, R.anim.fadeout);
                transaction.replace(R.id.fragment_container, scannerFragment,null);
                transaction.addToBackStack(null);
                transaction.commitAllowingStateLoss();
            }
        }
    }
}
