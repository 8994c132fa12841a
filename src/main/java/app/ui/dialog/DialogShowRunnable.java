/*
 * Turns the prepared builder into the ResultDialog's dialog and shows it with the sliding
 * animation and a white window background, unless the owning activity is gone or finishing.
 */
package app.ui.dialog;

import android.app.AlertDialog;

import com.ixririx.qfmaster.R;
import com.ixririx.qfmaster.platformTA.taUtils.ResultDialog;

/**
 * Builds and shows the TA result dialog on the main thread (TA twin of app.dialog.DialogShowTask).
 */
public class DialogShowRunnable implements Runnable {

    public final ResultDialog dialog;
    public final AlertDialog.Builder builder;

    public DialogShowRunnable(ResultDialog dialog, AlertDialog.Builder builder) {
        this.dialog = dialog;
        this.builder = builder;
    }

    @Override
    public void run() {
        if (dialog.activity == null || dialog.activity.isFinishing()) {
            // Clearing the open flag here keeps a result that will never appear from holding back
            // the next one.
            ResultDialog.isDialogOpened = false;
            return;
        }
        dialog.dialog = builder.create();
        dialog.dialog.getWindow().getAttributes().windowAnimations = R.style.SlidingDialogAnimation;
        dialog.dialog.show();
        dialog.dialog.getWindow().setBackgroundDrawableResource(R.color.full_white);
    }
}
