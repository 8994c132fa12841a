package app.home;

import android.annotation.SuppressLint;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.util.Log;

import androidx.fragment.app.Fragment;

import com.ixririx.qfmaster.R;

import app.alerts.CommonUtils;
import b.k.d.FragmentTransaction;

import java.util.Objects;

/**
 * Shows the remaining seconds on the result screen. When finished, it clears the back stack and
 * adds the screen named by fromFragment.
 */
public class FragmentCloseTimer extends CountDownTimer
{
    public final InbResultFragment resultFragment;

    @Override
    @SuppressLint("ResourceType")
    public void onFinish()
    {
        try
        {
            InbResultFragment.popToFirstEntry(resultFragment);
            Fragment fragment;

            FragmentTransaction fragmentTransaction = Objects.requireNonNull(resultFragment.h()).j().a();
            // An empty, null, literal "null" or unknown tag falls back to HomeFragment.
            if (!TextUtils.isEmpty(resultFragment.fromFragment) && !resultFragment.fromFragment.equalsIgnoreCase("null"))
            {
                if (resultFragment.fromFragment.equalsIgnoreCase(HorusScannerFragment.TAG))
                {
                    // When coming from the Horus scanner, returnHomeEnabled picks home over the
                    // scanner.
                    if (!CommonUtils.returnHomeEnabled)
                    {
                        fragment = new HorusScannerFragment();

                    } else
                    {
                        fragment = new HomeFragment();
                    }
                } else if (resultFragment.fromFragment.equalsIgnoreCase(ConfigFragment.fragmentTag))
                {
                    fragment = new ConfigFragment();
                } else if (resultFragment.fromFragment.equalsIgnoreCase(ScannerFragment.TAG))
                {
                    fragment = new ScannerFragment();
                } else
                {
                    fragment = new HomeFragment();
                }
            } else
            {
                fragment = new HomeFragment();
            }
            fragmentTransaction.a(R.id.fragment_container, fragment, null);
            fragmentTransaction.a();
        } catch (Exception e)
        {
            // Any failure, including a null h(), is only logged.
            Log.e(InbResultFragment.TAG, "error: " + e.getMessage());
        }
    }

    @Override
    public void onTick(long millisUntilFinished)
    {
        // Integer division truncates, so 4999 ms shows " 4 . . .".
        resultFragment.closeCountdownText.setText(new StringBuilder(" ").append(millisUntilFinished / 1000).append(" . . .").toString());
    }

    public FragmentCloseTimer(InbResultFragment resultFragment , long millisInFuture, long countDownInterval)
    {
        super(millisInFuture, countDownInterval);
        this.resultFragment = resultFragment;
    }
}
