/*
 * Runs once after the 0 key has been held for 1.5 seconds and clears the screen's input. It then
 * cancels and clears the screen's timer, so releasing the key does not also enter a 0.
 */
package com.nokia.mid.appl.converter;

import java.util.TimerTask;

public class LongPressTask extends TimerTask {
    private final ConverterScreen screen;

    public LongPressTask(ConverterScreen screen) {
        this.screen = screen;
    }

    public void run() {
        this.screen.clearInput();
        if (ConverterScreen.getLongPressTimer(this.screen) != null) {
            ConverterScreen.getLongPressTimer(this.screen).cancel();
            ConverterScreen.setLongPressTimer(this.screen, null);
        }
    }
}
