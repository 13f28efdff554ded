/*
 * When run, passes the editor's pending value to the update method of the shared ConversionStore.
 */
package com.nokia.mid.appl.converter;

import java.util.TimerTask;

public class RefreshTask extends TimerTask {
    private final RecordEditor owner;

    public RefreshTask(RecordEditor owner) {
        this.owner = owner;
    }

    public void run() {
        ConversionStore.getInstance().update(RecordEditor.getPendingValue(this.owner));
    }
}
