/*
 * Narrows the viewfinder getter's return type so callers reach this module's ViewfinderView
 * without a cast of their own.
 */
package com.brilavan.scanner.library.qrcode.barcodescanner;

import android.content.Context;
import android.util.AttributeSet;

/**
 * zxing-android-embedded's DecoratedBarcodeView with this module's ViewfinderView (the layout
 * zxing_barcode_scanner).
 */
public class DecoratedBarcodeView extends com.journeyapps.barcodescanner.DecoratedBarcodeView {
    public DecoratedBarcodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public ViewfinderView getViewFinder() {
        // Throws ClassCastException if the inflated layout holds a different viewfinder class.
        return (ViewfinderView) super.getViewFinder();
    }
}
