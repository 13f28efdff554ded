package com.nokia.mid.appl.converter;

import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;

public class ConverterScreen extends Canvas implements CommandListener {

    public final static Command clearCommand
            = new Command(TextResources.getText(19), Command.SCREEN, 9);

    public final static Command modeCommand
            = new Command(TextResources.getText(102), Command.SCREEN, 10);

    public final static Command helpCommand
            = new Command(TextResources.getText(62), Command.SCREEN, 13);

    public final static Command backCommand
            = new Command(TextResources.getText(24), Command.SCREEN, 12);

    public final static Command historyCommand
            = new Command(TextResources.getText(98), Command.SCREEN, 10);

    public final static Command multiplyCommand
            = new Command(TextResources.getText(13), Command.SCREEN, 14);

    public final static Command exitCommand
            = new Command(TextResources.getText(36), Command.EXIT, 1);

    public final static Command backspaceCommand
            = new Command(TextResources.getText(18), Command.EXIT, 1);

    public final static Command saveCommand
            = new Command(TextResources.getText(88), Command.OK, 10);

    public final static Command mainScreenCommand
            = new Command(TextResources.getText(8), Command.BACK, 1);

    public final static Command infoCommand
            = new Command(TextResources.getText(94), Command.OK, 20);

    public final static String decimalSeparator = TextResources.getText(30);

    private static Command lastCommand = null;

    private static ConverterScreen instance = null;

    private boolean cursorVisible = false;

    private String input = "";

    private String resultText = "";

    private String sourceLine = null;

    private String targetLine = null;

    public int mode = 1;

    private long lastActionTime = 0;

    private Timer longPressTimer = null;

