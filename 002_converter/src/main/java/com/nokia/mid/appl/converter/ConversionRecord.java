/*
 * Holds one unit conversion: a type id, a name, two unit labels, a fixed-point rate and offset,
 * and a text timestamp. A record is built either from numeric text ids or by reading its fields
 * from a stream. The stream constructor reads the fields in exactly the order serialize writes
 * them, so the two must change together. Labels built from ids are stored as "<ltxtid> n" marker
 * strings, and the getters turn them into text through TextResources on every read.
 */
package com.nokia.mid.appl.converter;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Calendar;

public class ConversionRecord {
    public short typeId = -1;

    public String name = "";

    public String toUnit = "";

    public String fromUnit = "";

    public String timestamp = "";

    /**
     * Conversion factor scaled by 10000, as the converter's multiplyScaled divides products by
     * 10000; for example 25400 stands for 2.54.
     */
    public long rateValue = 0L;

    /**
     * Added after the scaled multiplication, so it uses the same four-decimal scale; for example
     * 320000 stands for 32.
     */
    public long offset = 0L;

    /**
     * Shared by every serialize call and reset at the start of each call, so it holds only the
     * latest serialized record.
     */
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();

    DataOutputStream output = new DataOutputStream(this.buffer);

    public ConversionRecord(short typeId, short nameId, short toUnitId, short fromUnitId, long rate,
            long offset) {
        this.typeId = typeId;
        // An id of -1 means no text, and the field keeps its empty default.
        if (nameId != -1) {
            // Stores a marker rather than the text, so getName looks the id up again each time it
            // is read.
            this.name = "<ltxtid> " + String.valueOf(nameId);
        }

        if (toUnitId != -1) {
            this.toUnit = "<ltxtid> " + String.valueOf(toUnitId);
        }

        if (fromUnitId != -1) {
            this.fromUnit = "<ltxtid> " + String.valueOf(fromUnitId);
        }

        this.rateValue = rate;
        this.offset = offset;
        // Taken once at construction; records read from a stream keep their stored timestamp
        // instead.
        this.timestamp = formatTimestamp();
    }

    /**
     * Field order must match serialize; a stream that ends early raises EOFException.
     */
    public ConversionRecord(DataInputStream input) throws EOFException,
            IOException {
        this.typeId = input.readShort();
        this.name = input.readUTF();
        this.toUnit = input.readUTF();
        this.fromUnit = input.readUTF();
        this.rateValue = input.readLong();
        this.offset = input.readLong();
        this.timestamp = input.readUTF();
    }

    /**
     * Calendar's month is zero-based, hence +1.
     */
    public String formatTimestamp() {
        // Zero-pads each part to two digits, then puts the values into the upper-cased time
        // pattern (text 105) and date pattern (text 29). MM means minutes in the time pattern but
        // month in the date pattern, so each pattern is filled on its own; for example 9:05 with
        // "hh:mm" becomes "09:05".
        Calendar cal = Calendar.getInstance();
        int dayOfMonth = cal.get(Calendar.DAY_OF_MONTH);
        int month = cal.get(Calendar.MONTH) + 1;
        int year = cal.get(Calendar.YEAR);
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int minute = cal.get(Calendar.MINUTE);
        String day = dayOfMonth < 10 ? "0" : "";
        day = day + dayOfMonth;
        String monthString = month < 10 ? "0" : "";
        monthString = monthString + month;
        String yearString = year + "";
        String hourString = hour < 10 ? "0" : "";
        hourString = hourString + hour;
        String minuteString = minute < 10 ? "0" : "";
        minuteString = minuteString + minute;
        String timeFormat = TextResources.format(105, null).toUpperCase();
        String formattedTime = timeFormat.substring(0, timeFormat.indexOf("HH"))
                + hourString
                + timeFormat.substring(timeFormat.indexOf("HH") + 2);
        formattedTime = formattedTime.substring(0, formattedTime.indexOf("MM"))
                + minuteString
                + formattedTime.substring(formattedTime.indexOf("MM") + 2);
        String dateFormat = TextResources.format(29,
                null).toUpperCase();
        String formattedDate = dateFormat.substring(0, dateFormat.indexOf("DD"))
                + day
                + dateFormat.substring(dateFormat.indexOf("DD") + 2);
        formattedDate = formattedDate.substring(0, formattedDate.indexOf("MM"))
                + monthString
                + formattedDate.substring(formattedDate.indexOf("MM") + 2);
        formattedDate = formattedDate.substring(0, formattedDate.indexOf("YYYY"))
                + yearString
                + formattedDate.substring(formattedDate.indexOf("YYYY") + 4);
        return formattedTime + " " + formattedDate;
    }

    /**
     * Writes the short, three UTF strings, two longs and the timestamp, and returns null if
     * writing fails.
     */
    public byte[] serialize() {
        try {
            this.buffer.reset();
            this.output.writeShort(this.typeId);
            this.output.writeUTF(this.name);
            this.output.writeUTF(this.toUnit);
            this.output.writeUTF(this.fromUnit);
            this.output.writeLong(this.rateValue);
            this.output.writeLong(this.offset);
            this.output.writeUTF(this.timestamp);
            return this.buffer.toByteArray();
        } catch (IOException ex) {
            return null;
        }
    }

    /**
     * Length of the last serialize output, or 0 before the first call.
     */
    public int bufferSize() {
        return this.buffer.size();
    }

    /**
     * A null name gives "", and a marker such as "<ltxtid> 42" gives TextResources.getText(42).
     * Any other value is returned unchanged.
     */
    public String getName() {
        return this.name == null
                ? ""
                : (this.name.startsWith("<ltxtid> ")
                        ? TextResources.getText(Integer
                                .parseInt(this.name.substring("<ltxtid> ".length())))
                                : this.name);
    }

    /**
     * Same marker rule as getName, applied to the target unit.
     */
    public String getToUnit() {
        return this.toUnit == null
                ? ""
                : (this.toUnit.startsWith("<ltxtid> ")
                        ? TextResources.getText(Integer
                                .parseInt(this.toUnit.substring("<ltxtid> ".length())))
                                : this.toUnit);
    }

    /**
     * Same marker rule as getName, applied to the source unit.
     */
    public String getFromUnit() {
        return this.fromUnit == null
                ? ""
                : (this.fromUnit.startsWith("<ltxtid> ")
                        ? TextResources.getText(Integer
                                .parseInt(this.fromUnit.substring("<ltxtid> ".length())))
                                : this.fromUnit);
    }
}
