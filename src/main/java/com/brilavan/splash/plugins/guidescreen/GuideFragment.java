/*
 * Shows a swipeable set of full-screen mipmap images, named in the fragment arguments, with a
 * start button that reports completion to a SplashListener. onCreateView inflates the layout and
 * binds the button and ViewPager. onViewCreated then turns each name into an ImageView held in
 * mImageViewList. The inner adapter pages through that list, and the page listener reads its size
 * to show the button only on the last page. From attach onward, back presses are intercepted so
 * that two presses within two seconds finish the activity. onDestroyView releases the listener,
 * the button and the image list.
 */
package com.brilavan.splash.plugins.guidescreen;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.brilavan.splash.R;
import com.brilavan.splash.plugins.splashscreen.SplashListener;
import com.getcapacitor.Logger;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class GuideFragment extends Fragment {

    public static final String GUIDE_RESOURCE = "guide_resource";
    private GuideAdapter mGuideAdapter;
    private ArrayList<ImageView> mImageViewList = new ArrayList<>();
    private ViewPager viewpager;
    private TextView btnStart;
    private SplashListener listener;
    /**
     * Built enabled, so once it is registered in onAttach it consumes back presses in place of the
     * activity's default handling.
     */
    private OnBackPressedCallback callback = new OnBackPressedCallback(true) {
        @Override
        public void handleOnBackPressed() {
            onBackPressedSupport();
        }
    };

    /**
     * 处理回退事件
     */
    protected void onBackPressedSupport() {
        exitByDoubleClick();
    }


    /**
     * True during the two-second window after a first back press. It is cleared by the timer or by
     * a second press.
     */
    private boolean quit = false;

    /**
     * 双击返回退出
     */
    private void exitByDoubleClick() {
        if (!quit) {
            quit = true;
            Toast.makeText(getContext(), "再按一次退出程序", Toast.LENGTH_SHORT).show();
            // The daemon timer clears the flag 2000 ms later on its own thread. For example,
            // presses at 0 s and 1.5 s exit, while presses at 0 s and 2.5 s only show the warning
            // twice.
            new Timer(true).schedule(new TimerTask() {
                @Override
                public void run() {
                    quit = false;
                }
            }, 2000);
        } else {
            quit = false;
            getActivity().finish();
        }
    }

    public void setOnGuideListener(SplashListener listener) {
        this.listener = listener;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Passing this fragment as lifecycle owner ties the callback to the fragment's lifecycle,
        // so the dispatcher drops it when the fragment is destroyed.
        requireActivity().getOnBackPressedDispatcher().addCallback(this, callback);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        int layoutId = getLayoutResId();
        // A non-positive id defers to the base Fragment, which supplies no view of its own here.
        if (layoutId <= 0) {
            return super.onCreateView(inflater, container, savedInstanceState);
        }

        View view = inflater.inflate(layoutId, container, false);
        // Binds btnStart and viewpager now, because onInitView, reached from onViewCreated, uses
        // both.
        onCreateView(view);
        return view;
    }

    public void onCreateView(View view) {
        btnStart = view.findViewById(R.id.btn_start);
        viewpager = view.findViewById(R.id.viewpager);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        onInitView(savedInstanceState, getActivity().getIntent());
    }

    private int getLayoutResId() {
        return R.layout.fragment_guidle;
    }

    private void onInitView(Bundle savedInstanceState, Intent intent) {
        btnStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.completed();
                }
            }
        });

        // Needs arguments holding a non-null array under GUIDE_RESOURCE, as GuideScreen.show
        // supplies.
        final String[] imageNames = getArguments().getStringArray(GUIDE_RESOURCE);
        for (String imageName : imageNames) {
            ImageView imageView = new ImageView(getActivity());
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // 反射换成图片
            int id = getActivity().getResources().getIdentifier(imageName, "mipmap", getActivity().getPackageName());
            try {
                imageView.setImageDrawable(getActivity().getResources().getDrawable(id, getActivity().getTheme()));
            } catch (Resources.NotFoundException e) {
                Logger.error("No guide screen found, not displaying");
            }

            mImageViewList.add(imageView);
        }

        mGuideAdapter = new GuideAdapter();
        viewpager.setAdapter(mGuideAdapter);

        // The page listener reads mImageViewList and btnStart, both set before this point.
        viewpager.addOnPageChangeListener(new GuideListener());
    }

    @Override
    public void onDestroyView() {
        if (listener != null) {
            listener = null;
        }

        if (btnStart != null) {
            btnStart = null;
        }

        if (mImageViewList != null) {
            mImageViewList.clear();
            mImageViewList = null;
        }

        super.onDestroyView();
    }

    private class GuideAdapter extends PagerAdapter {

        /**
         * item总数量
         */
        @Override
        public int getCount() {
            // Equals the number of names in the arguments, including pages whose image failed to
            // load.
            return mImageViewList.size();
        }

        /**
         * 判断object和view是否为同一对象
         */
        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as its key, so an identity check is
            // enough.
            return view == object;
        }

        /**
         * 实例化item
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            // Each position always maps to the same ImageView instance. destroyItem must detach it
            // before the pager can add it to the container again.
            container.addView(mImageViewList.get(position));

            return mImageViewList.get(position);
        }

        /**
         * 销毁item
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }

    private class GuideListener implements ViewPager.OnPageChangeListener {


        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {

            // With three images, only position 2 shows the button. INVISIBLE hides the button on
            // earlier pages but keeps its layout space.
            if (position == mImageViewList.size() - 1) {
                btnStart.setVisibility(View.VISIBLE);
            } else {
                btnStart.setVisibility(View.INVISIBLE);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {


        }
    }
}
