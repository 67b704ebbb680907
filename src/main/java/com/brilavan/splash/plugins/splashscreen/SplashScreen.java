/*
 * Capacitor plugin that plays a splash video and shows guide pages, each ending as a promise for
 * the web layer. load builds the launch configuration from the plugin config and starts the video
 * at once; show, hide and showGuide take their options per call, and pause and destroy events are
 * passed on to both screens.
 */
package com.brilavan.splash.plugins.splashscreen;

import android.view.ViewGroup;

import com.brilavan.splash.plugins.guidescreen.GuideScreen;
import com.brilavan.splash.video.VideoScreen;
import com.getcapacitor.JSArray;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import org.json.JSONException;

/**
 * Starts the splash video (at launch and on show) and the first-run guide pages.
 */
@CapacitorPlugin(name = "SplashScreen")
public class SplashScreen extends Plugin {
    private VideoScreen videoScreen;
    private final GuideScreen guideScreen = new GuideScreen();

    @Override
    public void load() {
        // Defaults when the config lacks a key: 3000 ms shown, auto-hide on, no fade-in, and a raw
        // video named splash.
        SplashScreenConfig config = new SplashScreenConfig(
                getConfig().getInt("launchShowDuration", 3000),
                getConfig().getBoolean("launchAutoHide", true),
                getConfig().getInt("launchFadeInDuration", 0),
                getConfig().getString("videoName", "splash"));
        videoScreen = new VideoScreen(getContext(), config);
        videoScreen.showOnLaunch(getActivity());
    }

    @PluginMethod
    public void show(PluginCall call) {
        // The call is resolved or rejected only from this listener, so the JavaScript promise
        // stays pending until the video reports back.
        videoScreen.show(getActivity(), getSettings(call), new SplashListener() {
            @Override
            public void completed() {
                call.resolve();
            }

            @Override
            public void error() {
                call.reject("An error occurred while showing the splash video");
            }
        });
    }

    @PluginMethod
    public void hide(PluginCall call) {
        videoScreen.hide(getSettings(call));
        // Resolves as soon as hide returns.
        call.resolve();
    }

    @PluginMethod
    public void showGuide(PluginCall call) {
        JSArray names = call.getArray("guideResources", null);
        String[] guideResources;
        try {
            // A missing guideResources passes null on to GuideScreen; an array element that is not
            // a string ends the call with the JSON error's message.
            guideResources = names == null ? null : names.<String>toList().toArray(new String[0]);
        } catch (JSONException e) {
            call.reject(e.getMessage());
            return;
        }
        ViewGroup decorView = (ViewGroup) getActivity().getWindow().getDecorView();
        guideScreen.show(getActivity(), decorView, guideResources, new SplashListener() {
            @Override
            public void completed() {
                // Removes the guide from the window before the promise resolves.
                guideScreen.hide(getActivity(), decorView);
                call.resolve();
            }

            @Override
            public void error() {
                call.reject("No guide image found for " + call.getArray("guideResources"));
            }
        });
    }

    @Override
    protected void handleOnPause() {
        videoScreen.onPause();
    }

    @Override
    protected void handleOnDestroy() {
        videoScreen.onDestroy();
        guideScreen.onDestroy(getActivity());
    }

    private SplashScreenSettings getSettings(PluginCall call) {
        SplashScreenSettings settings = new SplashScreenSettings();
        // Each option the call leaves out keeps the SplashScreenSettings default, e.g.
        // showDuration 3000 and fadeOutDuration 200; fade-in is never taken from the call.
        settings.setShowDuration(call.getInt("showDuration", settings.getShowDuration()));
        settings.setAutoHide(call.getBoolean("autoHide", settings.isAutoHide()));
        settings.setFadeOutDuration(call.getInt("fadeOutDuration", settings.getFadeOutDuration()));
        return settings;
    }
}
