package app.ui.dialog;

import android.os.CountDownTimer;

import com.ixririx.qfmaster.platformTA.taUtils.ResultDialog;

/**
 * Closes the TA QR result dialog (statuses 1 and 4) about 2 s after it is shown, as
 * DismissCountdown does.
 */
public class DismissCountdownAlt implements Runnable {

    public final ResultDialog dialog;

    public DismissCountdownAlt(ResultDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void run() {
        new CountDownTimer(2000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                DismissCountdown.dismiss(dialog);
            }
        }.start();
    }
}
