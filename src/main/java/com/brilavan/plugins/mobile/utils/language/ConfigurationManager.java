/*
 * Holds one process-wide instance through which the app reads and changes its display language;
 * storing the choice and mapping it to a Locale are left to LangUtils. init must run before
 * getInstance, which returns null until then.
 */
package com.brilavan.plugins.mobile.utils.language;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

/**
 * The app's language once the application has started.
 */
public final class ConfigurationManager {
    private static ConfigurationManager instance;

    public static void init(Application application) {
        instance = new ConfigurationManager();
    }

    public static ConfigurationManager getInstance() {
        return instance;
    }

    public Context getConfigurationContext(Context context) {
        return LangUtils.getConfigurationContext(context);
    }

    public LangUtils.CapLocale getAppLocale(Context context) {
        // Gives LOCALE_AUTO when no choice has been saved yet.
        return LangUtils.getSavedLocale(context);
    }

    /**
     * The device's locale, whatever the app has chosen.
     */
    public Locale getSystemLocale() {
        return LangUtils.CapLocale.LOCALE_AUTO.toLocale();
    }

    public void switchLocale(LangUtils.CapLocale locale, Context context) {
        Resources resources = context.getResources();
        Configuration config = resources.getConfiguration();
        // Changes the live Resources of the given context at once, then saves the choice so that
        // getConfigurationContext applies it on later starts.
        config.setLocale(locale.toLocale());
        resources.updateConfiguration(config, resources.getDisplayMetrics());
        LangUtils.saveLocale(context, locale);
    }
}
