/*
 * Exposes three calls to the Capacitor web layer: scanning with the camera, decoding a QR code
 * from an image URL, and generating a QR image as Base64. scan checks the camera permission; if it
 * is missing, the request is made and the flow resumes in scanPermissionsCallback. startScan then
 * saves the call, shows the scanner fragment beside the web view and answers the saved call from
 * the fragment's listener. On the gallery path the picked image is loaded and decoded on a bridge
 * task before the call is resolved. mSaveCallId, overwritten by each startScan, is how every later
 * callback finds the saved call.
 */
package com.brilavan.scanner.plugin;

import android.Manifest;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.bumptech.glide.Glide;
import com.brilavan.scanner.library.qrcode.Base64BitmapUtil;
import com.brilavan.scanner.library.qrcode.QRCodeUtils;
import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Logger;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.listener.OnResultCallbackListener;

import java.util.List;
import java.util.concurrent.ExecutionException;

@CapacitorPlugin(
        name = "Scanner",
        permissions = {
                @Permission(strings = {Manifest.permission.CAMERA}, alias = ScannerPlugin.SCAN)
        }
)
public class ScannerPlugin extends Plugin {
    static final String TAG = "ScannerPlugin";
    private static final String PERMISSION_DENIED_ERROR = "Unable to access camera, user denied permission request";
    // Alias that links the CAMERA permission in the annotation to the permission checks and
    // requests below.
    static final String SCAN = "scan";
    private static final String EVENT_SCANNER = "scannerEvent";
    // Created in load from the plugin's activity, before any plugin method runs.
    private Scanner scanner; // android 扫码
    // Read when a callback fires, not captured, so callbacks from an earlier scan also use the
    // latest id.
    private String mSaveCallId; // 保存当前请求的回调 id
    @Override
    public void load() {
        scanner = new Scanner(getActivity());
    }

    /**
     * To scan QR images. Use PluginMethod
     *
     * @param call
     */
    @PluginMethod
    public void scan(final PluginCall call) {
        // When permission is missing, checkCameraPermissions starts the request and the call
        // continues in scanPermissionsCallback instead.
        if (checkCameraPermissions(call)) {
            // The fragment transaction and the view changes run on the main thread.
            bridge.executeOnMainThread(() -> {
                startScan(call);
            });

        }
    }

    /**
     * 解析图片返回 string
     *
     * @param call PluginCall
     */
    @PluginMethod
    public void analyzeImage(PluginCall call) {
        String uri = call.getString("url", null);
        if (TextUtils.isEmpty(uri)) {
            call.reject("解析图片地址不能为空");
            return;
        }

        // get() blocks the current thread until Glide has loaded the image at a 400x400 target;
        // load failures arrive as ExecutionException and their message becomes the rejection.
        try {
            // 加载图片为Bitmap
            Bitmap bitmap = Glide.with(getContext())
                    .asBitmap()
                    .load(uri)
                    .override(400, 400) // 可选：指定图片大小
                    .submit()
                    .get();

            if (bitmap == null) {
                call.reject("读取图片失败");
                return;
            }
            String qrResult = QRCodeUtils.analyzeBitmap(bitmap);
            Logger.debug(getLogTag(), "analyzeImageJsData: qrResult" + qrResult);
            JSObject result = new JSObject();
            result.put("text", qrResult);
            call.resolve(result);
        } catch (ExecutionException | InterruptedException e) {
            e.printStackTrace();
            call.reject(e.getMessage());
        }
    }

