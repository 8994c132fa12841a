package app.scanner.screen;

import android.view.View;

import androidx.fragment.app.Fragment;

import b.k.d.l0;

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
        // Hides the keyboard before leaving the passcode screen. ScannerFragment opens only if
        // Bluetooth and GPS are both on; otherwise the tap is ignored.
        PasscodeFragment.hideKeyboardFor(fragment, v);
        if (CommonUtils.isBluetoothAndGpsEnabled(fragment.h())) {
            l0 transaction = Objects.requireNonNull(fragment.h()).j().a();
            Fragment scannerFragment = new ScannerFragment();
            transaction.a(R.anim.fadein, R.anim.fadeout,
                    R.anim.fadein, R.anim.fadeout);
            transaction.a(R.id.fragment_container, scannerFragment,null);
            transaction.a((String) null);
            transaction.a();
        }
    }
}
