/*
 * Packs one application's details into a JSObject under fixed keys, so it can go back to the web
 * layer as it is; each constructor argument becomes one entry.
 */
package com.brilavan.plugins.mobile.model;

import com.getcapacitor.JSObject;

/**
 * One installed application, as the web layer receives it.
 */
public class AppInfo extends JSObject {
    public AppInfo(String packageName, String label, String sourceDir, String versionName, int versionCode, boolean isSystem) {
        put("packageName", packageName);
        put("label", label);
        put("sourceDir", sourceDir);
        put("versionName", versionName);
        put("versionCode", versionCode);
        put("isSystem", isSystem);
    }
}
