/*
 * Builds and shows one-button alert dialogs for scan check-in results, all on the shared
 * common_alert_dialog_one_button layout with a transparent window, an icon, a message and an OK
 * button. Pressing OK dismisses the dialog, clears the ResultDialog singleton's showing flag, runs
 * the caller's DismissCallback when one is given, and cancels the timer that would otherwise press
 * OK after five seconds; showRestartDevice is the only one without that timer. The methods that
 * take a ScannerFragment mark its scan as in progress when the dialog appears, and they share the
 * static callbackPending flag so that the callback runs at most once between shows. The other
 * methods call back on every press. Methods that post through runOnUiThread may be called from any
 * thread, but the rest must run on a thread with a Looper.
 */
package app.alerts;

import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.text.Html;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixririx.qfmaster.R;
import com.ixririx.qfmaster.platformAccess.accessUtils.ResultDialog;

import common.PrefsUtils;
import app.scanner.screen.ScannerFragment;

/**
 * callbackPending is read and written only by the four methods that take a ScannerFragment. Their
 * OK listeners call back only while it is false and then set it, and each of their shows clears
 * it. For example, if two such dialogs are shown back to back, the flag is false; pressing OK on
 * the first runs its callback and sets the flag, so pressing OK on the second runs no callback.
 */
public class CheckInDialogs {

    // Set once the dismiss callback has fired; reset whenever a new dialog is shown.
    public static boolean callbackPending = false;

    /**
     * Invoked from the OK button's click listener on the dialog's thread, after the dismiss call
     * and after the ResultDialog flag is cleared. The five-second auto-press reaches it the same
     * way as a tap.
     */
    public interface DismissCallback {
        void onDismissed();
    }

    /**
     * Shows the early check-in refusal with the alert icon and a bold title above a message whose
     * [n] placeholder is filled from early_limit. Nothing is posted to another thread, and new
     * Handler() binds to the calling thread's Looper, so callers must already be on such a thread,
     * normally the UI thread. fragment must be non-null because its scanInProgress is set once the
     * dialog shows.
     */
    public static void showEarlyCheckIn(Activity activity, int early_limit, DismissCallback callback, ScannerFragment fragment) {
        int limit;
        Dialog dialog = new Dialog(activity);
        if (dialog.getWindow() != null) {
            // getWindow can return null, hence the check before replacing the default window
            // background with a transparent one.
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }
        // The dialog and the one-button layout are handed to inflateView, and its result is used
        // as the icon view. The message and button lookups below depend on that layout having been
        // set on this dialog by this call.
        ImageView icon_iv = (ImageView) PrefsUtils.inflateView(dialog, R.layout.common_alert_dialog_one_button, false, R.id.dialog_icon);
        TextView msg_tv = (TextView) dialog.findViewById(R.id.tv_dialog_message);
        Button ok_btn = (Button) dialog.findViewById(R.id.dialog_button);
        // The handler runs the auto-press on the thread that created it, which is the same thread
        // that shows the dialog and handles taps.
        android.os.Handler handler = new android.os.Handler();
        // Press the button automatically after five seconds.
        final Runnable r = new Runnable() {
            public void run() {
                ok_btn.performClick();
            }
        };
        // If the timer fires first, performClick runs the very listener a tap would, so the
        // dismissal, flag handling and callback are identical either way.
        handler.postDelayed(r, 5000);
        icon_iv.setImageDrawable(activity.getDrawable(R.drawable.icn_alert));
        // Integer division by 60 gives the number that goes into [n]. For example, 300 gives 5, 90
        // gives 1, and any value from 1 to 59 gives 0. Only exactly 0 is replaced with 1.
        if (early_limit != 0) {
            limit = early_limit / 60;
        } else {
            limit = 1;
        }
        // The title string is wrapped in <b> tags and followed by two <br/> breaks before the
        // early check-in text, and Html.fromHtml turns this markup into styled text. The result is
        // a bold title set a blank line above the message.
        msg_tv.setText(Html.fromHtml(PrefsUtils.newBuilder("<b>").append(((Activity) activity).getResources().getString(R.string.txt_unable_to_check_in)).append("</b><br/><br/>").append(activity.getResources().getString(R.string.txt_early_check_in).replace("[n]", String.valueOf(limit))).toString()));
        ok_btn.setText(activity.getString(android.R.string.ok));
        ok_btn.setOnClickListener(view -> {
            dialog.dismiss();
            // The ResultDialog flag is cleared before the callback runs, so the callback already
            // sees it as false.
            ResultDialog.getInstance().setShowing(false);
            // The gate keeps this callback from running when another fragment-bound dialog's OK
            // has already fired it since the last show.
            if (callback != null && !callbackPending) {
                callbackPending = true;
                callback.onDismissed();
            }
            // After a manual tap, removing the runnable stops the timer from pressing this
            // dismissed dialog's button five seconds later and running the listener again. After
            // an auto-press, the runnable has already run and this has no effect.
            handler.removeCallbacks(r);
        });
        // A freshly built dialog is not yet showing, so show, the scanInProgress mark and the flag
        // reset all happen on each call. None of the code here sets scanInProgress back to false.
        if (!dialog.isShowing()) {
            dialog.show();
            fragment.scanInProgress = true;
            // The flag is reset after show but before any tap or auto-press can reach the
            // listener, because both arrive later on this thread's Looper.
            callbackPending = false;
        }
    }

