package com.mycompany.app.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class MyFadeImage extends ImageView {

    public MyFadeImage(Context context) {
        this(context, null);
    }

    public MyFadeImage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void hideView(boolean animate) {
        animate().cancel();
        if (animate && getVisibility() == VISIBLE) {
            // GONE is set once the fade ends.
            animate().alpha(0f).setDuration(200).withEndAction(new Runnable() {
                @Override
                public void run() {
                    setVisibility(GONE);
                }
            }).start();
        } else {
            setVisibility(GONE);
        }
    }

    public void release() {
        animate().cancel();
        setImageDrawable(null);
    }

    public void showView(boolean animate) {
        animate().cancel();
        boolean wasVisible = getVisibility() == VISIBLE;
        setVisibility(VISIBLE);
        if (animate) {
            if (!wasVisible) setAlpha(0f);
            animate().alpha(1f).setDuration(200).start();
        } else {
            setAlpha(1f);
        }
    }
}
