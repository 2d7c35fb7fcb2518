/*
 * Shows a close control that first counts down one number per second over a background image. When
 * the count reaches zero it swaps to a force-close image and attaches the stored click listener.
 * The owner must call setCount and setCloseClickedListener before show(), because show() reads
 * count at that moment and the listener is attached only when the countdown ends. The two layout
 * methods pin the view to the top-right or bottom-right corner and rotate the number to match.
 * Images come from app assets, and a platform close icon is used when an asset can't be loaded.
 */
package com.cysarel.activity;

import android.content.Context;
import android.content.res.AssetManager;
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

public class CountdownCloseView extends FrameLayout {

    /**
     * Loaded once in the constructor and applied only when the countdown ends; if it is null,
     * setCloseButtonImage falls back to the platform icon.
     */
    private Bitmap forceCloseBitmap;
    private ImageView closeImage;
    private TextView countdownText;
    /**
     * Seconds to count down when show() runs; zero or a negative value skips the countdown and
     * enables closing at once.
     */
    private int count;
    /**
     * Held here and attached to the view only at the end of the countdown, so during the countdown
     * this class gives the view no click handler.
     */
    private OnClickListener closeClickListener;

    public CountdownCloseView(Context context) {
        super(context);
        // Background image shown behind the numbers while the countdown runs.
        Bitmap bitmap = loadAssetBitmap("zp_force_close_button_bg.png");
        forceCloseBitmap = loadAssetBitmap("zp_force_close_button.png");
        closeImage = new ImageView(context);
        closeImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        setCloseButtonImage(bitmap);
        countdownText = new TextView(context);
        countdownText.setTextSize(16);
        countdownText.setTextColor(Color.WHITE);
        countdownText.setGravity(Gravity.CENTER);
        addView(closeImage);
        addView(countdownText);
    }

    /**
     * A null bitmap, such as a failed asset load, falls back to the platform close icon.
     */
    void setCloseButtonImage(Bitmap bitmap) {
        if (bitmap != null) {
            closeImage.setImageBitmap(bitmap);
        } else {
            closeImage.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
        }
    }

    void setCount(int count) {
        this.count = count;
    }

    public void show() {
        this.setVisibility(VISIBLE);
        startCountdown(count);
    }

    void setLandscapeLayout() {
        // The cast expects FrameLayout params; when none are set yet, the method does nothing.
        final FrameLayout.LayoutParams layoutParams = (LayoutParams) this.getLayoutParams();
        if (layoutParams != null) {
            layoutParams.gravity = Gravity.BOTTOM | Gravity.RIGHT;
            countdownText.setRotation(90);
            setLayoutParams(layoutParams);
        }
    }

    void setPortraitLayout() {
        final FrameLayout.LayoutParams layoutParams = (LayoutParams) this.getLayoutParams();
        if (layoutParams != null) {
            layoutParams.gravity = Gravity.TOP | Gravity.RIGHT;
            countdownText.setRotation(0);
            setLayoutParams(layoutParams);
        }
    }

    void setCloseClickedListener(OnClickListener listener) {
        this.closeClickListener = listener;
    }

    /**
     * Returns null when the asset can't be opened; decodeStream can also return null for data it
     * can't decode.
     */
    Bitmap loadAssetBitmap(String path) {
        InputStream inputStream = null;
        AssetManager assetManager = getContext().getAssets();
        try {
            inputStream = assetManager.open(path);
        } catch (IOException e) {
            return null;
        }
        Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
        try {
            inputStream.close();
        } catch (IOException ignored) {
        }
        return bitmap;


    }

    // counts down once per second, then makes the view clickable and shows the close image
    private void startCountdown(final int seconds) {
        // Base case: hide the number, make the view closable and swap to the force-close image.
        if (seconds <= 0) {
            countdownText.setVisibility(View.GONE);
            if (closeClickListener != null) {
                setOnClickListener(closeClickListener);
            }
            setCloseButtonImage(forceCloseBitmap);
            return;
        }
        countdownText.setVisibility(VISIBLE);
        // With a count of 3 the view shows 3, 2 and 1 at one-second intervals, then reaches this
        // base case about 3 seconds after show().
        countdownText.setText(String.format(Locale.CHINA, "%d", seconds));
        // The Handler posts to the looper of the thread that calls this method, so each step runs
        // again on that thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                startCountdown(seconds - 1);
            }
        }, 1000);
    }
}
