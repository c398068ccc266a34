/*
 * Paints an optional pressed fill and an optional border stroke over a view's whole bounds,
 * reusing one Paint and one rectangle across draws. The owning button calls draw during its draw
 * pass and setLine to change the border; preColor is set directly by the owner.
 */
package com.mycompany.app.view;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

/**
 * The pressed fill and border that MyButtonRelative and MyButtonText draw under their content.
 */
class ButtonLine {
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mRect = new RectF();
    int preColor;
    int lineColor;
    int lineWidth;
    boolean round;

    ButtonLine(int preColor) {
        this.preColor = preColor;
    }

    void draw(Canvas canvas, View view) {
        // The rectangle is inset by half the stroke so the border stays inside the view. For
        // example, a 4 px line on a 100x40 view strokes the rectangle from 2,2 to 98,38.
        float half = lineWidth / 2f;
        mRect.set(half, half, view.getWidth() - half, view.getHeight() - half);
        // round makes a pill shape with a radius of half the shorter side, for example 18 for the
        // 96x36 rectangle above.
        float radius = round ? Math.min(mRect.width(), mRect.height()) / 2f : 0f;
        // A preColor of 0 turns the pressed fill off.
        if (preColor != 0 && view.isPressed()) {
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(preColor);
            canvas.drawRoundRect(mRect, radius, radius, mPaint);
        }
        if (lineWidth > 0) {
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeWidth(lineWidth);
            mPaint.setColor(lineColor);
            canvas.drawRoundRect(mRect, radius, radius, mPaint);
        }
    }

    void setLine(int color, int width, boolean round) {
        lineColor = color;
        // Negative widths clamp to 0, which skips the border.
        lineWidth = Math.max(width, 0);
        this.round = round;
    }
}
