package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Stand-in for the phone maker's FullCanvas, which is not served: a Canvas that takes the whole
 * screen. Only what the converter's SplashCanvas uses.
 */
public abstract class FullCanvas extends Canvas {
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
