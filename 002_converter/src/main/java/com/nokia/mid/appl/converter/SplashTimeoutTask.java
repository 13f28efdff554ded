/*
 * Timer task that closes the given splash screen once its three-second delay has passed.
 */
package com.nokia.mid.appl.converter;

import java.util.TimerTask;

public class SplashTimeoutTask extends TimerTask {
    private final SplashCanvas splashScreen;

    public SplashTimeoutTask(SplashCanvas screen) {
        splashScreen = screen;
    }

    public void run() {
        splashScreen.dismiss();
    }
}
