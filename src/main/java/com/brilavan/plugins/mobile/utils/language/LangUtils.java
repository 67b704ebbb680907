/*
 * Maps the app's language choices to Locale objects and keeps the chosen one, by enum name, in a
 * private preferences file. getConfigurationContext reads it back to build a context whose
 * resources use that language.
 */
package com.brilavan.plugins.mobile.utils.language;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

/**
 * The app's chosen language, kept in shared preferences across starts.
 */
public final class LangUtils {
    private static final String PREFERENCES = "language";
    private static final String KEY_LOCALE = "locale";

    /**
     * Saved by name(), so renaming or removing a constant stops values saved under the old name
     * from loading.
     */
    public enum CapLocale {
        LOCALE_AUTO,
        LOCALE_CHINA,
        LOCALE_US,
        LOCALE_TW_HK;

        /**
         * LOCALE_AUTO gives the device's own locale.
         */
        public Locale toLocale() {
            switch (this) {
                case LOCALE_CHINA:
                    return Locale.SIMPLIFIED_CHINESE;
                case LOCALE_US:
                    return Locale.US;
                case LOCALE_TW_HK:
                    return Locale.TRADITIONAL_CHINESE;
                default:
                    // The first of the device's configured locales, read from system resources so
                    // the app's own override does not affect it.
                    return Resources.getSystem().getConfiguration().getLocales().get(0);
            }
        }
    }

    public static void saveLocale(Context context, CapLocale locale) {
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putString(KEY_LOCALE, locale.name()).apply();
    }

    static CapLocale getSavedLocale(Context context) {
        String name = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString(KEY_LOCALE, CapLocale.LOCALE_AUTO.name());
        // valueOf throws IllegalArgumentException when the stored string matches no constant.
        return CapLocale.valueOf(name);
    }

    /**
     * A context whose resources are in the saved language; with none saved, the context itself.
     */
    public static Context getConfigurationContext(Context context) {
        CapLocale locale = getSavedLocale(context);
        if (locale == CapLocale.LOCALE_AUTO) {
            return context;
        }
        // Works on a copy, so only the locale changes and the original context's configuration
        // stays as it was.
        Configuration config = new Configuration(context.getResources().getConfiguration());
        config.setLocale(locale.toLocale());
        return context.createConfigurationContext(config);
    }
}
