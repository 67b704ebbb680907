/*
 * Connects web calls to the PictureSelector library for picking images and videos, taking a photo,
 * recording video and previewing media, and answers with file paths and encoded images. Each
 * public method except clearCache saves its call, then either runs its do* method at once or
 * requests permissions under a request code; the permission callback reruns the same do* method
 * with the saved call. The picker and camera do* methods pass that same code to forResult, so
 * handleOnActivityResult can send the returned media to the matching *Result method. Those methods
 * run on the bridge's executor, decode files by blocking on Glide futures, and resolve the saved
 * call with JSON built per item.
 */
package com.brilavan.media.plugin;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.bumptech.glide.Glide;
import com.brilavan.media.R;
import com.brilavan.scanner.plugin.glide.GlideEngine;
import com.getcapacitor.FileUtils;
import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Logger;
import com.getcapacitor.NativePlugin;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.camera.CustomCameraView;
import com.luck.picture.lib.config.PictureConfig;
import com.luck.picture.lib.config.PictureMimeType;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.tools.PictureFileUtils;
import com.luck.picture.lib.tools.SdkVersionUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The permissions listed here are the full set that recordVideo checks and requests; the other
 * methods name their own subsets. Each request code serves twice: as the permission request code
 * and, for the four picker and camera flows, as the PictureSelector activity request code.
 */
@NativePlugin(
    name = "Media",
    permissions = {
        Manifest.permission.WRITE_EXTERNAL_STORAGE,
        Manifest.permission.CAMERA,
        Manifest.permission.RECORD_AUDIO
    },
    requestCodes = {
        MediaPlugin.MEDIA_REQUEST_SELECT_IMAGE_PERMISSIONS,
        MediaPlugin.MEDIA_REQUEST_SELECT_VIDEO_PERMISSIONS,
        MediaPlugin.MEDIA_REQUEST_OPEN_CAMERA_PERMISSIONS,
        MediaPlugin.MEDIA_REQUEST_RECORD_VIDEO_PERMISSIONS,
        MediaPlugin.MEDIA_REQUEST_PREVIEW_IMAGE_PERMISSIONS,
        MediaPlugin.MEDIA_REQUEST_PREVIEW_VIDEO_PERMISSIONS,
        MediaPlugin.MEDIA_REQUEST_SAVE_IMAGE_PERMISSIONS
    }
)
public class MediaPlugin extends Plugin {
    static final String TAG = "MediaPlugin";
    // Seven distinct codes, one per public media method; both callbacks switch on them, so
    // duplicate values would not compile as case labels.
    static final int MEDIA_REQUEST_SELECT_IMAGE_PERMISSIONS = 11007;
    static final int MEDIA_REQUEST_SELECT_VIDEO_PERMISSIONS = 12007;
    static final int MEDIA_REQUEST_OPEN_CAMERA_PERMISSIONS = 13007;
    static final int MEDIA_REQUEST_RECORD_VIDEO_PERMISSIONS = 14007;
    static final int MEDIA_REQUEST_PREVIEW_IMAGE_PERMISSIONS = 15007;
    static final int MEDIA_REQUEST_PREVIEW_VIDEO_PERMISSIONS = 16007;
    static final int MEDIA_REQUEST_SAVE_IMAGE_PERMISSIONS = 17007;

    // Used for every rejection after a denied or cancelled permission prompt, whichever method
    // started it.
    private static final String PERMISSION_DENIED_ERROR =
        "Unable to access camera, user denied permission request";
    // Also used by openCameraResult when Glide yields no bitmap, not only for a bad resultType.
    private static final String INVALID_RESULT_TYPE_ERROR = "Invalid resultType option";
    // PictureSelector's own default language, the system's; its LanguageConfig has no name for it.
    private static final int UNKNOWN_LANGUAGE = -1;

    // Passed to every setRequestedOrientation call, so picker, camera and preview screens all lock
    // to portrait.
    final int screenOrientationPortrait = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;

    @Override
    public void load() {
    }

