/*
 * TextView button that paints a ButtonLine pressed fill and optional border beneath its text, with
 * the pressed colour chosen from MainApp's theme at construction. setBgPreColor and setLine adjust
 * the ButtonLine and redraw; after release they do nothing.
 */
package com.mycompany.app.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.TextView;

import com.mycompany.app.main.MainApp;

public class MyButtonText extends TextView {

    private ButtonLine mLine;

    public MyButtonText(Context context, AttributeSet attrs) {
        super(context, attrs);
        mLine = new ButtonLine(MainApp.darkMode ? MainApp.darkPressed : MainApp.whiteColor);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Pressed fill and border under the text.
        if (mLine != null) {
            mLine.draw(canvas, this);
        }
        // super.onDraw comes after the ButtonLine so the text stays on top of the fill.
        super.onDraw(canvas);
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // Redrawing on every state change makes the fill follow the pressed state.
        invalidate();
    }

    public void release() {
        mLine = null;
    }

    public void setBgPreColor(int color) {
        if (mLine != null) {
            mLine.preColor = color;
            invalidate();
        }
    }

    public void setLine(int color, int width, boolean round) {
        if (mLine != null) {
            mLine.setLine(color, width, round);
            invalidate();
        }
    }
}
