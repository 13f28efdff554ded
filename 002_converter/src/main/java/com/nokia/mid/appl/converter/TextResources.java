/*
 * Loads /texts.txt into an Integer-keyed Hashtable on the first getText and answers later calls
 * from it; format builds on getText. An unknown id gives an empty string, and if reading fails the
 * table keeps the lines read so far and is never read again.
 */
package com.nokia.mid.appl.converter;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Hashtable;

/**
 * The converter's texts, read once from /texts.txt: one "id=text" a line, "\n" for a line break,
 * {0}, {1}... for the arguments of format.
 */
public class TextResources {
    public static String locale = System.getProperty("microedition.locale") == null
            ? "en"
            : System.getProperty("microedition.locale");

    private static Hashtable texts = null;

    public static String getText(int id) {
        if (texts == null) {
            texts = read();
        }
        String text = (String) texts.get(new Integer(id));
        return text == null ? "" : text;
    }

    /**
     * The text with {i} replaced by args[i]; with null args, the text as it is.
     */
    public static String format(int id, String[] args) {
        String text = getText(id);
        for (int i = 0; args != null && i < args.length; i++) {
            String placeholder = "{" + i + "}";
            // Only the first {i} is replaced, so "{0}:" with {"Celsius"} gives "Celsius:" and a
            // second {0} would stay.
            int at = text.indexOf(placeholder);
            if (at >= 0) {
                text = text.substring(0, at) + args[i] + text.substring(at + placeholder.length());
            }
        }
        return text;
    }

    private static Hashtable read() {
        Hashtable read = new Hashtable();
        try {
            InputStreamReader in = new InputStreamReader(
                    TextResources.class.getResourceAsStream("/texts.txt"), "UTF-8");
            StringBuffer line = new StringBuffer();
            for (int c = in.read(); ; c = in.read()) {
                // A line ends at a newline or at the end of the stream, so a last line without a
                // newline is still stored.
                if (c == -1 || c == '\n') {
                    String entry = line.toString();
                    int equals = entry.indexOf('=');
                    // Lines with no '=' or nothing before it are skipped.
                    if (equals > 0) {
                        read.put(new Integer(Integer.parseInt(entry.substring(0, equals))), entry.substring(equals + 1));
                    }
                    line.setLength(0);
                    if (c == -1) {
                        break;
                    }
                } else if (c == 'n' && line.length() > 0 && line.charAt(line.length() - 1) == '\\') {
                    line.setCharAt(line.length() - 1, '\n');
                } else if (c != '\r') {
                    line.append((char) c);
                }
            }
            in.close();
        } catch (IOException ex) {
        }
        return read;
    }
}
