/*
 * Converts between base64 text and Bitmap images; encoding goes through MobileUtil as PNG.
 */
package com.brilavan.scanner.library.qrcode;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.brilavan.plugins.mobile.utils.MobileUtil;

public final class Base64BitmapUtil {
    public static Bitmap base64ToBitmap(String base64) {
        byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
        // Returns null when the decoded bytes are not an image BitmapFactory can read; text that
        // is not valid base64 makes decode throw IllegalArgumentException.
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    /**
     * PNG bytes in base64, on one line.
     */
    public static String bitmapToBase64(Bitmap bitmap) {
        return MobileUtil.getBase64Image("png", bitmap);
    }
}
