package app.checkin.result;

import android.os.CountDownTimer;
import android.text.TextUtils;
import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.ixririx.qfmaster.R;

import app.alerts.CommonUtils;

/**
 * Countdown of the check-out result screen (the check-out twin of ResultCountdownTimer): shows
 * the seconds left, then clears the back stack and adds the screen the check-out started from
 * (visitorId holds that screen's tag), or HomeFragment.
 */
public class RedirectTimer extends CountDownTimer {

    public final CheckOutResultFragment owner;
    /** Set by the first onFinish, so the return screen is added only once. */
    public boolean finished;

    public RedirectTimer(CheckOutResultFragment owner, long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
        this.owner = owner;
    }

    @Override
    public void onFinish() {
        if (finished) return;
        finished = true;
        try {
            CheckOutResultFragment.returnHome(owner);
            if (owner.getActivity() != null) {
                FragmentTransaction fragmentTransaction = owner.requireActivity().getSupportFragmentManager().beginTransaction();
                Fragment fragment = new HomeFragment();
                String from = owner.visitorId;
                if (!TextUtils.isEmpty(from) && !from.equalsIgnoreCase("null")) {
                    if (from.equalsIgnoreCase(FaceScanFragment.TAG)) {
                        fragment = new FaceScanFragment();
                    } else if (from.equalsIgnoreCase(ScannerFragment.TAG)) {
                        fragment = CommonUtils.returnHomeEnabled ? new HomeFragment() : new ScannerFragment();
                    } else if (from.equalsIgnoreCase(PasswordFragment.TAG)) {
                        fragment = new PasswordFragment();
                    }
                }
                fragmentTransaction.add(R.id.fragment_container, fragment, null);
                fragmentTransaction.commitAllowingStateLoss();
            }
        } catch (Exception e) {
            Log.d(CheckOutResultFragment.TAG, "error: " + e.getMessage());
        }
    }

    @Override
    public void onTick(long millisUntilFinished) {
        owner.countdownText.setText(" " + millisUntilFinished / 1000 + " . . .");
    }
}
