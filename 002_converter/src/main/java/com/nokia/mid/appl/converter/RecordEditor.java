/*
 * Shows one record's texts and its rate and offset as four-decimal scaled numbers; on save it
 * builds a new record with the same typeId and the parsed values instead of changing the one
 * shown. That new record becomes the converter's current record at once, and a RefreshTask started
 * on its own Timer reaches it through getPendingValue.
 */
package com.nokia.mid.appl.converter;

import java.util.Timer;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

/**
 * Edits one conversion: its name, its two units, its rate and offset, and shows its timestamp.
 */
public class RecordEditor extends Form implements CommandListener {
    private final ConversionRecord record;

    private final TextField nameField;

    private final TextField fromUnitField;

    private final TextField toUnitField;

    private final TextField rateField;

    private final TextField offsetField;

    /**
     * Null until Save is pressed.
     */
    private ConversionRecord pendingValue = null;

    public RecordEditor(ConversionRecord record) {
        super(ConverterScreen.sanitizeText(record.getName()));
        this.record = record;
        this.nameField = new TextField(TextResources.getText(220), record.getName(), 40, TextField.ANY);
        this.fromUnitField = new TextField(TextResources.getText(221), record.getFromUnit(), 40, TextField.ANY);
        this.toUnitField = new TextField(TextResources.getText(222), record.getToUnit(), 40, TextField.ANY);
        this.rateField = new TextField(TextResources.getText(223),
                ConverterScreen.formatScaled(record.rateValue), 20, TextField.ANY);
        this.offsetField = new TextField(TextResources.getText(224),
                ConverterScreen.formatScaled(record.offset), 20, TextField.ANY);
        append(this.nameField);
        append(this.fromUnitField);
        append(this.toUnitField);
        append(this.rateField);
        append(this.offsetField);
        append(new StringItem(TextResources.getText(225), record.timestamp));
        addCommand(ConverterScreen.saveCommand);
        addCommand(ConverterScreen.mainScreenCommand);
        setCommandListener(this);
    }

    static ConversionRecord getPendingValue(RecordEditor editor) {
        return editor.pendingValue;
    }

    /**
     * An unchanged text keeps its stored form, which may be a text id.
     */
    private static String edited(TextField field, String stored, String shown) {
        // Example: a name stored as a text id shows as its text; if the field still reads that
        // text the id is kept, and any edit stores the typed string instead.
        return field.getString().equals(shown) ? stored : field.getString();
    }

    public void commandAction(Command c, Displayable d) {
        if (c == ConverterScreen.saveCommand) {
            // The three text ids are -1 so the record's texts come from the strings set next; rate
            // and offset are parsed to scaled values, as "1.5" to 15000.
            this.pendingValue = new ConversionRecord(this.record.typeId, (short) -1, (short) -1, (short) -1,
                    ConverterScreen.parseScaled(this.rateField.getString()),
                    ConverterScreen.parseScaled(this.offsetField.getString()));
            this.pendingValue.name = edited(this.nameField, this.record.name, this.record.getName());
            this.pendingValue.toUnit = edited(this.toUnitField, this.record.toUnit, this.record.getToUnit());
            this.pendingValue.fromUnit = edited(this.fromUnitField, this.record.fromUnit, this.record.getFromUnit());
            // The task runs on another thread, so the converter is handed the new record directly
            // and uses the new rate even before that task has run.
            new Timer().schedule(new RefreshTask(this), 0L);
            ConverterScreen.getInstance().currentRecord = this.pendingValue;
        }

        if (c == ConverterScreen.saveCommand || c == ConverterScreen.mainScreenCommand) {
            Lifecycle.display.setCurrent(ConverterScreen.getInstance());
        }
    }
}
