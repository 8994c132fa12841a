package app.ui.dialog;

import android.os.CountDownTimer;

import com.ixririx.qfmaster.platformTA.taUtils.ResultDialog;

/**
 * Closes the TA result dialog about 2 s after it is shown: stops the sound, dismisses the dialog
 * while its activity is alive and lets the next result open.
 */
public class DismissCountdown implements Runnable {

    public final ResultDialog dialog;

    public DismissCountdown(ResultDialog dialog) {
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
                dismiss(dialog);
            }
        }.start();
    }

    public static void dismiss(ResultDialog dialog) {
        try {
            dialog.stopMediaPlayer();
            if (dialog.activity != null && !dialog.activity.isDestroyed() && dialog.dialog != null) {
                dialog.dialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        ResultDialog.isDialogOpened = false;
    }
}
