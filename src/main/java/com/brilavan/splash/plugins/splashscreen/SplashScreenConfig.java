/*
 * Immutable holder of the launch splash options that SplashScreen reads from the plugin
 * configuration and gives to VideoScreen.
 */
package com.brilavan.splash.plugins.splashscreen;

/**
 * The splash video at launch, from the plugin's configuration; durations in milliseconds.
 */
public class SplashScreenConfig {
    /**
     * From launchShowDuration; 3000 when the config lacks it.
     */
    private final int launchShowDuration;
    private final boolean launchAutoHide;
    private final int launchFadeInDuration;
    /**
     * From videoName; SplashScreen passes splash when the config lacks it.
     */
    private final String videoName;

    public SplashScreenConfig(int launchShowDuration, boolean launchAutoHide, int launchFadeInDuration, String videoName) {
        this.launchShowDuration = launchShowDuration;
        this.launchAutoHide = launchAutoHide;
        this.launchFadeInDuration = launchFadeInDuration;
        this.videoName = videoName;
    }

    public int getLaunchShowDuration() {
        return launchShowDuration;
    }

    public boolean isLaunchAutoHide() {
        return launchAutoHide;
    }

    public int getLaunchFadeInDuration() {
        return launchFadeInDuration;
    }

    /**
     * The name of the video's raw resource.
     */
    public String getVideoName() {
        return videoName;
    }
}
