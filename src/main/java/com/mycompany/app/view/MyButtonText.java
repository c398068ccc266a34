package com.mycompany.app.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.TextView;

import com.mycompany.app.main.MainApp;

public class MyButtonText extends TextView {

    private Paint mPaint;
    private RectF mRect;
    private int mPreColor;
    private int mLineColor;
    private int mLineWidth;
    private boolean mRound;

    public MyButtonText(Context context) {
        this(context, null);
    }

    public MyButtonText(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mRect = new RectF();
        mPreColor = MainApp.darkMode ? MainApp.darkPressed : MainApp.whiteColor;
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Pressed fill and border under the text.
        if (mPaint != null) {
            float half = mLineWidth / 2f;
            mRect.set(half, half, getWidth() - half, getHeight() - half);
            float radius = mRound ? Math.min(mRect.width(), mRect.height()) / 2f : 0f;
            if (mPreColor != 0 && isPressed()) {
                mPaint.setStyle(Paint.Style.FILL);
                mPaint.setColor(mPreColor);
                canvas.drawRoundRect(mRect, radius, radius, mPaint);
            }
            if (mLineWidth > 0) {
                mPaint.setStyle(Paint.Style.STROKE);
                mPaint.setStrokeWidth(mLineWidth);
                mPaint.setColor(mLineColor);
                canvas.drawRoundRect(mRect, radius, radius, mPaint);
            }
        }
        super.onDraw(canvas);
    }

    public void release() {
        mPaint = null;
        mRect = null;
    }

    public void setBgPreColor(int color) {
        mPreColor = color;
        invalidate();
    }

    public void setLine(int color, int width, boolean round) {
        mLineColor = color;
        mLineWidth = Math.max(width, 0);
        mRound = round;
        invalidate();
    }
}
