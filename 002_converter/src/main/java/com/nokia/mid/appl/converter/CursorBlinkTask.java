package com.nokia.mid.appl.converter;

import java.util.TimerTask;

/**
 * Shows or hides the converter's input cursor at each run.
 */
public class CursorBlinkTask extends TimerTask {
    private final ConverterScreen screen;

    public CursorBlinkTask(ConverterScreen screen) {
        this.screen = screen;
    }

    public void run() {
        // Each run flips visibility, so one blink cycle takes two timer periods, and repaint makes
        // the change show.
        ConverterScreen.setCursorVisible(this.screen, !ConverterScreen.isCursorVisible(this.screen));
        this.screen.repaint();
    }
}
