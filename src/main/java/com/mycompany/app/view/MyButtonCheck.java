/*
 * Image toggle that keeps a checked flag and a pair of drawable resources, showing the one that
 * matches the flag, and draws a circle behind the image while pressed. setCheckState changes the
 * flag and the image together and can play a short scale pop; showButton fades the view in.
 * release cancels the animation and drops the paint, after which no pressed circle is drawn.
 */
package com.mycompany.app.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.cloudflex.vpn.secured.R;
import com.mycompany.app.main.MainApp;

public class MyButtonCheck extends ImageView {

    private Paint mPaint;
    private int mPreColor;
    private boolean mChecked;
    private int mCheckedRes;
    private int mUncheckedRes;

    public MyButtonCheck(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The pressed colour is taken from MainApp's theme once, at construction. setBgPreColor
        // overrides it, and 0 disables the circle.
        mPreColor = MainApp.darkMode ? MainApp.darkPressed : MainApp.grayColor;
        // Check boxes until a caller sets other images.
        if (MainApp.darkMode) {
            setCheckImages(R.drawable.baseline_check_box_dark_24,
                    R.drawable.outline_check_box_outline_blank_dark_24);
        } else {
            setCheckImages(R.drawable.baseline_check_box_black_24,
                    R.drawable.outline_check_box_outline_blank_black_24);
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // invalidate makes onDraw run again, so the circle follows the pressed state as touches
        // begin and end.
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Pressed circle under the image.
        if (mPaint != null && mPreColor != 0 && isPressed()) {
            mPaint.setColor(mPreColor);
            // The radius is half the shorter side, so a 48x40 view gets a circle of radius 20
            // centred at 24,20.
            canvas.drawCircle(getWidth() / 2f, getHeight() / 2f,
                    Math.min(getWidth(), getHeight()) / 2f, mPaint);
        }
        // The circle is drawn before super.onDraw so the image paints over it.
        super.onDraw(canvas);
    }

    public boolean isChecked() {
        return mChecked;
    }

    public void release() {
        animate().cancel();
        mPaint = null;
    }

    public void setBgPreColor(int color) {
        mPreColor = color;
        invalidate();
    }

    public void setCheckImages(int checkedRes, int uncheckedRes) {
        mCheckedRes = checkedRes;
        mUncheckedRes = uncheckedRes;
        updateImage();
    }

    // The flag and image change at once; only the scale pop is animated.
    public void setCheckState(boolean checked, boolean animate) {
        boolean changed = mChecked != checked;
        mChecked = checked;
        updateImage();
        // Cancelling any earlier pop first means a quick second toggle starts from a clean state.
        animate().cancel();
        // The pop plays only on a real change, scaling from 0.7 to 1 over 150 ms. Otherwise the
        // scale is reset to 1, so a pop that was just cancelled never leaves the view shrunk.
        if (animate && changed) {
            setScaleX(0.7f);
            setScaleY(0.7f);
            animate().scaleX(1f).scaleY(1f).setDuration(150).start();
        } else {
            setScaleX(1f);
            setScaleY(1f);
        }
    }

    public void setFullSize(boolean fullSize) {
        if (fullSize) {
            setPadding(0, 0, 0, 0);
            setScaleType(ScaleType.FIT_CENTER);
        } else {
            // CENTER_INSIDE shrinks large images to fit inside the MainApp.buttonOffset padding
            // but never enlarges small ones. In full-size mode, FIT_CENTER with no padding scales
            // the image to the whole view.
            int pad = MainApp.buttonOffset;
            setPadding(pad, pad, pad, pad);
            setScaleType(ScaleType.CENTER_INSIDE);
        }
    }

    public void showButton(boolean animate) {
        // Cancelling first stops an earlier fade from overriding the alpha set here.
        animate().cancel();
        setVisibility(VISIBLE);
        if (animate) {
            // An animated show always starts from fully transparent, even if the view was already
            // visible.
            setAlpha(0f);
            animate().alpha(1f).setDuration(200).start();
        } else {
            setAlpha(1f);
        }
    }

    private void updateImage() {
        int res = mChecked ? mCheckedRes : mUncheckedRes;
        // A resource id of 0 means unset, and the current image is kept.
        if (res != 0) {
            setImageResource(res);
        }
    }
}
