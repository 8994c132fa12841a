/*
 * Countdown that drives the lift result screen. Each tick writes the remaining whole seconds into
 * the screen's countdown text. On finish it clears the back stack and replaces the container with
 * the screen named by fragmentFrom, falling back to the home screen.
 */
package app.scanner.screen;

import android.annotation.SuppressLint;
import android.os.CountDownTimer;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;

import androidx.fragment.app.FragmentTransaction;

import com.ixririx.qfmaster.R;

import java.util.Objects;

public class RedirectCountdownTimer extends CountDownTimer {

    public final LiftResultFragment resultFragment;
    public RedirectCountdownTimer(LiftResultFragment fragment, long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
        this.resultFragment = fragment;
    }

    @Override
    public void onTick(long l) {
        // l is the milliseconds left, and integer division drops the remainder: for example, 2980
        // shows " 2 . . .".
        this.resultFragment.closeCountdownText.setText(new StringBuilder().append(" ").append(l / 1000).append(" . . .").toString());
    }

    @SuppressLint("ResourceType")
    @Override
    public void onFinish() {
        // This runs before the new transaction. It pops back to and including the first back stack
        // entry, which removes every entry.
        LiftResultFragment.popBackStack(this.resultFragment);
        FragmentTransaction transaction = Objects.requireNonNull(this.resultFragment.getActivity()).getSupportFragmentManager().beginTransaction();
        Fragment redirectFragment = new VmsHomeFragment();
        // A null value, an empty value, the literal text "null" and any unmatched tag all keep the
        // home screen. Tags are compared ignoring case.
        if (!TextUtils.isEmpty(this.resultFragment.fragmentFrom) && !this.resultFragment.fragmentFrom.equalsIgnoreCase("null")) {
            if(this.resultFragment.fragmentFrom.equalsIgnoreCase(ScannerFragment.logTag)){
                redirectFragment = new ScannerFragment();
            }else if(this.resultFragment.fragmentFrom.equalsIgnoreCase(PasscodeFragment.TAG)){
                redirectFragment = new PasscodeFragment();
            } else if(this.resultFragment.fragmentFrom.equalsIgnoreCase(VisitorScannerFragment.TAG)){
                redirectFragment = new VisitorScannerFragment();
            }
        }
        // This replace is not added to the back stack, so Back does not return to the result
        // screen.
        transaction.replace(R.id.fragment_container, redirectFragment, null);
        transaction.commit();
    }
}
