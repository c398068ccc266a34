package com.mycompany.app.vpn;

import static com.mycompany.app.TestVpn.startRequestedService;
import static com.mycompany.app.TestVpn.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.net.VpnService;

import com.cloudflex.vpn.secured.R;
import com.mycompany.app.TestVpn;
import com.mycompany.app.view.MyButtonCheck;
import com.mycompany.app.view.MyCoverView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowVpnService;

import app.vpn.base.pref.AppPrefs;
import doh.LocalDohServer;

@RunWith(RobolectricTestRunner.class)
public class VpnActivityTest {
    private LocalDohServer doh;

    @Before
    public void setUp() throws Exception {
        doh = TestVpn.localServer();
    }

    @After
    public void tearDown() {
        doh.close();
    }

    /** Job 2: with consent given, the key button connects (state 2) and, pressed again, stops. */
    @Test
    public void keyButtonStartsAndStopsVpn() {
        ShadowVpnService.setPrepareResult(null);
        VpnActivity activity = Robolectric.setupActivity(VpnActivity.class);
        MyButtonCheck toggle = activity.findViewById(R.id.image_view);
        MyCoverView loader = activity.findViewById(R.id.load_view);
        activity.findViewById(R.id.button_view).performClick();
        assertTrue(loader.isShowing());
        ServiceController<VpnSvc> svc = startRequestedService();
        NotificationManager nm = activity.getSystemService(NotificationManager.class);
        waitFor(() -> shadowOf(nm).getNotification(1) != null && !loader.isShowing());
        assertTrue(toggle.isChecked());
        assertTrue(AppPrefs.vpnEnabled);
        assertEquals(activity.getString(R.string.vpn_active),
                shadowOf(shadowOf(nm).getNotification(1)).getContentTitle());

        activity.findViewById(R.id.button_view).performClick();
        waitFor(() -> !loader.isShowing());
        assertFalse(toggle.isChecked());
        assertFalse(AppPrefs.vpnEnabled);
        svc.destroy();
    }
}
