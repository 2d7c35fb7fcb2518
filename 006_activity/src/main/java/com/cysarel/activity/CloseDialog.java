/*
 * Shows a modal prompt warning that closing the ad forfeits the reward, and reports the choice
 * through a CloseDialogListener. The constructor records the shorter screen side, and all sizes
 * derive from it, so the dialog looks the same in portrait and landscape. The view tree is built
 * only in onCreate, so setOrientationType has an effect only after the dialog has been shown. Both
 * buttons dismiss the dialog first, then call onClose or onCancel on the listener if one is set.
 * Labels are Chinese when the locale's language contains "zh", otherwise English.
 */
package com.cysarel.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.Locale;

class CloseDialog extends AlertDialog {
    private FrameLayout rootLayout;
    private CloseDialogListener listener;
    private int screenSize;

    CloseDialog(Context context) {
        super(context);
        // The smaller of width and height, so a 1080x1920 screen gives 1080 in either orientation.
        screenSize = Math.min(getContext().getResources().getDisplayMetrics().widthPixels,
                getContext().getResources().getDisplayMetrics().heightPixels);
        // Only outside touches are blocked. A back-key cancel still dismisses the dialog without
        // calling either listener method.
        setCanceledOnTouchOutside(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        buildLayout();
        setContentView(rootLayout);
    }

    /**
     * 0 竖屏, 1 横屏, 2 反向横屏
     */
    void setOrientationType(int orientationType) {
        if (rootLayout != null) {
            // Any value other than 1 or 2 leaves the dialog upright. A call before onCreate is
            // dropped, not stored, because rootLayout is still null.
            rootLayout.setRotation(orientationType == 1 ? 90f : orientationType == 2 ? 270f : 0f);
        }
    }

    private void buildLayout() {
        // For screenSize 1080: the box is 907 px wide (1080*0.84) and 482 px tall (907*0.532),
        // centered in rootLayout.
        int dialogSize = (int) (screenSize * 0.84f);
        int contentHeight = (int) (dialogSize * 0.532);
        rootLayout = new FrameLayout(getContext());

        FrameLayout alertLayout = new FrameLayout(getContext());
        alertLayout.setBackgroundColor(Color.WHITE);
        FrameLayout.LayoutParams alertLp = new FrameLayout.LayoutParams(dialogSize, contentHeight);
        alertLp.gravity = Gravity.CENTER;
        alertLayout.setLayoutParams(alertLp);

        TextView textView = new TextView(getContext());
        textView.setText(isChinese() ? "跳过广告将失去奖励，是否跳过？" : "Closing ad will lose reward, still close?");
        textView.setTextColor(Color.BLACK);
        // Text is 5% of the shorter side in raw pixels, e.g. 54 px for 1080.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, screenSize * 0.05f);
        textView.setGravity(Gravity.CENTER);
        alertLayout.addView(textView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        TextView closeLabel = addLabel(alertLayout, isChinese() ? "跳过" : "Close", 0xFF999999,
                Gravity.LEFT | Gravity.BOTTOM, contentHeight);
        closeLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is dismissed before the callback runs, so the listener can act with
                // the dialog already gone.
                dismiss();
                if (listener != null) {
                    listener.onClose();
                }
            }
        });

        TextView cancelLabel = addLabel(alertLayout, isChinese() ? "取消" : "Continue", 0xFF16419C,
                Gravity.RIGHT | Gravity.BOTTOM, contentHeight);
        cancelLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (listener != null) {
                    listener.onCancel();
                }
            }
        });

        rootLayout.addView(alertLayout);
    }

    private TextView addLabel(FrameLayout parent, String text, int color, int gravity, int contentHeight) {
        TextView label = new TextView(getContext());
        label.setText(text);
        label.setTextColor(color);
        label.setTextSize(TypedValue.COMPLEX_UNIT_PX, screenSize * 0.05f);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        lp.gravity = gravity;
        // With contentHeight 482, each label sits 48 px above the bottom and 192 px in from its
        // side edge.
        lp.bottomMargin = (int) (contentHeight * 0.1);
        lp.leftMargin = lp.rightMargin = (int) (contentHeight * 0.4);
        parent.addView(label, lp);
        return label;
    }

    void setListener(CloseDialogListener listener) {
        this.listener = listener;
    }

    private boolean isChinese() {
        Locale locale = getContext().getResources().getConfiguration().locale;
        // A substring test on the language code, with null and empty guards.
        return locale != null && !TextUtils.isEmpty(locale.getLanguage()) && locale.getLanguage().contains("zh");
    }

    interface CloseDialogListener {
        void onClose();

        void onCancel();
    }
}
