import java.io.DataInputStream;
import java.util.Vector;

public final class LocalizedText {

    private static Vector keys = new Vector();
    private static Vector values = new Vector();

    public static void loadStrings() {
        try {
            String fileName = "/res/language.txt";
            DataInputStream dataInputStream = new DataInputStream(fileName.getClass().getResourceAsStream(fileName));
            // The file must start with a little-endian UTF-16 byte order mark.
            int fileId = dataInputStream.readUnsignedShort();
            if (fileId != 0xFFFE) {
                System.out.println("Not a valid UNICODE file.");
                dataInputStream.close();
                return;
            }
            int ok = 0;
            do {
                if (ok != 0) {
                    break;
                }
                int written = 1;
                String line = "";
                Character ch2 = null;
                while (written != 0) {
                    try {
                        Character ch1 = new Character((char) dataInputStream.readUnsignedByte());
                        int ch3 = dataInputStream.readUnsignedByte();
                        ch1 = new Character((char) (ch1.charValue() + (ch3 << 8)));
                        if (ch2 == null) {
                            ch2 = ch1;
                        }
                        if (ch1.charValue() != '\n' && ch1.charValue() != '\r') {
                            if (ch1.charValue() == 'n' && line.length() > 0 && line.charAt(line.length() - 1) == '\\') {
                                line = line.substring(0, line.length() - 1);
                                line = line + "\n";
                            } else {
                                line = line + String.valueOf(ch1);
                            }
                        }
                        if (ch1.charValue() == '\n' && ch2.charValue() == '\r') {
                            written = 0;
                        }
                        ch2 = ch1;
                    } catch (Exception eof) {
                        written = 0;
                        ok = 1;
                    }
                }
                if (line != null) {
                    String data = line;
                    line.trim();
                    if (!data.equals("")) {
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
        boolean found = true;
        for (int i = 0; i < count; i++) {
            String name = (String) keys.elementAt(i);
            if (!name.equals(searchName)) {
                continue;
            }
            retVal = (String) values.elementAt(i);
            if (retVal == null) {
                System.out.println("Could not find '" + searchName + "'");
            }
            found = false;
            break;
        }
        if (found) {
            System.out.println("Could not find '" + searchName + "'");
        }
        return retVal;
    }

}
