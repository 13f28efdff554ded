/*
 * Serves as the MIDlet entry: it keeps its Display in a static field that the screens use, and
 * shows the splash only on the first startApp, so resuming after a pause keeps the screen that was
 * shown.
 */
package com.nokia.mid.appl.converter;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: the splash at the first start, then the converter.
 */
public class Lifecycle extends MIDlet {
    public static Display display = null;

    private static Lifecycle instance = null;

    private boolean started = false;

    public Lifecycle() {
        instance = this;
    }

    static Lifecycle getInstance() {
        return instance;
    }

    protected void startApp() {
        display = Display.getDisplay(this);
        if (!this.started) {
            this.started = true;
            display.setCurrent(new SplashCanvas());
        }
    }

    protected void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }
}
