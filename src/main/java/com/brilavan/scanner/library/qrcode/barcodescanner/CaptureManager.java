/*
 * Subclasses the library capture manager so that a finished scan goes to a listener and the host
 * screen decides what to do with the result.
 */
package com.brilavan.scanner.library.qrcode.barcodescanner;

import android.app.Activity;

import com.journeyapps.barcodescanner.BarcodeResult;

/**
 * zxing-android-embedded's CaptureManager that hands a decoded result to its listener instead of
 * finishing the host activity.
 */
public class CaptureManager extends com.journeyapps.barcodescanner.CaptureManager {
    private OnCaptureResultListener onCaptureResultListener;

    public CaptureManager(Activity activity, DecoratedBarcodeView barcodeView) {
        super(activity, barcodeView);
    }

    public void setOnCaptureResultListener(OnCaptureResultListener onCaptureResultListener) {
        this.onCaptureResultListener = onCaptureResultListener;
    }

    @Override
    protected void returnResult(BarcodeResult rawResult) {
        // With no listener set, the result is dropped; the base class's returnResult is never
        // called in either case.
        if (onCaptureResultListener != null) {
            onCaptureResultListener.onCaptureResult(rawResult);
        }
    }

    public interface OnCaptureResultListener {
        void onCaptureResult(BarcodeResult result);
    }
}
