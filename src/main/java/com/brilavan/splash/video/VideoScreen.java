package com.brilavan.splash.video;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import com.brilavan.splash.plugins.splashscreen.SplashListener;
import com.brilavan.splash.plugins.splashscreen.SplashScreenConfig;
import com.brilavan.splash.plugins.splashscreen.SplashScreenSettings;
import com.getcapacitor.Logger;

/**
 * @Description: 启动视频播放类
 */

public class VideoScreen  {

    private FullScreenVideoView splashVideo;
    private boolean isVisible = false;
    private boolean isHiding = false;
    private WindowManager windowManager;
    private SplashScreenConfig config;
    private Context context;

    public VideoScreen(Context context, SplashScreenConfig config) {
        this.context = context;
        this.config = config;
    }


    /**
     * Shows the launch splash screen video.
     *
     * @param activity - The AppCompatActivity instance for the Capacitor app.
     */
    public void showOnLaunch(final AppCompatActivity activity) {
        // A launch duration of zero disables the launch video; no view is built.
        if (config.getLaunchShowDuration() == 0) return;
        SplashScreenSettings settings = new SplashScreenSettings();
        settings.setShowDuration(config.getLaunchShowDuration());
        settings.setAutoHide(config.isLaunchAutoHide());
        settings.setFadeInDuration(config.getLaunchFadeInDuration());
        show(activity, settings,null, true);
    }

    /**
     * Shows the dynamic splash video screen when triggered in plugin.
     *
     * @param activity - The AppCompatActivity instance for the Capacitor app.
     * @param settings - The SplashScreenSettings object to configure the show settings.
     * @param splashListener - The SplashListener to notify regarding the dynamic show settings.
     */
    public void show(final AppCompatActivity activity, final SplashScreenSettings settings,final SplashListener splashListener) {
        show(activity,settings,splashListener, false);
    }
    /**
     * Hides the splash screen video.
     */
    public void hide(SplashScreenSettings settings) {
        // Always passes false, so the launch-timeout advice is never logged from this path.
        hide(settings.getFadeOutDuration(),false);
    }

    /**
     * Tears down the video when the activity pauses.
     */
    public void onPause() {
        tearDown(true);
    }

    public void onDestroy() {
        tearDown(true);
    }


    private void buildViews(){
        if(splashVideo==null){
            splashVideo = new FullScreenVideoView(context);
        }
    }

    /**
     * Shows launch splash screen video.
     *
     * @param activity - The activity.
     * @param isLaunchSplash Set to true if this is the launch splash; false if dynamically shown via the API.
     */
    private void show(final AppCompatActivity activity, final SplashScreenSettings settings,final SplashListener splashListener, boolean isLaunchSplash) {
        // Stored before the finishing check because tearDown removes the view through this
        // manager.
        windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        // Don't add views to an activity that is finishing.
        if (activity.isFinishing()) return;
        buildViews();
        IMediaPlayer mediaPlayer = new IMediaPlayer() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                Logger.debug("IMediaPlayer onCompletion");
                tearDown(true);
            }

            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                Logger.debug("IMediaPlayer onError");
                // Returning false makes MediaPlayer also invoke the completion callback. That
                // second tearDown is harmless because of the parent check.
                tearDown(true);
                return false;
            }

            @Override
            public void onPrepared(MediaPlayer mp) {
                Logger.debug("IMediaPlayer onPrepared");
                mp.setOnInfoListener((mp1, what, extra) -> {
                    boolean result = false;
                    // The view appears only once the first frame renders. Its background is
                    // cleared so the video shows through.
                    if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                        splashVideo.setBackgroundColor(Color.TRANSPARENT);
                        splashVideo.setVisibility(View.VISIBLE);
                        // Returning true reports the info event as handled.
                        result = true;
                    }
                    return result;
                });
            }
        };
        splashVideo.setOnCompletionListener(mediaPlayer);
        splashVideo.setOnErrorListener(mediaPlayer);
        splashVideo.setOnPreparedListener(mediaPlayer);
        Handler handler = new Handler(context.getMainLooper());
        handler.post(() -> {
            int videoId = context.getResources().getIdentifier(config.getVideoName(), "raw", context.getPackageName());
            splashVideo.setVideoURI(Uri.parse("android.resource://" + context.getPackageName() + "/" + videoId));
            WindowManager.LayoutParams params = new WindowManager.LayoutParams();
            params.gravity = Gravity.CENTER;
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            params.height = WindowManager.LayoutParams.MATCH_PARENT;
            params.flags = activity.getWindow().getAttributes().flags;
            params.format = PixelFormat.TRANSLUCENT;
            // A video still showing (the launch one) is played again in place.
            if (splashVideo.getParent() == null) {
                windowManager.addView(splashVideo, params);
            }
            splashVideo.start();
            isVisible = true;
            if (settings.isAutoHide()) {
                handler.postDelayed(() -> {
                    hide(settings.getFadeOutDuration(), isLaunchSplash);
                    if (splashListener != null) {
                        splashListener.completed();
                    }
                }, settings.getShowDuration());
            } else if (splashListener != null) {
                splashListener.completed();
            }
        });
    }

    /**
     * Hides launch splash video.
     * @param fadeOutDuration  the fade-out duration (not used).
     * @param isLaunchSplash Set to true if this is the launch splash;
     *                       false if dynamically shown via the API.
     */
    private void hide(final int fadeOutDuration, boolean isLaunchSplash) {
        if (isLaunchSplash && isVisible) {
            Logger.debug(
                    "SplashScreen was automatically hidden after the launch timeout. " +
                            "You should call `SplashScreen.hide()` as soon as your web app is loaded " +
                            "(or increase the timeout)." +
                            "Read more at https://capacitorjs.com/docs/apis/splash-screen#hiding-the-splash-screen"
            );
        }
        // A hide already in progress is not repeated until tearDown clears the flag.
        if (isHiding) return;
        // Nothing to hide if the view was never attached or was already removed.
        if (splashVideo == null || splashVideo.getParent() == null) return;
        isHiding = true;
        Handler handler = new Handler(context.getMainLooper());
        // Stopping and removal are posted to the main looper, where the view lives.
        handler.post(() -> tearDown(true));
    }

    private void tearDown(boolean removeSpinner) {
        // The parent check lets teardown run repeatedly. Completion, error, pause and destroy can
        // all call it, and once the view is removed the later calls do nothing.
        if (splashVideo != null && splashVideo.getParent() != null) {
            splashVideo.stopPlayback();
            splashVideo.setVisibility(View.INVISIBLE);
            windowManager.removeView(splashVideo);
            // Dropped so the next show builds a fresh view instead of reusing a removed one.
            splashVideo = null;
            Logger.debug("IMediaPlayer tearDown");
        }
        // Flags reset even when no view was attached, so a later hide is not blocked by a stale
        // isHiding.
        isHiding = false;
        isVisible = false;
    }



}
