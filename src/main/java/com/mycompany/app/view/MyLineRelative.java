/*
 * RelativeLayout that paints a divider MainApp.lineSize pixels tall across its top edge, in
 * MainApp's dark or light divider colour read on every draw. release drops the paint and stops the
 * line.
 */
package com.mycompany.app.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.mycompany.app.main.MainApp;

public class MyLineRelative extends RelativeLayout {

    private Paint mPaint;

    public MyLineRelative(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint = new Paint();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Drawing after super.dispatchDraw puts the line over any child that reaches the top edge.
        // A lineSize of 0 or less draws nothing.
        super.dispatchDraw(canvas);
        // Divider along the top edge, over the children.
        if (mPaint != null && MainApp.lineSize > 0) {
            mPaint.setColor(MainApp.darkMode ? MainApp.darkDivider : MainApp.dividerColor);
            canvas.drawRect(0, 0, getWidth(), MainApp.lineSize, mPaint);
        }
    }

    public void release() {
        mPaint = null;
    }
}
