/*
 * Reads and changes the app's display language. getLanguageLocal turns the saved CapLocale into a
 * concrete one, resolving LOCALE_AUTO from the system locale. changeLanguage applies a chosen
 * CapLocale to the application resources and records it. On Android 7.0 and later it sets a
 * LocaleList and saves through LangUtils. Below 7.0 it hands the switch to ConfigurationManager.
 * MobilePlugin calls changeLanguage before recreating the activity, so the new configuration is in
 * place when views reload.
 */
package com.brilavan.plugins.mobile.pluginimpl;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.LocaleList;
import android.util.DisplayMetrics;

import com.brilavan.plugins.mobile.IMobile;
import com.brilavan.plugins.mobile.utils.language.ConfigurationManager;
import com.brilavan.plugins.mobile.utils.language.LangUtils;
import com.brilavan.plugins.mobile.utils.language.PushLanguage;

import java.util.Locale;

public class LanguageInfoImpl implements IMobile {
    private Context context;

    public LanguageInfoImpl(Context context) {
        // Keeps the application context, so this object does not hold a reference to an activity
        // and the locale applies to app-wide resources.
        this.context = context.getApplicationContext();
    }

    /**
     * Returns the saved locale unchanged unless it is LOCALE_AUTO.
     */
    public LangUtils.CapLocale getLanguageLocal() {
        //check CapLocale
        LangUtils.CapLocale locale = ConfigurationManager.getInstance().getAppLocale(context);
        // AUTO is resolved from the system locale. Chinese with country TW or HK maps to
        // LOCALE_TW_HK, other Chinese maps to LOCALE_CHINA, English maps to LOCALE_US, and every
        // other language falls back to LOCALE_CHINA. For example, fr-FR gives LOCALE_CHINA and
        // en-GB gives LOCALE_US.
        if (locale == LangUtils.CapLocale.LOCALE_AUTO) {
            Locale systemLocale = ConfigurationManager.getInstance().getSystemLocale();
            if (systemLocale.getLanguage().equals(Locale.CHINESE.getLanguage())) {
                String country = systemLocale.getCountry();
                if ("TW".equals(country) || "HK".equals(country)) {
                    locale = LangUtils.CapLocale.LOCALE_TW_HK;
                } else {
                    locale = LangUtils.CapLocale.LOCALE_CHINA;
                }
            } else if (systemLocale.getLanguage().equals(Locale.ENGLISH.getLanguage())) {
                locale = LangUtils.CapLocale.LOCALE_US;
            } else {
                locale = LangUtils.CapLocale.LOCALE_CHINA;
            }
        }

        return locale;
    }

    /**
     * Only LOCALE_CHINA, LOCALE_US and LOCALE_TW_HK change anything. Any other constant, such as
     * LOCALE_AUTO, passes through with no effect. The method returns true for every input.
     */
    public boolean changeLanguage(LangUtils.CapLocale selectCapLocale) {

        //Android7.0以下和7.0以上处理方式有差异

        if (selectCapLocale == LangUtils.CapLocale.LOCALE_CHINA) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Resources resources = context.getResources();
                DisplayMetrics dm = resources.getDisplayMetrics();
                Configuration config = resources.getConfiguration();
                // The LocaleList holds only the chosen locale, so resource lookup has no secondary
                // language to fall back to.
                LocaleList localeList = new LocaleList(selectCapLocale.toLocale());
                // Setting the process default keeps Locale-dependent formatting consistent with
                // the resources.
                LocaleList.setDefault(localeList);
                config.setLocales(localeList);
                // updateConfiguration changes the shared Resources in place. Only activities
                // created afterwards, like the one recreated by MobilePlugin, show the change.
                resources.updateConfiguration(config, dm);
                // Saving here makes the choice persist. On the older path,
                // ConfigurationManager.switchLocale is given the context to handle it instead.
                LangUtils.saveLocale(context, selectCapLocale);
            } else {
                ConfigurationManager.getInstance().switchLocale(LangUtils.CapLocale.LOCALE_CHINA, context);
            }

            setPushLanguage(PushLanguage.ZH_CN);
        } else if (selectCapLocale == LangUtils.CapLocale.LOCALE_US) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Resources resources = context.getResources();
                DisplayMetrics dm = resources.getDisplayMetrics();
                Configuration config = resources.getConfiguration();
                LocaleList localeList = new LocaleList(selectCapLocale.toLocale());
                LocaleList.setDefault(localeList);
                config.setLocales(localeList);
                resources.updateConfiguration(config, dm);
                LangUtils.saveLocale(context, selectCapLocale);
            } else {
                ConfigurationManager.getInstance().switchLocale(LangUtils.CapLocale.LOCALE_US, context);
            }

            setPushLanguage(PushLanguage.EN_US);
        } else if (selectCapLocale == LangUtils.CapLocale.LOCALE_TW_HK) {
            // Same steps as the two branches above, for the Traditional Chinese locale.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Resources resources = context.getResources();
                DisplayMetrics dm = resources.getDisplayMetrics();
                Configuration config = resources.getConfiguration();
                LocaleList localeList = new LocaleList(selectCapLocale.toLocale());
                LocaleList.setDefault(localeList);
                config.setLocales(localeList);
                resources.updateConfiguration(config, dm);
                LangUtils.saveLocale(context, selectCapLocale);
            } else {
                ConfigurationManager.getInstance().switchLocale(LangUtils.CapLocale.LOCALE_TW_HK, context);
            }
        }

        return true;
    }

    public void setPushLanguage(PushLanguage language) {
    }

    private static Context updateResources(Context context, String language) {
        Locale locale = new Locale(language);
        Locale.setDefault(locale);

        Resources res = context.getResources();
        Configuration config = new Configuration(res.getConfiguration());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            config.setLocale(locale);
            context = context.createConfigurationContext(config);
        } else {
            config.locale = locale;
            res.updateConfiguration(config, res.getDisplayMetrics());
        }

        return context;
    }
}
