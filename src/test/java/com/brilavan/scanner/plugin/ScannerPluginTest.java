/*
 * Tests the Scanner plugin through the harness under Robolectric: the scan overlay with its title
 * and prompt, a decoded camera result, cancelling by the back arrow or system back, the torch
 * toggle, picking from the album, camera permission denial, and generating codes then decoding
 * them. scan starts the activity once, grants the camera and posts a scan, so later calls reuse
 * the same activity and permission. pick and qrFile together feed an image through the album path.
 */
package com.brilavan.scanner.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.util.Base64;
import android.widget.TextView;

import com.brilavan.scanner.R;
import com.galdelia.hydrodipro.AppHarness;
import com.galdelia.hydrodipro.MainActivity;
import com.getcapacitor.JSObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.BarcodeView;
import com.luck.picture.lib.config.PictureSelectionConfig;
import com.luck.picture.lib.entity.LocalMedia;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Collections;

public class ScannerPluginTest extends AppHarness {
    /**
     * Looked up as a view id; the tests treat its absence as the scanner screen having been
     * removed.
     */
    private static final int OVERLAY = 252;
    /**
     * Set by the first scan or start call and kept for the rest of the test.
     */
    private MainActivity activity;

    @Test
    public void scanShowsTheOverlayAndResolvesTheDecodedText() throws Exception {
        String callbackId = scan();
        // The title and prompt options fill these two text views.
        assertEquals("Pay", ((TextView) activity.findViewById(R.id.tvTitle)).getText().toString());
        assertEquals("Hold still", ((TextView) activity.findViewById(R.id.zxing_user_tips)).getText().toString());
        // The camera's part: zxing's decoder hands over a result holding a QR code.
        BarcodeView barcodeView = activity.findViewById(R.id.zxing_barcode_surface);
        // resultHandler is a private field of BarcodeView, so reflection is the only way to reach
        // it.
        Field resultHandler = BarcodeView.class.getDeclaredField("resultHandler");
        resultHandler.setAccessible(true);
        // Only the text and format are set, because only the text is read back.
        BarcodeResult result = new BarcodeResult(new Result("hello", null, null, BarcodeFormat.QR_CODE), null);
        ((Handler) resultHandler.get(barcodeView)).obtainMessage(R.id.zxing_decode_succeeded, result).sendToTarget();
        // The decoded text is the scan's data.text, and the overlay is removed afterwards.
        assertEquals("hello", awaitReply(callbackId).getJSObject("data").getString("text"));
        await(() -> activity.findViewById(OVERLAY) == null);
    }

    @Test
    public void backArrowAndSystemBackRejectWithCodeOne() throws Exception {
        String callbackId = scan();
        // The back arrow cancels with error code "1".
        activity.findViewById(R.id.ivLeft).performClick();
        assertEquals("1", awaitReply(callbackId).getJSObject("error").getString("code"));
        await(() -> activity.findViewById(OVERLAY) == null);

        // A second scan reuses the activity and the already granted camera.
        callbackId = scan();
        // System back, sent through the dispatcher, gives the same code as the arrow.
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals("1", awaitReply(callbackId).getJSObject("error").getString("code"));
    }

    @Test
    public void torchButtonTogglesTheTorch() {
        scan();
        activity.findViewById(R.id.zxing_open_light).performClick();
        // Each click flips the button's selected state: selected after the first, unselected after
        // the second.
        assertTrue(activity.findViewById(R.id.zxing_open_light).isSelected());
        activity.findViewById(R.id.zxing_open_light).performClick();
        assertFalse(activity.findViewById(R.id.zxing_open_light).isSelected());
    }

    @Test
    public void albumPickIsDecodedAndAPickWithoutPathIsRejected() throws Exception {
        String callbackId = scan();
        pick(qrFile("from album"));
        assertEquals("from album", awaitReply(callbackId).getJSObject("data").getString("text"));
        // No await is needed here, since the overlay is already gone once the reply is in.
        assertNull(activity.findViewById(OVERLAY));

        callbackId = scan();
        // A pick whose path is null is rejected with code "1".
        pick(null);
        assertEquals("1", awaitReply(callbackId).getJSObject("error").getString("code"));
    }

    @Test
    public void scanWithoutCameraIsRejectedOnDenial() throws Exception {
        // The camera is not granted here, so scan asks for it.
        activity = start();
        String callbackId = post("Scanner", "scan", "{}");
        ShadowActivity.PermissionsRequest request = await(() -> shadowOf(activity).getLastRequestedPermission());
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0]);
        // The denial is passed back through onRequestPermissionsResult with the same request code.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertFalse(awaitReply(callbackId).getBoolean("success"));
        // The overlay never appears after a denial.
        assertNull(activity.findViewById(OVERLAY));
    }

    @Test
    public void generatedCodesDecodeBackToTheirText() throws Exception {
        activity = start();
        // A small red PNG, base64 encoded with NO_WRAP so it has no line breaks inside the JSON
        // string.
        Bitmap logo = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
        logo.eraseColor(Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        logo.compress(Bitmap.CompressFormat.PNG, 100, png);
        String logoBase64 = Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP);
        // One round without a logo and one with it, to show the logo does not prevent decoding.
        for (String logoOption : new String[]{"", ",\"logoBase64\":\"" + logoBase64 + "\""}) {
            // The non-ASCII text checks that characters survive generation and decoding.
            JSObject code = call("Scanner", "generateScanCode", "{\"text\":\"généré\",\"width\":300,\"height\":300" + logoOption + "}");
            File file = new File(activity.getFilesDir(), "code.png");
            try (FileOutputStream out = new FileOutputStream(file)) {
                // The base64 value is written as a file, because analyzeImage takes a path.
                out.write(Base64.decode(code.getJSObject("data").getString("value"), Base64.DEFAULT));
            }
            JSObject analyzed = call("Scanner", "analyzeImage", "{\"url\":\"" + file.getPath() + "\"}");
            assertEquals("généré", analyzed.getJSObject("data").getString("text"));
        }
        // A missing url or a missing text is rejected.
        assertFalse(call("Scanner", "analyzeImage", "{}").getBoolean("success"));
        assertFalse(call("Scanner", "generateScanCode", "{}").getBoolean("success"));
    }

    private String scan() {
        if (activity == null) {
            activity = start();
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        }
        String callbackId = post("Scanner", "scan", "{\"title\":\"Pay\",\"prompt\":\"Hold still\"}");
        // The torch button showing up marks the overlay as present.
        await(() -> activity.findViewById(R.id.zxing_open_light));
        return callbackId;
    }

    /** The album button starts PictureSelector; the user's pick comes back through its listener. */
    private void pick(String path) throws Exception {
        allowPicker();
        activity.findViewById(R.id.zxing_select_pic).performClick();
        // The album button must start an activity from the PictureSelector library for result.
        assertTrue(shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName().startsWith("com.luck.picture"));
        LocalMedia media = new LocalMedia();
        media.setPath(path);
        // The pick is delivered by calling the static listener with one media entry whose path is
        // the given one, possibly null.
        PictureSelectionConfig.listener.onResult(Collections.singletonList(media));
    }

    private String qrFile(String text) throws Exception {
        File file = new File(activity.getFilesDir(), "qr.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The PNG written here is the album image that pick hands to the plugin.
            com.brilavan.scanner.library.qrcode.QRCodeUtils.generateImage(text, 300, 300, null).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }

}
