/*
 * Returns a cache path for an image URL by asking ImageCacheUtils for the cached file. It is
 * handed out as one lazily created instance.
 */
package com.brilavan.scanner.plugin.glide;

import android.content.Context;

import com.luck.picture.lib.engine.CacheResourcesEngine;

import java.io.File;

public class GlideCacheEngine implements CacheResourcesEngine {

    private static final int GLIDE_VERSION = 4;

    @Override
    public String onCachePath(Context context, String url) {
        File cacheFile = ImageCacheUtils.getCacheFileTo4x(context, url);

        // When no cached file is found, this returns an empty string rather than null.
        return cacheFile != null ? cacheFile.getAbsolutePath() : "";
    }


    private GlideCacheEngine() {
    }

    private static GlideCacheEngine instance;

    /**
     * The instance is built on the first call. The second null check inside the lock stops two
     * threads that both saw null from each creating one.
     */
    public static GlideCacheEngine createCacheEngine() {
        if (instance == null) {
            synchronized (GlideCacheEngine.class) {
                if (instance == null) {
                    instance = new GlideCacheEngine();
                }
            }
        }
        return instance;
    }
}
