// Stand-in for com.kinda.alert.KAlertDialog (KAlertDialog, a SweetAlert-style dialog library not served by Maven Central):
// a working dialog with an icon by type (error, success, warning, custom, progress), a title, a content text and
// confirm/cancel buttons, with only the members the app calls.
package com.kinda.alert;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class KAlertDialog extends Dialog {
    public static final int NORMAL_TYPE = 0;
    public static final int ERROR_TYPE = 1;
    public static final int SUCCESS_TYPE = 2;
    public static final int WARNING_TYPE = 3;
    public static final int CUSTOM_IMAGE_TYPE = 4;
    public static final int PROGRESS_TYPE = 5;

    /** Called when the confirm or cancel button is pressed. */
    public interface OnSweetClickListener {
        void onClick(KAlertDialog kAlertDialog);
    }

    private int alertType;
    private final FrameLayout iconFrame;
    private final TextView iconText;
    private final ProgressBar progressWheel;
    private final TextView titleView;
    private final TextView contentView;
    private final Button confirmButton;
    private final Button cancelButton;
    private boolean showCancel;
    private OnSweetClickListener confirmClickListener;
    private OnSweetClickListener cancelClickListener;

    public KAlertDialog(Context context) {
        this(context, NORMAL_TYPE);
    }

    public KAlertDialog(Context context, int alertType) {
        super(context);
        setCancelable(true);
        setCanceledOnTouchOutside(false);
        float dp = context.getResources().getDisplayMetrics().density;

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        int pad = (int) (20 * dp);
        root.setPadding(pad, pad, pad, pad);
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.WHITE);
        background.setCornerRadius(8 * dp);
        root.setBackground(background);

        int iconSize = (int) (64 * dp);
        iconFrame = new FrameLayout(context);
        iconText = new TextView(context);
        iconText.setGravity(Gravity.CENTER);
        iconText.setTextColor(Color.WHITE);
        iconText.setTextSize(32);
        iconFrame.addView(iconText, new FrameLayout.LayoutParams(iconSize, iconSize, Gravity.CENTER));
        progressWheel = new ProgressBar(context);
        progressWheel.setIndeterminate(true);
        iconFrame.addView(progressWheel, new FrameLayout.LayoutParams(iconSize, iconSize, Gravity.CENTER));
        root.addView(iconFrame, new LinearLayout.LayoutParams(iconSize, iconSize));

        titleView = new TextView(context);
        titleView.setTextSize(22);
        titleView.setTextColor(Color.rgb(0x57, 0x57, 0x57));
        titleView.setGravity(Gravity.CENTER);
        titleView.setVisibility(View.GONE);
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        textParams.topMargin = (int) (12 * dp);
        root.addView(titleView, textParams);

        contentView = new TextView(context);
        contentView.setTextSize(16);
        contentView.setTextColor(Color.rgb(0x79, 0x79, 0x79));
        contentView.setGravity(Gravity.CENTER);
        contentView.setVisibility(View.GONE);
        root.addView(contentView, new LinearLayout.LayoutParams(textParams));

        LinearLayout buttons = new LinearLayout(context);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        buttons.setGravity(Gravity.CENTER);
        cancelButton = new Button(context);
        cancelButton.setText(context.getString(R.string.dialog_cancel));
        cancelButton.setTextColor(Color.WHITE);
        cancelButton.setBackgroundColor(Color.rgb(0xD0, 0xD0, 0xD0));
        cancelButton.setVisibility(View.GONE);
        cancelButton.setOnClickListener(v -> {
            if (cancelClickListener != null) {
                cancelClickListener.onClick(KAlertDialog.this);
            } else {
                dismissWithAnimation();
            }
        });
        confirmButton = new Button(context);
        confirmButton.setText(context.getString(R.string.dialog_ok));
        confirmButton.setTextColor(Color.WHITE);
        confirmButton.setBackgroundColor(Color.rgb(0x8C, 0xD4, 0xF5));
        confirmButton.setOnClickListener(v -> {
            if (confirmClickListener != null) {
                confirmClickListener.onClick(KAlertDialog.this);
            } else {
                dismissWithAnimation();
            }
        });
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        buttonParams.setMargins((int) (8 * dp), 0, (int) (8 * dp), 0);
        buttons.addView(cancelButton, buttonParams);
        buttons.addView(confirmButton, new LinearLayout.LayoutParams(buttonParams));
        LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rowParams.topMargin = (int) (16 * dp);
        root.addView(buttons, rowParams);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(root);
        Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        changeAlertType(alertType, true);
    }

    public int getAlertType() {
        return alertType;
    }

    public void changeAlertType(int alertType) {
        changeAlertType(alertType, false);
    }

    private void changeAlertType(int alertType, boolean fromCreate) {
        this.alertType = alertType;
        progressWheel.setVisibility(View.GONE);
        iconText.setVisibility(View.VISIBLE);
        iconFrame.setVisibility(View.VISIBLE);
        confirmButton.setVisibility(View.VISIBLE);
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        // The library draws its icons as animated views and plays an animation when the type
        // changes; here each type is only a coloured circle holding one character, shown at once.
        switch (alertType) {
            case ERROR_TYPE:
                circle.setColor(Color.rgb(0xF2, 0x74, 0x74));
                iconText.setText("\u2715");
                break;
            case SUCCESS_TYPE:
                circle.setColor(Color.rgb(0xA5, 0xDC, 0x86));
                iconText.setText("\u2713");
                break;
            case WARNING_TYPE:
                circle.setColor(Color.rgb(0xF8, 0xBB, 0x86));
                iconText.setText("!");
                break;
            // The library shows the image given by its custom-image setter for this type; this
            // stub has no such setter and shows a fixed letter on a blue circle instead.
            case CUSTOM_IMAGE_TYPE:
                circle.setColor(Color.rgb(0x8C, 0xD4, 0xF5));
                iconText.setText("i");
                break;
            case PROGRESS_TYPE:
                iconText.setVisibility(View.GONE);
                progressWheel.setVisibility(View.VISIBLE);
                confirmButton.setVisibility(View.GONE);
                break;
            default:
                iconFrame.setVisibility(View.GONE);
                break;
        }
        iconText.setBackground(circle);
        if (!fromCreate) {
            cancelButton.setVisibility(showCancel ? View.VISIBLE : View.GONE);
        }
    }

    public String getTitleText() {
        return titleView.getText().toString();
    }

    public KAlertDialog setTitleText(String text) {
        titleView.setText(text);
        titleView.setVisibility(text == null ? View.GONE : View.VISIBLE);
        return this;
    }

    public String getContentText() {
        return contentView.getText().toString();
    }

    public KAlertDialog setContentText(String text) {
        contentView.setText(text);
        contentView.setVisibility(text == null ? View.GONE : View.VISIBLE);
        return this;
    }

    public KAlertDialog showCancelButton(boolean isShow) {
        showCancel = isShow;
        cancelButton.setVisibility(isShow ? View.VISIBLE : View.GONE);
        return this;
    }

    public KAlertDialog setConfirmText(String text) {
        confirmButton.setText(text);
        return this;
    }

    public KAlertDialog setCancelText(String text) {
        if (text != null) {
            showCancelButton(true);
            cancelButton.setText(text);
        }
        return this;
    }

    public KAlertDialog setConfirmClickListener(OnSweetClickListener listener) {
        confirmClickListener = listener;
        return this;
    }

    public KAlertDialog setCancelClickListener(OnSweetClickListener listener) {
        cancelClickListener = listener;
        return this;
    }

    /** The library fades the dialog out; here it is closed at once. */
    public void dismissWithAnimation() {
        dismiss();
    }
}
