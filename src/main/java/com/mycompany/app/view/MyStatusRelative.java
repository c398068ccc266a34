/*
 * Layout whose setWindowColor paints the status and navigation bars one colour and sets the window
 * background to the theme background. On API 23 and later it also switches the light-status-bar
 * flag, giving dark icons in light mode and light icons in dark mode. A null window is ignored.
 */
package com.mycompany.app.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;

import com.mycompany.app.main.MainApp;

public class MyStatusRelative extends RelativeLayout {

    public MyStatusRelative(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // Bar colours, and the window background and status-bar icons of the current theme.
    public void setWindowColor(Window window, int color) {
        if (window == null) return;
        window.setStatusBarColor(color);
        window.setNavigationBarColor(color);
        window.setBackgroundDrawable(new ColorDrawable(
                MainApp.darkMode ? MainApp.darkBackground : Color.WHITE));
        // The light-status-bar flag exists from API 23, so older versions keep the default icon
        // colour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            View decor = window.getDecorView();
            // Reading the current flags and changing only the light-status-bar bit leaves any
            // other system UI flags as they were.
            int flags = decor.getSystemUiVisibility();
            if (MainApp.darkMode) {
                flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            } else {
                flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            }
            decor.setSystemUiVisibility(flags);
        }
    }
}
