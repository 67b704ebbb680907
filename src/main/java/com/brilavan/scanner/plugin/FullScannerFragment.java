/*
 * Hosts the camera barcode scanner inside a fragment and reports the outcome through a
 * ScannerListener. onCreateView reads the arguments into title, prompt and needPhoto and inflates
 * the layout. setupToolbar then wires the header and calls initView, which inflates the scanner
 * layout into the ViewFlipper, builds a CaptureManager from an Intent rebuilt from the same
 * arguments, and starts decoding. The lifecycle callbacks forward resume, pause, destroy, state
 * saving and permission results to that CaptureManager, so capture must exist before onResume
 * runs. A back press, the left header button, a decoded code and the album button each end in a
 * listener call; once a result has been forwarded the listener is cleared and later events reach
 * no one.
 */
package com.brilavan.scanner.plugin;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.brilavan.scanner.R;
import com.brilavan.scanner.library.qrcode.barcodescanner.CaptureManager;
import com.brilavan.scanner.library.qrcode.barcodescanner.DecoratedBarcodeView;
import com.gyf.immersionbar.ImmersionBar;

/**
 * 扫描界面安卓层
 */
public class FullScannerFragment extends Fragment implements View.OnClickListener {
    private static final String TAG = "FullScannerFragment";
    private CaptureManager capture; // 扫描管理类

    private DecoratedBarcodeView barcodeScannerView; // 装饰过得扫描试图

    private TextView titleTv; // 标题

    /**
     * Same view as the album button registered in setupToolbar, looked up again as a TextView so
     * it can be hidden when needPhoto is false.
     */
    private TextView selectPicTv;

    private ImageView lightControlIv; // 控制打开相机灯光

    private TextView tipsTv; // 提示

    private String title; // 标题

    private String prompt; // 标题提示用户的

    private boolean needPhoto = true; // 是否需要相册选择/默认 true


    /**
     * Mirrors the torch state reported by the TorchListener, so switchCameraLight knows which way
     * to toggle.
     */
    private boolean isCameraLightOn = false; // 闪光灯是否打开

    /**
     * Receives the scanner layout inflated by addView, so it must be assigned before initView
     * runs.
     */
    private ViewFlipper contentContainer;

    /**
     * Set by setScannerListener; cleared after the first decoded result and in onDestroyView,
     * after which every callback path does nothing.
     */
    private ScannerListener mScannerListener; // 扫码监听

    /**
     * setupToolbar looks up its views through this field rather than its view parameter; both hold
     * the same inflated layout.
     */
    View rootView;

    /**
     * Enabled from construction, so while registered it consumes back presses and turns them into
     * a cancel report instead of popping the fragment; onStop disables it and onStart re-enables
     * it.
     */
    private OnBackPressedCallback callback = new OnBackPressedCallback(true) {
        @Override
        public void handleOnBackPressed() {
            reportCancel();
        }
    };

    /**
     * Sends the cancel code "1" through onScannerFragmentError; it does nothing once the listener
     * has been cleared.
     */
    private void reportCancel() {
        if (mScannerListener != null) {
            mScannerListener.onScannerFragmentError("1");
        }
    }


    @Override
    public void onAttach(@NonNull Context context) {
        Log.d(TAG, "onAttach: ");
        super.onAttach(context);
        // Registering with this fragment as lifecycle owner ties the callback to the fragment: it
        // is active only while the fragment is started and is removed when the fragment is
        // destroyed.
        requireActivity().getOnBackPressedDispatcher().addCallback(this, callback);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView: ");
        // The arguments must be read before setupToolbar and initView, which write title, prompt
        // and needPhoto into the views.
        initData();
        rootView = inflater.inflate(R.layout.fragment_scanner, container, false);


        setupToolbar(rootView, savedInstanceState);
        return rootView;
    }

    /**
     * 初始化数据
     */
    private void initData() {
        // Missing keys fall back to the scanner title and QR prompt strings, and needPhoto falls
        // back to true.
        title = getArguments().getString("title", getResources().getString(R.string.scanner_title_scan));
        prompt = getArguments().getString("prompt", getResources().getString(R.string.zxing_tips_qrcode_scan));
        needPhoto = getArguments().getBoolean("needPhoto", true);
    }

