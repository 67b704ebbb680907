/*
 * Finds module lifecycle classes in the manifest's application metadata, creates them by
 * reflection during attachBaseContext, and forwards each application lifecycle step to them in
 * ascending getIndex order. The list is filled only in attachBaseContext and only read afterwards,
 * so onCreate and onTerminate depend on that earlier step having run.
 */
package com.brilavan.commonlibs;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Runs the modules' AppLifecycles. A module declares one in the manifest as
 * {@code <meta-data android:name="the class" android:value="AppLifecycles"/>}.
 */
public class BaseApplication extends Application {
    private static final String APP_LIFECYCLES = "AppLifecycles";
    /**
     * Filled and sorted in attachBaseContext; stays empty when the manifest declares no module,
     * and then every later loop does nothing.
     */
    private final List<AppLifecycles> mAppLifecycles = new ArrayList<>();

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        try {
            Bundle metaData = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData;
            if (metaData != null) {
                for (String key : metaData.keySet()) {
                    if (APP_LIFECYCLES.equals(metaData.get(key))) {
                        // The metadata key must be a fully qualified class name with a public
                        // no-argument constructor; a class that does not implement AppLifecycles
                        // fails here with a ClassCastException, which the catch below does not
                        // wrap.
                        mAppLifecycles.add((AppLifecycles) Class.forName(key).newInstance());
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException | ReflectiveOperationException e) {
            throw new RuntimeException("Unable to load AppLifecycles", e);
        }
        // List.sort is stable, so modules with equal indexes keep the order in which their keys
        // were iterated; for example, indexes 5, 1, 5 run as 1, 5, 5.
        mAppLifecycles.sort(Comparator.comparingInt(AppLifecycles::getIndex));
        for (AppLifecycles lifecycle : mAppLifecycles) {
            lifecycle.attachBaseContext(base);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Modules add to this one shared list, and every callback is registered before any
        // module's onCreate runs, so activities started from those onCreate calls are already
        // observed.
        List<ActivityLifecycleCallbacks> callbacks = new ArrayList<>();
        for (AppLifecycles lifecycle : mAppLifecycles) {
            lifecycle.injectActivityLifecycle(this, callbacks);
        }
        for (ActivityLifecycleCallbacks callback : callbacks) {
            registerActivityLifecycleCallbacks(callback);
        }
        for (AppLifecycles lifecycle : mAppLifecycles) {
            lifecycle.onCreate(this);
        }
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        for (AppLifecycles lifecycle : mAppLifecycles) {
            lifecycle.onTerminate(this);
        }
    }
}
