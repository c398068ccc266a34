/*
 * Drives VpnActivity under Robolectric against a local DoH server. It covers connecting and
 * disconnecting with the key button, refusing consent, choosing a server in the dialog, night mode
 * and start-intent settings, replacing a screen of the other variant, and the browser install
 * button. setUp starts the server and saves the default locale. tearDown closes the server and
 * restores the LocaleHelper statics and default locale the tests change, since static state
 * outlives each test. Tests that start VpnSvc destroy it at the end.
 */
package com.mycompany.app.vpn;

import static com.mycompany.app.TestVpn.startRequestedService;
import static com.mycompany.app.TestVpn.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cloudflex.vpn.secured.R;
import com.mycompany.app.TestVpn;
import com.mycompany.app.main.DnsConfig;
import com.mycompany.app.main.MainApp;
import com.mycompany.app.view.MyButtonCheck;
import com.mycompany.app.view.MyCoverView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVpnService;

import java.util.Locale;

import app.dialog.server.ServerDialog;
import app.vpn.base.pref.AppPrefs;
import app.vpn.base.pref.LocaleHelper;
import doh.LocalDohServer;

@RunWith(RobolectricTestRunner.class)
public class VpnActivityTest {
    private LocalDohServer doh;
    private Locale locale;

    @Before
    public void setUp() throws Exception {
        doh = TestVpn.localServer();
        locale = Locale.getDefault();
    }

    @After
    public void tearDown() {
        doh.close();
        LocaleHelper.mLocale = "";
        LocaleHelper.mNoRotate = false;
        LocaleHelper.mThemeUi = 2;
        Locale.setDefault(locale);
    }

    /** With consent given, the key button connects (state 2) and, pressed again, stops. */
    @Test
    public void keyButtonStartsAndStopsVpn() {
        // Consent counts as given, so the click asks for the service directly, with no consent
        // screen.
        ShadowVpnService.setPrepareResult(null);
        VpnActivity activity = Robolectric.setupActivity(VpnActivity.class);
        MyButtonCheck toggle = activity.findViewById(R.id.image_view);
        MyCoverView loader = activity.findViewById(R.id.load_view);
        activity.findViewById(R.id.button_view).performClick();
        // The cover view shows while a connection is in progress.
        assertTrue(loader.isShowing());
        // Robolectric only records the start request, so the test creates the service from it.
        ServiceController<VpnSvc> svc = startRequestedService();
        NotificationManager nm = activity.getSystemService(NotificationManager.class);
        // Notification 1 appearing and the cover view hiding together mark the connection as done.
        waitFor(() -> shadowOf(nm).getNotification(1) != null && !loader.isShowing());
        assertTrue(toggle.isChecked());
        assertTrue(AppPrefs.vpnEnabled);
        assertEquals(activity.getString(R.string.vpn_active),
                shadowOf(shadowOf(nm).getNotification(1)).getContentTitle());

        // A second press on the connected button stops the VPN and clears the saved flag.
        activity.findViewById(R.id.button_view).performClick();
        waitFor(() -> !loader.isShowing());
        assertFalse(toggle.isChecked());
        assertFalse(AppPrefs.vpnEnabled);
        svc.destroy();
    }

    /** Without consent the key button asks for it; refused, the state drops to 0. */
    @Test
    public void keyButtonAsksConsentAndRefusalResets() {
        // Without setPrepareResult(null) consent is required, so the click starts the consent
        // screen with request code 0.
        VpnActivity activity = Robolectric.setupActivity(VpnActivity.class);
        MyButtonCheck toggle = activity.findViewById(R.id.image_view);
        MyCoverView loader = activity.findViewById(R.id.load_view);
        activity.findViewById(R.id.button_view).performClick();
        ShadowActivity.IntentForResult ask = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(0, ask.requestCode);
        assertTrue(loader.isShowing());

        // The refusal arrives as RESULT_CANCELED; idling runs the UI updates it posts.
        shadowOf(activity).receiveResult(ask.intent, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(toggle.isChecked());
        assertFalse(loader.isShowing());
        assertFalse(AppPrefs.vpnEnabled);
        // A refusal must not request the service.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());
    }

    /** The cloud icon lists the servers; another row is saved, the checked one is not. */
    @Test
    public void cloudIconPicksServer() {
        Context app = RuntimeEnvironment.getApplication();
        // Saved before the screen opens, so row 1 is expected to show as checked.
        AppPrefs.serverIndex = 1;
        AppPrefs.save(app);
        VpnActivity activity = Robolectric.setupActivity(VpnActivity.class);
        RecyclerView list = openServers(activity);
        assertEquals(DnsConfig.names.length, list.getChildCount());
        for (int i = 0; i < DnsConfig.names.length; i++) {
            View row = list.getChildAt(i);
            assertEquals(DnsConfig.names[i], ((TextView) row.findViewById(R.id.item_name)).getText());
            assertEquals(DnsConfig.hosts[i], ((TextView) row.findViewById(R.id.item_info)).getText());
            assertEquals(i == 1, ((MyButtonCheck) row.findViewById(R.id.item_check)).isChecked());
        }
        // Tapping another row closes the dialog and saves its index.
        list.getChildAt(2).performClick();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        AppPrefs.load(app);
        assertEquals(2, AppPrefs.serverIndex);

        list = openServers(activity);
        assertTrue(((MyButtonCheck) list.getChildAt(2).findViewById(R.id.item_check)).isChecked());
        SharedPreferences sp = app.getSharedPreferences("vpn", Context.MODE_PRIVATE);
        // The stored value is changed behind the app; tapping the already checked row must not
        // save again, so 3 stays stored while the in-memory index stays 2.
        sp.edit().putInt("serverIndex", 3).commit(); // a re-save would overwrite this with 2
        list.getChildAt(2).performClick();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(2, AppPrefs.serverIndex);
        assertEquals(3, sp.getInt("serverIndex", -1));
    }

    private static RecyclerView openServers(Activity activity) {
        shadowOf(Looper.getMainLooper()).idle(); // the last dialog's dismiss listener runs first
        activity.findViewById(R.id.icon_edit).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof ServerDialog && dialog.isShowing());
        RecyclerView list = dialog.findViewById(R.id.list_view);
        // Rows are laid out by hand at 1080 wide and up to 4000 tall so that every row becomes a
        // child of the list.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1080, list.getMeasuredHeight());
        return list;
    }