    /**
     * 初始化界面
     *
     * @param view
     * @param savedInstanceState
     */
    private void setupToolbar(View view, Bundle savedInstanceState) {
        View topPaddingView = rootView.findViewById(R.id.padding_top_view);
        int height = ImmersionBar.getStatusBarHeight(this);
        // The spacer is as tall as the status bar, which keeps the toolbar below it.
        LinearLayout.LayoutParams headLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
        topPaddingView.setLayoutParams(headLayoutParams);

        // The back arrow and the album text both route to onClick, which dispatches on the view
        // id.
        View ivLeft = rootView.findViewById(R.id.ivLeft);
        ivLeft.setOnClickListener(this);
        View zxingSelectPic = rootView.findViewById(R.id.zxing_select_pic);
        zxingSelectPic.setOnClickListener(this);
        titleTv = rootView.findViewById(R.id.tvTitle);
        titleTv.setText(title);
        selectPicTv = rootView.findViewById(R.id.zxing_select_pic);
        if (!needPhoto) {
            selectPicTv.setVisibility(View.GONE);
        }
        // Must be assigned before initView, since addView inserts the scanner layout into this
        // container.
        contentContainer = rootView.findViewById(R.id.layout_container);
        initView(view, savedInstanceState);
    }

    /**
     * 初始化界面数据
     *
     * @param savedInstanceState
     */
    private void initView(View rootView, Bundle savedInstanceState) {
        // addView places zxing_capture inside rootView, so the barcode view can then be found
        // there.
        barcodeScannerView = initializeContent(rootView);
        // 创建扫码管理类 capture
        capture = new CaptureManager(getActivity(), barcodeScannerView);
        // 使用这个引擎扫码
        capture.initializeFromIntent(getIntent(), savedInstanceState);
        // 设置二维码扫码结果回调
        capture.setOnCaptureResultListener(result -> {
            String qrCode = result.toString();
            handleQrCode(qrCode); // 处理二维码图片数据
        });
        barcodeScannerView.getViewFinder().networkChange(false);
        // 开始扫码
        capture.decode();
        // The button's selected state and isCameraLightOn follow the torch state the view reports,
        // not the button taps themselves.
        barcodeScannerView.setTorchListener(new DecoratedBarcodeView.TorchListener() {
            @Override
            public void onTorchOn() {
                lightControlIv.setSelected(true);
                isCameraLightOn = true;

            }

            @Override
            public void onTorchOff() {
                lightControlIv.setSelected(false);
                isCameraLightOn = false;
            }
        });
        lightControlIv = rootView.findViewById(R.id.zxing_open_light);
        lightControlIv.setOnClickListener(this);
        tipsTv = rootView.findViewById(R.id.zxing_user_tips);
        tipsTv.setText(prompt);

    }

    /**
     * 获取配置
     *
     * @return
     */
    private Intent getIntent() {
        // Rebuilds an Intent from the fragment arguments for initializeFromIntent and returns null
        // when there are no arguments. Orientation lock defaults to true, and beep and vibrate
        // default to false. The beepEnabled and vibrateEnabled argument keys are copied into the
        // upper-case extras.
        Intent intent = null;
        if (getArguments() != null) {
            intent = new Intent();
            Bundle bundle = getArguments();
            if (bundle != null) {
                // scanner 配置
                intent.putExtra("SCAN_ORIENTATION_LOCKED", bundle.getBoolean("SCAN_ORIENTATION_LOCKED", true));
                String action = bundle.getString("action");
                // The action is set only when it is present and non-empty.
                if (!TextUtils.isEmpty(action)) {
                    intent.setAction(action);
                }

                intent.putExtra("BEEP_ENABLED", bundle.getBoolean("beepEnabled", false));
                intent.putExtra("VIBRATE_ENABLED", bundle.getBoolean("vibrateEnabled", false));

            }
        }
        return intent;
    }


    /**
     * Being protected, this can be overridden; an override must return the DecoratedBarcodeView
     * that initView drives.
     */
    protected DecoratedBarcodeView initializeContent(View rootView) {
        addView(R.layout.zxing_capture);
        return rootView.findViewById(R.id.zxing_barcode_scanner);
    }

