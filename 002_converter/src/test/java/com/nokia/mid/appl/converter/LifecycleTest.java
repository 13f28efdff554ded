/*
 * Boots the converter once in the headless emulator and, before each test, starts a fresh instance
 * with the ConverterScreen and ConversionStore singletons reset, then passes the splash, so each
 * test begins on the converter with records reloaded from the store. Helpers press soft-key
 * commands, send key codes straight to the canvas, read private strings of the screen by
 * reflection, and poll until a screen type is current, because screens change on other threads.
 * Numbers are scaled by 10000 throughout, so a rate of 18000 means 1.8.
 */
package com.nokia.mid.appl.converter;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.junit.Before;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

/**
 * Drives the real converter MIDlet in MicroEmulator's Headless mode, as a user would.
 */
public class LifecycleTest {
    static Lifecycle midlet;

    static ConverterScreen screen;

    /** Starts the MIDlet (again, on the same record stores, with the static state of a new phone VM). */
    static void start() throws Exception {
        // Later starts reset both singletons, so they are rebuilt and read the record store as on
        // a new phone VM, before the emulator is asked for a new instance.
        Lifecycle previous = midlet;
        if (previous == null) {
            Headless.main(new String[] {"--usesystemclassloader", Lifecycle.class.getName()});
        } else {
            setStatic(ConverterScreen.class, "instance", null);
            setStatic(ConversionStore.class, "instance", null);
            ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        }
        // Waits up to about 4 s for a MIDlet other than the previous one whose display shows the
        // splash.
        for (int i = 0; i < 200 && (MIDletBridge.getCurrentMIDlet() == previous
                || !(Lifecycle.display.getCurrent() instanceof SplashCanvas)); i++) {
            Thread.sleep(20);
        }
        midlet = (Lifecycle) MIDletBridge.getCurrentMIDlet();
        assertTrue(Lifecycle.display.getCurrent() instanceof SplashCanvas);
    }

