/*
 * Reads all conversions from one record store into a Vector once, through a lazily built
 * singleton, seeding the five defaults first when the store is empty. Screens share that Vector
 * and the current record; update replaces a record in the Vector and rewrites its stored copy. Any
 * error while opening or reading is swallowed, keeping whatever records were read up to it.
 */
package com.nokia.mid.appl.converter;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

/**
 * The stored conversions, one serialized ConversionRecord a record; an empty store is first filled
 * with the default conversions. Records are never deleted, so the record at index i has id i + 1.
 */
public class ConversionStore {
    private static final String STORE_NAME = "Conversions";

    /**
     * Built on the first getInstance; LifecycleTest sets it back to null so a restart reads the
     * store again.
     */
    private static ConversionStore instance = null;

    private final Vector records = new Vector();

    private ConversionRecord currentRecord = null;

    public static ConversionStore getInstance() {
        if (instance == null) {
            instance = new ConversionStore();
        }
        return instance;
    }

    private ConversionStore() {
        try {
            RecordStore rs = RecordStore.openRecordStore(STORE_NAME, true);
            if (rs.getNumRecords() == 0) {
                // mode 1 converts fromUnit into toUnit: x * rate / 10000 + offset
                ConversionRecord[] defaults = {
                    new ConversionRecord((short) 1, (short) 200, (short) 201, (short) 202, 18000L, 320000L),
                    new ConversionRecord((short) 2, (short) 203, (short) 204, (short) 205, 10000L, 0L),
                    new ConversionRecord((short) 3, (short) 206, (short) 207, (short) 208, 3937L, 0L),
                    new ConversionRecord((short) 4, (short) 209, (short) 210, (short) 211, 22046L, 0L),
                    new ConversionRecord((short) 5, (short) 212, (short) 213, (short) 214, 6214L, 0L)
                };
                for (int i = 0; i < defaults.length; i++) {
                    // Only bufferSize bytes of the serialized form are stored, which the rules
                    // test shows equals its length.
                    rs.addRecord(defaults[i].serialize(), 0, defaults[i].bufferSize());
                }
            }
            // Reads ids 1 to getNextRecordID() - 1 in order, so Vector index i holds record id i +
            // 1; a missing id would throw and stop loading there.
            for (int id = 1; id < rs.getNextRecordID(); id++) {
                this.records.addElement(new ConversionRecord(new DataInputStream(
                        new ByteArrayInputStream(rs.getRecord(id)))));
            }
            rs.closeRecordStore();
        } catch (Exception ex) {
        }
        // With nothing read the current record stays null.
        if (!this.records.isEmpty()) {
            this.currentRecord = (ConversionRecord) this.records.firstElement();
        }
    }

    public ConversionRecord getCurrentRecord() {
        return this.currentRecord;
    }

    public Vector getRecords() {
        return this.records;
    }

    /**
     * Writes the record over the stored one with the same typeId and makes it the current one.
     */
    public void update(ConversionRecord record) {
        for (int i = 0; i < this.records.size(); i++) {
            // Every record with the same typeId is replaced, and the record becomes current even
            // when none matched.
            if (((ConversionRecord) this.records.elementAt(i)).typeId == record.typeId) {
                this.records.setElementAt(record, i);
                try {
                    RecordStore rs = RecordStore.openRecordStore(STORE_NAME, false);
                    rs.setRecord(i + 1, record.serialize(), 0, record.bufferSize());
                    rs.closeRecordStore();
                } catch (Exception ex) {
                }
            }
        }
        this.currentRecord = record;
    }
}
