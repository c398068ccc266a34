/*
 * Dialog base that records its owner activity, removes the title bar and paints the window
 * background in the theme colour read from MainApp.
 */
package com.mycompany.app.view;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;

import com.mycompany.app.main.MainApp;

public class BaseDialog extends Dialog {

    public BaseDialog(Activity activity) {
        super(activity);
        setOwnerActivity(activity);
        // Must come before any setContentView in the subclass.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The background colour is fixed when the dialog is built; a later theme change does not
        // repaint an open dialog.
        Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(
                    MainApp.darkMode ? MainApp.darkBackground : Color.WHITE));
        }
    }
}
