/*
 * Reads the text of a code shown in a bitmap, and draws QR codes from text, both with ZXing.
 * Decoding passes the bitmap's ARGB pixels through a luminance source and a hybrid binarizer to a
 * multi-format reader. Encoding turns the writer's module matrix into black and white pixels and
 * can paste a logo at the centre.
 */
package com.brilavan.scanner.library.qrcode;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.ReaderException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.EnumMap;
import java.util.Map;

public final class QRCodeUtils {
    /**
     * The text of the code in the image, or null when it holds none.
     */
    public static String analyzeBitmap(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // width*height ints, packed row by row with a stride equal to width.
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        BinaryBitmap binaryBitmap = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));
        try {
            // With no hints, MultiFormatReader tries every format it supports, not QR codes alone.
            return new MultiFormatReader().decode(binaryBitmap).getText();
        } catch (ReaderException e) {
            return null;
        }
    }

    /**
     * A QR code of the text; the logo, when given, drawn over its middle fifth. Null when the text
     * doesn't fit a code.
     */
    public static Bitmap generateImage(String text, int width, int height, Bitmap logo) {
        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        // Level H tolerates the most damage, which lets the centre logo cover modules and still
        // leave the code readable.
        hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
        // Width of the quiet zone around the code, in modules.
        hints.put(EncodeHintType.MARGIN, 1);
        BitMatrix matrix;
        try {
            matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, width, height, hints);
        } catch (WriterException | IllegalArgumentException e) {
            return null;
        }
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // The matrix was requested at the target size, so its cells map one to one onto
                // pixels.
                pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
        if (logo != null) {
            // A bitmap created from a pixel array is immutable, and Canvas needs a mutable one to
            // draw on.
            bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
            int logoWidth = width / 5;
            int logoHeight = height / 5;
            // For example, 500x500 gives a 100x100 box from (200,200) to (300,300); a null source
            // rect scales the whole logo to fill it.
            Rect dst = new Rect((width - logoWidth) / 2, (height - logoHeight) / 2, (width + logoWidth) / 2, (height + logoHeight) / 2);
            new Canvas(bitmap).drawBitmap(logo, null, dst, null);
        }
        return bitmap;
    }
}
