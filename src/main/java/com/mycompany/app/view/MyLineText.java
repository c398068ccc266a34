/*
 * TextView that draws a divider MainApp.lineSize pixels tall along its top after the text, in the
 * theme colour read on every draw. release drops the paint and stops the line.
 */
package com.mycompany.app.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

import com.mycompany.app.main.MainApp;

public class MyLineText extends TextView {

    private Paint mPaint;

    public MyLineText(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint = new Paint();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Divider along the top edge.
        if (mPaint != null && MainApp.lineSize > 0) {
            mPaint.setColor(MainApp.darkMode ? MainApp.darkDivider : MainApp.dividerColor);
            // The canvas is translated by the scroll offset, so adding getScrollX and getScrollY
            // keeps the line at the visible top instead of scrolling away with the text.
            canvas.drawRect(getScrollX(), getScrollY(), getScrollX() + getWidth(),
                    getScrollY() + MainApp.lineSize, mPaint);
        }
    }

    public void release() {
        mPaint = null;
    }
}
