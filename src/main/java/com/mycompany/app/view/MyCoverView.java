/*
 * Overlay that blocks touches and draws a spinning arc while shown. showView and hideView set the
 * showing flag and reuse MyFadeImage's fade helpers for visibility. onDraw schedules the next
 * frame only while the flag is set and the paint exists, so hiding or releasing the view stops the
 * animation.
 */
package com.mycompany.app.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.mycompany.app.main.MainApp;

public class MyCoverView extends View {

    private Paint mPaint;
    private RectF mRect;
    private boolean mShowing;

    public MyCoverView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setColor(Color.WHITE);
        mRect = new RectF();
        // A view inflated as visible starts in showing mode, so it spins and blocks touches right
        // away.
        mShowing = getVisibility() == VISIBLE;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!mShowing || mPaint == null) return;
        // A 270 degree arc turning once per second, redrawn while showing.
        float border = MainApp.progressBorder;
        // Subtracting the stroke width keeps the arc's outer edge inside progressSize. For
        // example, a size of 48 and a border of 4 give radius 22 with the outer edge at 24.
        float radius = (MainApp.progressSize - border) / 2f;
        if (radius <= 0) return;
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        mRect.set(cx - radius, cy - radius, cx + radius, cy + radius);
        mPaint.setStrokeWidth(border);
        // Uptime modulo 1000 times 0.36 maps one second onto 360 degrees; for example, 250 ms into
        // the second gives 90 degrees.
        float angle = (SystemClock.uptimeMillis() % 1000) * 0.36f;
        canvas.drawArc(mRect, angle, 270f, false, mPaint);
        // This asks for the next frame. The early returns above skip it, which is what ends the
        // loop.
        postInvalidateOnAnimation();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Swallows touches while covering.
        return mShowing;
    }

    public void hideView(boolean animate) {
        mShowing = false;
        // The flag drops at once, so touches pass through and the arc is no longer drawn while the
        // fade runs.
        MyFadeImage.fadeOut(this, animate);
    }

    public boolean isShowing() {
        return mShowing;
    }

    public void release() {
        mShowing = false;
        animate().cancel();
        mPaint = null;
        mRect = null;
    }

    public void setColor(int color) {
        if (mPaint == null) return;
        mPaint.setColor(color);
        invalidate();
    }

    public void showView(boolean animate) {
        mShowing = true;
        MyFadeImage.fadeIn(this, animate);
        // invalidate restarts the frame loop, which stopped while the view was hidden.
        invalidate();
    }
}
