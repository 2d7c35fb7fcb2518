/*
 * A FrameLayout close control that stacks a countdown label over an image; the owner sets the
 * count and click listener, adds it to a parent and then starts the countdown. Each second the
 * label counts down on the calling thread's looper, and at zero the label hides, the stored
 * listener is attached and the image switches from the background asset to the close asset. The
 * layoutFor methods move it to a corner and rotate only the label, and they do nothing until the
 * view has layout params.
 */
package com.cysarel.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

public class CloseButton extends FrameLayout {

    private Bitmap closeBitmap;
    private ImageView closeImage;
    private TextView countdownText;
    private int count;
    private OnClickListener closeClickListener;

    public CloseButton(Context context) {
        super(context);
        // Loaded now but shown only when the countdown reaches zero.
        closeBitmap = loadAssetBitmap("zp_force_close_button.png");
        closeImage = new ImageView(context);
        closeImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        setCloseButtonImage(loadAssetBitmap("zp_force_close_button_bg.png"));
        countdownText = new TextView(context);
        countdownText.setTextSize(16);
        countdownText.setTextColor(Color.WHITE);
        countdownText.setGravity(Gravity.CENTER);
        addView(closeImage);
        addView(countdownText);
    }

    /**
     * A null bitmap, from a missing or undecodable asset, falls back to the system close icon.
     */
    private void setCloseButtonImage(Bitmap bitmap) {
        if (bitmap != null) {
            closeImage.setImageBitmap(bitmap);
        } else {
            closeImage.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
        }
    }

    void setCount(int count) {
        this.count = count;
    }

    void startCountDown() {
        setVisibility(VISIBLE);
        countDown(count);
    }

    void layoutForPortrait() {
        applyLayout(Gravity.TOP | Gravity.RIGHT, 0);
    }

    void layoutForLandscape() {
        applyLayout(Gravity.BOTTOM | Gravity.RIGHT, 90);
    }

    void layoutForReverseLandscape() {
        applyLayout(Gravity.TOP | Gravity.LEFT, 270);
    }

    private void applyLayout(int gravity, float rotation) {
        // Params exist only once the view is in a parent, and the cast expects FrameLayout params.
        FrameLayout.LayoutParams layoutParams = (LayoutParams) getLayoutParams();
        if (layoutParams != null) {
            layoutParams.gravity = gravity;
            countdownText.setRotation(rotation);
            setLayoutParams(layoutParams);
        }
    }

    void setCloseClickedListener(OnClickListener listener) {
        // Read only when the countdown reaches zero, so it must be set before then; until then the
        // view has no click listener.
        this.closeClickListener = listener;
    }

    private Bitmap loadAssetBitmap(String path) {
        try {
            InputStream inputStream = getContext().getAssets().open(path);
            Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
            inputStream.close();
            return bitmap;
        } catch (IOException e) {
            return null;
        }
    }

    // counts down once per second, then makes the view clickable and shows the close image
    private void countDown(final int seconds) {
        // Example: count 3 shows 3, then 2, then 1 a second apart and becomes clickable after 3 s;
        // a count of 0 or less makes it clickable at once.
        if (seconds <= 0) {
            countdownText.setVisibility(View.GONE);
            setOnClickListener(closeClickListener);
            setCloseButtonImage(closeBitmap);
            return;
        }
        countdownText.setVisibility(VISIBLE);
        countdownText.setText(String.format(Locale.CHINA, "%d", seconds));
        // new Handler() binds to the current thread's looper, so startCountDown must run on a
        // thread with a looper, such as the main one.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                countDown(seconds - 1);
            }
        }, 1000);
    }
}
