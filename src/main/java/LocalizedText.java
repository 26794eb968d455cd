/*
 * Loads key-to-text pairs for the UI from a bundled UTF-16 text file, then looks up strings by
 * key. loadStrings must run first, and it fills two parallel static Vectors in step, one for keys
 * and one for values. getString scans the keys in order and returns the matching value. For an
 * unknown key it returns the key itself, so callers always get some text back.
 */
import java.io.DataInputStream;
import java.util.Vector;

public final class LocalizedText {

    private static Vector keys = new Vector();
    private static Vector values = new Vector();

    public static void loadStrings() {
        try {
            String fileName = "/res/language.txt";
            // The resource is found through String's class with an absolute path. A missing file
            // gives a failing stream, which the outer catch prints, and then no strings are
            // loaded.
            DataInputStream dataInputStream = new DataInputStream(fileName.getClass().getResourceAsStream(fileName));
            // The file must start with a little-endian UTF-16 byte order mark.
            int fileId = dataInputStream.readUnsignedShort();
            if (fileId != 0xFFFE) {
                System.out.println("Not a valid UNICODE file.");
                dataInputStream.close();
                return;
            }
            // Set to 1 when the end of the stream is reached; the outer loop then stops after the
            // last, possibly unterminated, line is parsed.
            int ok = 0;
            do {
                if (ok != 0) {
                    break;
                }
                int written = 1;
                String line = "";
                Character previous = null;
                while (written != 0) {
                    try {
                        // Each character takes two bytes, low byte first, e.g. bytes 0x41 0x00
                        // give 'A'.
                        Character ch = new Character((char) dataInputStream.readUnsignedByte());
                        int highByte = dataInputStream.readUnsignedByte();
                        ch = new Character((char) (ch.charValue() + (highByte << 8)));
                        if (previous == null) {
                            previous = ch;
                        }
                        if (ch.charValue() != '\n' && ch.charValue() != '\r') {
                            // A backslash followed by 'n' becomes a real line break, so the text
                            // a\nb is stored as "a", a newline, "b".
                            if (ch.charValue() == 'n' && line.length() > 0 && line.charAt(line.length() - 1) == '\\') {
                                line = line.substring(0, line.length() - 1);
                                line = line + "\n";
                            } else {
                                line = line + String.valueOf(ch);
                            }
                        }
                        // Only a CR followed by LF ends an entry; a lone CR or LF is dropped and
                        // the line goes on.
                        if (ch.charValue() == '\n' && previous.charValue() == '\r') {
                            written = 0;
                        }
                        previous = ch;
                    } catch (Exception eof) {
                        written = 0;
                        ok = 1;
                    }
                }
                if (line != null) {
                    String data = line;
                    if (!data.equals("")) {
                        // The key is the trimmed text before the first '='. The value drops its
                        // first and last characters after trimming, so title = "Hello" gives key
                        // title and value Hello. A non-empty line with no '=' throws, which ends
                        // loading but keeps the pairs already read.
                        String key = data.substring(0, data.indexOf("=")).trim();
                        data = data.substring(data.indexOf("=") + 1, data.length()).trim();
                        String value = data.substring(1, data.length() - 1);
                        keys.addElement(key);
                        values.addElement(value);
                    }
                }
            } while (true);
            dataInputStream.close();
        } catch (Exception e) {
            System.out.println(e);
        }
    }

    public static String getString(String searchName) {
        int count = keys.size();
        String retVal = searchName;
        boolean missing = true;
        // On duplicate keys the first one loaded wins.
        for (int i = 0; i < count; i++) {
            String name = (String) keys.elementAt(i);
            if (!name.equals(searchName)) {
                continue;
            }
            retVal = (String) values.elementAt(i);
            if (retVal == null) {
                System.out.println("Could not find '" + searchName + "'");
            }
            missing = false;
            break;
        }
        if (missing) {
            System.out.println("Could not find '" + searchName + "'");
        }
        return retVal;
    }

}