    /**
     * Builds the same dialog and [n] value as showEarlyCheckIn, but the argument order differs
     * (callback before early_limit) and there is no fragment. All the work is posted through
     * runOnUiThread: when called off the UI thread, this returns before the dialog exists, and
     * when called on it, the dialog is built immediately.
     */
    public static void showEarlyCheckInOnUiThread(Activity activity, DismissCallback callback, int early_limit) {
        activity.runOnUiThread(() -> {
            int limit;
            Dialog dialog = new Dialog(activity);
            if (dialog.getWindow() != null) {
                dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            }
            ImageView icon_iv = (ImageView) PrefsUtils.inflateView(dialog, R.layout.common_alert_dialog_one_button, false, R.id.dialog_icon);
            TextView msg_tv = (TextView) dialog.findViewById(R.id.tv_dialog_message);
            Button ok_btn = (Button) dialog.findViewById(R.id.dialog_button);
            Handler handler = new Handler();
            Runnable r = new Runnable() {
                public void run() {
                    ok_btn.performClick();
                }
            };
            handler.postDelayed(r, 5000);
            icon_iv.setImageDrawable(activity.getDrawable(R.drawable.icn_alert));
            if (early_limit != 0) {
                limit = early_limit / 60;
            } else {
                limit = 1;
            }
            msg_tv.setText(Html.fromHtml(PrefsUtils.newBuilder("<b>").append(((Activity) activity).getResources().getString(R.string.txt_unable_to_check_in)).append("</b><br/><br/>").append(activity.getResources().getString(R.string.txt_early_check_in).replace("[n]", String.valueOf(limit))).toString()));
            ok_btn.setText(activity.getString(android.R.string.ok));
            ok_btn.setOnClickListener(view -> {
                dialog.dismiss();
                ResultDialog.getInstance().setShowing(false);
                // This variant never reads or writes callbackPending, so every press that reaches
                // the listener calls back.
                if (callback != null) {
                    callback.onDismissed();
                }
                handler.removeCallbacks(r);
            });
            if (!dialog.isShowing()) {
                dialog.show();
            }
        });
    }

