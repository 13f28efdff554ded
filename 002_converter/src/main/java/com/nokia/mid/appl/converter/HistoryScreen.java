/*
 * Shows one row per record in the store's shared Vector, built once at construction so row i is
 * record i, and acts on the highlighted row: select makes it the converter's record and shows the
 * converter, the info command opens a RecordEditor on it, and the main-screen command just
 * returns.
 */
package com.nokia.mid.appl.converter;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * The stored conversions, a line each: its name, its two units and the time of its last change.
 */
public class HistoryScreen extends List implements CommandListener {
    private final Vector records = ConversionStore.getInstance().getRecords();

    public HistoryScreen() {
        super(TextResources.getText(24), List.IMPLICIT);
        for (int i = 0; i < this.records.size(); i++) {
            ConversionRecord record = (ConversionRecord) this.records.elementAt(i);
            append(ConverterScreen.sanitizeText(record.getName()) + ": "
                    + ConverterScreen.sanitizeText(record.getFromUnit()) + " - "
                    + ConverterScreen.sanitizeText(record.getToUnit()) + ", " + record.timestamp, null);
        }
        addCommand(ConverterScreen.infoCommand);
        addCommand(ConverterScreen.mainScreenCommand);
        setCommandListener(this);
    }

    public void commandAction(Command c, Displayable d) {
        // An empty list has no selection (-1), giving null, so select and info then do nothing.
        ConversionRecord highlighted = getSelectedIndex() < 0
                ? null
                : (ConversionRecord) this.records.elementAt(getSelectedIndex());
        if (c == List.SELECT_COMMAND && highlighted != null) {
            // The converter screen gets the record directly; the store's current record is left as
            // it was.
            ConverterScreen.getInstance().currentRecord = highlighted;
            Lifecycle.display.setCurrent(ConverterScreen.getInstance());
        }

        if (c == ConverterScreen.infoCommand && highlighted != null) {
            Lifecycle.display.setCurrent(new RecordEditor(highlighted));
        }

        if (c == ConverterScreen.mainScreenCommand) {
            Lifecycle.display.setCurrent(ConverterScreen.getInstance());
        }
    }
}