    /**
     * 生成二维码图片
     *
     * @param call PluginCall
     */
    @PluginMethod
    public void generateScanCode(PluginCall call) {
        String text = call.getString("text");
        if (TextUtils.isEmpty(text)) {
            call.reject("请添加二维码内容 text");
            return;
        }
        String codeType = call.getString("type", null);
        String codeFormat = call.getString("format", null);
        // Width and height default to 500 pixels each.
        int width = call.getInt("width", 500);
        int height = call.getInt("height", 500);
        String logoString = call.getString("logoBase64", null);
        Bitmap logoBitmap = null;
        // The logo is optional; when given it is decoded from Base64 and drawn by the generator
        // along with the code.
        if (!TextUtils.isEmpty(logoString)) {
            logoBitmap = Base64BitmapUtil.base64ToBitmap(logoString);
        }
        Bitmap bitmap = QRCodeUtils.generateImage(text, width, height, logoBitmap);
        if (bitmap != null) {
            String imageBase64 = Base64BitmapUtil.bitmapToBase64(bitmap);
            JSObject result = new JSObject();
            result.put("value", imageBase64);
            call.resolve(result);
        } else {
            call.reject("创建二维码失败,请重试");
        }

    }


    @PermissionCallback
    private void scanPermissionsCallback(PluginCall call) {
        // Runs after the permission prompt; only a granted state continues to startScan, and any
        // other state rejects with the denial message.
        if (getPermissionState(SCAN) != PermissionState.GRANTED) {
            Logger.debug(getLogTag(), "User denied camera permission: " + getPermissionState(SCAN).toString());
            call.reject(PERMISSION_DENIED_ERROR);
            return;
        }
        startScan(call);
    }

    /**
     * 开始扫码操作
     *
     * @param call PluginCall
     */
    private void startScan(final PluginCall call) {
        // The id is stored and the call saved so the listener below can find and answer it after
        // this method has returned.
        mSaveCallId = call.getCallbackId();
        // 保存当前请求
        bridge.saveCall(call);
        // Defaults to -1 when absent and is only used for the picker language.
        int language = call.getInt("language", -1);
        String title = call.getString("title");
        String prompt = call.getString("prompt");
        Boolean beepEnabled = call.getBoolean("beepEnabled", false);
        Boolean vibrateEnabled = call.getBoolean("vibrateEnabled", false);
        JSArray formats = call.getArray("formats");

        // The scanner container is added to the web view's parent, so it sits beside the web view
        // and covers the screen.
        ViewGroup viewGroup = (ViewGroup) getBridge().getWebView().getParent();
        scanner.scan(title, prompt, beepEnabled, vibrateEnabled, formats, viewGroup, new FullScannerFragment.ScannerListener() {
            @Override
            public void onScannerFragmentHandleResult(String qrcode) {
                Logger.debug(getLogTag(), "onScannerFragmentHandleResult: " + qrcode);
                PluginCall savedCall = bridge.getSavedCall(mSaveCallId);
                if (savedCall == null) {
                    Logger.debug(getLogTag(), "No stored plugin call for permissions request result");
                    return;
                }
                JSObject result = new JSObject();
                result.put("text", qrcode);
                savedCall.resolve(result);
                // The fragment is removed only after the call is resolved, and the call is then
                // released so it cannot be answered twice.
                scanner.removeFragment(viewGroup);
                bridge.releaseCall(savedCall);
            }

            @Override
            public void onScannerFragmentError(String error) {
                Logger.debug(getLogTag(), "onScannerFragmentError: " + error);
                PluginCall savedCall = bridge.getSavedCall(mSaveCallId);
                if (savedCall == null) {
                    Logger.debug(getLogTag(), "No stored plugin call for permissions request result");
                    return;
                }
                scanner.removeFragment(viewGroup);
                // The fragment's error string ("1" for both back and the header button) becomes
                // the rejection code.
                savedCall.reject("返回取消扫码", error);
                bridge.releaseCall(savedCall);
            }

            @Override
            public void selectImage() {
                scanner.selectImage(new OnResultCallbackListener() {
                    @Override
                    public void onResult(List result) {
                        // The scanner is removed as soon as the picker returns, before the image
                        // is decoded.
                        removeFragment();
                        handleResult(result);
                    }

                    @Override
                    public void onCancel() {
                        // Cancelling the picker only logs, which leaves the scanner showing and
                        // the call pending.
                        Logger.debug("handleResult onCancel " + Thread.currentThread().getName());
                    }
                }, language);
            }
        });
    }


