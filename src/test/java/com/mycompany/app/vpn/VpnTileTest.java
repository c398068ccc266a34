/*
 * Checks the quick-settings tile and the VpnShortcut activity, which both turn the VPN on and off.
 * Both read and flip AppPrefs.vpnEnabled and stop the VPN when it is on. When it is off, they
 * either request VpnSvc at once (consent given, shown by a null prepare result) or go through a
 * consent step first. Tests that expect a start end by waiting for the VpnSvc start request.
 */
package com.mycompany.app.vpn;

import static com.mycompany.app.TestVpn.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.service.quicksettings.Tile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;

import app.vpn.base.pref.AppPrefs;
import com.cloudflex.vpn.secured.R;

@RunWith(RobolectricTestRunner.class)
public class VpnTileTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The tile mirrors vpnEnabled; a click stops, starts, or asks VpnShortcut. The off
     * toast outlives the stopped service.
     */
    @Test
    public void tileShowsAndTogglesVpn() {
        VpnTileSvc tile = Robolectric.buildService(VpnTileSvc.class).create().get();
        AppPrefs.vpnEnabled = true;
        // A created VpnSvc gives the first click a running service to stop, so the test can then
        // destroy it and show that the off toast outlives it.
        ServiceController<VpnSvc> svc = Robolectric.buildService(VpnSvc.class).create();
        // onStartListening brings the tile's state into line with vpnEnabled before any click.
        tile.onStartListening();
        assertEquals(Tile.STATE_ACTIVE, tile.getQsTile().getState());

        tile.onClick();
        assertFalse(AppPrefs.vpnEnabled);
        assertEquals(Tile.STATE_INACTIVE, tile.getQsTile().getState());
        svc.destroy();
        assertEquals(app.getString(R.string.vpn_deactive), ShadowToast.getTextOfLatestToast());
        // The toast shown by the stop must not be cancelled when the service is destroyed.
        assertFalse(shadowOf(ShadowToast.getLatestToast()).isCancelled());

        // The prepare result is not null yet, meaning no consent, so the click leaves the VPN off
        // and opens VpnShortcut with EXTRA_SVC set.
        tile.onClick(); // no consent
        assertFalse(AppPrefs.vpnEnabled);
        Intent shortcut = shadowOf(app).getNextStartedActivity();
        assertEquals(VpnShortcut.class.getName(), shortcut.getComponent().getClassName());
        assertTrue(shortcut.getBooleanExtra("EXTRA_SVC", false));

        // VpnService.prepare returns null when consent is already held, so a null result makes the
        // next click start the VPN directly.
        ShadowVpnService.setPrepareResult(null);
        tile.onClick();
        assertTrue(AppPrefs.vpnEnabled);
        assertEquals(Tile.STATE_ACTIVE, tile.getQsTile().getState());
        assertVpnStartRequested();
    }

    /** A state change made by the service reaches a listening tile through MainApp. */
    @Test
    public void tileFollowsVpnState() {
        VpnTileSvc tile = Robolectric.buildService(VpnTileSvc.class).create().get();
        tile.onStartListening();
        // The tile is not clicked; its new state comes only through the state change passed on by
        // MainApp.
        VpnSvc.setVpnEnabled(app, true);
        assertEquals(Tile.STATE_ACTIVE, tile.getQsTile().getState());
    }

    /** The shortcut stops an enabled VPN and starts a disabled one given consent. */
    @Test
    public void shortcutTogglesVpn() {
        AppPrefs.vpnEnabled = true;
        Activity stop = Robolectric.buildActivity(VpnShortcut.class).setup().get();
        assertFalse(AppPrefs.vpnEnabled);
        assertTrue(stop.isFinishing());
        // Stopping requests no service, so nothing is queued.
        assertNull(shadowOf(app).peekNextStartedService());

        ShadowVpnService.setPrepareResult(null);
        Activity start = Robolectric.buildActivity(VpnShortcut.class).setup().get();
        assertTrue(AppPrefs.vpnEnabled);
        assertTrue(start.isFinishing());
        assertVpnStartRequested();
    }

    /** Without consent it asks first, starts on RESULT_OK, and only closes otherwise. */
    @Test
    public void shortcutAsksConsentFirst() {
        Activity cancel = Robolectric.buildActivity(VpnShortcut.class).setup().get();
        ShadowActivity.IntentForResult asked = shadowOf(cancel).getNextStartedActivityForResult();
        // The consent request uses request code 0, and the activity stays open until a result
        // arrives.
        assertEquals(0, asked.requestCode);
        assertFalse(cancel.isFinishing());
        // receiveResult delivers the result to the activity's onActivityResult; a cancel leaves
        // the VPN off but still finishes.
        shadowOf(cancel).receiveResult(asked.intent, Activity.RESULT_CANCELED, null);
        assertFalse(AppPrefs.vpnEnabled);
        assertTrue(cancel.isFinishing());

        Activity ok = Robolectric.buildActivity(VpnShortcut.class).setup().get();
        asked = shadowOf(ok).getNextStartedActivityForResult();
        shadowOf(ok).receiveResult(asked.intent, Activity.RESULT_OK, null);
        assertTrue(AppPrefs.vpnEnabled);
        assertTrue(ok.isFinishing());
        assertVpnStartRequested();
    }

    private void assertVpnStartRequested() {
        // The start request may arrive after the call returns, so it is waited for before being
        // checked.
        waitFor(() -> shadowOf(app).peekNextStartedService() != null);
        assertEquals(VpnSvc.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
