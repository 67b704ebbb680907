/*
 * Static helpers for the plugin's cache features and image encoding. size turns a byte count into
 * a short human-readable string. getBase64Image compresses a Bitmap and Base64-encodes the result.
 * getAllCacheDirFile and deleteAllCacheDirFile walk the same three app-specific external media
 * folders, so the size reported matches what a clean removes.
 */
package com.brilavan.plugins.mobile.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.DecimalFormat;

public final class MobileUtil {
    /**
     * Each unit is chosen by integer division. 1536 bytes gives "1KB", because KB is whole-number
     * only. 1610612736 bytes gives "1.5GB", because GB and MB use up to two decimals. Anything
     * under 1024 is shown in bytes.
     */
    public static String size(long size) {

        String resultSize;
        // The int constant 1073741824 fits in int, and dividing a long by it stays in long
        // arithmetic.
        if (size / (1024 * 1024 * 1024) > 0) {
            DecimalFormat format = new DecimalFormat("#.##");
            resultSize = format.format(size / (1024f * 1024f * 1024f)) + "GB";
        } else if (size / (1024 * 1024) > 0) {
            DecimalFormat format = new DecimalFormat("#.##");
            resultSize = format.format(size / (1024f * 1024f)) + "MB";
        } else if (size / 1024 > 0) {
            resultSize = (size / 1024) + "KB";
        } else {
            resultSize = size + "B";
        }
        return resultSize;
    }

    public static String getBase64Image(String format, Bitmap bitmap) {
        //圖片二进制流
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        //对字节数组Base64编码
        if (format.toLowerCase().equals("png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
        } else {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        }
        byte[] bytes = baos.toByteArray();
        // NO_WRAP keeps the whole Base64 string on one line with no inserted newlines.
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    public static void deleteAllCacheDirFile(Context context) {
        // getExternalFilesDir returns null when external storage is not available, so each folder
        // is checked before use.
        File file = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (file != null) {
            File[] files = file.listFiles();
            if (files != null && files.length > 0) {
                for (File f1 : files) {
                    // Subdirectories are left alone, and a failed delete is not reported.
                    if (f1.isFile()) f1.delete();
                }
            }
        }

        file = context.getExternalFilesDir(Environment.DIRECTORY_MOVIES);
        if (file != null) {
            File[] files = file.listFiles();
            if (files != null && files.length > 0) {
                for (File f1 : files) {
                    if (f1.isFile()) {
                        f1.delete();
                    }
                }
            }
        }

        file = context.getExternalFilesDir(Environment.DIRECTORY_MUSIC);
        if (file != null) {
            File[] files = file.listFiles();
            if (files != null && files.length > 0) {
                for (File f1 : files) {
                    if (f1.isFile()) {
                        f1.delete();
                    }
                }
            }
        }
    }

    /**
     * Adds up the lengths of top-level files only, in the same folders that deleteAllCacheDirFile
     * clears. If all three folders are missing or empty, the result is 0.
     */
    public static long getAllCacheDirFile(Context context) {
        long size = 0;
        File file = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (file != null) {
            File[] files = file.listFiles();
            if (files != null && files.length > 0) {
                for (File f1 : files) {
                    if (f1.isFile()) size += f1.length();
                }
            }
        }

        file = context.getExternalFilesDir(Environment.DIRECTORY_MOVIES);
        if (file != null) {
            File[] files = file.listFiles();
            if (files != null && files.length > 0) {
                for (File f1 : files) {
                    if (f1.isFile()) {
                        size += f1.length();
                    }
                }
            }
        }

        file = context.getExternalFilesDir(Environment.DIRECTORY_MUSIC);
        if (file != null) {
            File[] files = file.listFiles();
            if (files != null && files.length > 0) {
                for (File f1 : files) {
                    if (f1.isFile()) {
                        size += f1.length();
                    }
                }
            }
        }
        return size;
    }
}
