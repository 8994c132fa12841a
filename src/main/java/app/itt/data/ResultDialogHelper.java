/*
 * Shows three one-button alert dialogs on the UI thread, each with a decline icon and a message
 * string. Pressing OK dismisses the dialog, clears ResultDialog's showing flag and calls the
 * optional DialogCallback. The two invalid-result dialogs press their own OK button after 5000 ms
 * through a Handler, and a manual press cancels that pending runnable. The restart dialog waits
 * for the user. The static callbackRunning flag is used only by the template dialog to limit its
 * callback.
 */
package app.itt.data;

import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixririx.qfmaster.R;
import com.ixririx.qfmaster.platformAccess.accessUtils.ResultDialog;

import common.PrefsUtils;
import app.checkin.result.ScannerFragment;

public class ResultDialogHelper {
    /**
     * Static, so it is shared by every dialog shown through this class. It is cleared when a
     * template dialog is shown and set when that dialog's callback is dispatched.
     */
    public static boolean callbackRunning = false;

    public static void showInvalidTemplateDialog(final Activity activity, final DialogCallback callback, final ScannerFragment fragment) {
        activity.runOnUiThread(() -> {
            final Dialog dialog = new Dialog(activity);
            Window window = dialog.getWindow();
            if (window != null) {
                window.setBackgroundDrawableResource(android.R.color.transparent);
            }
            ImageView icon = (ImageView) PrefsUtils.setUpDialog(dialog, R.layout.common_alert_dialog_one_button, false, R.id.dialog_icon);
            TextView desc = dialog.findViewById(R.id.tv_dialog_message);
            Button buttonOk = dialog.findViewById(R.id.dialog_button);

            icon.setImageDrawable(activity.getDrawable(R.drawable.icn_decline1));
            desc.setText(activity.getString(R.string.desc_result_invalid_itt));
            buttonOk.setText(activity.getString(android.R.string.ok));

            // The no-argument Handler binds to the current thread's Looper; inside runOnUiThread
            // that is the main thread, so the delayed click runs where view calls are allowed.
            final Handler handler = new Handler();
            final Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    buttonOk.performClick();
                }
            };
            // The countdown starts before the dialog is shown, so the 5000 ms is measured from
            // setup.
            handler.postDelayed(runnable, 5000);

            // Setting callbackRunning before calling onDismissed means a second click before the
            // next showing skips the callback.
            buttonOk.setOnClickListener((View v) -> {
                dialog.dismiss();
                ResultDialog.getInstance().setShowing(false);

                if(callback != null) {
                    if(!callbackRunning) {
                        callbackRunning = true;
                        callback.onDismissed();
                    }
                }

                // Cancels the auto-click when the user presses OK first; when the timer itself
                // triggered the click, the runnable has already run.
                handler.removeCallbacks(runnable);
            });

            if(!dialog.isShowing()) {
                dialog.show();
                // Marks the scanner fragment as busy while the dialog is up; nothing in this class
                // clears isBusy.
                fragment.isBusy = true;
                callbackRunning = false;
            }
        });
    }

    /**
     * Has the same layout and 5000 ms auto-dismiss as the template dialog, but no callbackRunning
     * guard and no fragment, so onDismissed runs on every click.
     */
    public static void showInvalidFaceDialog(final Activity activity, final DialogCallback callback) {
        activity.runOnUiThread(() -> {
            Dialog dialog = new Dialog(activity);
            Window window = dialog.getWindow();
            if (window != null) {
                window.setBackgroundDrawableResource(android.R.color.transparent);
            }
            ImageView icon = (ImageView) PrefsUtils.setUpDialog(dialog, R.layout.common_alert_dialog_one_button, false, R.id.dialog_icon);
            TextView desc = dialog.findViewById(R.id.tv_dialog_message);
            Button buttonOk = dialog.findViewById(R.id.dialog_button);

            icon.setImageDrawable(activity.getDrawable(R.drawable.icn_decline1));
            desc.setText(activity.getString(R.string.desc_itt_face_invalid));
            buttonOk.setText(activity.getString(android.R.string.ok));

            final Handler handler = new Handler();
            final Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    buttonOk.performClick();
                }
            };
            handler.postDelayed(runnable, 5000);

            buttonOk.setOnClickListener((View v) -> {
                dialog.dismiss();
                ResultDialog.getInstance().setShowing(false);

                if(callback != null) {
                    callback.onDismissed();
                }

                handler.removeCallbacks(runnable);
            });

            if(!dialog.isShowing())
                dialog.show();
        });
    }

    /**
     * Has no timer: the dialog stays open until the user presses OK.
     */
    public static void showRestartDialog(final Activity activity, final DialogCallback callback) {
        activity.runOnUiThread(() -> {
            Dialog dialog = new Dialog(activity);
            Window window = dialog.getWindow();
            if (window != null) {
                window.setBackgroundDrawableResource(android.R.color.transparent);
            }
            ImageView icon = (ImageView) PrefsUtils.setUpDialog(dialog, R.layout.common_alert_dialog_one_button, false, R.id.dialog_icon);
            TextView desc = dialog.findViewById(R.id.tv_dialog_message);
            Button buttonOk = dialog.findViewById(R.id.dialog_button);

            icon.setImageDrawable(activity.getDrawable(R.drawable.icn_decline1));
            desc.setText(activity.getString(R.string.desc_restart_device));
            buttonOk.setText(activity.getString(android.R.string.ok));

            buttonOk.setOnClickListener((View v) -> {
                dialog.dismiss();
                ResultDialog.getInstance().setShowing(false);

                if(callback != null) {
                    callback.onDismissed();
                }
            });

            if(!dialog.isShowing())
                dialog.show();
        });
    }

    /**
     * Called from the OK button's listener after the dialog is dismissed and ResultDialog's flag
     * is reset.
     */
    public interface DialogCallback {
        void onDismissed();
    }
}
