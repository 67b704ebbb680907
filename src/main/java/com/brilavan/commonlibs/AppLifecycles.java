/*
 * Declares the hooks a module supplies to join application startup; BaseApplication builds each
 * one from manifest metadata, sorts them by getIndex and calls these hooks in turn.
 */
package com.brilavan.commonlibs;

import android.app.Application;
import android.content.Context;

import java.util.List;

/**
 * A module's part in the application's start. BaseApplication runs every implementation that the
 * manifest declares, in getIndex order.
 */
public interface AppLifecycles {
    void attachBaseContext(Context base);

    void onCreate(Application application);

    void onTerminate(Application application);

    void injectActivityLifecycle(Context context, List<Application.ActivityLifecycleCallbacks> lifecycles);

    int getIndex();
}
