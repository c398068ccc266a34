/*
 * Holds the UI language code, the rotation lock and the theme choice as static fields backed by a
 * private "locale" preferences file. init reads the saved values. Callers then change the fields
 * and call applyLocale, which saves all three and pushes the matching Locale into the default
 * locale and the context's resources. getLocale turns the code into a Locale from a
 * DnsConfig.locales row, reading columns 0, 1 and 2 as code, language and country.
 */
package app.vpn.base.pref;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;

import com.mycompany.app.main.DnsConfig;

import java.util.Locale;

/**
 * Language, rotation lock and theme settings. mThemeUi: 0 light, 1 dark, 2 follow the system.
 */
public class LocaleHelper {
    // A code of DnsConfig.locales such as "de_DE". Empty follows the system.
    public static String mLocale = "";
    /**
     * When true, MainUtils.applyScreenSettings locks the activity in its current orientation.
     */
    public static boolean mNoRotate;
    public static int mThemeUi = 2;

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("locale", Context.MODE_PRIVATE);
    }

    public static void init(Context context) {
        SharedPreferences sp = prefs(context);
        mLocale = sp.getString("mLocale", "");
        mNoRotate = sp.getBoolean("mNoRotate", false);
        mThemeUi = sp.getInt("mThemeUi", 2);
    }

    /**
     * Saves the three settings and applies mLocale to the context's resources.
     */
    public static void applyLocale(Context context) {
        prefs(context).edit()
                .putString("mLocale", mLocale)
                .putBoolean("mNoRotate", mNoRotate)
                .putInt("mThemeUi", mThemeUi)
                .commit();
        Locale locale = getLocale();
        // With an empty or unmatched code the settings are still saved, but the default locale and
        // the resources keep whatever locale they already had.
        if (locale == null) {
            return;
        }
        Locale.setDefault(locale);
        Resources res = context.getResources();
        // The current configuration is copied so that only the locale changes, and the resources'
        // own configuration is not edited before updateConfiguration.
        Configuration config = new Configuration(res.getConfiguration());
        config.setLocale(locale);
        res.updateConfiguration(config, res.getDisplayMetrics());
    }

    /**
     * The Locale of mLocale's DnsConfig.locales row, or null when empty or unknown.
     */
    public static Locale getLocale() {
        if (mLocale == null || mLocale.isEmpty()) {
            return null;
        }
        // Linear scan where the first row whose code equals mLocale wins. For example, a row
        // {"de_DE", "de", "DE"} gives new Locale("de", "DE").
        for (String[] row : DnsConfig.locales) {
            if (mLocale.equals(row[0])) {
                return new Locale(row[1], row[2]);
            }
        }
        return null;
    }
}