    static void setStatic(Class c, String name, Object value) throws Exception {
        Field field = c.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /**
     * Reads a private String field of the converter screen by name, such as "input" or
     * "resultText".
     */
    static String shown(String name) throws Exception {
        Field field = ConverterScreen.class.getDeclaredField(name);
        field.setAccessible(true);
        return (String) field.get(screen);
    }

    static Displayable waitFor(Class type) throws InterruptedException {
        for (int i = 0; i < 150 && !type.isInstance(Lifecycle.display.getCurrent()); i++) {
            Thread.sleep(20);
        }
        assertTrue(type.isInstance(Lifecycle.display.getCurrent()));
        return Lifecycle.display.getCurrent();
    }

    /** Chooses the command with this label on the current screen, as its soft key does. */
    static void press(String label) {
        DisplayAccess access = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        Vector commands = access.getCurrentUI().getCommandsUI();
        for (int i = 0; i < commands.size(); i++) {
            Command command = ((CommandUI) commands.elementAt(i)).getCommand();
            if (command.getLabel().equals(label)) {
                access.commandAction(command, access.getCurrent());
                return;
            }
        }
        fail("no command " + label + " on " + access.getCurrent());
    }

    /** Presses and releases each key of the string on the converter's keypad. */
    static void keys(String typed) throws Exception {
        for (int i = 0; i < typed.length(); i++) {
            // Characters double as key codes: '0' to '9' are 48 to 57, '*' 42 and '#' 35, the MIDP
            // keypad codes.
            screen.keyPressed(typed.charAt(i));
            screen.keyReleased(typed.charAt(i));
        }
        // Paints once onto a 1x1 off-screen image, so paint runs before the fields are read.
        screen.paint(javax.microedition.lcdui.Image.createImage(1, 1).getGraphics());
    }

    static boolean offers(String label) {
        Vector commands = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().getCurrentUI().getCommandsUI();
        for (int i = 0; i < commands.size(); i++) {
            if (((CommandUI) commands.elementAt(i)).getCommand().getLabel().equals(label)) {
                return true;
            }
        }
        return false;
    }

    static List openHistory(int highlighted) throws Exception {
        press("History");
        List history = (List) waitFor(HistoryScreen.class);
        history.setSelectedIndex(highlighted, true);
        return history;
    }

    /**
     * Sends key code 53, the 5 key, to the splash and keeps the converter screen that follows.
     */
    static void passSplash() throws Exception {
        ((SplashCanvas) Lifecycle.display.getCurrent()).keyPressed(53);
        screen = (ConverterScreen) waitFor(ConverterScreen.class);
    }

    @Before
    public void startAndPassTheSplash() throws Exception {
        start();
        passSplash();
    }

    @Test
    public void splashLeadsToTheCurrentConversion() throws Exception {
        assertEquals("Celsius:", shown("sourceLine"));
        assertEquals("Fahrenheit:", shown("targetLine"));
        start();
        // After a restart the splash stays up for at least 2.5 s when no key is pressed, then the
        // converter follows without one.
        Thread.sleep(2500);
        assertTrue(Lifecycle.display.getCurrent() instanceof SplashCanvas);
        waitFor(ConverterScreen.class);
    }

    @Test
    public void keysConvertAtOnce() throws Exception {
        // '#' is the decimal point: 12.5 is 125000 scaled, times 18000 / 10000 is 225000, plus the
        // 320000 offset is 545000, shown as 54.5000.
        keys("12#5");
        assertEquals("12.5", shown("input"));
        assertEquals("54.5000", shown("resultText"));
        press("Change sign");
        keys("*");
        // The two '*' presses leave the negated input as it is: -12.5 * 1.8 + 32 = 9.5.
        keys("*");
        assertEquals("-12.5", shown("input"));
        assertEquals("9.5000", shown("resultText"));
        press("Clear all");
        // Both thirteen-digit inputs must show "Out of range" rather than a result.
        keys("9999999999999");
        assertEquals("Out of range", shown("resultText"));
        press("Clear all");
        keys("1024819115206");
        assertEquals("Out of range", shown("resultText"));
    }

    @Test
    public void clearLastCharacterOrAll() throws Exception {
        // Exit is offered only while the input is empty; typing swaps it for Clear.
        assertTrue(offers("Exit"));
        keys("12");
        assertFalse(offers("Exit"));
        press("Clear");
        assertEquals("1", shown("input"));
        press("Clear");
        assertEquals("", shown("input"));
        assertTrue(offers("Exit"));
        keys("10");
        assertEquals("10", shown("input"));
        press("Clear all");
        assertEquals("", shown("input"));
        keys("5");
        // Holding 0 for 1.7 s before release clears the whole input, so "5" ends as "" instead of
        // "50".
        screen.keyPressed(48);
        Thread.sleep(1700);
        screen.keyReleased(48);
        assertEquals("", shown("input"));
    }

    @Test
    public void scaledNumbersHaveFourDecimals() {
        assertEquals(125000L, ConverterScreen.parseScaled("12.5"));
        assertEquals(-5000L, ConverterScreen.parseScaled("-0.5"));
        // Extra decimals are cut, not rounded: 1.23456 gives 12345.
        assertEquals(12345L, ConverterScreen.parseScaled("1.23456"));
        assertEquals(0L, ConverterScreen.parseScaled(""));
        // A whole value prints without decimals, any other with four, as the editor's 1.5000 below
        // shows.
        assertEquals("15", ConverterScreen.formatScaled(150000L));
        assertEquals("-0.0005", ConverterScreen.formatScaled(-5L));
        assertEquals("Out of range", ConverterScreen.formatScaled(-99999999999990000L));
    }

    @Test
    public void keypadInputStates() throws Exception {
        // '*' changes nothing on an empty input, and '#' then supplies the leading 0.
        keys("*#");
        assertEquals("0.", shown("input"));
        // A second '#' is ignored; at most four decimals and thirteen digits are kept, and a digit
        // past the limit replaces the last one: 0.1234 then 5 gives 0.1235, 1234567890123 then 4
        // gives 1234567890124.
        keys("#12345");
        assertEquals("0.1235", shown("input"));
        press("Clear all");
        keys("12345678901234");
        assertEquals("1234567890124", shown("input"));
        press("Clear all");
        keys("123456789012#34");
        assertEquals("123456789012.4", shown("input"));
        press("Clear all");
        keys("1#");
        // Clear removes the point, and '#5' adds it back.
        press("Clear");
        keys("#5");
        assertEquals("1.5", shown("input"));
    }

    @Test
    public void changeDirectionSwapsTheUnits() throws Exception {
        press("Change direction");
        assertEquals("Fahrenheit:", shown("sourceLine"));
        keys("54#5");
        // The expected 12.4987 rather than 12.5 pins the rounding of the reverse calculation.
        assertEquals("12.4987", shown("resultText"));
        // The UP key also changes direction, back to Celsius, and empties the input.
        screen.keyPressed(screen.getKeyCode(Canvas.UP));
        assertEquals("Celsius:", shown("sourceLine"));
        assertEquals("", shown("input"));
    }

    @Test
    public void helpAndBack() throws Exception {
        press("Help");
        assertEquals("Help", waitFor(Form.class).getTitle());
        press("Back");
        waitFor(ConverterScreen.class);
    }

    @Test
    public void historyChoosesTheConversion() throws Exception {
        List history = openHistory(1);
        // The five seeded defaults, each row giving name, units, then timestamp.
        assertEquals(5, history.size());
        assertTrue(history.getString(0), history.getString(0).startsWith("Temperature: Celsius - Fahrenheit, "));
        press("Back");
        waitFor(ConverterScreen.class);
        history = openHistory(1);
        // Selecting goes through List.SELECT_COMMAND, as the select key would.
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().commandAction(List.SELECT_COMMAND, history);
        waitFor(ConverterScreen.class);
        assertEquals("Home currency:", shown("sourceLine"));
        assertEquals("Foreign currency:", shown("targetLine"));
    }

    @Test
    public void editedRateIsUsedAndKept() throws Exception {
        ConversionRecord currency = (ConversionRecord) ConversionStore.getInstance().getRecords().elementAt(1);
        // The timestamp is backdated so the check below that the row no longer ends in 2000 proves
        // the save restamped the record.
        currency.timestamp = "00:00 01.01.2000";
        openHistory(1);
        press("Details");
        Form editor = (Form) waitFor(RecordEditor.class);
        assertEquals("Currency", ((TextField) editor.get(0)).getString());
        ((TextField) editor.get(3)).setString("1.5");
        // The rate field, item 3, now holds "1.5", stored as 15000, so input 10 converts to 15
        // with the currency's zero offset.
        press("Save");
        waitFor(ConverterScreen.class);
        keys("10");
        assertEquals("15", shown("resultText"));
        // Polls up to about 2 s until the store's current record carries the 15000 rate.
        for (int i = 0; i < 100 && ConversionStore.getInstance().getCurrentRecord().rateValue != 15000L; i++) {
            Thread.sleep(20);
        }
        String line = openHistory(1).getString(1);
        assertTrue(line, line.startsWith("Currency: Home currency - Foreign currency, "));
        assertFalse(line, line.endsWith("2000"));

        // After a restart reloads the store, the editor shows 1.5000, so the rate was written to
        // the record store.
        start();
        passSplash();
        openHistory(1);
        press("Details");
        editor = (Form) waitFor(RecordEditor.class);
        assertEquals("1.5000", ((TextField) editor.get(3)).getString());
        press("Back");
        waitFor(ConverterScreen.class);
    }

    @Test
    public void exitEndsTheMidlet() throws Exception {
        press("Exit");
        // Up to about 2 s for the emulator to drop this MIDlet.
        for (int i = 0; i < 100 && MIDletBridge.getCurrentMIDlet() == midlet; i++) {
            Thread.sleep(20);
        }
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }
}
