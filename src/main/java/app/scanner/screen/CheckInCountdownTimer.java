/*
 * Counts down the close of CheckOutSelectionFragment and shows the seconds left in its
 * pageCloseCountdownText on each tick. When it finishes, or when the fragment calls onFinish
 * itself, it clears the back stack. It then replaces fragment_container with the screen named by
 * the fragment's visitorName, falling back to VmsHomeFragment.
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

public class CheckInCountdownTimer extends CountDownTimer {

    public final CheckOutSelectionFragment fragment;

    public CheckInCountdownTimer(CheckOutSelectionFragment fragment, long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
        this.fragment = fragment;
    }

    @SuppressLint("ResourceType")
    @Override
    public void onFinish() {
        // Stops the countdown and clears the fragment's field, so the calls from onPause and
        // onDestroy do not run the navigation again.
        cancel();
        fragment.setCountDownTimer(null);
        try {

            // The pop is queued before the replace, so the new screen is committed onto the
            // cleared stack.
            CheckOutSelectionFragment.popBackStack(this.fragment);

            FragmentTransaction transaction = Objects.requireNonNull(fragment.getActivity()).getSupportFragmentManager().beginTransaction();

            Fragment f;

            // visitorName is matched case-insensitively against each screen's tag. An empty value,
            // the literal text "null" or an unknown tag all lead to VmsHomeFragment, and a
            // ScannerFragment tag also goes home when CommonUtils.returnHomeEnabled is set.
            if (!TextUtils.isEmpty(fragment.visitorName) && !fragment.visitorName.equalsIgnoreCase("null")) {
                if (fragment.visitorName.equalsIgnoreCase(FaceRecognitionFragment.TAG)) {
                    f = new FaceRecognitionFragment();
                } else if (fragment.visitorName.equalsIgnoreCase(FaceScanFragment.TAG)) {
                    f = new FaceScanFragment();
                } else if (fragment.visitorName.equalsIgnoreCase(ScannerFragment.logTag)) {
                    if (!CommonUtils.returnHomeEnabled) {
                        f = new ScannerFragment();
                    } else {
                        f = new VmsHomeFragment();
                    }
                } else if (fragment.visitorName.equalsIgnoreCase(PasscodeFragment.TAG)) {
                    f = new PasscodeFragment();
                } else if (fragment.visitorName.equalsIgnoreCase(VisitorScannerFragment.TAG)) {
                    f = new VisitorScannerFragment();
                } else {
                    f = new VmsHomeFragment();
                }
            } else {
                f = new VmsHomeFragment();
            }

            transaction.replace(R.id.fragment_container, f, null);
            // Allowing state loss lets this commit run when onFinish is called from onPause or
            // onDestroy after the activity has saved its state, where commit() would throw.
            transaction.commitAllowingStateLoss();

        } catch (Exception e) {
            // Any failure here, for example requireNonNull throwing for a detached fragment, skips
            // the navigation and is only logged.
            PrefsUtils.logError(e, PrefsUtils.newBuilder("error: "), CheckOutSelectionFragment.canonicalName);
        }
    }

    @Override
    public void onTick(long millisUntilFinished) {
        // Integer division truncates, so 4980 ms left shows as 4.
        fragment.pageCloseCountdownText.setText(PrefsUtils.newBuilder(" ").append(millisUntilFinished / 1000).append(" . . .").toString());
    }
}
