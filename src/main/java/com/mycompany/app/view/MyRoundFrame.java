/*
 * FrameLayout with a solid rounded-rectangle background. setBackRound reuses one GradientDrawable
 * across colour and corner-radius changes, and release removes it.
 */
package com.mycompany.app.view;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MyRoundFrame extends FrameLayout {

    private GradientDrawable mDrawable;

    public MyRoundFrame(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void release() {
        mDrawable = null;
        setBackground(null);
    }

    public void setBackRound(int color, int radius) {
        if (mDrawable == null) {
            // The drawable is created on the first call and then reused, so later calls only
            // update it. After release, the next call builds a new one.
            mDrawable = new GradientDrawable();
        }
        mDrawable.setColor(color);
        mDrawable.setCornerRadius(radius);
        setBackground(mDrawable);
        invalidate();
    }
}
