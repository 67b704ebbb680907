/*
 * Creates the scanner fragment with its options, shows it over the host screen and removes it
 * again, and also opens a single-image gallery picker. scan packs the options into the fragment
 * arguments and calls loadFragment. loadFragment adds a full-size FrameLayout with id
 * scannerLayoutViewId to the given ViewGroup when the activity has none, then replaces that
 * container's content with the fragment on the back stack. removeFragment undoes both steps on the
 * UI thread, acting only on the most recently created fragment.
 */
package com.brilavan.scanner.plugin;

import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.brilavan.scanner.R;
import com.brilavan.scanner.plugin.glide.GlideEngine;
import com.getcapacitor.JSArray;
import com.getcapacitor.Logger;
import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.config.PictureConfig;
import com.luck.picture.lib.config.PictureMimeType;
import com.luck.picture.lib.listener.OnResultCallbackListener;

import org.json.JSONException;

public class Scanner {

    /**
     * Supplies the fragment manager, the view lookup by id and the context for both the container
     * and the picker.
     */
    private AppCompatActivity mAppCompatActivity;

    /**
     * Holds the fragment from the latest scan call; removeFragment removes only this one.
     */
    private FullScannerFragment scannerFragment;

    /**
     * The container is found by this id rather than kept in a field, so loadFragment reuses a
     * container that is already attached and removeFragment can find it again.
     */
    private int scannerLayoutViewId = 252;

    public Scanner(AppCompatActivity mAppCompatActivity) {
        this.mAppCompatActivity = mAppCompatActivity;
    }

    /**
     * 扫码
     *
     * @param title             标题
     * @param prompt            提示
     * @param beepEnabled       声音
     * @param vibrateEnabled    震动
     * @param formats           二维码格式
     * @param scannerListener   监听
     */
    public void scan(String title, String prompt, boolean beepEnabled, boolean vibrateEnabled, JSArray formats, ViewGroup viewGroup, FullScannerFragment.ScannerListener scannerListener) {
        // Each call replaces the stored reference with a new fragment.
        scannerFragment = new FullScannerFragment();
        Bundle bundle = new Bundle();
        bundle.putString("title", title);
        bundle.putString("prompt", prompt);
        bundle.putBoolean("beepEnabled", beepEnabled);
        bundle.putBoolean("vibrateEnabled", vibrateEnabled);
        // Formats are stored only when non-empty; a JSON conversion failure is printed and the
        // scan goes on without them.
        if (formats != null && formats.length() > 0) {
            try {
                bundle.putStringArray("formats", formats.toList().toArray(new String[0]));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        scannerFragment.setArguments(bundle);
        // The listener is set on the instance rather than in the arguments, so a fragment
        // recreated by the system from its arguments would have none.
        scannerFragment.setScannerListener(scannerListener);
        loadFragment(scannerFragment, viewGroup);
    }


    /**
     * 移除Fragment
     */
    public void removeFragment(ViewGroup viewGroup) {
        // Runs on the UI thread whichever thread calls it: the fragment is removed first, then the
        // container view is detached.
        mAppCompatActivity.runOnUiThread(() -> {
            if (scannerFragment != null) {
                FragmentManager fm = mAppCompatActivity.getSupportFragmentManager();
                FragmentTransaction transaction = fm.beginTransaction();
                transaction.remove(scannerFragment);
                // commitAllowingStateLoss lets the removal go through even after the activity has
                // saved its state, where a plain commit would throw.
                transaction.commitAllowingStateLoss();
            }
            FrameLayout scannerLayoutView = mAppCompatActivity.findViewById(scannerLayoutViewId);
            if (scannerLayoutView != null) {
                // With a null viewGroup the container stays attached.
                if (viewGroup != null) {
                    viewGroup.removeView(scannerLayoutView);
                }
            }
        });
    }

    /**
     * 添加Fragment
     */
    private void loadFragment(FullScannerFragment scannerFragment, ViewGroup viewGroup) {
        Logger.debug("loadFragment", "scannerFragment:" + Thread.currentThread().getName());
        // Reusing an existing container means repeated scans add only one FrameLayout.
        FrameLayout scannerLayoutView = mAppCompatActivity.findViewById(scannerLayoutViewId);
        if (scannerLayoutView == null) {
            scannerLayoutView = new FrameLayout(mAppCompatActivity.getApplicationContext());
            scannerLayoutView.setId(scannerLayoutViewId);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            scannerLayoutView.setLayoutParams(params);
            viewGroup.addView(scannerLayoutView);
        }
        FragmentManager fm = mAppCompatActivity.getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        // replace swaps out any fragment already in the container, and addToBackStack keeps the
        // transaction on the back stack.
        transaction.replace(scannerLayoutViewId, scannerFragment);
        transaction.addToBackStack(null);
        // A plain commit throws once the activity has saved its state; the plugin calls scan
        // through executeOnMainThread.
        transaction.commit();
    }

    /**
     * 选择图片
     */
    public void selectImage(OnResultCallbackListener onResultCallbackListener, int language) {
        // Limited to a single image with no camera button and no GIFs. The image goes through
        // cropping and compression before the media list is passed to onResultCallbackListener.
        // language is forwarded to setLanguage unchanged; the plugin passes -1 when the JS call
        // gives none.
        PictureSelector.create(mAppCompatActivity)
                .openGallery(PictureMimeType.ofImage())
                .theme(R.style.picture_WeChat_style)
                .imageEngine(GlideEngine.createGlideEngine())// 外部传入图片加载引擎，必传项
                .selectionMode(PictureConfig.SINGLE)
                .isPageStrategy(true, true)// 是否开启分页模式
                .isSingleDirectReturn(true)
                .isWeChatStyle(true)//设置是否使用 WeChat 样式
                .isCamera(false)//是否显示拍照按钮
                .maxSelectNum(1)
                .isGif(false)
                .isEnableCrop(true)
                .isCompress(true)
                .cropImageWideHigh(500, 500)
                .withAspectRatio(1, 1)
                .freeStyleCropEnabled(true)
                .circleDimmedLayer(false)
                .showCropFrame(true)
                .showCropGrid(true)
                .rotateEnabled(false)
                .scaleEnabled(true)
                .isDragFrame(true)
                .hideBottomControls(true) // 是否隐藏uCrop工具栏
                .compressFocusAlpha(true)
                .minimumCompressSize(150)
                .cutOutQuality(90)
                .synOrAsy(true)
                .isMultipleSkipCrop(true) // 多图裁剪时是否支持跳过
                .isReturnEmpty(true)
                .isAndroidQTransform(true) // 是否开启 Android Q 的 Transform Path 拷贝模式
                .isOriginalImageControl(false)
                .setLanguage(language)//本地化到指定语言
                .isAutomaticTitleRecyclerTop(true) // 选中后点击标题，列表是否回到顶部
                .forResult(onResultCallbackListener);
    }
}
