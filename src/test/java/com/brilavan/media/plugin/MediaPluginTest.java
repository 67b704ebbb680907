/*
 * Robolectric tests that drive the Media plugin through the AppHarness bridge. Each test posts a
 * call, waits for the screen PictureSelector would open, hands back a made-up result and checks
 * the JSON reply. Helpers write real PNG files as the picked media, pass over permission screens
 * when looking for started activities, and poll with await until the asynchronous bridge catches
 * up. startGranted must run before posting, so that the plugin goes straight to the picker instead
 * of asking for permissions.
 */
package com.brilavan.media.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;

import com.galdelia.hydrodipro.AppHarness;
import com.galdelia.hydrodipro.MainActivity;
import com.getcapacitor.JSObject;
import com.brilavan.media.R;
import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.config.PictureSelectionConfig;
import com.luck.picture.lib.entity.LocalMedia;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

public class MediaPluginTest extends AppHarness {
    /**
     * Everything the plugin may ask for, granted up front so that the picker tests skip the
     * runtime prompt.
     */
    private static final String[] ALL = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};
    /**
     * Replaced by start() in each test; the helpers below read it, so it must be set before they
     * are called.
     */
    private MainActivity activity;

    @Test
    public void selectImageResolvesEachPickInTheAskedResultType() throws Exception {
        startGranted();
        // keys[i] is the field expected when resultType is types[i]; for example, uri must give
        // webPath.
        String[] keys = {"base64String", "webPath", "dataUrl"};
        String[] types = {"base64", "uri", "dataUrl"};
        for (int i = 0; i < 3; i++) {
            String callbackId = postPicker("selectImage", "{\"maxSelectNum\":2,\"resultType\":\"" + types[i]
                    + "\",\"style\":\"WHITE\",\"enableCrop\":true,\"enableCropOptions\":{\"cropWidth\":300}}");
            ShadowActivity.IntentForResult picker = awaitPicker();
            // The picker is started for result with the plugin's permission request code as its
            // request code.
            assertEquals(MediaPlugin.MEDIA_REQUEST_SELECT_IMAGE_PERMISSIONS, picker.requestCode);
            // PictureSelector keeps its options in a singleton, so the options from this call can
            // be read back once the picker has started.
            PictureSelectionConfig config = PictureSelectionConfig.getInstance();
            assertEquals(R.style.picture_white_style, config.themeStyleId);
            assertEquals(2, config.maxSelectNum);
            assertTrue(config.enableCrop);
            assertEquals(300, config.cropWidth);
            // Two PNG files come back, matching maxSelectNum 2.
            JSONArray images = resultOf(callbackId, picker, image("a.png"), image("b.png")).getJSONArray("images");
            assertEquals(2, images.length());
            assertEquals("png", images.getJSONObject(0).getString("format"));
            assertTrue(images.getJSONObject(1).has(keys[i]));
        }
    }

    @Test
    public void selectVideoAndRecordVideoResolveWithPngThumbnails() throws Exception {
        startGranted();
        String callbackId = postPicker("selectVideo", "{}");
        // video() writes a PNG, so the thumbnail that assertThumbnail checks is built from a
        // readable image.
        JSObject videos = resultOf(callbackId, awaitPicker(), video("v.mp4"));
        assertThumbnail(videos.getJSONArray("videos").getJSONObject(0));

        callbackId = postPicker("recordVideo", "{}");
        ShadowActivity.IntentForResult recorder = awaitPicker();
        assertEquals(MediaPlugin.MEDIA_REQUEST_RECORD_VIDEO_PERMISSIONS, recorder.requestCode);
        // recordVideo resolves with the video object itself, not inside a videos array.
        assertThumbnail(resultOf(callbackId, recorder, video("r.mp4")));
    }

    @Test
    public void openCameraResolvesTheCapturedImage() throws Exception {
        startGranted();
        String callbackId = postPicker("openCamera", "{\"resultType\":\"base64\"}");
        ShadowActivity.IntentForResult camera = awaitPicker();
        assertEquals(MediaPlugin.MEDIA_REQUEST_OPEN_CAMERA_PERMISSIONS, camera.requestCode);
        JSObject photo = resultOf(callbackId, camera, image("c.png"));
        assertTrue(photo.getString("path").endsWith("c.png"));
        assertEquals("png", photo.getString("format"));
        assertNotNull(photo.getString("base64String"));
    }

    @Test
    public void cancelAndEmptyPickAreRejected() throws Exception {
        startGranted();
        String callbackId = postPicker("selectImage", "{}");
        // A cancelled picker returns RESULT_CANCELED with no data; the call is rejected with the
        // plugin's cancel message.
        shadowOf(activity).receiveResult(awaitPicker().intent, Activity.RESULT_CANCELED, null);
        assertEquals("取消选择", awaitReply(callbackId).getJSObject("error").getString("message"));
        callbackId = postPicker("selectVideo", "{}");
        // RESULT_OK with an empty list is rejected with a different message from a cancel, the one
        // for no video chosen.
        shadowOf(activity).receiveResult(awaitPicker().intent, Activity.RESULT_OK, PictureSelector.putIntentResult(new ArrayList<>()));
        assertEquals("没有选择视频", awaitReply(callbackId).getJSObject("error").getString("message"));
    }

    @Test
    public void aDenialIsRejectedAndPreviewImageOpensAfterTheGrant() throws Exception {
        activity = start();
        String denied = postPicker("selectImage", "{}");
        ShadowActivity.PermissionsRequest request = awaitRequest(MediaPlugin.MEDIA_REQUEST_SELECT_IMAGE_PERMISSIONS);
        // Delivers one denied result for the request; the plugin must reject the call and open no
        // picker.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Unable to access camera, user denied permission request", awaitReply(denied).getJSObject("error").getString("message"));
        // startedPicker passes over permission screens, so null means no PictureSelector activity
        // was launched.
        assertEquals(null, startedPicker());

        // The answer above was handed in directly, so Android holds that prompt open: a new screen.
        activity = start();
        postPicker("previewImage", "{\"images\":[{\"path\":\"/a.png\"}]}");
        request = awaitRequest(MediaPlugin.MEDIA_REQUEST_PREVIEW_IMAGE_PERMISSIONS);
        assertEquals(null, startedPicker());
        // Granted on the shadow application first, so that any permission check the plugin makes
        // after the callback succeeds.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        // await repeats startedPicker until it returns an intent.
        assertTrue(await(this::startedPicker).getComponent().getClassName().endsWith("PictureExternalPreviewActivity"));
    }

    @Test
    public void previewImageStartsAtThePositionAndCacheAndSaveAnswer() throws Exception {
        startGranted();
        postPicker("previewImage", "{\"images\":[{\"path\":\"/a.png\"},{\"path\":\"/b.png\"}],\"position\":1}");
        Intent preview = await(() -> shadowOf(activity).getNextStartedActivity());
        // Position 1 selects the second image, b.png.
        assertEquals(1, preview.getIntExtra("position", -1));
        assertEquals(2, preview.getParcelableArrayListExtra("previewSelectList").size());
        // previewVideo with no options answers success false.
        assertFalse(call("Media", "previewVideo", "{}").getBoolean("success"));

        // A file placed in the app's external pictures directory, which clearCache is expected to
        // delete.
        File cached = new File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "cached.jpg");
        assertTrue(cached.createNewFile());
        assertTrue(call("Media", "clearCache", "{}").getBoolean("success"));
        assertFalse(cached.exists());
        JSObject save = call("Media", "saveImage", "{}");
        assertFalse(save.getBoolean("success"));
        // The message is compared exactly, so any change of wording in the plugin breaks this
        // test.
        assertEquals("暂未实现 预览中可以 长按保存", save.getJSObject("error").getString("message"));
    }

    private static void assertThumbnail(JSONObject video) throws Exception {
        // Thumbnails come back as PNG data URLs.
        assertTrue(video.getString("dataUrl").startsWith("data:image/png;base64,"));
        assertEquals("png", video.getString("format"));
    }

    /** The next PictureSelector screen started, passing over the permission prompts. */
    private Intent startedPicker() {
        Intent started;
        // Consumes every started intent up to and including the match, so the next call returns a
        // later one.
        while ((started = shadowOf(activity).getNextStartedActivity()) != null) {
            // Intents with no component are skipped before the class-name check, which would
            // otherwise throw.
            if (started.getComponent() != null && started.getComponent().getClassName().startsWith("com.luck.picture")) {
                return started;
            }
        }
        return null;
    }

    private void startGranted() {
        activity = start();
        // Granted after start but before any call is posted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ALL);
    }

    private String postPicker(String method, String options) throws Exception {
        allowPicker();
        return post("Media", method, options);
    }

    private ShadowActivity.PermissionsRequest awaitRequest(int requestCode) {
        return await(() -> {
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            // Only a request with the wanted code counts; returning null makes await keep polling.
            return request != null && request.requestCode == requestCode ? request : null;
        });
    }

    private ShadowActivity.IntentForResult awaitPicker() {
        // Each call takes one for-result start from the shadow's queue.
        return await(() -> shadowOf(activity).getNextStartedActivityForResult());
    }

    /** Hands back what the picker returns for these files and waits for the call's data. */
    private JSObject resultOf(String callbackId, ShadowActivity.IntentForResult picker, String... paths) throws Exception {
        List<LocalMedia> picked = new ArrayList<>();
        for (String path : paths) {
            LocalMedia media = new LocalMedia();
            // Only the path is set; every other LocalMedia field keeps its default.
            media.setPath(path);
            picked.add(media);
        }
        // putIntentResult packs the list the way PictureSelector returns it, so the plugin reads
        // it as a real pick.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, PictureSelector.putIntentResult(picked));
        JSObject reply = awaitReply(callbackId);
        // The whole reply is the failure message, which shows the plugin's error when success is
        // false.
        assertTrue(reply.toString(), reply.getBoolean("success"));
        return reply.getJSObject("data");
    }


    private String image(String name) throws Exception {
        File file = new File(activity.getFilesDir(), name);
        // A small 40x30 solid red PNG, saved at full quality, is enough for the plugin to read its
        // format and encode it.
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // An absolute path under the app's private files directory, which becomes the picked
        // LocalMedia's path.
        return file.getPath();
    }

    /** Robolectric decodes no video, so the file holds its first frame as an image. */
    private String video(String name) throws Exception {
        return image(name);
    }
}
