/*
 * Loads one language's strings from the /lang.utf resource into a table and looks phrases up
 * case-insensitively, returning the input when no entry exists or loading failed.
 */
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Hashtable;

public class Localizer {

    static private Hashtable strings = new Hashtable();

    public static String translate(String s) {
        // Null after a failed load; every phrase then passes through unchanged.
        if (strings == null)
            return s;
        String translated = (String) strings.get(s.toLowerCase());
        if (translated == null)
            return s;
        return translated;
    }

    static public void load(String lang) {
        strings = new Hashtable();
        DataInputStream in = null;
        try {
            in = new DataInputStream(
                lang.getClass().getResourceAsStream("/lang.utf"));
            String text, key = null, value = null;
            
            // Each record is a UTF string: one without '|' starts a new key, and one shaped
            // lang|text adds text for that language, joined by newlines. For example, Hello,
            // en|Hi, de|Hallo, en|there gives hello → Hi\nthere for en.
            do {
                try
                {
                    text = in.readUTF();
                    int pos = text.indexOf('|');
                    if (pos == -1) {
                        // key
                        if (key != null && value != null)
                            strings.put(key.toLowerCase(), value);
                        key = text;
                        value = null;
                    } else {
                        if (text.substring(0, pos).equals(lang)) {
                            if (value == null) value = text.substring(pos + 1);
                            else value += "\n" + text.substring(pos + 1);
                        }
                    }
                } catch (EOFException e) {
                    text = null;
                }
            } while (text != null);
            // Flushes the last pending pair; keys with no line for the language are never stored.
            if (key != null && value != null)
                strings.put(key.toLowerCase(), value);
        } catch (IOException e) {
            strings = null;
        } finally {
            try {
                if (in != null)
                    in.close();
            } catch (IOException e) {
            }
        }
    }

}
