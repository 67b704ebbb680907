/*
 * Mutable options for one show or hide: the fields start at defaults, and SplashScreen overwrites
 * those the web layer sends.
 */
package com.brilavan.splash.plugins.splashscreen;

/**
 * How one show or hide of the splash video runs; durations in milliseconds.
 */
public class SplashScreenSettings {
    /**
     * Kept when a call leaves out showDuration, because getSettings passes the current value as
     * the default.
     */
    private int showDuration = 3000;
    private boolean autoHide = true;
    private int fadeInDuration = 200;
    private int fadeOutDuration = 200;

    public int getShowDuration() {
        return showDuration;
    }

    public void setShowDuration(int showDuration) {
        this.showDuration = showDuration;
    }

    public boolean isAutoHide() {
        return autoHide;
    }

    public void setAutoHide(boolean autoHide) {
        this.autoHide = autoHide;
    }

    public void setFadeInDuration(int fadeInDuration) {
        this.fadeInDuration = fadeInDuration;
    }

    public int getFadeOutDuration() {
        return fadeOutDuration;
    }

    public void setFadeOutDuration(int fadeOutDuration) {
        this.fadeOutDuration = fadeOutDuration;
    }
}
