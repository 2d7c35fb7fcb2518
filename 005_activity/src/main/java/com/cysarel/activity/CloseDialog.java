/*
 * Shows a square alert that warns that closing the ad loses the reward and offers a Close and a
 * Continue label, in Chinese or English depending on the device locale. The constructor sizes
 * everything from the shorter screen side. onCreate applies that square size to the window and
 * builds the view tree, and rotateContent later turns the whole tree. Close dismisses the dialog
 * and then notifies the listener given to setCloseListener, while Continue only dismisses it.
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

class CloseDialog extends AlertDialog {
  private FrameLayout rootLayout;
  private CloseListener closeListener;
  /**
   * Height of the white alert box, 53.2% of dialogSize, and the base for the title height and the
   * label margins.
   */
  private int contentHeight;
  private int dialogSize;

  /**
   * Field initializers run after super(context) has returned, so getContext() already works here.
   * The value starts as the screen width and the constructor lowers it to the height when that is
   * smaller.
   */
  private int screenSize = getContext().getResources().getDisplayMetrics().widthPixels;

  CloseDialog(@NonNull Context context) {
    super(context);

    if (screenSize > getContext().getResources().getDisplayMetrics().heightPixels) {
      screenSize = getContext().getResources().getDisplayMetrics().heightPixels;
    }

    // With a 1080x1920 screen, screenSize is 1080, dialogSize is (int)(1080*0.84)=907 and
    // contentHeight is (int)(907*0.532)=482.
    dialogSize = (int) (screenSize * 0.84f);
    contentHeight = (int) (dialogSize * 0.532);

    setCanceledOnTouchOutside(false);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // The window is made dialogSize square, so turning rootLayout by 90 or 270 degrees keeps the
    // wider-than-tall alert inside it.
    if (getWindow() != null) {
      final WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
      lp.copyFrom(getWindow().getAttributes());
      lp.width = dialogSize;
      lp.height = dialogSize;

      getWindow().setAttributes(lp);
    }

    buildLayout();
    setContentView(rootLayout);
  }

  /**
   * Does nothing until onCreate has built rootLayout. Code 1 turns the content 90 degrees, 2 turns
   * it 270, 3 turns it 180, and any other value resets it to 0.
   */
  void rotateContent(int rotation) {
    if (rootLayout == null) {
      return;
    }

    if (rotation == 3) {
      rootLayout.setRotation(180f);
    } else if (rotation == 1) {
      rootLayout.setRotation(90f);
    } else if (rotation == 2) {
      rootLayout.setRotation(270f);
    } else {
      rootLayout.setRotation(0f);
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

    TextView noteTitle = new TextView(getContext());
    noteTitle.setText(getNoteTitle());
    noteTitle.setTextColor(Color.WHITE);
    noteTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
    noteTitle.setBackgroundColor(0xFF16419C);
    // The title strip is 20% of contentHeight, which is 96 px for a height of 482. The message and
    // button texts below are sized in pixels at 5% of screenSize, which is 54 px for 1080.
    FrameLayout.LayoutParams labelLp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, (int) (contentHeight * 0.2));
    noteTitle.setGravity(Gravity.CENTER);
    noteTitle.setLayoutParams(labelLp);

    TextView textView = new TextView(getContext());
    textView.setText(getRewardWarning());
    textView.setTextColor(Color.BLACK);
    textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, screenSize * 0.05f);
    textView.setGravity(Gravity.CENTER);
    FrameLayout.LayoutParams warnLp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT);
    warnLp.gravity = Gravity.CENTER;
    textView.setLayoutParams(warnLp);


    TextView closeLabel = new TextView(getContext());
    closeLabel.setText(getCloseLabel());
    closeLabel.setTextColor(0xFFd1d1d1);
    closeLabel.setGravity(Gravity.CENTER);
    closeLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, screenSize * 0.05f);
    FrameLayout.LayoutParams closeLp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT);
    closeLp.bottomMargin = (int) (contentHeight * 0.1);
    closeLp.gravity = Gravity.LEFT | Gravity.BOTTOM;
    // For a height of 482 the margin is 289 px in Chinese and 192 px otherwise. The cancel label
    // mirrors this on the right.
    closeLp.leftMargin = isChinese() ? (int) (contentHeight * 0.6) : (int) (contentHeight * 0.4);
    closeLabel.setLayoutParams(closeLp);
    closeLabel.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The dialog is dismissed before the listener runs, so a listener that finishes the host
        // activity does not leave the dialog showing.
        dismiss();

        if (closeListener != null) {
          closeListener.onClose();
        }
      }
    });

    TextView cancelLabel = new TextView(getContext());
    cancelLabel.setText(getCancelLabel());
    cancelLabel.setTextColor(0xFF16419C);
    cancelLabel.setGravity(Gravity.CENTER);
    cancelLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, screenSize * 0.05f);
    FrameLayout.LayoutParams cancelLp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT);
    cancelLp.bottomMargin = (int) (contentHeight * 0.1);
    cancelLp.gravity = Gravity.RIGHT | Gravity.BOTTOM;
    cancelLp.rightMargin = isChinese() ? (int) (contentHeight * 0.6) : (int) (contentHeight * 0.4);
    cancelLabel.setLayoutParams(cancelLp);
    cancelLabel.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        dismiss();
      }
    });

    alertLayout.addView(noteTitle);
    alertLayout.addView(textView);
    alertLayout.addView(closeLabel);
    alertLayout.addView(cancelLabel);

    rootLayout.addView(alertLayout);
  }

  void setCloseListener(CloseListener closeListener) {
    this.closeListener = closeListener;
  }

  private String getRewardWarning() {
    return isChinese() ? "跳过广告将失去奖励，是否跳过？" : "Closing ad will lose reward, still close?";
  }

  private String getCloseLabel() {
    return isChinese() ? "跳过" : "Close";
  }

  private String getCancelLabel() {
    return isChinese() ? "取消" : "Continue";
  }

  private String getNoteTitle() {
    return isChinese() ? "注意" : "Note";
  }

  private boolean isChinese() {
    Locale locale = getContext().getResources().getConfiguration().locale;
    // Any language code containing "zh" counts as Chinese. A null locale or an empty language
    // falls back to the English texts.
    return locale != null && !TextUtils.isEmpty(locale.getLanguage()) && locale.getLanguage().contains("zh");
  }

  /**
   * Only the Close label calls onClose. Continue, and a cancel by the back key, close the dialog
   * without calling it.
   */
  interface CloseListener {
    void onClose();
  }
}
