/*
 * Turns a URL into a local file through Glide's download-only request.
 */
package com.brilavan.scanner.plugin.glide;

import android.content.Context;

import com.bumptech.glide.Glide;

import java.io.File;
import java.util.concurrent.ExecutionException;

public final class ImageCacheUtils {
    /**
     * The file that Glide 4 keeps in its cache for the url, fetched first if need be; null when it
     * can't be had. Blocks, so not on the main thread.
     */
    public static File getCacheFileTo4x(Context context, String url) {
        try {
            // get() blocks until the request ends; a failed load arrives as ExecutionException and
            // an interrupt as InterruptedException, and both give null.
            return Glide.with(context).downloadOnly().load(url).submit().get();
        } catch (ExecutionException | InterruptedException e) {
            return null;
        }
    }
}
