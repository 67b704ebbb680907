/*
 * Static helpers that read whether this app may post notifications and open the system screens
 * where the user changes this app's notification and permission settings. The opening methods only
 * start an activity; they neither wait for nor report the user's choice.
 */
package com.brilavan.plugins.mobile.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import androidx.core.app.NotificationManagerCompat;

public final class CheckPermissionUtils {
    public static boolean isNotifyPermissionOpen(Context context) {
        // Reads the app-wide notification switch through NotificationManagerCompat; nothing is
        // shown to the user.
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    /**
     * Opens this app's notification settings.
     */
    public static void openNotification(Activity activity) {
        Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
        intent.putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName());
        activity.startActivity(intent);
    }

    /**
     * Opens this app's permission screen. The system may refuse it to an app, then this throws.
     */
    public static void toPermissionSetting(Context context) {
        Intent intent = new Intent("android.intent.action.MANAGE_APP_PERMISSIONS");
        intent.putExtra("android.intent.extra.PACKAGE_NAME", context.getPackageName());
        // NEW_TASK lets a non-activity context start the screen; without it such a start throws.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Opens this app's details screen.
     */
    public static void startAppSetting(Context context) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.getPackageName(), null));
        // The package URI selects this app's own details page; NEW_TASK is added for the same
        // reason as above.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
