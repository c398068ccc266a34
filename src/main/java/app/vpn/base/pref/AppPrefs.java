/*
 * Keeps the VPN on/off flag, the chosen server index and the auto-start choice as static fields
 * mirrored to a private "vpn" preferences file. It also keeps a separate set of excluded package
 * names, which is read and written directly rather than through the fields. Callers run load
 * before reading the fields and save after changing them; nothing syncs them on its own.
 */
package app.vpn.base.pref;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * VPN settings kept in the "vpn" preferences file. The static fields are the in-memory copy;
 * load reads them and save writes them back.
 */
public class AppPrefs {
    public static boolean vpnEnabled;
    public static int serverIndex;
    /**
     * The default is true here and also in load, so auto-start is on both before load runs and on
     * a first run with no saved value.
     */
    public static boolean autoStart = true;

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("vpn", Context.MODE_PRIVATE);
    }

    public static void load(Context context) {
        SharedPreferences sp = prefs(context);
        vpnEnabled = sp.getBoolean("vpnEnabled", false);
        serverIndex = sp.getInt("serverIndex", 0);
        autoStart = sp.getBoolean("autoStart", true);
    }

    public static void save(Context context) {
        // commit writes synchronously, so the caller waits until the file is written.
        prefs(context).edit()
                .putBoolean("vpnEnabled", vpnEnabled)
                .putInt("serverIndex", serverIndex)
                .putBoolean("autoStart", autoStart)
                .commit();
    }

    /**
     * Package names routed outside the VPN. Returns a copy, never null.
     */
    public static Set<String> getDisallowedApps(Context context) {
        Set<String> set = prefs(context).getStringSet("disallowedApps", null);
        // A missing key gives a new empty set. The stored set is copied, so callers can edit the
        // result without touching the set that SharedPreferences returned.
        return set == null ? new HashSet<String>() : new HashSet<>(set);
    }

    /**
     * A null list saves an empty set.
     */
    public static void saveApps(Context context, List<String> apps) {
        // The list is stored as a set, so duplicate names collapse into one entry and their order
        // is lost.
        Set<String> set = apps == null ? new HashSet<String>() : new HashSet<>(apps);
        prefs(context).edit().putStringSet("disallowedApps", set).commit();
    }
}
