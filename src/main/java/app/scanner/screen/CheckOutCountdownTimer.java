/*
 * Counts down the close of ResultCheckOutFragment and writes the seconds left into its
 * countdownText on every tick. On finishing, or when the fragment calls onFinish from onPause or
 * onDestroy, it empties the back stack. It then puts the screen named by nextFragmentClass into
 * fragment_container, with VmsHomeFragment as the default.
 */
package app.scanner.screen;

import android.annotation.SuppressLint;
import android.os.CountDownTimer;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;

import androidx.fragment.app.FragmentTransaction;

import com.ixririx.qfmaster.R;

import common.PrefsUtils;
import app.alerts.CommonUtils;

import java.util.Objects;

public class CheckOutCountdownTimer extends CountDownTimer {

    public final ResultCheckOutFragment fragment;

    public CheckOutCountdownTimer(ResultCheckOutFragment fragment, long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
        this.fragment = fragment;
    }

    @SuppressLint("ResourceType")
    @Override
    public void onFinish() {
        // Stops the countdown and clears the fragment's field, so the calls from onPause and
        // onDestroy do not run the navigation again.
        cancel();
        fragment.countDownTimer = null;
        try {

            // Popping is queued ahead of the replace transaction, so the chosen screen lands on an
            // empty stack.
            ResultCheckOutFragment.popBackStack(this.fragment);

            FragmentTransaction transaction = Objects.requireNonNull(fragment.getActivity()).getSupportFragmentManager().beginTransaction();

            Fragment f;

            // The tag comparison ignores case. A null or empty nextFragmentClass, the text "null"
            // or a tag matching no screen all open VmsHomeFragment, and the ScannerFragment tag
            // opens it too while CommonUtils.returnHomeEnabled is true.
            if( !TextUtils.isEmpty(fragment.nextFragmentClass) && !fragment.nextFragmentClass.equalsIgnoreCase("null") ){
                if( fragment.nextFragmentClass.equalsIgnoreCase(FaceRecognitionFragment.TAG)){
                    f = new FaceRecognitionFragment();
                } else if( fragment.nextFragmentClass.equalsIgnoreCase(FaceScanFragment.TAG)){
                    f = new FaceScanFragment();
                } else if( fragment.nextFragmentClass.equalsIgnoreCase(ScannerFragment.logTag)){
                    if( !CommonUtils.returnHomeEnabled ) {
                        f = new ScannerFragment();
                    } else {
                        f = new VmsHomeFragment();
                    }
                } else if( fragment.nextFragmentClass.equalsIgnoreCase(PasscodeFragment.TAG)){
                    f = new PasscodeFragment();
                } else if( fragment.nextFragmentClass.equalsIgnoreCase(VisitorScannerFragment.TAG)){
                    f = new VisitorScannerFragment();
                } else {
                    f = new VmsHomeFragment();
                }
            }else{
                f = new VmsHomeFragment();
            }

            transaction.replace(R.id.fragment_container, f, null);
            // This may run after the fragment's state was saved, from onPause or onDestroy, where
            // a plain commit() throws IllegalStateException.
            transaction.commitAllowingStateLoss();

        } catch (Exception e) {
            // A detached fragment makes requireNonNull throw, so no navigation happens and the
            // error is only logged.
            PrefsUtils.logError(e, PrefsUtils.newBuilder("error: "), ResultCheckOutFragment.TAG);
        }
    }

    @Override
    public void onTick(long millisUntilFinished) {
        // Whole seconds by integer division: 3999 ms remaining is shown as 3.
        fragment.countdownText.setText(PrefsUtils.newBuilder(" ").append(millisUntilFinished / 1000).append(" . . .").toString());
    }
}
