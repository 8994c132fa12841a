/*
 * Drives the check-in result countdown: each tick writes the whole seconds left into the owner's
 * countdown text. Finishing empties the back stack and adds a new screen picked from owner.extra.
 * onFinish can be reached from the timer itself and from the fragment's onPause and onDestroy, so
 * the finished flag lets only the first call navigate.
 */
package app.checkin.result;

import android.annotation.SuppressLint;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.util.Log;

import androidx.fragment.app.Fragment;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.ixririx.qfmaster.R;

import app.alerts.CommonUtils;

public class ResultCountdownTimer extends CountDownTimer {

    public final CheckInResultFragment owner;
    /** Set by the first onFinish, so the return screen is added only once. */
    public boolean finished;

    public ResultCountdownTimer(CheckInResultFragment owner, long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);

        this.owner = owner;
    }

    @SuppressLint("ResourceType")
    @Override
    public void onFinish() {
        if (finished) return;
        finished = true;
        try {
            // The back stack is emptied first, so the new screen is added over a cleared stack.
            CheckInResultFragment.returnHome(owner);
            if (owner.getActivity() != null) {
                FragmentManager fm = owner.requireActivity().getSupportFragmentManager();

                FragmentTransaction fragmentTransaction = fm.beginTransaction();

                Fragment fragment = new HomeFragment();

                // Go back to the screen the check-in started from
                if (!TextUtils.isEmpty(owner.extra) && !owner.extra.equalsIgnoreCase("null")){
                    // Matches case-insensitively against each screen's TAG; no match gives
                    // HomeFragment.
                    if(owner.extra.equalsIgnoreCase(FaceScanFragment.TAG)){
                        fragment = new FaceScanFragment();
                    }
                    else if(owner.extra.equalsIgnoreCase(FaceScanFragment.TAG)){
                        fragment = new FaceScanFragment();
                    }
                    else if(owner.extra.equalsIgnoreCase(ScannerFragment.TAG)){
                        // With returnHomeEnabled set, a scanner origin also goes home.
                        if(!CommonUtils.returnHomeEnabled)
                            fragment = new ScannerFragment();
                        else
                            fragment = new HomeFragment();
                    }
                    else if(owner.extra.equalsIgnoreCase(PasswordFragment.TAG)){
                        fragment = new PasswordFragment();
                    }
                    else{
                        fragment = new HomeFragment();
                    }
                }
                fragmentTransaction.add(R.id.fragment_container, fragment, null);

                // Allowing state loss lets the commit go through after the activity has saved its
                // state, which can be the case when onFinish comes from onPause or onDestroy.
                fragmentTransaction.commitAllowingStateLoss();
            }

        } catch (Exception e) {
            Log.d(CheckInResultFragment.TAG,"error: " + e.getMessage());
        }
    }

    @Override
    public void onTick(long millisUntilFinished) {
        // Integer division truncates, so 3,700 ms left shows " 3 . . .".
        owner.countdownText.setText(" "+millisUntilFinished / 1000+" . . .");
    }
}
