/*
 * ImageView with a placeholder mode: setDefaultImage shows the icon resource unscaled in the
 * middle of a coloured oval. setIconPackage clears that oval and switches to fit-centre scaling.
 * release drops both the background and the image.
 */
package com.mycompany.app.view;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class MyRoundImage extends ImageView {

    private GradientDrawable mBack;

    public MyRoundImage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void release() {
        mBack = null;
        setBackground(null);
        setImageDrawable(null);
    }

    // Placeholder: the small icon centred on a round background.
    public void setDefaultImage(int color, int resId) {
        if (mBack == null) {
            mBack = new GradientDrawable();
            // The oval is built once and reused; later calls only change its colour.
            mBack.setShape(GradientDrawable.OVAL);
        }
        mBack.setColor(color);
        setBackground(mBack);
        // CENTER draws the resource at its own size without scaling it.
        setScaleType(ScaleType.CENTER);
        setImageResource(resId);
    }

    // The caller sets the real icon right after; the placeholder background is dropped.
    public void setIconPackage(String packageName, boolean scrolling) {
        setBackground(null);
        setScaleType(ScaleType.FIT_CENTER);
    }
}
