/*
 * Tests the Mobile plugin through the harness under Robolectric: language switching with activity
 * recreation, notification and location states, settings screens, app listing, installed checks,
 * and cache size and cleaning. The shadows of the application context set device states and record
 * the activities the plugin starts. value is a shared helper that reads the boolean data.value of
 * a reply.
 */
package com.brilavan.plugins.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;

import com.galdelia.hydrodipro.AppHarness;
import com.galdelia.hydrodipro.MainActivity;
import com.getcapacitor.JSObject;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Locale;

public class MobilePluginTest extends AppHarness {
    /**
     * The application, not the activity, is where the started settings screens and system services
     * are observed.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void switchLanguageRecreatesTheActivityInItAndKeepsIt() throws Exception {
        MainActivity first = start();
        // A missing or unknown language is rejected and changes nothing.
        assertFalse(call("Mobile", "switchLanguage", "{}").getBoolean("success"));
        assertFalse(call("Mobile", "switchLanguage", "{\"value\":\"LOCALE_XX\"}").getBoolean("success"));
        // After the rejected calls the controller still holds the first activity, so nothing was
        // recreated.
        assertEquals(first, controller.get());
        // Posted because the switch recreates the activity; the await then returns once the
        // controller holds a new instance.
        post("Mobile", "switchLanguage", "{\"value\":\"LOCALE_US\"}");
        MainActivity recreated = await(() -> controller.get() != first ? controller.get() : null);
        // LOCALE_US gives Locale.US, and below LOCALE_TW_HK gives Locale.TRADITIONAL_CHINESE.
        assertEquals(Locale.US, recreated.getResources().getConfiguration().getLocales().get(0));

        post("Mobile", "switchLanguage", "{\"value\":\"LOCALE_TW_HK\"}");
        MainActivity again = await(() -> controller.get() != recreated ? controller.get() : null);
        assertEquals(Locale.TRADITIONAL_CHINESE, again.getResources().getConfiguration().getLocales().get(0));
        // A new start comes up in the saved language.
        assertEquals(Locale.TRADITIONAL_CHINESE, start().getResources().getConfiguration().getLocales().get(0));
    }

    @Test
    public void notificationAndLocationStatesFollowTheDevice() throws Exception {
        start();
        // Both states are tried, false first, so a result stuck at either value cannot pass both
        // rounds.
        for (boolean state : new boolean[]{false, true}) {
            shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(state);
            shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(state);
            assertEquals(state, value("areNotificationsEnabled", "{}"));
            assertEquals(state, value("isLocationServiceEnabled", "{}"));
        }
    }

    @Test
    public void settingsScreensAreStarted() throws Exception {
        start();
        assertTrue(call("Mobile", "openNotification", "{}").getBoolean("success"));
        // The settings screens are started from the application context, which is why
        // shadowOf(app) records them.
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        assertTrue(call("Mobile", "openLocationService", "{}").getBoolean("success"));
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        assertTrue(call("Mobile", "toPermissionSetting", "{}").getBoolean("success"));
        assertEquals("android.intent.action.MANAGE_APP_PERMISSIONS", shadowOf(app).getNextStartedActivity().getAction());
        // Where the system refuses the permission screen, the app's details screen opens.
        shadowOf(app).checkActivities(true);
        Intent details = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", app.getPackageName(), null));
        ResolveInfo settings = new ResolveInfo();
        settings.activityInfo = new ActivityInfo();
        settings.activityInfo.packageName = "com.android.settings";
        settings.activityInfo.name = "Details";
        // Registering a resolver for the app's details intent makes only that fallback startable.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(details, settings);
        assertTrue(call("Mobile", "toPermissionSetting", "{}").getBoolean("success"));
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void appsInfoHoldsThisApp() throws Exception {
        start();
        JSObject data = call("Mobile", "getAppsInfo", "{}").getJSObject("data");
        boolean found = false;
        // Every entry is scanned because only this app's entry is checked; found guards against it
        // being missing.
        for (int i = 0; i < data.getJSONArray("values").length(); i++) {
            JSONObject entry = data.getJSONArray("values").getJSONObject(i);
            if ("com.galdelia.hydrodi".equals(entry.getString("packageName"))) {
                assertEquals("HydrodiPro", entry.getString("label"));
                assertEquals("2.0.0", entry.getString("versionName"));
                assertEquals(304, entry.getInt("versionCode"));
                assertFalse(entry.getBoolean("isSystem"));
                found = true;
            }
        }
        assertTrue(found);
    }

    @Test
    public void isAppInstalledOnlyForInstalledIds() throws Exception {
        start();
        assertTrue(value("isAppInstalled", "{\"appId\":\"com.galdelia.hydrodi\"}"));
        assertFalse(value("isAppInstalled", "{\"appId\":\"com.example.absent\"}"));
        // A missing appId yields false rather than an error.
        assertFalse(value("isAppInstalled", "{}"));
    }

    @Test
    public void cacheSizeCountsThePictureMovieAndMusicFilesAndCleanCacheRemovesThem() throws Exception {
        start();
        File[] files = new File[3];
        // One file goes into each of the pictures, movies and music external dirs.
        String[] dirs = {Environment.DIRECTORY_PICTURES, Environment.DIRECTORY_MOVIES, Environment.DIRECTORY_MUSIC};
        for (int i = 0; i < 3; i++) {
            files[i] = new File(app.getExternalFilesDir(dirs[i]), "f" + i);
            try (FileOutputStream out = new FileOutputStream(files[i])) {
                // Each file holds 1024 bytes, so 3 × 1024 = 3072 bytes is reported as "3KB".
                out.write(new byte[1024]);
            }
        }
        assertEquals("3KB", call("Mobile", "getCacheSize", "{}").getJSObject("data").getString("value"));
        assertTrue(call("Mobile", "cleanCache", "{}").getBoolean("success"));
        for (File file : files) {
            assertFalse(file.exists());
        }
        // Once the files are removed, the size reads "0B".
        assertEquals("0B", call("Mobile", "getCacheSize", "{}").getJSObject("data").getString("value"));
    }

    private boolean value(String method, String options) throws Exception {
        return call("Mobile", method, options).getJSObject("data").getBoolean("value");
    }
}
