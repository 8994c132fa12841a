/*
 * Counts down on the result screen, writing the whole seconds left into its countdown text on each
 * tick. On finish it pops the back stack to its first entry and adds a new screen, chosen from the
 * result screen's fromFragment. The finished flag lets the finish step run at most once per timer,
 * because the result screen also calls onFinish directly when it is paused or destroyed.
 */
package app.home;

import android.annotation.SuppressLint;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.util.Log;

import androidx.fragment.app.Fragment;

import com.ixririx.qfmaster.R;

import app.alerts.CommonUtils;
import androidx.fragment.app.FragmentTransaction;

import java.util.Objects;

public class FragmentCloseTimer extends CountDownTimer
{
    public final InbResultFragment resultFragment;
    /** Set by the first onFinish, so the return screen is added only once. */
    public boolean finished;

    @Override
    @SuppressLint("ResourceType")
    public void onFinish()
    {
        if (finished) return;
        finished = true;
        try
        {
            InbResultFragment.popToFirstEntry(resultFragment);
            Fragment fragment;

            FragmentTransaction fragmentTransaction = Objects.requireNonNull(resultFragment.getActivity()).getSupportFragmentManager().beginTransaction();
            // A null or empty fromFragment, or the literal text null, falls through to
            // HomeFragment; every match ignores case.
            if (!TextUtils.isEmpty(resultFragment.fromFragment) && !resultFragment.fromFragment.equalsIgnoreCase("null"))
            {
                if (resultFragment.fromFragment.equalsIgnoreCase(HorusScannerFragment.TAG))
                {
                    // Going back to the scanner depends on the static
                    // CommonUtils.returnHomeEnabled; when it is true, HomeFragment opens instead.
                    if (!CommonUtils.returnHomeEnabled)
                    {
                        fragment = new HorusScannerFragment();

                    } else
                    {
                        fragment = new HomeFragment();
                    }
                } else if (resultFragment.fromFragment.equalsIgnoreCase(CheckInPasswordFragment.fragmentTag))
                {
                    fragment = new CheckInPasswordFragment();
                } else
                {
                    fragment = new HomeFragment();
                }
            } else
            {
                fragment = new HomeFragment();
            }
            // The new screen is added over the container after the back stack pop, with a null
            // tag, and the transaction is committed at once.
            fragmentTransaction.add(R.id.fragment_container, fragment, null);
            fragmentTransaction.commit();
        } catch (Exception e)
        {
            // Any failure, including a null getActivity(), is only logged.
            Log.e(InbResultFragment.TAG, "error: " + e.getMessage());
        }
    }

    @Override
    public void onTick(long millisUntilFinished)
    {
        // Integer division drops the fraction, so 2999 ms left shows " 2 . . ." and the last ticks
        // can show 0.
        resultFragment.closeCountdownText.setText(new StringBuilder(" ").append(millisUntilFinished / 1000).append(" . . .").toString());
    }

    public FragmentCloseTimer(InbResultFragment resultFragment , long millisInFuture, long countDownInterval)
    {
        super(millisInFuture, countDownInterval);
        this.resultFragment = resultFragment;
    }
}
