/*
 * One static check that asks PackageManager whether a package id resolves on this device.
 */
package com.brilavan.plugins.mobile.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;

public final class AppUtils {
    /**
     * Whether a package with this id is installed; an empty id gives false.
     */
    public static boolean isAppInstalled(String packageName, Context context) {
        if (TextUtils.isEmpty(packageName)) {
            return false;
        }
        try {
            // Flag 0 asks for no extra details; only whether the lookup throws matters, so
            // NameNotFoundException means not installed.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
