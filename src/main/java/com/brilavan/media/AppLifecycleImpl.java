/*
 * Configures the CameraX process-wide camera provider with the default Camera2 setup when the
 * application is created, but only in the process whose name equals the package name, so other
 * processes of the same app skip camera setup. onCreate logs and calls init, which finds the
 * current process name by matching this pid among the running app processes. getInstance applies
 * the configuration under a lock the first time and then returns the provider future. The
 * remaining lifecycle hooks do nothing, and getIndex reports a fixed value.
 */
package com.brilavan.media;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;

import androidx.camera.camera2.Camera2Config;
import androidx.camera.core.CameraXConfig;
import androidx.camera.lifecycle.ProcessCameraProvider;

import com.brilavan.commonlibs.AppLifecycles;
import com.getcapacitor.Logger;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.List;

public class AppLifecycleImpl implements AppLifecycles {

    /**
     * Guards the configuration step so that later getInstance calls only fetch the provider
     * instead of configuring it again.
     */
    private boolean configured = false;

    @Override
    public void onCreate(Application application) {
        Logger.debug("AppLifecycle", getClass().getName());
        init(application);
    }

    private void init(Application application) {
        if (isMainProcess(application)) {
            getInstance(application);
        }
    }

    private boolean isMainProcess(Application application){
        //当前进程名
        String currentProcessName = getCurrentProcessName(application);
        String packageName = application.getPackageName();
        // If no running process matched the pid, currentProcessName is null and equals returns
        // false, so camera setup is skipped.
        return packageName.equals(currentProcessName);
    }

    private String getCurrentProcessName(Application application){
        int pid = android.os.Process.myPid();
        String processName = null;
        ActivityManager activityManager = (ActivityManager) application.getSystemService(Context.ACTIVITY_SERVICE);
        // Scans the running processes for the entry whose pid matches this process; the first
        // match is taken.
        for(ActivityManager.RunningAppProcessInfo process : activityManager.getRunningAppProcesses()) {
            if(process.pid == pid){
                processName = process.processName;
                break;
            }
        }
        return processName;
    }

    ListenableFuture<ProcessCameraProvider> getInstance(Context context) {
        synchronized (AppLifecycleImpl.class) {
            if (!configured) {
                // The flag is set before configuring, so a second caller entering the lock
                // afterwards sees it and skips configuration.
                configured = true;
                ProcessCameraProvider.configureInstance(
                        CameraXConfig.Builder.fromConfig(
                                Camera2Config.defaultConfig()
                        ).build()
                );
            }
        }

        // This call sits outside the lock, and init discards the returned future.
        return ProcessCameraProvider.getInstance(context);
    }

    @Override
    public void attachBaseContext(Context base) {

    }

    @Override
    public void onTerminate(Application application) {

    }

    @Override
    public void injectActivityLifecycle(Context context, List<Application.ActivityLifecycleCallbacks> lifecycles) {

    }

    @Override
    public int getIndex() {
        // A constant 100; no state in this class affects it.
        return 100;
    }
}
