/*
 * ImageView that draws a circle behind its image while pressed, redrawing on every drawable state
 * change so the circle follows touches. release drops the paint, after which no circle is drawn.
 */
package com.mycompany.app.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.mycompany.app.main.MainApp;

public class MyButtonImage extends ImageView {

    private Paint mPaint;

    public MyButtonImage(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Pressed circle under the image, coloured for the current theme.
        if (mPaint != null && isPressed()) {
            // The colour is read from MainApp on every draw, so a theme switch shows on the next
            // press without rebuilding the view.
            mPaint.setColor(MainApp.darkMode ? MainApp.darkPressed : MainApp.grayColor);
            canvas.drawCircle(getWidth() / 2f, getHeight() / 2f,
                    Math.min(getWidth(), getHeight()) / 2f, mPaint);
        }
        super.onDraw(canvas);
    }

    public void release() {
        mPaint = null;
    }
}
