package app.scanner.screen;

import android.view.View;

import androidx.fragment.app.Fragment;

import b.k.d.l0;

import com.ixririx.qfmaster.R;

import app.alerts.CommonUtils;

import java.util.Objects;

/**
 * Opens ScannerFragment only when Bluetooth and GPS are both on. Otherwise this tap does nothing.
 */
public class FaceEntryClickListener implements View.OnClickListener {
    public final FaceScanFragment fragment;
    public FaceEntryClickListener(FaceScanFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        if (CommonUtils.isBluetoothAndGpsEnabled(fragment.h())) {
            l0 transaction = Objects.requireNonNull(fragment.h()).j().a();
            Fragment scannerFragment = new ScannerFragment();
            transaction.a(R.anim.fadein, R.anim.fadeout,
                    R.anim.fadein, R.anim.fadeout);
            transaction.a(R.id.fragment_container, scannerFragment,null);
            transaction.a((String) null);
            transaction.b();
        }
    }
}