    /**
     * Shows the decline icon with the already-checked-out message. It runs on the calling thread
     * like showEarlyCheckIn, gates its callback through callbackPending, and marks fragment's scan
     * as in progress.
     */
    public static void showAlreadyCheckedOut(Activity activity, DismissCallback callback, ScannerFragment fragment) {
        Dialog dialog = new Dialog(activity);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }
        ImageView icon_iv = (ImageView) PrefsUtils.inflateView(dialog, R.layout.common_alert_dialog_one_button, false, R.id.dialog_icon);
        TextView msg_tv = (TextView) dialog.findViewById(R.id.tv_dialog_message);
        Button ok_btn = (Button) dialog.findViewById(R.id.dialog_button);
        icon_iv.setImageDrawable(activity.getDrawable(R.drawable.icn_decline1));
        msg_tv.setText(activity.getString(R.string.already_checked_out));
        ok_btn.setText(activity.getString(android.R.string.ok));
        android.os.Handler handler = new android.os.Handler();
        final Runnable r = new Runnable() {
            public void run() {
                ok_btn.performClick();
            }
        };
        // Posting the timer before the listener is attached is fine, because the runnable can only
        // run on this thread's Looper after this method returns, by which time the listener is in
        // place.
        handler.postDelayed(r, 5000);
        ok_btn.setOnClickListener(view -> {
            dialog.dismiss();
            ResultDialog.getInstance().setShowing(false);
            if (callback != null && !callbackPending) {
                callbackPending = true;
                callback.onDismissed();
            }
            handler.removeCallbacks(r);
        });
        if (!dialog.isShowing()) {
            dialog.show();
            fragment.scanInProgress = true;
            callbackPending = false;
        }
    }

    /**
     * Identical to showAlreadyCheckedOut except for the not-yet-checked-in message. It runs on the
     * calling thread, uses the shared gate and marks the fragment.
     */
    public static void showNotYetCheckIn(Activity activity, DismissCallback callback, ScannerFragment fragment) {
        Dialog dialog = new Dialog(activity);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }
        ImageView icon_iv = (ImageView) PrefsUtils.inflateView(dialog, R.layout.common_alert_dialog_one_button, false, R.id.dialog_icon);
        TextView msg_tv = (TextView) dialog.findViewById(R.id.tv_dialog_message);
        Button ok_btn = (Button) dialog.findViewById(R.id.dialog_button);
        icon_iv.setImageDrawable(activity.getDrawable(R.drawable.icn_decline1));
        msg_tv.setText(activity.getString(R.string.not_yet_check_in));
        ok_btn.setText(activity.getString(android.R.string.ok));
        android.os.Handler handler = new android.os.Handler();
        final Runnable r = new Runnable() {
            public void run() {
                ok_btn.performClick();
            }
        };
        handler.postDelayed(r, 5000);
        ok_btn.setOnClickListener(view -> {
            dialog.dismiss();
            ResultDialog.getInstance().setShowing(false);
            if (callback != null && !callbackPending) {
                callbackPending = true;
                callback.onDismissed();
            }
            handler.removeCallbacks(r);
        });
        if (!dialog.isShowing()) {
            dialog.show();
            fragment.scanInProgress = true;
            callbackPending = false;
        }
    }

    /**
     * Shows the invalid-result message with the fragment flag and the callbackPending gate, but
     * everything is posted through runOnUiThread. When it is called off the UI thread,
     * scanInProgress and the flag reset change only after the post runs, not by the time this
     * method returns.
     */
    public static void showInvalidResultForState(Activity activity, DismissCallback callback, ScannerFragment fragment) {
        activity.runOnUiThread(() -> {
            Dialog dialog = new Dialog(activity);
            if (dialog.getWindow() != null) {
                dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            }
            ImageView icon_iv = (ImageView) PrefsUtils.inflateView(dialog, R.layout.common_alert_dialog_one_button, false, R.id.dialog_icon);
            TextView msg_tv = (TextView) dialog.findViewById(R.id.tv_dialog_message);
            Button ok_btn = (Button) dialog.findViewById(R.id.dialog_button);
            icon_iv.setImageDrawable(activity.getDrawable(R.drawable.icn_decline1));
            msg_tv.setText(activity.getString(R.string.desc_result_invalid));
            ok_btn.setText(activity.getString(android.R.string.ok));
            android.os.Handler handler = new android.os.Handler();
            final Runnable r = new Runnable() {
                public void run() {
                    ok_btn.performClick();
                }
            };
            handler.postDelayed(r, 5000);
            ok_btn.setOnClickListener(view -> {
                dialog.dismiss();
                ResultDialog.getInstance().setShowing(false);
                if (callback != null && !callbackPending) {
                    callbackPending = true;
                    callback.onDismissed();
                }
                handler.removeCallbacks(r);
            });
            if (!dialog.isShowing()) {
                dialog.show();
                // The fragment is touched on the UI thread here, unlike in the non-posting
                // variants, where it is touched on the caller's thread.
                fragment.scanInProgress = true;
                callbackPending = false;
            }
        });
    }

    /**
     * A posted, ungated variant of showAlreadyCheckedOut. It takes no fragment, never changes
     * scanInProgress, and calls back on every press.
     */
    public static void showAlreadyCheckedOutOnUiThread(Activity activity, DismissCallback callback) {
        activity.runOnUiThread(() -> {
            Dialog dialog = new Dialog(activity);
            if (dialog.getWindow() != null) {
                dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            }
            ImageView icon_iv = (ImageView) PrefsUtils.inflateView(dialog, R.layout.common_alert_dialog_one_button, false, R.id.dialog_icon);
            TextView msg_tv = (TextView) dialog.findViewById(R.id.tv_dialog_message);
            Button ok_btn = (Button) dialog.findViewById(R.id.dialog_button);
            icon_iv.setImageDrawable(activity.getDrawable(R.drawable.icn_decline1));
            msg_tv.setText(activity.getString(R.string.already_checked_out));
            ok_btn.setText(activity.getString(android.R.string.ok));
            Handler handler = new Handler();
            Runnable r = new Runnable() {
                public void run() {
                    ok_btn.performClick();
                }
            };
            handler.postDelayed(r, 5000);
            ok_btn.setOnClickListener(view -> {
                dialog.dismiss();
                ResultDialog.getInstance().setShowing(false);
                if (callback != null) {
                    callback.onDismissed();
                }
                handler.removeCallbacks(r);
            });
            if (!dialog.isShowing()) {
                dialog.show();
            }
        });
    }

    /**
     * The posted, ungated invalid-result dialog. It has the same message as
     * showInvalidResultForState but no fragment and no callbackPending check.
     */
    public static void showInvalidResult(Activity activity, DismissCallback callback) {
        activity.runOnUiThread(() -> {
            Dialog dialog = new Dialog(activity);
            if (dialog.getWindow() != null) {
                dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            }
            ImageView icon_iv = (ImageView) PrefsUtils.inflateView(dialog, R.layout.common_alert_dialog_one_button, false, R.id.dialog_icon);
            TextView msg_tv = (TextView) dialog.findViewById(R.id.tv_dialog_message);
            Button ok_btn = (Button) dialog.findViewById(R.id.dialog_button);
            icon_iv.setImageDrawable(activity.getDrawable(R.drawable.icn_decline1));
            msg_tv.setText(activity.getString(R.string.desc_result_invalid));
            ok_btn.setText(activity.getString(android.R.string.ok));
            android.os.Handler handler = new android.os.Handler();
            final Runnable r = new Runnable() {
                public void run() {
                    ok_btn.performClick();
                }
            };
            handler.postDelayed(r, 5000);
            ok_btn.setOnClickListener(view -> {
                dialog.dismiss();
                ResultDialog.getInstance().setShowing(false);
                if (callback != null) {
                    callback.onDismissed();
                }
                handler.removeCallbacks(r);
            });
            if (!dialog.isShowing()) {
                dialog.show();
            }
        });
    }

    /**
     * The posted, ungated dialog for a rejected face, using the decline icon and the
     * desc_face_invalid text.
     */
    public static void showFaceInvalid(Activity activity, DismissCallback callback) {
        activity.runOnUiThread(() -> {
            Dialog dialog = new Dialog(activity);
            if (dialog.getWindow() != null) {
                dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            }
            ImageView icon_iv = (ImageView) PrefsUtils.inflateView(dialog, R.layout.common_alert_dialog_one_button, false, R.id.dialog_icon);
            TextView msg_tv = (TextView) dialog.findViewById(R.id.tv_dialog_message);
            Button ok_btn = (Button) dialog.findViewById(R.id.dialog_button);
            icon_iv.setImageDrawable(activity.getDrawable(R.drawable.icn_decline1));
            msg_tv.setText(activity.getString(R.string.desc_face_invalid));
            ok_btn.setText(activity.getString(android.R.string.ok));
            android.os.Handler handler = new android.os.Handler();
            final Runnable r = new Runnable() {
                public void run() {
                    ok_btn.performClick();
                }
            };
            handler.postDelayed(r, 5000);
            ok_btn.setOnClickListener(view -> {
                dialog.dismiss();
                ResultDialog.getInstance().setShowing(false);
                if (callback != null) {
                    callback.onDismissed();
                }
                handler.removeCallbacks(r);
            });
            if (!dialog.isShowing()) {
                dialog.show();
            }
        });
    }

    /**
     * A posted, ungated variant of showNotYetCheckIn that takes no fragment.
     */
    public static void showNotYetCheckInOnUiThread(Activity activity, DismissCallback callback) {
        activity.runOnUiThread(() -> {
            Dialog dialog = new Dialog(activity);
            if (dialog.getWindow() != null) {
                dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            }
            ImageView icon_iv = (ImageView) PrefsUtils.inflateView(dialog, R.layout.common_alert_dialog_one_button, false, R.id.dialog_icon);
            TextView msg_tv = (TextView) dialog.findViewById(R.id.tv_dialog_message);
            Button ok_btn = (Button) dialog.findViewById(R.id.dialog_button);
            icon_iv.setImageDrawable(activity.getDrawable(R.drawable.icn_decline1));
            msg_tv.setText(activity.getString(R.string.not_yet_check_in));
            ok_btn.setText(activity.getString(android.R.string.ok));
            android.os.Handler handler = new android.os.Handler();
            final Runnable r = new Runnable() {
                public void run() {
                    ok_btn.performClick();
                }
            };
            handler.postDelayed(r, 5000);
            ok_btn.setOnClickListener(view -> {
                dialog.dismiss();
                ResultDialog.getInstance().setShowing(false);
                if (callback != null) {
                    callback.onDismissed();
                }
                handler.removeCallbacks(r);
            });
            if (!dialog.isShowing()) {
                dialog.show();
            }
        });
    }

    /**
     * Shows the restart-device message through runOnUiThread. Unlike the other dialogs, it posts
     * no auto-press timer, so it stays up until OK is tapped.
     */
    public static void showRestartDevice(Activity activity, DismissCallback callback) {
        activity.runOnUiThread(() -> {
            Dialog dialog = new Dialog(activity);
            if (dialog.getWindow() != null) {
                dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            }
            ImageView icon_iv = (ImageView) PrefsUtils.inflateView(dialog, R.layout.common_alert_dialog_one_button, false, R.id.dialog_icon);
            TextView msg_tv = (TextView) dialog.findViewById(R.id.tv_dialog_message);
            Button ok_btn = (Button) dialog.findViewById(R.id.dialog_button);
            icon_iv.setImageDrawable(activity.getDrawable(R.drawable.icn_decline1));
            msg_tv.setText(activity.getString(R.string.desc_restart_device));
            ok_btn.setText(activity.getString(android.R.string.ok));
            // Without a timer, only a tap reaches this listener and there is nothing to cancel.
            // The callback is ungated, so it runs on each tap that arrives.
            ok_btn.setOnClickListener(view -> {
                dialog.dismiss();
                ResultDialog.getInstance().setShowing(false);
                if (callback != null) {
                    callback.onDismissed();
                }
            });
            if (!dialog.isShowing()) {
                dialog.show();
            }
        });
    }
}
