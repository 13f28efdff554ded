/*
 * Full-screen start-up screen that shows the app icon centred on white. It stays until a key press
 * or a three-second timer calls dismiss, which switches the display to the single ConverterScreen.
 */
package com.nokia.mid.appl.converter;

import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;
import java.util.Timer;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SplashCanvas extends FullCanvas {
    private Timer splashTimer = null;

    private Image icon = null;

    /**
     * Both the key handler and the timer task can call dismiss, so this flag lets only the first
     * call cancel the timer and switch screens.
     */
    private boolean dismissed = false;

    public SplashCanvas() {
        repaint();
        this.splashTimer = new Timer();
        this.splashTimer.schedule(new SplashTimeoutTask(this), 3000L);
    }

    public void keyPressed(int keyCode) {
        dismiss();
    }

    public void paint(Graphics g) {
        try {
            this.icon = Image.createImage("/icons/converter.png");
        } catch (IOException ex) {
            dismiss();
        }

        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(0);
        g.drawImage(this.icon, getWidth() / 2, getHeight() / 2,
                ConverterScreen.imageAnchor);
    }

    public void dismiss() {
        if (!this.dismissed) {
            this.dismissed = true;
            this.splashTimer.cancel();
            Lifecycle.display.setCurrent(ConverterScreen
                    .getInstance());
        }
    }
}
