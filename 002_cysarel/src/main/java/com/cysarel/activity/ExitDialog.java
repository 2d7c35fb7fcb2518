/*
 * Square confirmation dialog shown when the user leaves the ad before its countdown ends. The
 * constructor sizes it from the shorter screen side, onCreate applies that size to the window and
 * builds the views, and the two labels dismiss the dialog before calling onExit or onCancel on the
 * listener. For a 1080x1920 screen, screenSize is 1080, dialogSize is 907 and contentHeight is
 * 482. Text is 54 px, and the labels get a 48 px bottom margin and 192 px side margins, or 289 px
 * when the locale language contains "zh".
 */
package com.cysarel.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.Locale;

/**
 * Asks whether to leave the ad before its countdown ends, which loses the reward.
 */
class ExitDialog extends AlertDialog {
    private FrameLayout rootLayout;
    private ExitDialogListener exitDialogListener;
    private int contentHeight;
    private int dialogSize;

    /**
     * A field initializer runs after super(context), so getContext already works here; the width
     * is only a first guess that the constructor lowers to the height if that is smaller.
     */
    private int screenSize = getContext().getResources().getDisplayMetrics().widthPixels;

    ExitDialog(@NonNull Context context) {
        super(context);

        if (screenSize > getContext().getResources().getDisplayMetrics().heightPixels) {
            screenSize = getContext().getResources().getDisplayMetrics().heightPixels;
        }

        // Both casts truncate, so the window is dialogSize square and the white box is about 53%
        // of it in height.
        dialogSize = (int) (screenSize * 0.84f);
        contentHeight = (int) (dialogSize * 0.532);

        // Touches outside the dialog do not dismiss it.
        setCanceledOnTouchOutside(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getWindow() != null) {
            final WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
            // Starts from the window's current attributes so only width and height change, making
            // the window dialogSize by dialogSize.
            lp.copyFrom(getWindow().getAttributes());
            lp.width = dialogSize;
            lp.height = dialogSize;

            getWindow().setAttributes(lp);
        }

        buildLayout();
        // rootLayout exists only from here on, so setOrientation before onCreate does nothing.
        setContentView(rootLayout);
    }

    /**
     * 0: portrait, 1: landscape (the content is turned a quarter).
     */
    void setOrientation(int orientation) {
        if (rootLayout != null) {
            // Any value other than 1 is treated as portrait and resets the rotation to 0.
            rootLayout.setRotation(orientation == 1 ? 90f : 0f);
        }
    }

    private void buildLayout() {
        rootLayout = new FrameLayout(getContext());
        FrameLayout.LayoutParams rootLp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        rootLp.gravity = Gravity.CENTER;
        rootLayout.setLayoutParams(rootLp);
        rootLayout.setBackgroundColor(Color.TRANSPARENT);

        FrameLayout alertLayout = new FrameLayout(getContext());
        alertLayout.setBackgroundColor(Color.WHITE);
        FrameLayout.LayoutParams alertLp = new FrameLayout.LayoutParams(dialogSize, contentHeight);
        alertLp.gravity = Gravity.CENTER;
        alertLayout.setLayoutParams(alertLp);

        TextView textView = new TextView(getContext());
        textView.setText(isChinese() ? "跳过广告将失去奖励，是否跳过？" : "Closing ad will lose reward, still close?");
        textView.setTextColor(Color.BLACK);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, screenSize * 0.05f);
        textView.setGravity(Gravity.CENTER);
        FrameLayout.LayoutParams warnLp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        warnLp.gravity = Gravity.CENTER;
        textView.setLayoutParams(warnLp);

        // Label texts depend on the locale; tests that search for "Close" assume a locale whose
        // language does not contain "zh".
        TextView exitLabel = buildLabel(isChinese() ? "跳过" : "Close", 0xFFd1d1d1, Gravity.LEFT | Gravity.BOTTOM);
        exitLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is dismissed before the listener runs, and with no listener set a
                // click only dismisses it.
                dismiss();

                if (exitDialogListener != null) {
                    exitDialogListener.onExit();
                }
            }
        });

        TextView cancelLabel = buildLabel(isChinese() ? "取消" : "Continue", 0xFF16419C, Gravity.RIGHT | Gravity.BOTTOM);
        cancelLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();

                if (exitDialogListener != null) {
                    exitDialogListener.onCancel();
                }
            }
        });

        alertLayout.addView(textView);
        alertLayout.addView(exitLabel);
        alertLayout.addView(cancelLabel);

        rootLayout.addView(alertLayout);
    }

    private TextView buildLabel(String text, int color, int gravity) {
        TextView label = new TextView(getContext());
        label.setText(text);
        label.setTextColor(color);
        label.setGravity(Gravity.CENTER);
        label.setTextSize(TypedValue.COMPLEX_UNIT_PX, screenSize * 0.05f);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        lp.bottomMargin = (int) (contentHeight * 0.1);
        // Side margins are a share of the box height: 0.6 of it for Chinese labels, 0.4 otherwise.
        lp.leftMargin = lp.rightMargin = isChinese() ? (int) (contentHeight * 0.6) : (int) (contentHeight * 0.4);
        lp.gravity = gravity;
        label.setLayoutParams(lp);
        return label;
    }

    void setExitDialogListener(ExitDialogListener exitDialogListener) {
        this.exitDialogListener = exitDialogListener;
    }

    private boolean isChinese() {
        Locale locale = getContext().getResources().getConfiguration().locale;
        // A null locale or an empty language counts as not Chinese.
        return locale != null && !TextUtils.isEmpty(locale.getLanguage()) && locale.getLanguage().contains("zh");
    }

    interface ExitDialogListener {
        void onExit();

        void onCancel();
    }
}
