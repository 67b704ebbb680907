/*
 * Callback through which a splash or guide display reports that it finished or failed.
 */
package com.brilavan.splash.plugins.splashscreen;

public interface SplashListener {
    void completed();

    void error();
}
