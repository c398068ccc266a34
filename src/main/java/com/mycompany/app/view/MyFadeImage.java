/*
 * ImageView with fade-in and fade-out helpers. The static fadeIn and fadeOut work on any View and
 * are shared with MyCoverView. Both cancel a running animation before acting, so the last call
 * wins.
 */
package com.mycompany.app.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

public class MyFadeImage extends ImageView {

    public MyFadeImage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void hideView(boolean animate) {
        fadeOut(this, animate);
    }

    public void release() {
        animate().cancel();
        // Clearing the drawable stops the view from holding on to the image.
        setImageDrawable(null);
    }

    public void showView(boolean animate) {
        fadeIn(this, animate);
    }

    // Also MyCoverView's: VISIBLE at once, fading in when animate.
    static void fadeIn(View view, boolean animate) {
        view.animate().cancel();
        boolean wasVisible = view.getVisibility() == VISIBLE;
        view.setVisibility(VISIBLE);
        if (animate) {
            // A view that is already visible fades from its current alpha instead of flashing to 0
            // first.
            if (!wasVisible) view.setAlpha(0f);
            view.animate().alpha(1f).setDuration(200).start();
        } else {
            view.setAlpha(1f);
        }
    }

    // GONE once the fade ends, or at once without animate.
    static void fadeOut(final View view, boolean animate) {
        view.animate().cancel();
        // Only a visible view fades out; an INVISIBLE or GONE view is set GONE at once.
        if (animate && view.getVisibility() == VISIBLE) {
            view.animate().alpha(0f).setDuration(200).withEndAction(new Runnable() {
                @Override
                public void run() {
                    // ViewPropertyAnimator skips end actions on cancel, so a fadeIn that cancels
                    // this fade keeps the view from being set GONE.
                    view.setVisibility(GONE);
                }
            }).start();
        } else {
            view.setVisibility(GONE);
        }
    }
}
