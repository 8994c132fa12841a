package com.kinda.alert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** The KAlertDialog stand-in shows its texts and buttons and calls the click listeners. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class KAlertDialogStandInTest {

    static void collect(View view, List<View> out) {
        out.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    static Button button(KAlertDialog dialog, String text) {
        List<View> views = new ArrayList<>();
        collect(dialog.getWindow().getDecorView(), views);
        for (View v : views) {
            if (v instanceof Button && ((Button) v).getText().toString().equals(text) && v.getVisibility() == View.VISIBLE) {
                return (Button) v;
            }
        }
        throw new AssertionError("no visible button " + text);
    }

    static boolean showsText(KAlertDialog dialog, String text) {
        List<View> views = new ArrayList<>();
        collect(dialog.getWindow().getDecorView(), views);
        for (View v : views) {
            if (v instanceof TextView && !(v instanceof Button) && v.getVisibility() == View.VISIBLE
                    && ((TextView) v).getText().toString().equals(text)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void warningDialogWithConfirmAndCancel() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<String> clicks = new ArrayList<>();
        KAlertDialog dialog = new KAlertDialog(activity, KAlertDialog.WARNING_TYPE)
                .setTitleText("Log out?")
                .setContentText("Local data is cleared.")
                .setConfirmText("Yes")
                .setCancelText(activity.getString(R.string.dialog_cancel))
                .setConfirmClickListener(d -> clicks.add("confirm"))
                .setCancelClickListener(d -> {
                    clicks.add("cancel");
                    d.dismissWithAnimation();
                });
        dialog.setCancelable(false);
        dialog.show();

        assertTrue(dialog.isShowing());
        assertEquals(dialog, ShadowDialog.getLatestDialog());
        assertTrue(showsText(dialog, "Log out?"));
        assertTrue(showsText(dialog, "Local data is cleared."));
        button(dialog, "Yes").performClick();
        assertEquals(List.of("confirm"), clicks);
        assertTrue(dialog.isShowing());
        button(dialog, "Cancel").performClick();
        assertEquals(List.of("confirm", "cancel"), clicks);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void progressTurnsIntoError() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        KAlertDialog dialog = new KAlertDialog(activity, KAlertDialog.PROGRESS_TYPE);
        dialog.setTitleText("Updating");
        dialog.showCancelButton(false);
        dialog.show();
        assertEquals(KAlertDialog.PROGRESS_TYPE, dialog.getAlertType());
        dialog.setTitleText("Failed").changeAlertType(KAlertDialog.ERROR_TYPE);
        assertEquals(KAlertDialog.ERROR_TYPE, dialog.getAlertType());
        // without a listener the confirm button closes the dialog
        button(dialog, activity.getString(R.string.dialog_ok)).performClick();
        assertFalse(dialog.isShowing());
    }
}
