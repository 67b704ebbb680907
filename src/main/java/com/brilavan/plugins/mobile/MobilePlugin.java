/*
 * Exposes a Capacitor plugin named "Mobile" that lets the web layer switch the app language and
 * check notification and location state. It can also open system settings, list or look up
 * installed apps, and measure or clear files in the app's external media folders. Each method
 * reads its arguments from the PluginCall and delegates to helper classes or to Android services.
 * Except for switchLanguage, each method resolves the call with a "value" or "values" field, or
 * with no data.
 */
package com.brilavan.plugins.mobile;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Settings;

import com.brilavan.plugins.mobile.pluginimpl.AppInfoImpl;
import com.brilavan.plugins.mobile.pluginimpl.LanguageInfoImpl;
import com.brilavan.plugins.mobile.utils.AppUtils;
import com.brilavan.plugins.mobile.utils.CheckPermissionUtils;
import com.brilavan.plugins.mobile.utils.MobileUtil;
import com.brilavan.plugins.mobile.utils.language.LangUtils;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(
        name = "Mobile"
)
public class MobilePlugin extends Plugin {
    @Override
    public void load() {

    }

    @PluginMethod
    public void switchLanguage(PluginCall call) {
        final String language = call.getString("value");
        final LangUtils.CapLocale capLocale;
        try {
            // valueOf needs the exact CapLocale constant name; an unknown or missing one rejects.
            capLocale = LangUtils.CapLocale.valueOf(language);
        } catch (IllegalArgumentException | NullPointerException e) {
            call.reject("Unknown language: " + language);
            return;
        }
        // Activity.recreate must run on the UI thread, and plugin methods are not guaranteed to be
        // called there.
        this.getActivity().runOnUiThread(() -> {
            backToSettingActivity(capLocale);
        });
    }

    /**
     * Applies the new locale to the application resources first and then recreates the activity,
     * so the rebuilt views load strings for the chosen language.
     */
    private void backToSettingActivity(LangUtils.CapLocale capLocale) {
        LanguageInfoImpl languageInfoImpl = new LanguageInfoImpl(getContext());
        languageInfoImpl.changeLanguage(capLocale);
        this.getActivity().recreate();
    }

    //checkPermission
    @PluginMethod
    public void areNotificationsEnabled(PluginCall call) {
        JSObject ret = new JSObject();
        // The value is a boolean taken straight from CheckPermissionUtils.
        ret.put("value", CheckPermissionUtils.isNotifyPermissionOpen(getContext()));
        call.resolve(ret);
    }

    @PluginMethod
    public void openNotification(PluginCall call) {
        CheckPermissionUtils.openNotification(this.getActivity());
        call.resolve();
    }

    //location
    @PluginMethod
    public void isLocationServiceEnabled(PluginCall call) {
        LocationManager locationManager = (LocationManager) this.getContext().getSystemService(Context.LOCATION_SERVICE);
        boolean locationFlag = false;
        try {
            // LOCATION_MODE is the settings-based check. A missing setting leaves the flag false.
            locationFlag = Settings.Secure.getInt(this.getContext().getContentResolver(), Settings.Secure.LOCATION_MODE) != Settings.Secure.LOCATION_MODE_OFF;
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
        // From Android P onward, LocationManager.isLocationEnabled replaces the settings result
        // completely. A null manager then gives false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            locationFlag = locationManager != null && locationManager.isLocationEnabled();
        }
        JSObject ret = new JSObject();
        ret.put("value", locationFlag);
        call.resolve(ret);
    }

    @PluginMethod
    public void openLocationService(PluginCall call) {
        // Opens the system location settings screen. The call resolves at once and does not wait
        // for the user to return.
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        this.getActivity().startActivity(intent);
        call.resolve();
    }

    @PluginMethod
    public void toPermissionSetting(PluginCall call) {
        // Any exception from the permission screen falls back to the general app settings screen.
        // The finally block resolves the call on both paths.
        try {
            CheckPermissionUtils.toPermissionSetting(getContext());
        } catch (Exception e) {
            CheckPermissionUtils.startAppSetting(getContext());
        } finally {
            call.resolve();
        }
    }

    //app
    @PluginMethod
    public void getAppsInfo(PluginCall call) {
        JSObject ret = new JSObject();
        //get all apps
        AppInfoImpl appInfoImpl = IMobileFactory.getInstance().getIMobile(AppInfoImpl.class);

        // The array holds one AppInfo entry per installed package that getBean accepts.
        ret.put("values", appInfoImpl.getAppsInfo(getContext()));
        call.resolve(ret);
    }

    @PluginMethod
    public void isAppInstalled(PluginCall call) {
        String id = call.getString("appId");
        boolean installed = AppUtils.isAppInstalled(id, getContext());
        JSObject ret = new JSObject();
        ret.put("value", installed);
        call.resolve(ret);
    }

    //others
    @PluginMethod
    public void cleanCache(PluginCall call) {
        // Removes only the top-level files in the app's external Pictures, Movies and Music
        // folders.
        MobileUtil.deleteAllCacheDirFile(getContext());
        call.resolve();
    }

    @PluginMethod
    public void getCacheSize(PluginCall call) {
        long cacheSize = MobileUtil.getAllCacheDirFile(getContext());
        JSObject ret = new JSObject();
        // The raw byte count is turned into a readable string, for example 1572864 bytes becomes
        // "1.5MB".
        ret.put("value", MobileUtil.size(cacheSize));
        call.resolve(ret);
    }
}
