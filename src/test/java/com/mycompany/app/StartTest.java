package com.mycompany.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;
import com.cloudflex.vpn.secured.R;
import com.mycompany.app.main.MainApp;
import com.mycompany.app.vpn.VpnActivity;
import com.mycompany.app.vpn.VpnSvc;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 1: Android builds MainApp from the manifest and opens the launcher screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void appStartsAndOpensVpnActivity() {
        Context app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof MainApp);
        assertEquals(app.getColor(R.color.theme_color), MainApp.themeColor);
        assertEquals(app.getResources().getDimensionPixelSize(R.dimen.item_size), MainApp.itemSize);
        VpnActivity activity = Robolectric.setupActivity(VpnActivity.class);
        assertNotNull(activity.findViewById(R.id.button_view));
        assertNotNull(activity.findViewById(R.id.image_view));
    }
}