    @PluginMethod()
    public void selectImage(PluginCall call) {
        // The call must be saved before the permission branch: the permission callback and the
        // activity result both find it through getSavedCall, and the *Result methods read their
        // options from it.
        saveCall(call);
        // Reading the gallery needs only read access; if it is already granted the picker opens
        // with no prompt.
        if (!hasPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)) {
            pluginRequestPermissions(
                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                MEDIA_REQUEST_SELECT_IMAGE_PERMISSIONS
            );
        } else {
            doSelectImage(call);
        }
    }

    @PluginMethod()
    public void selectVideo(PluginCall call) {
        saveCall(call);
        if (!hasPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)) {
            pluginRequestPermissions(
                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                MEDIA_REQUEST_SELECT_VIDEO_PERMISSIONS
            );
        } else {
            doSelectVideo(call);
        }
    }

    @PluginMethod()
    public void openCamera(PluginCall call) {
        saveCall(call);
        // Capturing needs both storage write and camera; if either is missing, both are requested
        // together.
        if (!hasPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA)) {
            pluginRequestPermissions(
                new String[]{
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.CAMERA
                },
                MEDIA_REQUEST_OPEN_CAMERA_PERMISSIONS
            );
        } else {
            doOpenCamera(call);
        }
    }

    @PluginMethod()
    public void recordVideo(PluginCall call) {
        saveCall(call);
        // Checks and requests every permission in the annotation, so recording also needs
        // RECORD_AUDIO along with storage write and camera.
        if (!hasPermissions(handle.getLegacyPluginAnnotation().permissions())) {
            pluginRequestPermissions(
                handle.getLegacyPluginAnnotation().permissions(),
                MEDIA_REQUEST_RECORD_VIDEO_PERMISSIONS
            );
        } else {
            doRecordVideo(call);
        }
    }

    @PluginMethod()
    public void previewImage(PluginCall call) {
        saveCall(call);
        // Previewing reads local files, so it asks for read access like the pickers do.
        if (!hasPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)) {
            pluginRequestPermissions(
                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                MEDIA_REQUEST_PREVIEW_IMAGE_PERMISSIONS
            );
        } else {
            doPreviewImage(call);
        }
    }

    @PluginMethod()
    public void previewVideo(PluginCall call) {
        saveCall(call);
        if (!hasPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)) {
            pluginRequestPermissions(
                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                MEDIA_REQUEST_PREVIEW_VIDEO_PERMISSIONS
            );
        } else {
            doPreviewVideo(call);
        }
    }

    @PluginMethod()
    public void saveImage(PluginCall call) {
        saveCall(call);
        // Saving needs write access; once it is granted the request goes on to doSaveImage.
        if (!hasPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            pluginRequestPermissions(
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                MEDIA_REQUEST_SAVE_IMAGE_PERMISSIONS
            );
        } else {
            doSaveImage(call);
        }
    }

    @PluginMethod()
    public void clearCache(PluginCall call) {
        // Does not save the call or check permissions; it deletes PictureSelector's cache files
        // and resolves at once with no data.
        PictureFileUtils.deleteAllCacheDirFile(getContext());
        call.success();
    }

    @Override
    protected void handleRequestPermissionsResult(int requestCode, String[] permissions,
                                                  int[] grantResults) {
        super.handleRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.d(getLogTag(), "handling request perms result");

        // A prompt that was not granted in full, or was cancelled (empty arrays), rejects the saved
        // call. Otherwise routing depends only on the request code, and each case reruns its do*
        // method with the saved call.
        if (getSavedCall() == null) {
            // A result with no saved call has nobody to answer, so it is only logged.
            Log.d(getLogTag(), "No stored plugin call for permissions request result");
            return;
        }

        PluginCall savedCall = getSavedCall();
        // hasPermissions returns true for an empty array, so the length check is what turns a
        // cancelled prompt into a rejection.
        if (permissions.length == 0 || !hasPermissions(permissions)) {
            savedCall.reject(PERMISSION_DENIED_ERROR);
            return;
        }
        // The preview and save codes rerun their do* methods here too, so a granted prompt
        // continues just as if access had been present at the first call.
        switch (requestCode) {
            case MEDIA_REQUEST_OPEN_CAMERA_PERMISSIONS:
                this.doOpenCamera(savedCall);
                break;
            case MEDIA_REQUEST_SELECT_IMAGE_PERMISSIONS:
                this.doSelectImage(savedCall);
                break;
            case MEDIA_REQUEST_RECORD_VIDEO_PERMISSIONS:
                this.doRecordVideo(savedCall);
                break;
            case MEDIA_REQUEST_PREVIEW_IMAGE_PERMISSIONS:
                this.doPreviewImage(savedCall);
                break;
            case MEDIA_REQUEST_PREVIEW_VIDEO_PERMISSIONS:
                this.doPreviewVideo(savedCall);
                break;
            case MEDIA_REQUEST_SAVE_IMAGE_PERMISSIONS:
                this.doSaveImage(savedCall);
                break;
            case MEDIA_REQUEST_SELECT_VIDEO_PERMISSIONS:
                this.doSelectVideo(savedCall);
                break;
        }
    }

    @Override
    protected void handleOnActivityResult(int requestCode, int resultCode, Intent data) {
        super.handleOnActivityResult(requestCode, resultCode, data);
        // The result is parsed and logged before the saved-call check, so every result delivered
        // here reaches the log, even one with no saved call.
        List<LocalMedia> selectImageList = PictureSelector.obtainMultipleResult(data);
        printLocalMedia(selectImageList);

        PluginCall savedCall = getSavedCall();
        if (savedCall == null) {
            return;
        }

        // Only the four codes passed to forResult are handled; any other code leaves the saved
        // call untouched.
        switch (requestCode) {
            case MEDIA_REQUEST_OPEN_CAMERA_PERMISSIONS:
                // A result other than RESULT_OK, such as the user backing out, rejects with a
                // cancel message; an OK result with no media rejects separately.
                if (resultCode == Activity.RESULT_OK) {
                    List<LocalMedia> localMediaList = PictureSelector.obtainMultipleResult(data);
                    if (localMediaList == null || localMediaList.isEmpty()) {
                        savedCall.reject("拍摄没有保存");
                        return;
                    }

                    // Decoding blocks on Glide's future, so the work moves to the bridge's
                    // executor rather than the thread delivering the activity result; a failed or
                    // interrupted wait rejects the saved call.
                    bridge.execute(() -> {
                        try {
                            openCameraResult(localMediaList);
                        } catch (ExecutionException | InterruptedException e) {
                            e.printStackTrace();
                            savedCall.reject(e.getMessage());
                        }
                    });
                } else {
                    savedCall.reject("取消拍摄");
                }
                break;
            case MEDIA_REQUEST_SELECT_IMAGE_PERMISSIONS:
                if (resultCode == Activity.RESULT_OK) {
                    List<LocalMedia> localMediaList = PictureSelector.obtainMultipleResult(data);
                    // The picker is set to allow an empty confirm, but an empty list still ends in
                    // rejection here.
                    if (localMediaList == null || localMediaList.isEmpty()) {
                        savedCall.reject("没有选择图片");
                        return;
                    }

                    bridge.execute(() -> {
                        try {
                            selectImageResult(localMediaList);
                        } catch (ExecutionException | InterruptedException e) {
                            e.printStackTrace();
                            savedCall.reject(e.getMessage());
                        }
                    });
                } else {
                    savedCall.reject("取消选择");
                }
                break;
            case MEDIA_REQUEST_SELECT_VIDEO_PERMISSIONS:
                if (resultCode == Activity.RESULT_OK) {
                    // As with images, the picker's empty return is turned into a rejection rather
                    // than an empty videos array.
                    List<LocalMedia> localMediaList = PictureSelector.obtainMultipleResult(data);
                    if (localMediaList == null || localMediaList.isEmpty()) {
                        savedCall.reject("没有选择视频");
                        return;
                    }

                    bridge.execute(() -> {
                        try {
                            selectVideoResult(localMediaList);
                        } catch (ExecutionException | InterruptedException e) {
                            e.printStackTrace();
                            savedCall.reject(e.getMessage());
                        }
                    });
                } else {
                    savedCall.reject("取消选择");
                }
                break;
            case MEDIA_REQUEST_RECORD_VIDEO_PERMISSIONS:
                if (resultCode == Activity.RESULT_OK) {
                    List<LocalMedia> localMediaList = PictureSelector.obtainMultipleResult(data);
                    if (localMediaList == null || localMediaList.isEmpty()) {
                        savedCall.reject("拍摄没有保存");
                        return;
                    }

                    bridge.execute(() -> {
                        try {
                            recordVideoResult(localMediaList);
                        } catch (ExecutionException | InterruptedException e) {
                            e.printStackTrace();
                            savedCall.reject(e.getMessage());
                        }
                    });
                } else {
                    savedCall.reject("取消拍摄");
                }
                break;
        }
    }

    // Reads picker options from the call, fills defaults, and opens the image gallery; the result
    // comes back through handleOnActivityResult under MEDIA_REQUEST_SELECT_IMAGE_PERMISSIONS.
    private void doSelectImage(PluginCall call) {
        // json参数
        String style = call.getString("style", "");
        int theme; // 主题样式设置
        boolean weChatStyle;
        // The match is exact and case-sensitive: only "WHITE" gives the light theme, while
        // "white", an empty string or any other value gives the WeChat style.
        if (style.equals("WHITE")) { // 亮白风格
            theme = R.style.picture_white_style;
            weChatStyle = false;
        } else {
            theme = R.style.picture_WeChat_style; // 默认微信风格
            weChatStyle = true;
        }
        int maxSelectNum = call.getInt("maxSelectNum", 1); // 最大图片选择数量
        // Only exactly 1 gives single mode; 0, 3 or 9 all give MULTIPLE, and maxSelectNum is still
        // passed on as the cap.
        int selectionMode = maxSelectNum == 1 ? PictureConfig.SINGLE : PictureConfig.MULTIPLE; // 图片选择模式

        // 原图
        boolean originalImage = call.getBoolean("originalImage", false);

        // 语言设置
        int language = call.getInt("language", UNKNOWN_LANGUAGE);

        // 裁剪参数
        int quality = call.getInt("quality", 80);

        // 压缩图片
        boolean compress = call.getBoolean("compress", true);

        // 压缩图片大小
        int minimumCompressSize = call.getInt("minimumCompressSize", 150);

        // 是否裁剪
        boolean enableCrop = call.getBoolean("enableCrop", false);
        // Crop defaults are a 500 by 500 output at a 1:1 ratio; they reach the picker even when
        // cropping is off, and are replaced only when enableCrop is true and enableCropOptions is
        // present. Keys missing inside that object keep these same defaults.
        boolean circleCrop = false;
        int cropWidth = 500;
        int cropHeight = 500;
        int withAspectRatioX = 1;
        int withAspectRatioY = 1;
        if (enableCrop) {
            JSObject enableCropOptions = call.getObject("enableCropOptions");
            if (enableCropOptions != null) {
                circleCrop = enableCropOptions.optBoolean("circleCrop", false);
                cropWidth = enableCropOptions.optInt("cropWidth", 500);
                cropHeight = enableCropOptions.optInt("cropHeight", 500);
                withAspectRatioX = enableCropOptions.optInt("aspect_ratio_x", 1);
                withAspectRatioY = enableCropOptions.optInt("aspect_ratio_y", 1);
            }
        }

        // The chain ends in forResult with the select-image code, which lets
        // handleOnActivityResult route the picked items back; isCamera(false) keeps the camera
        // entry out of the grid.
        PictureSelector.create(getActivity())
                .openGallery(PictureMimeType.ofImage()) // 全部: ofAll();图片: ofImage();视频: ofVideo(); 音频: ofAudio()
                /**** 公共样式 ****/
                .theme(theme)
                .imageEngine(GlideEngine.createGlideEngine()) // glide加载图片
                /**** 公共参数 ****/
                .selectionMode(selectionMode) // 图片选择模式
                .isGif(true) // 是否显示gif图片
                .setLanguage(language)
                .isWeChatStyle(weChatStyle)
                .isCamera(false)
                /**** 页面参数 ****/
                .isPageStrategy(true, true) // 自动分页
                .isSingleDirectReturn(true)  // 单选时否返回
                /**** 动态选择控制 ****/
                .maxSelectNum(maxSelectNum) // 最大图片选择数量
                .isEnableCrop(enableCrop) // 是否裁剪
                .isCompress(compress) // 是否压缩
                /**** 剪裁参数 ****/
                .cropImageWideHigh(cropWidth, cropHeight) // 裁剪图片的宽高
                .withAspectRatio(withAspectRatioX, withAspectRatioY) // 裁剪比例
                .freeStyleCropEnabled(true) // 自由调整裁剪框
                .circleDimmedLayer(circleCrop) // 是否圆形裁剪
                .showCropFrame(!circleCrop) // 是否显示裁剪边框。 Free无效
                .showCropGrid(!circleCrop) // 是否显示裁剪矩阵网格 圆形裁剪时建议设为false
                .rotateEnabled(false) // 裁剪是否可旋转图片
                .scaleEnabled(true) // 裁剪是否可放大缩小图片
                .isDragFrame(true) // 是否可拖动裁剪框(固定)
                /**** 高级控制 ****/
                .hideBottomControls(true) // 是否显示uCrop工具栏，默认不显示 true为显示
                .compressFocusAlpha(true) // 压缩时是否开启透明通道
                .minimumCompressSize(minimumCompressSize) // 小于多少kb的图片不压缩 单位为kb
                .cutOutQuality(quality)  //裁剪的质量
                .synOrAsy(true)  //裁剪开启同步或异步模式，true同步，false异步
                .isMultipleSkipCrop(true)  //多图裁剪时是否可以跳过。仅在延时启动模式下可用
                .isReturnEmpty(true)  // 在不选中源图片的情况下，点击确定是否可以返回空数据
                /**** Android Q 特有控制 ****/
                .isAndroidQTransform(true) // 是否拷贝内部到公有目录 仅Android Q (开启后返回值为fasle需要自己手动拷贝)
                /**** 横竖屏适配 ****/
                .setRequestedOrientation(screenOrientationPortrait) // 使用竖屏 不影响自定义剪裁界面
                /**** 大图处理 如果是对大图 拍照 裁剪 压缩 都比较耗时 请根据自身需求开启相应的功能 ****/
                .isOriginalImageControl(originalImage) // 是否显示原图选择控件
                .isAutomaticTitleRecyclerTop(true)
                .forResult(MEDIA_REQUEST_SELECT_IMAGE_PERMISSIONS);
    }

    // Turns each picked item into a JSON object and resolves the saved call with them under
    // "images". The path is chosen in priority order: compressed file, then cropped file, then a
    // non-empty Android Q copy, then the source path. Items whose processing fails are dropped, so
    // the array can be shorter than the selection, and the call resolves even if none remain.
    private void selectImageResult(List<LocalMedia> selectImageList) throws ExecutionException, InterruptedException {
        // Options such as resultType come from the saved call, which the activity-result path left
        // in place.
        PluginCall call = getSavedCall();
        JSObject imageResult = null;
        JSONArray arr = new JSONArray();
        for (LocalMedia media : selectImageList) {
            imageResult = new JSObject();
            // originalImagePath is added only for items the picker marks as original; the others
            // carry just the chosen path.
            if (media.isOriginal()) {
                imageResult.put("originalImagePath", media.getOriginalPath());
            }
            if (media.isCompressed()) {
                // 压缩图
                imageResult.put("path", media.getCompressPath());
            } else if (media.isCut()) {
                // 裁剪图
                imageResult.put("path", media.getCutPath());
            } else {
                if (!TextUtils.isEmpty(media.getAndroidQToPath())) {
                    // Android Q 特有Path
                    imageResult.put("path", media.getAndroidQToPath());
                } else {
                    // 原图
                    imageResult.put("path", media.getPath());
                }
            }
            // 处理图片
            boolean process = processPhotoImage(call, imageResult);
            // A false result means an empty path or no decoded bitmap; the item is skipped rather
            // than failing the call.
            if (process) {
                arr.put(imageResult);
            }
        }
        JSObject ret = new JSObject();
        ret.put("images", arr);
        call.resolve(ret);
    }

    // Works like doSelectImage but for videos, passing videoMinSecond and videoMaxSecond (defaults
    // 3 and 60) to the picker; results return under MEDIA_REQUEST_SELECT_VIDEO_PERMISSIONS.
    private void doSelectVideo(PluginCall call) {
        // json参数
        String style = call.getString("style", "");
        int theme; // 主题样式设置
        boolean weChatStyle;
        // Theme choice works as in doSelectImage: only the exact string WHITE gives the light
        // style.
        if (style.equals("WHITE")) { // 亮白风格
            theme = R.style.picture_white_style;
            weChatStyle = false;
        } else {
            theme = R.style.picture_WeChat_style; // 默认微信风格
            weChatStyle = true;
        }
        // One value drives both the selection mode below and maxVideoSelectNum.
        int maxSelectNum = call.getInt("maxSelectNum", 1); // 最大图片选择数量
        int videoMaxSecond = call.getInt("videoMaxSecond", 60); // 视频最大秒数
        int videoMinSecond = call.getInt("videoMinSecond", 3); // 视频最小秒数
        int selectionMode = maxSelectNum == 1 ? PictureConfig.SINGLE : PictureConfig.MULTIPLE; // 图片选择模式
        int language = call.getInt("language", UNKNOWN_LANGUAGE);

        // checkedAndroid_Q is negated, so closeAndroidQChangeVideoWH receives true only on
        // versions below Android Q.
        PictureSelector.create(getActivity())
                .openGallery(PictureMimeType.ofVideo()) // 全部: ofAll();图片: ofImage();视频: ofVideo(); 音频: ofAudio()
                /**** 公共样式 ****/
                .theme(theme)
                .imageEngine(GlideEngine.createGlideEngine()) // 外部传入图片加载引擎，必传项
                /**** 公共参数 ****/
                .selectionMode(selectionMode) // 图片选择模式
                .setLanguage(language)
                .isWeChatStyle(weChatStyle)
                .isCamera(false)
                /**** 页面参数 ****/
                .isPageStrategy(true, true) // 自动分页
                .isSingleDirectReturn(true)  // 单选时否返回
                /**** 视频相关控制 ****/
                .maxVideoSelectNum(maxSelectNum) // 视频最大选择数量
                .videoMaxSecond(videoMaxSecond)
                .videoMinSecond(videoMinSecond)
                /**** 视频参数控制 ****/
                .closeAndroidQChangeVideoWH(!SdkVersionUtils.checkedAndroid_Q())  //  指定视频宽高输出数据 分区域 仅支持Android Q以下版本
                /**** Android Q 特有控制 ****/
                .isAndroidQTransform(true) // 是否拷贝内部到公有目录 仅Android Q (开启后返回值为fasle需要自己手动拷贝)
                /**** 高级控制 ****/
                .isReturnEmpty(true)  // 在不选中源图片的情况下，点击确定是否可以返回空数据
                .forResult(MEDIA_REQUEST_SELECT_VIDEO_PERMISSIONS);
    }

    // Builds one entry per picked video with its path, a PNG thumbnail as a data URL and format
    // "png", and resolves under "videos". Thumbnail size defaults to 500 by 500; entries with no
    // path or no decodable frame are dropped.
    private void selectVideoResult(List<LocalMedia> selectVideoList) throws ExecutionException, InterruptedException {
        Log.i(TAG, " selectImageResult ThreadName: " + Thread.currentThread().getName());
        PluginCall call = getSavedCall();
        int thumbnailWidth = call.getInt("thumbnailWidth", 500); // 缩略图宽度
        int thumbnailHeight = call.getInt("thumbnailHeight", 500); // 缩略图高度

        JSObject imageResult = null;
        JSONArray arr = new JSONArray();
        for (LocalMedia media : selectVideoList) {
            imageResult = new JSObject();
            // Videos are not compressed or cropped here, so only the Android Q copy and the source
            // path compete; a non-empty Android Q path wins.
            if (!TextUtils.isEmpty(media.getAndroidQToPath())) {
                // Android Q 特有Path
                imageResult.put("path", media.getAndroidQToPath());
            } else {
                // 原图
                imageResult.put("path", media.getPath());
            }
            // 处理视频
            boolean process = processVideoImage(thumbnailWidth, thumbnailHeight, imageResult);
            if (process) {
                arr.put(imageResult);
            }
        }
        JSObject ret = new JSObject();
        ret.put("videos", arr);
        call.resolve(ret);
    }

    // Opens the camera for one photo with the same crop defaults as doSelectImage; quality
    // defaults to 90 here rather than 80, and no minimum compress size is set.
    private void doOpenCamera(PluginCall call) {
        int quality = call.getInt("quality", 90);
        boolean originalImage = call.getBoolean("originalImage", false);
        boolean compress = call.getBoolean("compress", true);

        // 是否裁剪
        boolean enableCrop = call.getBoolean("enableCrop", false);
        boolean circleCrop = false;
        int cropWidth = 500;
        int cropHeight = 500;
        int withAspectRatioX = 1;
        int withAspectRatioY = 1;
        if (enableCrop) {
            JSObject enableCropOptions = call.getObject("enableCropOptions");
            if (enableCropOptions != null) {
                circleCrop = enableCropOptions.optBoolean("circleCrop", false);
                cropWidth = enableCropOptions.optInt("cropWidth", 500);
                cropHeight = enableCropOptions.optInt("cropHeight", 500);
                withAspectRatioX = enableCropOptions.optInt("aspect_ratio_x", 1);
                withAspectRatioY = enableCropOptions.optInt("aspect_ratio_y", 1);
            }
        }

        // The camera code passed to forResult routes the capture to openCameraResult.
        PictureSelector.create(getActivity())
                .openCamera(PictureMimeType.ofImage()) // 全部: ofAll();图片: ofImage();视频: ofVideo(); 音频: ofAudio()
                /**** 剪裁参数 ****/
                .isEnableCrop(enableCrop) // 是否裁剪
                .isCompress(compress) // 是否压缩
                .cropImageWideHigh(cropWidth, cropHeight) // 裁剪图片的宽高
                .withAspectRatio(withAspectRatioX, withAspectRatioY) // 裁剪比例
                .freeStyleCropEnabled(true) // 自由调整裁剪框
                .circleDimmedLayer(circleCrop) // 是否圆形裁剪
                .showCropFrame(!circleCrop) // 是否显示裁剪边框。 Free无效
                .showCropGrid(!circleCrop) // 是否显示裁剪矩阵网格 圆形裁剪时建议设为false
                .rotateEnabled(false) // 裁剪是否可旋转图片
                .scaleEnabled(true) // 裁剪是否可放大缩小图片
                .isDragFrame(true) // 是否可拖动裁剪框(固定)
                /**** 高级控制 ****/
                .hideBottomControls(true) // 是否显示uCrop工具栏，默认不显示 true为显示
                .compressFocusAlpha(true) // 压缩时是否开启透明通道
                .cutOutQuality(quality)  //裁剪的质量
                .synOrAsy(true)  //裁剪开启同步或异步模式，true同步，false异步
                /**** Android Q 特有控制 ****/
                .isAndroidQTransform(true) // 是否拷贝内部到公有目录 仅Android Q (开启后返回值为fasle需要自己手动拷贝)
                /**** 横竖屏适配 ****/
                .setRequestedOrientation(screenOrientationPortrait) // 使用竖屏 不影响自定义剪裁界面
                /**** 大图处理 如果是对大图 拍照 裁剪 压缩 都比较耗时 请根据自身需求开启相应的功能 ****/
                .isOriginalImageControl(originalImage) // 是否显示原图选择控件
                .forResult(MEDIA_REQUEST_OPEN_CAMERA_PERMISSIONS);
    }

    // Resolves the saved call with a single object for the first captured item, choosing its path
    // in the same priority order as selectImageResult. Unlike processPhotoImage, a missing
    // resultType rejects the call instead of resolving with only path and format.
    private void openCameraResult(List<LocalMedia> cameraImageList) throws ExecutionException, InterruptedException {
        Log.i(TAG, " selectImageResult ThreadName: " + Thread.currentThread().getName());
        PluginCall call = getSavedCall();
        JSObject imageResult = new JSObject();
        // handleOnActivityResult has already rejected an empty list, so index 0 exists; any
        // further items are ignored.
        LocalMedia media = cameraImageList.get(0);
        if (media.isCompressed()) {
            // 压缩图
            imageResult.put("path", media.getCompressPath());
        } else if (media.isCut()) {
            // 裁剪图
            imageResult.put("path", media.getCutPath());
        } else {
            if (!TextUtils.isEmpty(media.getAndroidQToPath())) {
                // Android Q 特有Path
                imageResult.put("path", media.getAndroidQToPath());
            } else {
                // 原图
                imageResult.put("path", media.getPath());
            }
        }

        String path = imageResult.getString("path");
        if (TextUtils.isEmpty(path)) {
            call.reject("请允许权限");
            return;
        }
        // The format is the text after the last dot: "/pics/IMG_01.jpg" gives "jpg". With no dot,
        // lastIndexOf returns -1 and the whole path is taken.
        String format = path.substring(path.lastIndexOf(".") + 1);
        File file = new File(path);
        Uri fileUri = Uri.fromFile(file);

        // Decodes the full image by blocking on Glide's future; a failed or interrupted load
        // throws to the catch around this method's caller.
        Bitmap bitmap = Glide.with(getContext()).asBitmap().load(file).submit().get();
        if (bitmap == null) {
            Log.i(TAG, "无效图片:" + imageResult.toString());
            call.reject(INVALID_RESULT_TYPE_ERROR);
            return;
        }

        // getResultType returns null only when the option is absent; an unknown string maps to
        // DATAURL.
        MediaResultType resultType = getResultType(call.getString("resultType"));
        if (resultType == null) {
            call.reject(INVALID_RESULT_TYPE_ERROR);
            return;
        }
        imageResult.put("format", format);

        // Each branch adds one extra key, base64String, webPath or dataUrl; the base64 forms
        // re-encode the decoded bitmap rather than copying the file's bytes.
        switch (resultType) {
            case BASE64:
                String base64Image = getBase64Image(format, bitmap);
                imageResult.put("base64String", base64Image);
                break;
            case URI:
                // The file URI is converted into a path under the bridge's local URL so the web
                // view can load it.
                imageResult.put("webPath", FileUtils.getPortablePath(getContext(), bridge.getLocalUrl(), fileUri));
                break;
            case DATAURL:
                base64Image = getBase64Image(format, bitmap);
                // The MIME subtype names the bytes that getBase64Image wrote: PNG or JPEG.
                imageResult.put("dataUrl", "data:image/" + (format.equalsIgnoreCase("png") ? "png" : "jpeg") + ";base64," + base64Image);
                break;
            default:
                call.reject(INVALID_RESULT_TYPE_ERROR);
                return;
        }
        call.resolve(imageResult);
    }

    // Opens PictureSelector's own camera in record-only mode with maximum and minimum durations
    // defaulting to 30 and 5 seconds and a preview of the clip; the recording returns under
    // MEDIA_REQUEST_RECORD_VIDEO_PERMISSIONS.
    private void doRecordVideo(PluginCall call) {
        int recordVideoMaxSecond = call.getInt("recordVideoMaxSecond", 30);
        int recordVideoMinSecond = call.getInt("recordVideoMinSecond", 5);
        int videoQuality = call.getInt("videoQuality", 1);

        PictureSelector.create(getActivity())
                .openCamera(PictureMimeType.ofVideo())                          // 选择 .ofAll()全部、.ofImage()图片、.ofVideo()视频、ofAudio()音频
                .isUseCustomCamera(true) // 是否使用自定义相机 默认系统相机
                /**** 视频参数控制 ****/
                .setButtonFeatures(CustomCameraView.BUTTON_STATE_ONLY_RECORDER) // 仅录像
                .recordVideoSecond(recordVideoMaxSecond)                    // 设置录制视频最大时长 单位 秒
                .recordVideoMinSecond(recordVideoMinSecond) // 录制视频最少需要录多少秒
                .isPreviewVideo(true)// 是否预览视频
                .isAndroidQTransform(true) // 是否拷贝内部到公有目录 仅Android Q (开启后返回值为fasle需要自己手动拷贝)
                .setRequestedOrientation(screenOrientationPortrait) // 使用竖屏 不影响自定义剪裁界面
                .forResult(MEDIA_REQUEST_RECORD_VIDEO_PERMISSIONS);
    }

    // Resolves with the first recording's path plus a PNG thumbnail data URL, sized by
    // thumbnailWidth and thumbnailHeight (500 each by default).
    private void recordVideoResult(List<LocalMedia> recordVideoList) throws ExecutionException, InterruptedException {
        Log.i(TAG, " selectImageResult ThreadName: " + Thread.currentThread().getName());
        PluginCall call = getSavedCall();
        int thumbnailWidth = call.getInt("thumbnailWidth", 500); // 缩略图宽度
        int thumbnailHeight = call.getInt("thumbnailHeight", 500); // 缩略图高度

        JSObject result = new JSObject();
        LocalMedia media = recordVideoList.get(0);
        // A non-empty Android Q copy is preferred; only when it is absent does an empty source
        // path cause a rejection.
        if (!TextUtils.isEmpty(media.getAndroidQToPath())) {
            // Android Q 特有Path
            result.put("path", media.getAndroidQToPath());
        } else {
            if (TextUtils.isEmpty(media.getPath())) {
                Log.i(TAG, "为啥有空:" + result.toString());
                call.reject("请允许权限,重新录制");
                return;
            }
            // 原图
            result.put("path", media.getPath());
        }

        String path = result.getString("path");

        // override plus centerCrop scales a frame to cover the box and trims the excess: a 1080 by
        // 1920 frame at 500 by 500 scales to 500 by 889, then keeps the middle 500 rows.
        Bitmap bitmap = Glide.with(getContext()).asBitmap().load(path).override(thumbnailWidth, thumbnailHeight).centerCrop().submit().get();

        if (bitmap == null) {
            call.reject("请允许权限,重新录制");
            return;
        }

        // PNG is used whatever the video's container, so format is always "png" for this result.
        String base64Image = getBase64Image("png", bitmap);
        result.put("dataUrl", "data:image/png;base64," + base64Image);
        result.put("format", "png");
        call.resolve(result);
    }

    // Builds a LocalMedia for each entry of images, using only its path key, and opens
    // PictureSelector's full-screen preview at position, which defaults to 0.
    private void doPreviewImage(PluginCall call) {
        JSArray images = call.getArray("images"); // 预览图片的地址
        int position = call.getInt("position", 0); // 预览图片的当前位置

        List<LocalMedia> imagesList = new ArrayList<>();
        List<JSONObject> jsonArray = null;
        try {
            // A JSONException while converting the array rejects the call before any preview
            // opens.
            jsonArray = images.toList();
        } catch (JSONException e) {
            e.printStackTrace();
            call.reject(e.getMessage());
            return;
        }
        for (JSONObject item : jsonArray) {
            LocalMedia localMedia = new LocalMedia();
            // optString yields an empty string when an entry has no path, so such an entry is
            // still added to the list.
            localMedia.setPath(item.optString("path"));
            imagesList.add(localMedia);
        }

        PictureSelector
                .create(getActivity())
                .themeStyle(R.style.picture_default_style)
                .setRequestedOrientation(screenOrientationPortrait)// 使用竖屏
                .isNotPreviewDownload(true)// 预览图片长按是否可以下载
                .imageEngine(GlideEngine.createGlideEngine())// Glide加载引擎
                .openExternalPreview(position, imagesList);
    }

    // Plays the video at path in PictureSelector's external video screen; an empty or missing path
    // is rejected first.
    private void doPreviewVideo(PluginCall call) {
        String videoPath = call.getString("path");
        if (TextUtils.isEmpty(videoPath)) {
            call.error("videoPath 不能为空");
            return;
        }

        PictureSelector
                .create(getActivity())
                .themeStyle(R.style.picture_default_style)
                .setRequestedOrientation(screenOrientationPortrait)
                .externalPictureVideo(videoPath);
    }

    private void doSaveImage(PluginCall call) {
        call.unimplemented("暂未实现 预览中可以 长按保存");
    }

    // Logs every path and flag of each returned item, plus the current thread name; the list
    // itself is not changed.
    private void printLocalMedia(List<LocalMedia> localMedia) {
        Log.i(TAG, "ThreadName: " + Thread.currentThread().getName());
        for (LocalMedia media : localMedia) {
            Log.i(TAG, "是否压缩:" + media.isCompressed());
            Log.i(TAG, "压缩:" + media.getCompressPath());
            Log.i(TAG, "原图:" + media.getPath());
            Log.i(TAG, "是否裁剪:" + media.isCut());
            Log.i(TAG, "裁剪:" + media.getCutPath());
            Log.i(TAG, "是否开启原图:" + media.isOriginal());
            Log.i(TAG, "原图路径:" + media.getOriginalPath());
            Log.i(TAG, "Android Q 特有Path:" + media.getAndroidQToPath());
            Log.i(TAG, "宽高: " + media.getWidth() + "x" + media.getHeight());
            Log.i(TAG, "Size: " + media.getSize());
        }
    }

    // Adds a center-cropped PNG thumbnail as a data URL and format "png" to imageResult, returning
    // false for an empty path or a null bitmap so the caller drops the entry. The thumbnail is
    // loaded by path string, blocking on Glide's future.
    private boolean processVideoImage(int thumbnailWidth, int thumbnailHeight, JSObject imageResult) throws ExecutionException, InterruptedException {
        String path = imageResult.getString("path");
        if (TextUtils.isEmpty(path)) {
            Log.i(TAG, "为啥有空:" + imageResult.toString());
            return false;
        }

        Bitmap bitmap = Glide.with(getContext()).asBitmap().load(path).override(thumbnailWidth, thumbnailHeight).centerCrop().submit().get();

        if (bitmap == null) {
            Log.i(TAG, "无效图片:" + imageResult.toString());
            return false;
        }

        String base64Image = getBase64Image("png", bitmap);
        imageResult.put("dataUrl", "data:image/png;base64," + base64Image);
        imageResult.put("format", "png");
        return true;
    }

    /**
     * 处理图片
     */
    private boolean processPhotoImage(PluginCall call, JSObject imageResult) throws ExecutionException, InterruptedException {
        // Decodes the image at the chosen path at full size, then adds one of base64String,
        // webPath or dataUrl by resultType, plus the extension as format. A null resultType adds
        // none of those keys but still returns true, so the entry keeps only path and format.
        String path = imageResult.getString("path");
        if (TextUtils.isEmpty(path)) {
            Log.i(TAG, "为啥有空:" + imageResult.toString());
            return false;
        }

        // As in openCameraResult, format is the text after the last dot, so "/cache/crop_7.png"
        // gives "png".
        String format = path.substring(path.lastIndexOf(".") + 1);
        File file = new File(path);
        Uri fileUri = Uri.fromFile(file);

        Bitmap bitmap = Glide.with(getContext()).asBitmap().load(file).submit().get();
        if (bitmap == null) {
            Log.i(TAG, "无效图片:" + imageResult.toString());
            return false;
        }

        MediaResultType resultType = getResultType(call.getString("resultType"));

        // The encoding follows the extension: png stays PNG, while any other extension such as jpg
        // or webp becomes JPEG bytes.
        String base64Image = getBase64Image(format, bitmap);
        if (resultType == MediaResultType.BASE64) {
            imageResult.put("base64String", base64Image);
        } else if (resultType == MediaResultType.URI) {
            imageResult.put("webPath", FileUtils.getPortablePath(getContext(), bridge.getLocalUrl(), fileUri));
        } else if (resultType == MediaResultType.DATAURL) {
            imageResult.put("dataUrl", "data:image/" + (format.equalsIgnoreCase("png") ? "png" : "jpeg") + ";base64," + base64Image);
        }
        imageResult.put("format", format);
        return true;
    }

    // Compresses the bitmap at quality 100 and returns Base64 with NO_WRAP, so the string has no
    // line breaks and can sit directly inside a data URL. The check ignores case: "PNG" or "png"
    // gives PNG bytes, and every other format string, including "jpg", "webp" or a whole path with
    // no dot, gives JPEG.
    private String getBase64Image(String format, Bitmap bitmap) {
        final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        if (format.toLowerCase().equals("png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, buffer);
        } else {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, buffer);
        }
        return Base64.encodeToString(buffer.toByteArray(), Base64.NO_WRAP);
    }

    // Maps the resultType option to the enum by upper-casing it, so "uri" and "Uri" both give URI.
    // A null option returns null, and a string that names no constant falls back to DATAURL.
    private MediaResultType getResultType(String resultType) {
        if (resultType == null) return null;

        try {
            return MediaResultType.valueOf(resultType.toUpperCase());
        } catch (IllegalArgumentException ex) {
            Logger.debug(getLogTag(), "Invalid result type \"" + resultType + "\", defaulting to base64");
            return MediaResultType.DATAURL;
        }
    }

    // Returns true only if every listed permission is currently granted; an empty list returns
    // true, which handleRequestPermissionsResult guards against with its length check.
    boolean hasPermissions(String... permissions) {
        for (String permission : permissions) {
            if (!hasPermission(permission)) {
                return false;
            }
        }
        return true;
    }
}
