/*
 * Checks MainUtils.isDarkMode against the three LocaleHelper.mThemeUi settings, and checks that
 * MainUtils.prepareVpn asks for VPN consent only when Robolectric's prepare result requires it.
 * tearDown resets mThemeUi to 2 because it is a static field the other tests also read.
 */
package com.mycompany.app.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.res.Configuration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVpnService;

import app.vpn.base.pref.LocaleHelper;

/** The rules that the theme and the VPN rest on. */
@RunWith(RobolectricTestRunner.class)
public class MainUtilsTest {
    @After
    public void tearDown() {
        LocaleHelper.mThemeUi = 2;
    }

    @Test
    public void darkModeFollowsThemeSettingThenSystem() {
        Configuration night = new Configuration();
        night.uiMode = Configuration.UI_MODE_NIGHT_YES;
        Configuration day = new Configuration();
        day.uiMode = Configuration.UI_MODE_NIGHT_NO;
        // 0 is always light and 1 always dark; 2 follows the configuration's night bit.
        LocaleHelper.mThemeUi = 0;
        assertFalse(MainUtils.isDarkMode(night));
        assertFalse(MainUtils.isDarkMode(day));
        LocaleHelper.mThemeUi = 1;
        assertTrue(MainUtils.isDarkMode(night));
        assertTrue(MainUtils.isDarkMode(day));
        LocaleHelper.mThemeUi = 2;
        assertTrue(MainUtils.isDarkMode(night));
        assertFalse(MainUtils.isDarkMode(day));
    }

    @Test
    public void prepareVpnAsksForConsentOnlyWhenNeeded() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        // By default prepare returns an intent, so consent is requested with the given code 5 and
        // the method returns false.
        assertFalse(MainUtils.prepareVpn(activity, 5));
        assertEquals(5, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        // With a null prepare result consent counts as given: true, and no activity is started.
        ShadowVpnService.setPrepareResult(null);
        assertTrue(MainUtils.prepareVpn(activity, 5));
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }
}
