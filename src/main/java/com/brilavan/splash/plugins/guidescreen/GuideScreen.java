/*
 * Places the guide fragment over an activity and removes it again. show first checks that every
 * name resolves to a mipmap, calling listener.error() and stopping if one does not. On the UI
 * thread it then builds a GuideFragment with the names as arguments. It puts the fragment into a
 * full-size FrameLayout with a fixed id, adding that container to the given decor view unless it
 * already exists. hide and onDestroy remove the container and the fragment, and guideFragment is
 * the state linking a show to its later hide.
 */
package com.brilavan.splash.plugins.guidescreen;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.brilavan.splash.plugins.splashscreen.SplashListener;
import com.getcapacitor.Logger;

public class GuideScreen {

    /**
     * The fixed id lets show, hide and onDestroy find the same container through findViewById.
     */
    private int guideLayoutViewId = 251;
    private GuideFragment guideFragment;

    public void onDestroy(AppCompatActivity pluginActivity) {
        FrameLayout guideLayoutView = pluginActivity.findViewById(guideLayoutViewId);
        if (guideLayoutView != null) {
            // Passes the container's own parent, so the view is removed from where show attached
            // it.
            hide(pluginActivity, (ViewGroup) guideLayoutView.getParent());
        }
    }

    /**
     * Shows the guide screen over the full Activity
     */
    public void show(final AppCompatActivity pluginActivity, ViewGroup windowDecorView, String[] guideResources, final SplashListener listener) {

        // A null array is reported as an error. An empty array passes every check and shows a
        // guide with no pages.
        if (guideResources == null) {
            if (listener != null) {
                listener.error();
            }
            return;
        }

        // 检查图片名称
        for (String guideResource : guideResources) {
            // Id 0 for an unknown name makes getDrawable throw, so the first bad name ends show
            // with an error before any view is built.
            int id = pluginActivity.getResources().getIdentifier(guideResource, "mipmap", pluginActivity.getPackageName());
            try {
                pluginActivity.getResources().getDrawable(id, pluginActivity.getTheme());
            } catch (Resources.NotFoundException e) {
                if (listener != null) {
                    listener.error();
                }
                return;
            }
        }

        if (pluginActivity.isFinishing()) {
            return;
        }

        pluginActivity.runOnUiThread(() -> {

            guideFragment = new GuideFragment();
            guideFragment.setOnGuideListener(listener);


            Bundle bundle = new Bundle();
            bundle.putStringArray(GuideFragment.GUIDE_RESOURCE, guideResources);

            guideFragment.setArguments(bundle);

            FrameLayout guideLayoutView = pluginActivity.findViewById(guideLayoutViewId);
            // An existing container is reused, and replace swaps out whatever fragment it already
            // holds.
            if (guideLayoutView != null) {
                Logger.debug("guideLayoutView 已经存在");
            } else {
                guideLayoutView = new FrameLayout(pluginActivity.getApplicationContext());
                guideLayoutView.setId(guideLayoutViewId);
                guideLayoutView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                windowDecorView.addView(guideLayoutView);
            }


            loadFragment(guideFragment, guideLayoutViewId, pluginActivity);
        });
    }

    private void loadFragment(Fragment fragment, int id, AppCompatActivity pluginActivity) {
        FragmentTransaction ft = pluginActivity.getSupportFragmentManager().beginTransaction();
        ft.replace(id, fragment);
        // Allows the commit even after the activity's state is saved, accepting that the change
        // may be lost on restore.
        ft.commitAllowingStateLoss();
    }

    private void removeFragment(Fragment fragment, AppCompatActivity pluginActivity) {
        FragmentTransaction ft = pluginActivity.getSupportFragmentManager().beginTransaction();
        ft.remove(fragment);
        ft.commitAllowingStateLoss();
    }

    /**
     * Hides the guide screen
     */
    public void hide(final AppCompatActivity pluginActivity, ViewGroup windowDecorView) {

        if (pluginActivity.isFinishing()) {
            return;
        }

        // Without a prior show there is no fragment to remove, so nothing happens.
        if (guideFragment == null) {
            return;
        }

        if (windowDecorView == null) {
            return;
        }

        pluginActivity.runOnUiThread(() -> {
            FrameLayout guideLayoutView = pluginActivity.findViewById(guideLayoutViewId);
            // The container is detached and the fragment removed only when the container is found.
            // guideFragment is cleared only then too.
            if (guideLayoutView != null) {
                windowDecorView.removeView(guideLayoutView);
                removeFragment(guideFragment, pluginActivity);
                guideFragment = null;
            }
        });

    }
}
