/*
 * Drives the app-picker screen under Robolectric. Each test registers fake launcher apps with the
 * shadow package manager and opens VpnListActivity. It waits until the loading cover hides, then
 * lays out the list so row view holders exist before tapping them. The tests check the sorted and
 * filtered rows, the "picked / total" counter, and what apply and cancel leave in AppPrefs. They
 * also check that the saved picks become disallowed apps on the VPN builder. ShadowVpnBuilder
 * keeps its records in static lists that outlive a test, so it is reset both before and after each
 * one.
 */
package com.mycompany.app.vpn;

import static com.mycompany.app.TestVpn.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.cloudflex.vpn.secured.R;
import com.mycompany.app.view.MyCoverView;
import com.mycompany.app.view.MyRecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import app.vpn.base.pref.AppPrefs;
import tun.ShadowVpnBuilder;

@RunWith(RobolectricTestRunner.class)
public class VpnListActivityTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        ShadowVpnBuilder.reset();
    }

    @After
    public void tearDown() {
        ShadowVpnBuilder.reset();
    }

    /** A launcher app as Android's package manager would report it. */
    private void addApp(String pkg, String label, boolean install) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = pkg;
        info.activityInfo.name = pkg + ".Main";
        info.activityInfo.applicationInfo = new ApplicationInfo();
        info.activityInfo.applicationInfo.packageName = pkg;
        info.nonLocalizedLabel = label;
        // The ResolveInfo is registered against the MAIN/LAUNCHER intent, so it is returned to
        // anything that queries the package manager for launcher activities.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(launcher, info);
        // Only when install is true is a PackageInfo also installed; this app's own entry is added
        // as a launcher row without one.
        if (install) {
            PackageInfo pi = new PackageInfo();
            pi.packageName = pkg;
            pi.applicationInfo = info.activityInfo.applicationInfo;
            shadowOf(app.getPackageManager()).installPackage(pi);
        }
    }

    /** Three apps in unsorted order, with this app and the store among them. */
    private void addApps() {
        addApp("com.test.charlie", "Charlie", true);
        // "A Self" and "A Store" would sort ahead of "Alpha", so if either slipped through the
        // filter, row 0 would no longer read Alpha.
        addApp(app.getPackageName(), "A Self", false);
        addApp("com.test.alpha", "Alpha", true);
        addApp("com.android.vending", "A Store", true);
        addApp("com.test.bravo", "Bravo", true);
    }

    /** Opens the screen, waits for the load and lays the list out so it has rows. */
    private VpnListActivity open() {
        VpnListActivity activity = Robolectric.setupActivity(VpnListActivity.class);
        MyCoverView cover = activity.findViewById(R.id.load_view);
        // The list is filled off the main thread; the hidden cover is the only signal the test
        // waits on before touching rows.
        waitFor(() -> !cover.isShowing());
        MyRecyclerView list = activity.findViewById(R.id.list_view);
        // Without an explicit measure and layout, the RecyclerView creates no view holders under
        // Robolectric, and row() would get null from findViewHolderForAdapterPosition.
        int w = View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY);
        int h = View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY);
        list.measure(w, h);
        list.layout(0, 0, 1080, 1920);
        return activity;
    }

    private View row(Activity activity, int position) {
        MyRecyclerView list = activity.findViewById(R.id.list_view);
        // Only positions laid out by open() have a holder; any other position gives null here and
        // a NullPointerException on itemView.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private String count(Activity activity) {
        return ((TextView) activity.findViewById(R.id.count_view)).getText().toString();
    }

    /** Launcher apps are listed by label, without this app and the store. */
    @Test
    public void listsLauncherAppsSortedWithoutSelfAndStore() {
        addApps();
        VpnListActivity activity = open();
        for (int i = 0; i < 3; i++) {
            TextView name = row(activity, i).findViewById(R.id.item_name);
            assertEquals(new String[] {"Alpha", "Bravo", "Charlie"}[i], name.getText().toString());
        }
        // The total is 3, not 5, because this app and the store are left out; nothing is picked
        // yet, so the counter reads "0 / 3".
        assertEquals("0 / 3", count(activity));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.count_view).getVisibility());
    }

    /** A row tap, its check and select-all change the count. */
    @Test
    public void rowTapAndSelectAllChangeCount() {
        addApps();
        VpnListActivity activity = open();
        // Tapping the whole row and tapping its check box both toggle the pick, so the counter
        // goes 1 then 2.
        row(activity, 0).performClick();
        assertEquals("1 / 3", count(activity));
        row(activity, 1).findViewById(R.id.item_check).performClick();
        assertEquals("2 / 3", count(activity));
        // Select-all toggles: with 2 of 3 picked the first tap picks all three, and the next tap
        // clears them all.
        activity.findViewById(R.id.icon_check).performClick();
        assertEquals("3 / 3", count(activity));
        activity.findViewById(R.id.icon_check).performClick();
        assertEquals("0 / 3", count(activity));
    }

    /** Apply saves the picked apps and finishes with RESULT_OK. */
    @Test
    public void applySavesSelectionAndFinishesOk() {
        addApps();
        VpnListActivity activity = open();
        // Rows 1 and 2 are Bravo and Charlie in sorted order, which is why their package names are
        // the expected saved set.
        row(activity, 1).performClick();
        row(activity, 2).performClick();
        activity.findViewById(R.id.apply_view).performClick();
        // The save finishes the activity asynchronously, so the assertions wait for isFinishing
        // first.
        waitFor(activity::isFinishing);
        assertEquals(new HashSet<>(Arrays.asList("com.test.bravo", "com.test.charlie")),
                AppPrefs.getDisallowedApps(app));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    /** Apply tapped before the list has loaded keeps the saved apps. */
    @Test
    public void applyWhileLoadingKeepsSavedApps() throws InterruptedException {
        addApps();
        AppPrefs.saveApps(app, Collections.singletonList("com.test.alpha"));
        List<Runnable> loads = new ArrayList<>();
        // AsyncTask work is collected into loads instead of being run, so the test decides when
        // each background step happens.
        ShadowPausedAsyncTask.overrideExecutor(loads::add);
        VpnListActivity activity = Robolectric.setupActivity(VpnListActivity.class);
        // Running only the first collected task leaves the list empty while apply is tapped, which
        // is the window under test.
        loads.get(0).run(); // the saved apps are read; the list is not filled yet
        activity.findViewById(R.id.apply_view).performClick();
        Thread.sleep(300); // time for a save thread to run before the list is filled
        // Idling the main looper delivers whatever the background steps posted, including the
        // filled list.
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.apply_view).performClick();
        waitFor(activity::isFinishing);
        // The early apply must not have saved the still-empty selection; alpha, saved before the
        // screen opened, is still the only entry.
        assertEquals(Collections.singleton("com.test.alpha"), AppPrefs.getDisallowedApps(app));
    }

    /** Cancel closes the screen and saves nothing. */
    @Test
    public void cancelSavesNothing() {
        addApps();
        VpnListActivity activity = open();
        row(activity, 0).performClick();
        activity.findViewById(R.id.cancel_view).performClick();
        // The cancel result and finish are handled on the main looper, so it is idled before
        // checking them.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertTrue(AppPrefs.getDisallowedApps(app).isEmpty());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    /** With no launcher apps the empty view is shown. */
    @Test
    public void noAppsShowsEmptyView() {
        // No apps are added here, so the package manager reports no launcher activities and the
        // counter reads "0 / 0".
        VpnListActivity activity = open();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty_view).getVisibility());
        assertEquals("0 / 0", count(activity));
    }

    /** The saved apps are kept outside the VPN, beside the store. */
    @Test
    public void savedAppsStayOutsideVpn() {
        AppPrefs.saveApps(app, Arrays.asList("com.test.alpha", "com.test.bravo"));
        VpnSvc svc = Robolectric.buildService(VpnSvc.class).create().get();
        svc.createBuilder();
        // The store is added beside the two saved apps; the size check of 3 also shows no package
        // was added twice.
        assertEquals(new HashSet<>(Arrays.asList("com.android.vending", "com.test.alpha",
                "com.test.bravo")), new HashSet<>(ShadowVpnBuilder.disallowedApps));
        assertEquals(3, ShadowVpnBuilder.disallowedApps.size());
    }
}