    private void addView(int layout_id) {
        // Inflated with no parent, then added to contentContainer at full width and height.
        View view = LayoutInflater.from(getContext()).inflate(layout_id, null);
        LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1);
        contentContainer.addView(view, linearParams);
    }

    /**
     * 切换闪光灯
     */
    private void switchCameraLight() {
        // Because isCameraLightOn changes only in the torch callbacks, a tap asks for the opposite
        // of the last reported state.
        if (isCameraLightOn) {
            barcodeScannerView.setTorchOff();
        } else {
            barcodeScannerView.setTorchOn();
        }
    }


    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.zxing_open_light) {
            // 闪光灯打开
            switchCameraLight();
        } else if (id == R.id.ivLeft) {
            // The left header button reports the same cancel code "1" as the back callback.
            if (mScannerListener != null) {
                mScannerListener.onScannerFragmentError("1");
            }
        } else if (id == R.id.zxing_select_pic) {
            // 打开相册
            scanFromAlbum();
        }
    }

    /**
     * 相册选择逻辑处理
     */
    public void scanFromAlbum() {
        // Only asks the listener to open the picker; the picked image is decoded by the plugin,
        // not by this fragment.
        if (mScannerListener != null) {
            mScannerListener.selectImage();
        }
    }

    /**
     * 处理二维码数据
     *
     * @param qrCode qrcode
     */
    private void handleQrCode(String qrCode) {
        if (mScannerListener != null) {
            mScannerListener.onScannerFragmentHandleResult(qrCode);
            // Clearing the listener here means duplicate decode callbacks, later back presses and
            // button taps are all ignored.
            mScannerListener = null;
        }
    }


    /**
     * 重新启用返回键拦截
     */
    @Override
    public void onStart() {
        Log.d(TAG, "onStart: ");
        super.onStart();
        // onStop disables the callback, so it is re-enabled here when the fragment becomes visible
        // again.
        if (!callback.isEnabled()) {
            callback.setEnabled(true);
            requireActivity().getOnBackPressedDispatcher().addCallback(this, callback);
        }

    }


    @Override
    public void onResume() {
        Log.d(TAG, "onResume: ");
        super.onResume();
        // capture is created in onCreateView, which runs before onResume.
        capture.onResume();
    }

    /**
     * 停止扫描
     */
    @Override
    public void onPause() {
        Log.d(TAG, "onPause: ");
        super.onPause();
        capture.onPause();

    }

    /**
     * 不可见就恢复返回键
     */
    @Override
    public void onStop() {
        Log.d(TAG, "onStop: ");
        super.onStop();
        // While stopped, back presses are no longer consumed by this fragment and fall through to
        // the default handling.
        callback.setEnabled(false);
    }

    /**
     * 销毁
     */
    @Override
    public void onDestroyView() {
        Log.d(TAG, "onDestroyView: ");
        // Releases the CaptureManager and drops the listener so no callback reaches the plugin
        // once the view is gone.
        capture.onDestroy();
        if (mScannerListener != null) {
            mScannerListener = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        Log.d(TAG, "onSaveInstanceState: ");
        super.onSaveInstanceState(outState);
        // capture is null until onCreateView has run.
        if (capture != null) {
            capture.onSaveInstanceState(outState);
        }
    }

    /**
     * 获取权限
     *
     * @param requestCode  requestCode
     * @param permissions  permissions
     * @param grantResults grantResults
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        capture.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }


    public boolean onKeyDownChild(int keyCode, KeyEvent event) {
        // The return value tells the caller whether the barcode view consumed the key.
        return barcodeScannerView.onKeyDown(keyCode, event);
    }


    public void setScannerListener(ScannerListener scannerListener) {
        this.mScannerListener = scannerListener;
    }

    /**
     * Callbacks to the host: a decoded string, an error code, or a request to pick an image.
     */
    public interface ScannerListener {
        void onScannerFragmentHandleResult(String qrcode);

        void onScannerFragmentError(String error);

        void selectImage();
    }


}