    public Font bigFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD,
            Font.SIZE_MEDIUM);

    public Font smallFont = Font.getFont(Font.FACE_PROPORTIONAL,
            Font.STYLE_PLAIN, Font.SIZE_MEDIUM);

    private int topY = 8;

    private int inputY = topY + bigFont.getHeight() + 1;

    private int bottomY = inputY + smallFont.getHeight() + 4;

    private int resultY = bottomY + bigFont.getHeight() + 1;

    public static int textAnchor = Graphics.TOP | Graphics.LEFT;

    public static int imageAnchor = Graphics.HCENTER | Graphics.VCENTER;

    // 0: empty input, 2: entering the integer part, 3: entering the decimals
    private byte inputState = 0;

    public ConversionRecord currentRecord = null;

    public ConverterScreen() {
        currentRecord = ConversionStore.getInstance().getCurrentRecord();

        addCommand(clearCommand);
        addCommand(modeCommand);
        addCommand(historyCommand);
        addCommand(backCommand);
        addCommand(helpCommand);
        addCommand(multiplyCommand);
        addCommand(exitCommand);
        setCommandListener(this);
        new Timer().schedule(new CursorBlinkTask(this), 0, 500);
    }

    public static ConverterScreen getInstance() {
        if (instance == null) {
            instance = new ConverterScreen();
        }
        return instance;
    }

    public void showNotify() {
        if (mode == 1) {
            sourceLine = TextResources.format(23, new String[] {
                        sanitizeText(currentRecord.getFromUnit()) });
            targetLine = TextResources.format(23, new String[] {
                        sanitizeText(currentRecord.getToUnit()) });
        } else {
            sourceLine = TextResources.format(23, new String[] {
                        sanitizeText(currentRecord.getToUnit()) });
            targetLine = TextResources.format(23, new String[] {
                        sanitizeText(currentRecord.getFromUnit()) });
        }

        repaint();
    }

    public void commandAction(Command c, Displayable d) {
        lastCommand = c;

        if (c == historyCommand) {
            Lifecycle.display.setCurrent(new HistoryScreen());
        }

        if (c == helpCommand) {
            Form help = new Form(TextResources.format(62, null));

            help.addCommand(mainScreenCommand);
            help.append(TextResources.format(2, null));
            help.setCommandListener(this);
            Lifecycle.display.setCurrent(help);
        }

        if (c == exitCommand && System.currentTimeMillis() - lastActionTime > 500) {
            Lifecycle.getInstance().destroyApp(false);
        }

        if (c == backspaceCommand) {
            handleKey(-1);
            this.lastActionTime = System.currentTimeMillis();
        }

        if (c == clearCommand) {
            clearInput();
        }

        if (c == modeCommand) {
            toggleMode();
        }

        if (c == multiplyCommand) {
            handleKey(KEY_STAR);
        }

        if (c == backCommand) {
            Lifecycle.display.setCurrent(new HistoryScreen());
        }

        if (c == mainScreenCommand) {
            Lifecycle.display.setCurrent(this);
        }

        System.gc();
    }

    public static boolean isLastCommand(Command c) {
        return c == lastCommand;
    }

    public void keyReleased(int keyCode) {
        if (keyCode == KEY_NUM0 && this.longPressTimer != null) {
            this.longPressTimer.cancel();
            this.longPressTimer = null;
            handleKey(keyCode);
        }
    }

    public void keyPressed(int keyCode) {
        int gameAction = getGameAction(keyCode);

        // Holding 0 clears the input; a short press enters the digit on release
        if (keyCode == KEY_NUM0) {
            if (this.longPressTimer == null) {
                this.longPressTimer = new Timer();
                this.longPressTimer.schedule(new LongPressTask(this), 1500L);
            }
        } else {
            if (gameAction == UP && keyCode != KEY_NUM2 || gameAction == DOWN && keyCode != KEY_NUM8) {
                toggleMode();
                return;
            }

            handleKey(keyCode);
        }
    }

    public void paint(Graphics g) {
        if (mode == 1) {
            if (convert(input).length() > 15) {
                resultText = TextResources.getText(87);
            } else if (input.length() > 0) {
                resultText = convert(input);
            }
        } else if (inverseConvert(input).length() > 15) {
            resultText = TextResources.getText(87);
        } else if (input.length() > 0) {
            resultText = inverseConvert(input);
        }

        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(0);
        g.setFont(bigFont);

        if (TextResources.locale.startsWith("he-IL") || TextResources.locale.startsWith("ar")) {
            int sourceX = getWidth() - bigFont.stringWidth(sourceLine);
            int targetX = getWidth() - bigFont.stringWidth(targetLine);
            g.drawString(sourceLine, sourceX, topY, textAnchor);
            g.drawString(targetLine, targetX, bottomY, textAnchor);
        } else {
            g.drawString(sourceLine, 0, topY, textAnchor);
            g.drawString(targetLine, 0, bottomY, textAnchor);
        }

        g.setFont(smallFont);
        g.drawString(input, 0, inputY, textAnchor);
        if (cursorVisible) {
            int xPos = smallFont.stringWidth(input) - 1;
            if (xPos > getWidth() || xPos < 0) {
                xPos = 0;
            }

            g.drawLine(xPos, inputY, xPos, inputY
                    + smallFont.getBaselinePosition() + 2);
        }

        g.drawString(resultText, 0, resultY, textAnchor);
    }

    private void handleKey(int keyCode) {
        switch (this.inputState) {
            case 0:
                if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
                    this.input = String.valueOf(keyCode - KEY_NUM0);
                    removeCommand(exitCommand);
                    addCommand(backspaceCommand);
                    this.inputState = 2;
                }

                if (keyCode == KEY_POUND) {
                    removeCommand(exitCommand);
                    addCommand(backspaceCommand);
                    this.input = "0" + decimalSeparator;
                    this.inputState = 3;
                }

                break;
            case 1:
            default:
                break;
            case 2:
                if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
                    if (this.input.length() > 12) {
                        this.input = this.input.substring(0,
                                this.input.length() - 1);
                    }

                    this.input += String.valueOf(keyCode - KEY_NUM0);
                }

                if (keyCode == KEY_POUND && this.input.length() <= 12) {
                    this.input += decimalSeparator;
                    this.inputState = 3;
                }

                if (keyCode == KEY_STAR) {
                    toggleSign();
                }

                if (keyCode == -1) {
                    this.input = this.input.substring(0,
                            this.input.length() - 1);
                    if (this.input.length() == 0 || this.input.startsWith("-") && this.input.length() == 1) {
                        clearInput();
                    }
                }

                break;
            case 3:
                if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
                    if (this.input
                            .substring(this.input.indexOf(decimalSeparator))
                            .length() > 4 || this.input.length() > 12
                            && !this.input.endsWith(decimalSeparator)) {
                        this.input = this.input.substring(0,
                                this.input.length() - 1);
                    }

                    this.input += String.valueOf(keyCode - KEY_NUM0);
                }

                if (keyCode == KEY_STAR) {
                    toggleSign();
                }

                if (keyCode == -1) {
                    this.input = this.input.substring(0,
                            this.input.length() - 1);
                    if (this.input.indexOf(decimalSeparator) < 0) {
                        this.inputState = 2;
                    }
                }
        }

        repaint();
    }

    private void toggleMode() {
        if (mode == 1) {
            mode = 6;
            sourceLine = TextResources.format(23, new String[] {
                        sanitizeText(currentRecord.getToUnit()) });
            targetLine = TextResources.format(23,
                    new String[] { sanitizeText(currentRecord.getFromUnit()) });
        } else {
            mode = 1;
            sourceLine = TextResources.format(23,
                    new String[] { sanitizeText(currentRecord.getFromUnit()) });
            targetLine = TextResources.format(23, new String[] {
                        sanitizeText(currentRecord.getToUnit()) });
        }

        clearInput();
        repaint();
    }

    private void toggleSign() {
        if (this.input.startsWith("-")) {
            this.input = this.input.substring(1);
        } else {
            this.input = "-" + this.input;
        }

        repaint();
    }

    public void clearInput() {
        removeCommand(backspaceCommand);
        addCommand(exitCommand);
        this.input = "";
        this.resultText = "";
        this.inputState = 0;
        repaint();
        this.lastActionTime = System.currentTimeMillis();
    }

    public String inverseConvert(String input) {
        long conversionRate = reciprocalScaled(this.currentRecord.rateValue);
        long convertedValue = parseScaled(input) - this.currentRecord.offset;
        return formatScaled(multiplyScaled(convertedValue, conversionRate));
    }

    public String convert(String input) {
        long inputValue = parseScaled(input);
        long product = multiplyScaled(inputValue,
                this.currentRecord.rateValue);
        return formatScaled(product + this.currentRecord.offset);
    }

    // Values are fixed-point numbers with four decimal places
    // A product beyond the long range gives Long.MAX_VALUE, which formats as out of range
    public long multiplyScaled(long firstValue, long secondValue) {
        long product = firstValue * secondValue;
        if (firstValue != 0L && product / firstValue != secondValue) {
            return Long.MAX_VALUE;
        }
        return product / 10000L;
    }

    public long reciprocalScaled(long value) {
        return value > 0L ? 100000000L / value : 0L;
    }

    public static long parseScaled(String str) {
        str = str.trim();
        String decimalDigits = "0000";

        if (str.indexOf(decimalSeparator) > 0) {
            decimalDigits = str.substring(str.indexOf(decimalSeparator) + 1);
            if (decimalDigits.length() > 4) {
                decimalDigits = decimalDigits.substring(0, 4);
            }

            str = str.substring(0, str.indexOf(decimalSeparator));

            while (decimalDigits.length() < 4) {
                decimalDigits = decimalDigits + "0";
            }
        }

        try {
            return Long.parseLong(str + decimalDigits);
        } catch (NumberFormatException ex) {
            return 0L;
        }
    }

    // Cuts the text at the first line break, marking the cut with an ellipsis
    public static String sanitizeText(String str) {
        str = str.replace('\r', '…');
        str = str.replace('\n', '…');
        str = str.replace('\u0085', '…');
        str = str.replace('\f', '…');
        str = str.replace('\u000b', '…');
        str = str.replace('\u2029', '…');
        str = str.replace('\u2028', '…');
        if (str.indexOf('…') > 0) {
            str = str.substring(0, str.indexOf('…') + 1);
        }

        return str.trim();
    }

    public static String formatScaled(long value) {
        long integerPart = value / 10000L;
        long decimalPart = Math.abs(value - integerPart * 10000L);
        String integerString = String.valueOf(Math.abs(integerPart));
        String formatted;
        if (decimalPart != 0L) {
            formatted = String.valueOf(decimalPart);
            while (formatted.length() < 4) {
                formatted = "0" + formatted;
            }

            formatted = integerString + decimalSeparator + formatted;
        } else {
            formatted = integerString;
        }

        if (value < 0L) {
            formatted = "-" + formatted;
        }

        return formatted.length() > 13 ? TextResources.getText(87) : formatted;
    }

    static boolean isCursorVisible(ConverterScreen screen) {
        return screen.cursorVisible;
    }

    static boolean setCursorVisible(ConverterScreen screen,
                                    boolean newValue) {
        return screen.cursorVisible = newValue;
    }

    static Timer getLongPressTimer(ConverterScreen screen) {
        return screen.longPressTimer;
    }

    static Timer setLongPressTimer(ConverterScreen screen,
                                   Timer newValue) {
        return screen.longPressTimer = newValue;
    }
}
