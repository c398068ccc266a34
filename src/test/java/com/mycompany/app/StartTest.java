/*
 * Runs the app under Robolectric to check startup. The first test checks that the application
 * object is MainApp with theme values read from resources and that the launcher activity inflates
 * its toggle views. The second checks that a saved enabled flag makes startup register one network
 * callback and request VpnSvc.
 */
package com.mycompany.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static com.mycompany.app.TestVpn.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import org.robolectric.RuntimeEnvironment;
import com.cloudflex.vpn.secured.R;
import com.mycompany.app.main.MainApp;
import com.mycompany.app.vpn.VpnActivity;
import com.mycompany.app.vpn.VpnSvc;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVpnService;

import app.vpn.base.pref.AppPrefs;

/** Android builds MainApp from the manifest and opens the launcher screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void appStartsAndOpensVpnActivity() {
        Context app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof MainApp);
        // MainApp's static fields must equal the resource values after startup.
        assertEquals(app.getColor(R.color.theme_color), MainApp.themeColor);
        assertEquals(app.getResources().getDimensionPixelSize(R.dimen.item_size), MainApp.itemSize);
        VpnActivity activity = Robolectric.setupActivity(VpnActivity.class);
        assertNotNull(activity.findViewById(R.id.button_view));
        assertNotNull(activity.findViewById(R.id.image_view));
    }

    @Test
    public void enabledVpnAutoStartsAndWatchesNetwork() {
        MainApp app = (MainApp) RuntimeEnvironment.getApplication();
        // A null prepare result counts as VPN consent already given, so startup can go straight to
        // the service.
        ShadowVpnService.setPrepareResult(null);
        AppPrefs.vpnEnabled = true;
        AppPrefs.save(app);
        // onCreate runs again by hand so startup sees the enabled flag saved just above.
        app.onCreate();
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        assertEquals(1, shadowOf(cm).getNetworkCallbacks().size());
        // Polls for the start request while running the main looper, instead of checking once
        // right after onCreate.
        waitFor(() -> shadowOf(app).peekNextStartedService() != null);
        assertEquals(VpnSvc.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
