/*
 * Runs the countdown on the check-in result screen and, when it ends, moves on to the next page.
 * Each tick writes the whole seconds left into the fragment's countdownText. onFinish cancels
 * itself and clears the fragment's closeTimer. It then pops the back stack to its first entry and
 * replaces fragment_container with the page named by the fragment's nextPage. The fragment holds
 * the instance in closeTimer and also calls onFinish directly from onPause.
 */
package app.scanner.screen;

import android.annotation.SuppressLint;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.util.Log;

import androidx.fragment.app.Fragment;

import androidx.fragment.app.FragmentTransaction;

import com.ixririx.qfmaster.R;

import app.alerts.CommonUtils;

import java.util.Objects;

public class CheckInCountDownTimer extends CountDownTimer {
    /**
     * Source of countdownText and nextPage, and owner of closeTimer, which onFinish sets back to
     * null.
     */
    public final ResultCheckInFragment fragment;

    public CheckInCountDownTimer(ResultCheckInFragment fragment, long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
        this.fragment = fragment;
    }

    @SuppressLint("ResourceType")
    @Override
    public void onFinish() {
        // Stops the countdown and clears the fragment's field, so the calls from onPause and
        // onDestroy do not run the navigation again.
        cancel();
        fragment.closeTimer = null;
        try {
            ResultCheckInFragment.popBackStack(fragment);

            // A detached fragment has no activity, so the page switch is skipped and the screen
            // stays as it is.
            if (fragment.getActivity() != null) {
                FragmentTransaction transaction= Objects.requireNonNull(fragment.getActivity()).getSupportFragmentManager().beginTransaction();

                // Kept when nextPage is empty, the text "null", or matches none of the tags below.
                Fragment switchFragment = new VmsHomeFragment();

                //set return home page according to vms settings
                if (!TextUtils.isEmpty(fragment.nextPage) && !fragment.nextPage.equalsIgnoreCase("null")) {
                    if (fragment.nextPage.equalsIgnoreCase(FaceRecognitionFragment.TAG)) {
                        switchFragment = new FaceRecognitionFragment();
                    } else if (fragment.nextPage.equalsIgnoreCase(FaceScanFragment.TAG)) {
                        switchFragment = new FaceScanFragment();
                    } else if (fragment.nextPage.equalsIgnoreCase(ScannerFragment.logTag)) {
                        // With returnHomeEnabled set, a scanner nextPage keeps the home page
                        // chosen above.
                        if (!CommonUtils.returnHomeEnabled)
                            switchFragment = new ScannerFragment();
                    } else if (fragment.nextPage.equalsIgnoreCase(PasscodeFragment.TAG)) {
                        switchFragment = new PasscodeFragment();
                    } else if (fragment.nextPage.equalsIgnoreCase(VisitorScannerFragment.TAG)) {
                        switchFragment = new VisitorScannerFragment();
                    }
                }

                transaction.replace(R.id.fragment_container, switchFragment, null);
                // Unlike commit, this does not throw when the activity has already saved its
                // state.
                transaction.commitAllowingStateLoss();
            }

        } catch (Exception e) {
            // A failure is only logged; the timer is already cancelled and cleared, so nothing
            // retries the navigation.
            Log.d(ResultCheckInFragment.TAG, "error: " + e);
        }
    }

    @Override
    public void onTick(long millisUntilFinished) {
        // Integer division drops the remainder, so 4999 ms left shows " 4 . . .".
        fragment.countdownText.setText( " " + millisUntilFinished / 1000 + " . . .");
    }
}
