/*
 * Builds the dialog from the stored builder, keeps it on the ResultDialog, and shows it with a
 * sliding animation and a white background.
 */
package app.dialog;

import android.app.AlertDialog;

import com.ixririx.qfmaster.R;
import com.ixririx.qfmaster.platformAccess.accessUtils.ResultDialog;

public class DialogShowTask implements Runnable {

    public final ResultDialog dialog;
    public final AlertDialog.Builder builder;

    public DialogShowTask(ResultDialog dialog, AlertDialog.Builder builder) {
        this.dialog = dialog;
        this.builder = builder;
    }

    @Override
    public void run() {
        dialog.alertDialog = builder.create();

        // The animation style must be set before show to apply to the opening transition.
        dialog.alertDialog.getWindow().getAttributes().windowAnimations = R.style.SlidingDialogAnimation;
        dialog.alertDialog.show();
        dialog.alertDialog.getWindow().setBackgroundDrawableResource(R.color.full_white);
    }
}