    /** A night-mode change restyles the screen; start extras set locale, theme, rotation. */
    @Test
    public void nightModeAndIntentSettingsApply() {
        ActivityController<VpnActivity> ctl = Robolectric.buildActivity(VpnActivity.class).setup();
        TextView title = ctl.get().findViewById(R.id.title_text);
        assertFalse(MainApp.darkMode);
        Configuration night = new Configuration(ctl.get().getResources().getConfiguration());
        // Only the night bits of uiMode change; the other bits are kept.
        night.uiMode = (night.uiMode & ~Configuration.UI_MODE_NIGHT_MASK)
                | Configuration.UI_MODE_NIGHT_YES;
        ctl.configurationChange(night);
        assertTrue(MainApp.darkMode);
        assertEquals(MainApp.darkText, title.getCurrentTextColor());
        assertEquals(MainApp.darkBackground, ((ColorDrawable)
                shadowOf(ctl.get().getWindow()).getBackgroundDrawable()).getColor());
        ctl.pause().stop().destroy();

        MainApp.darkMode = false; // so dark below must come from the start extras
        Context app = RuntimeEnvironment.getApplication();
        // Start extras: a German locale, theme 1, which is always dark, and the no-rotate flag.
        Intent intent = new Intent(app, VpnActivity.class).putExtra("mLocale", "de_DE")
                .putExtra("mThemeUi", 1).putExtra("mNoRotate", true);
        VpnActivity de = Robolectric.buildActivity(VpnActivity.class, intent).setup().get();
        assertEquals("de_DE", LocaleHelper.mLocale);
        assertEquals(1, LocaleHelper.mThemeUi);
        assertTrue(LocaleHelper.mNoRotate);
        // The extras must also be saved to the locale preferences.
        SharedPreferences sp = app.getSharedPreferences("locale", Context.MODE_PRIVATE);
        assertEquals("de_DE", sp.getString("mLocale", ""));
        assertEquals(1, sp.getInt("mThemeUi", 2));
        assertTrue(sp.getBoolean("mNoRotate", false));
        assertTrue(MainApp.darkMode);
        assertEquals(MainApp.darkText,
                ((TextView) de.findViewById(R.id.title_text)).getCurrentTextColor());
        // mNoRotate locks the screen orientation.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LOCKED, de.getRequestedOrientation());
        assertEquals(Locale.GERMANY, Locale.getDefault());
        assertEquals(Locale.GERMANY, app.getResources().getConfiguration().getLocales().get(0));
    }

    /** A screen of the other variant closes for a new one, which stays open and live. */
    @Test
    public void newVariantClosesOldOneAndStays() {
        ActivityController<VpnActivity> old = Robolectric.buildActivity(VpnActivity.class).setup();
        // The old screen is paused and stopped, as if in the background.
        old.pause().stop();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VpnActivity.class)
                .putExtra("EXTRA_SVC", true);
        VpnActivity activity = Robolectric.buildActivity(VpnActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(old.get().isFinishing());
        old.destroy();
        // Idling after the old screen is destroyed checks that its teardown does not also close
        // the new one.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());

        // The screen that replaced the old one must still be able to connect.
        ShadowVpnService.setPrepareResult(null);
        MyCoverView loader = activity.findViewById(R.id.load_view);
        activity.findViewById(R.id.button_view).performClick();
        ServiceController<VpnSvc> svc = startRequestedService();
        waitFor(() -> !loader.isShowing());
        assertTrue(((MyButtonCheck) activity.findViewById(R.id.image_view)).isChecked());
        svc.destroy();
    }

    /** The browser button shows while the browser is missing and opens its store page. */
    @Test
    public void browserButtonFollowsInstallState() {
        ActivityController<VpnActivity> ctl = Robolectric.buildActivity(VpnActivity.class).setup();
        View soul = ctl.get().findViewById(R.id.soul_view);
        // The browser package is not installed at first, so the button is shown.
        assertEquals(View.VISIBLE, soul.getVisibility());
        soul.performClick();
        Intent store = shadowOf(ctl.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The store intent's data names the browser's package.
        assertTrue(store.getDataString().contains("id=com.mycompany.app.soulbrowser"));

        PackageInfo browser = new PackageInfo();
        browser.packageName = "com.mycompany.app.soulbrowser";
        shadowOf(ctl.get().getPackageManager()).installPackage(browser);
        // Pausing and resuming makes the screen check the install state again.
        ctl.pause().resume();
        assertEquals(View.GONE, soul.getVisibility());
    }
}
