package com.mycompany.app.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Window;
import android.widget.RelativeLayout;

public class MyStatusRelative extends RelativeLayout {

    public MyStatusRelative(Context context) {
        this(context, null);
    }

    public MyStatusRelative(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setWindowColor(Window window, int color) {
        if (window == null) return;
        window.setStatusBarColor(color);
        window.setNavigationBarColor(color);
    }
}
