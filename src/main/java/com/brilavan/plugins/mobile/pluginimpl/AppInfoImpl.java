/*
 * Lists the packages installed on the device as a JSArray of AppInfo records, for the plugin's
 * getAppsInfo method. getAppsInfo walks PackageManager's package list and uses getBean to turn
 * each PackageInfo into name, label, source path, version and system flag.
 */
package com.brilavan.plugins.mobile.pluginimpl;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.brilavan.plugins.mobile.IMobile;
import com.brilavan.plugins.mobile.model.AppInfo;
import com.getcapacitor.JSArray;

import java.util.List;

public class AppInfoImpl implements IMobile {
    public JSArray getAppsInfo(Context context) {
        JSArray apps = new JSArray();

        // If no PackageManager is available, the method returns an empty array instead of failing.
        final PackageManager pm = context.getPackageManager();
        // 检索所有已安装的应用程序
        if (pm == null) {
            return new JSArray();
        }
        // A flags value of 0 asks for basic package data only, which includes applicationInfo and
        // version fields.
        List<PackageInfo> packageInfos = pm.getInstalledPackages(0);
        for (PackageInfo pi : packageInfos) {
            AppInfo app = getBean(pm, pi);
            if (app == null) {
                continue;
            }
            apps.put(app);
        }

        return apps;
    }

    private AppInfo getBean(final PackageManager pm, final PackageInfo pi) {
        // A null entry yields null, and getAppsInfo then skips it.
        if (pi == null) {
            return null;
        }
        ApplicationInfo ai = pi.applicationInfo;
        String packageName = pi.packageName;
        // loadLabel gives the user-visible app name, falling back to the package name when no
        // label is set.
        String label = ai.loadLabel(pm).toString();
        String sourceDir = ai.sourceDir;
        String versionName = pi.versionName;
        int versionCode = pi.versionCode;
        // The bitwise test checks the FLAG_SYSTEM bit. Any non-zero result marks a preinstalled
        // system app.
        boolean isSystem = (ApplicationInfo.FLAG_SYSTEM & ai.flags) != 0;

        return new AppInfo(packageName, label, sourceDir, versionName, versionCode, isSystem);
    }
}
