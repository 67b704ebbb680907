/*
 * Adds a networkChange hook to the library viewfinder; construction and drawing are inherited
 * unchanged.
 */
package com.brilavan.scanner.library.qrcode.barcodescanner;

import android.content.Context;
import android.util.AttributeSet;

/**
 * zxing-android-embedded's ViewfinderView, told of the network's state.
 */
public class ViewfinderView extends com.journeyapps.barcodescanner.ViewfinderView {
    /**
     * The two-argument constructor lets the view be inflated from XML.
     */
    public ViewfinderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * This viewfinder draws nothing that depends on the network, so the state changes nothing.
     */
    public void networkChange(boolean isAvailable) {
    }
}
