/*
 * Static helpers used by the activities. The theme, rotation and locale helpers read
 * LocaleHelper's fields, and canAutoStart combines AppPrefs.autoStart with the VPN permission
 * state. The rest wrap platform services for network checks, launcher app queries, install
 * restrictions, store links and a single reusable toast. LocaleHelper.init should run first, so
 * these helpers see the saved values rather than the field defaults. The toast is the only state,
 * and cleanup drops it.
 */
package com.mycompany.app.main;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.VpnService;
import android.os.Build;
import android.os.UserManager;
import android.widget.Toast;

import java.util.List;
import java.util.Locale;

import app.vpn.base.pref.AppPrefs;
import app.vpn.base.pref.LocaleHelper;

/**
 * Static helpers for theme, locale, VPN permission, network, toasts and installed apps.
 */
public class MainUtils {
    /**
     * The toast shown last, kept so the next showToast can cancel it. It stays referenced across
     * calls until cleanup.
     */
    private static Toast toast;

    public static boolean isDarkMode(Resources res) {
        return isDarkMode(res.getConfiguration());
    }

    // mThemeUi: 0 light, 1 dark, 2 follow the system's night mode.
    public static boolean isDarkMode(Configuration config) {
        if (LocaleHelper.mThemeUi == 1) {
            return true;
        }
        if (LocaleHelper.mThemeUi == 0) {
            return false;
        }
        // Any other mThemeUi value, including the default 2, falls through to the night bit of the
        // system's uiMode.
        return (config.uiMode & Configuration.UI_MODE_NIGHT_MASK)
                == Configuration.UI_MODE_NIGHT_YES;
    }

    /**
     * Applies the rotation lock. Safe before setContentView.
     */
    public static void applyScreenSettings(Activity activity) {
        // SCREEN_ORIENTATION_LOCKED keeps whatever orientation the screen has at that moment
        // rather than forcing portrait.
        activity.setRequestedOrientation(LocaleHelper.mNoRotate
                ? ActivityInfo.SCREEN_ORIENTATION_LOCKED
                : ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    /**
     * The context in LocaleHelper's locale, or the context itself when none is set.
     */
    public static Context wrapContext(Context context) {
        Locale locale = LocaleHelper.getLocale();
        if (locale == null) {
            return context;
        }
        // Copying the current configuration keeps density, font scale and night mode, so only the
        // locale differs. Resources change only when they are read through the returned context.
        Configuration config = new Configuration(context.getResources().getConfiguration());
        config.setLocale(locale);
        return context.createConfigurationContext(config);
    }

    public static boolean canAutoStart(Context context) {
        // autoStart is tested first, so VpnService.prepare is not called at all when auto-start is
        // off.
        return AppPrefs.autoStart && isVpnPrepared(context);
    }

    public static boolean isVpnPrepared(Context context) {
        // VpnService.prepare returns null once the user has approved this app as the VPN;
        // otherwise it returns the consent intent.
        return VpnService.prepare(context) == null;
    }

    /**
     * True when permission is already granted; otherwise asks for it with requestCode.
     */
    public static boolean prepareVpn(Activity activity, int requestCode) {
        Intent intent = VpnService.prepare(activity);
        if (intent == null) {
            return true;
        }
        // The answer arrives in the activity's onActivityResult with requestCode. A false return
        // means only that the dialog was started, so the caller must continue from that callback.
        activity.startActivityForResult(intent, requestCode);
        return false;
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        // getActiveNetwork and getNetworkCapabilities need API 23, so older versions decide
        // through the active NetworkInfo.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            NetworkInfo info = cm.getActiveNetworkInfo();
            return info != null && info.isConnected();
        }
        NetworkCapabilities caps = cm.getNetworkCapabilities(cm.getActiveNetwork());
        // With no active network, getActiveNetwork returns null and the capabilities come back
        // null, which reads as unavailable. The INTERNET capability means the network claims
        // internet access, not that access has been validated.
        return caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }

    /**
     * Replaces the toast shown last, so only one is on screen.
     */
    public static void showToast(Context context, int resId, int duration) {
        if (toast != null) {
            // Cancelling the previous toast first stops rapid calls from queueing toasts that
            // would show one after another.
            toast.cancel();
        }
        toast = Toast.makeText(context, resId, duration);
        toast.show();
    }

    // Releases the toast without cancelling it, so one that is showing stays to its end.
    public static void cleanup() {
        toast = null;
    }

    public static List<ResolveInfo> getAppList(Context context) {
        // Only packages with a launcher activity are listed, with one ResolveInfo per launcher
        // activity, so an app with two launcher entries appears twice.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        return context.getPackageManager().queryIntentActivities(intent, 0);
    }

    public static boolean isInstalled(Context context, String packageName) {
        try {
            // Flag 0 asks for basic package info only. A missing package is signalled by the
            // exception, not by a null result.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    // True when this user may not install apps.
    public static boolean isRestricted(Context context) {
        UserManager um = (UserManager) context.getSystemService(Context.USER_SERVICE);
        return um != null && um.hasUserRestriction(UserManager.DISALLOW_INSTALL_APPS);
    }

    /**
     * Launches the app when installed, otherwise opens its store page.
     */
    public static void openApp(Activity activity, String packageName) {
        if (isInstalled(activity, packageName)) {
            // An installed package without a launcher activity yields null here, and nothing is
            // started.
            Intent launch = activity.getPackageManager().getLaunchIntentForPackage(packageName);
            if (launch != null) {
                activity.startActivity(launch);
            }
            return;
        }
        try {
            // The market: scheme opens a store app. If nothing handles it, the web store page is
            // tried next, and if that also has no handler the failure is only logged.
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
            } catch (ActivityNotFoundException e2) {
                e2.printStackTrace();
            }
        }
    }

    /**
     * A recycled bitmap can no longer be drawn, so both null and recycled bitmaps count as
     * invalid.
     */
    public static boolean isValidBitmap(Bitmap bitmap) {
        return bitmap != null && !bitmap.isRecycled();
    }
}
