/*
 * Keeps one process-wide registry of shared IMobile implementations, keyed by each class's simple
 * name. getInstance lazily creates the single factory. getIMobile returns the cached object or
 * builds one by reflection and caches it, and addIMobile registers an object that already exists.
 */
package com.brilavan.plugins.mobile;

import com.getcapacitor.Logger;

import java.util.HashMap;
import java.util.Map;

public class IMobileFactory<T> {
    /**
     * Volatile so that a thread reading a non-null value outside the lock also sees a fully
     * constructed factory.
     */
    private static volatile IMobileFactory instance;
    /**
     * Keys are simple class names, so two classes with the same simple name in different packages
     * share one slot.
     */
    private final Map<String, IMobile> iMobileMap = new HashMap<>(16);

    private IMobileFactory() {
    }

    public static <T> IMobileFactory<T> getInstance() {
        // The unlocked check skips synchronization once the factory exists. The second check
        // inside the lock stops two racing threads from each creating an instance.
        if (instance == null) {
            synchronized(IMobileFactory.class) {
                if (instance == null) {
                    instance = new IMobileFactory();
                }
            }
        }

        return instance;
    }

    public void addIMobile(IMobile iMobile) {
        // containsValue skips an object that is already registered under any key. A different
        // object of the same class replaces the earlier entry, because the key is the same.
        if (iMobile != null && !this.iMobileMap.containsValue(iMobile)) {
            this.iMobileMap.put(iMobile.getClass().getSimpleName(), iMobile);
        }

    }

    /**
     * Returns the cached object, or one built on the first request. Every later call with the same
     * class returns that same object.
     */
    public synchronized <T> T getIMobile(Class<? extends IMobile> iMobileClass) {
        IMobile mobile = this.iMobileMap.get(iMobileClass.getSimpleName());
        if (mobile == null) {
            try {
                // newInstance needs an accessible no-argument constructor. If it fails, the
                // exception is logged, nothing is cached and null is returned.
                mobile = iMobileClass.newInstance();
                this.iMobileMap.put(iMobileClass.getSimpleName(), mobile);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
                Logger.error("IMobileFactory " + iMobileClass.getSimpleName() + " is invalid. Ensure the @NativePlugin annotation exists on the plugin class and the class extends Plugin");
            } catch (InstantiationException e) {
                e.printStackTrace();
                Logger.error("IMobileFactory " + iMobileClass.getSimpleName() + " is invalid. Ensure the @NativePlugin annotation exists on the plugin class and the class extends Plugin");
            }
        }

        // Unchecked cast to the caller's expected type; a wrong target type fails at the caller's
        // assignment.
        return (T) mobile;
    }
}
