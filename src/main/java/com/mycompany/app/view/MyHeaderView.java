/*
 * Header layout whose updateTheme sets the background to black in dark mode and to
 * MainApp.iconGray otherwise; release removes the background.
 */
package com.mycompany.app.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.mycompany.app.main.MainApp;

public class MyHeaderView extends RelativeLayout {

    public MyHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void release() {
        setBackground(null);
    }

    // Same colour as the status bar set by the activity.
    public void updateTheme() {
        setBackgroundColor(MainApp.darkMode ? Color.BLACK : MainApp.iconGray);
    }
}
