/*
 * Checks that a ConversionRecord reads back from its serialized bytes, that its timestamp is
 * "HH:mm dd.MM.yyyy" in the current year, and how TextResources fills placeholders and line
 * breaks.
 */
package com.nokia.mid.appl.converter;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Calendar;

import org.junit.Test;

public class ConversionRulesTest {
    @Test
    public void recordReadsBackWhatItSerialized() throws Exception {
        // Mixes text ids with a literal: fromUnit has id -1 and the string set next, and both
        // kinds must survive the round trip.
        ConversionRecord record = new ConversionRecord((short) 1, (short) 200, (short) 201, (short) -1, 18000L, 320000L);
        record.fromUnit = "Centigrade";
        byte[] data = record.serialize();
        assertEquals(data.length, record.bufferSize());
        ConversionRecord read = new ConversionRecord(new DataInputStream(new ByteArrayInputStream(data)));
        assertEquals(1, read.typeId);
        assertEquals("Temperature", read.getName());
        assertEquals("Fahrenheit", read.getToUnit());
        assertEquals("Centigrade", read.getFromUnit());
        assertEquals(18000L, read.rateValue);
        assertEquals(320000L, read.offset);
        assertEquals(record.timestamp, read.timestamp);
    }

    @Test
    public void timestampFollowsTheTimeAndDatePatterns() {
        String timestamp = new ConversionRecord((short) 1, (short) -1, (short) -1, (short) -1, 0L, 0L).timestamp;
        assertTrue(timestamp, timestamp.matches("\\d\\d:\\d\\d \\d\\d\\.\\d\\d\\.\\d{4}"));
        assertTrue(timestamp, timestamp.endsWith("." + Calendar.getInstance().get(Calendar.YEAR)));
    }

    @Test
    public void formatFillsThePlaceholders() {
        assertEquals("Celsius:", TextResources.format(23, new String[] {"Celsius"}));
        assertEquals("{0}:", TextResources.format(23, null));
        // Text 2 must split into four parts on real line breaks, so its \n escapes were turned
        // into newlines.
        assertEquals(3, TextResources.getText(2).split("\n").length - 1);
    }
}