    /**
     * 打开或请求权限
     *
     * @param call
     * @return
     */
    private boolean checkCameraPermissions(PluginCall call) {
        // Returns true only when the permission is granted; otherwise it starts the request with
        // scanPermissionsCallback as the continuation and returns false, so scan stops there.
        boolean isGranted = getPermissionState(SCAN) == PermissionState.GRANTED;
        if (!isGranted) {
            // 请求权限
            requestPermissionForAlias(SCAN, call, "scanPermissionsCallback");
            return false;
        }
        return true;
    }

    private void removeFragment() {
        // Uses the same web-view parent as startScan, so the container that loadFragment added is
        // the one detached.
        ViewGroup viewGroup = (ViewGroup) getBridge().getWebView().getParent();
        scanner.removeFragment(viewGroup);
    }

    /**
     * 处理返回数组
     *
     * @param result 选择到的图片列表
     */
    private void handleResult(List result) {
        PluginCall savedCall = bridge.getSavedCall(mSaveCallId);
        if (savedCall == null) {
            Logger.debug(getLogTag(), "No stored plugin call for permissions request result");
            return;
        }
        // A null or empty list rejects with code "1", the same code the fragment uses for a
        // cancel.
        if (result == null || result.isEmpty()) {
            savedCall.reject("取消选择", "1");
            bridge.releaseCall(savedCall);
            return;
        }
        // The blocking image load and decode run as a bridge task rather than in the picker
        // callback.
        bridge.execute(() -> {
            try {
                JSObject jsData = new JSObject();
                jsData.put("text", selectImageResult(result));
                // processPhotoImage releases the call when it rejects it.
                if (bridge.getSavedCall(savedCall.getCallbackId()) != null) {
                    savedCall.resolve(jsData);
                }
            } catch (ExecutionException | InterruptedException e) {
                e.printStackTrace();
                savedCall.reject(e.getMessage());
            }
            // Every path through the task ends here with the call released.
            bridge.releaseCall(savedCall);
        });

    }

    /**
     * 获取相册结果
     *
     * @param result 选择的图片列表
     */
    private String selectImageResult(List<LocalMedia> result) throws ExecutionException, InterruptedException {
        Logger.debug(" selectImageResult ThreadName: " + Thread.currentThread().getName());

        // The first media item is the only one used. Its path is chosen in order: the compressed
        // file, then the crop output, then the Android Q copy, then the original path.
        PluginCall savedCall = bridge.getSavedCall(mSaveCallId);
        JSObject jsData = new JSObject();

        LocalMedia media = result.get(0);
        if (media.isCompressed()) {
            jsData.put("path", media.getCompressPath());
        } else if (media.isCut()) {
            jsData.put("path", media.getCutPath());
        } else if (!TextUtils.isEmpty(media.getAndroidQToPath())) {
            jsData.put("path", media.getAndroidQToPath());
        } else {
            jsData.put("path", media.getPath());
        }

        return processPhotoImage(savedCall, jsData);
    }

    /**
     * 处理图片
     */
    private String processPhotoImage(PluginCall savedCall, JSObject data) throws ExecutionException, InterruptedException {
        // Returns the decoded text. When the path is empty or the bitmap is null, it rejects and
        // releases the call and returns an empty string.
        String imagefilePath = data.getString("path");
        if (TextUtils.isEmpty(imagefilePath)) {
            savedCall.reject("取消选择", "1");
            bridge.releaseCall(savedCall);
            return "";
        }
        // 加载图片为Bitmap
        Bitmap bitmap = Glide.with(getContext())
                .asBitmap()
                .load(imagefilePath)
                .submit()
                .get();
        if (bitmap == null) {
            savedCall.reject("解析失败", "-1");
            bridge.releaseCall(savedCall);
            return "";
        }
        return QRCodeUtils.analyzeBitmap(bitmap);
    }


}
