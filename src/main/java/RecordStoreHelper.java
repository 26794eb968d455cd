/*
 * Caches settings in two parallel Vectors, where index i of keys names the byte array at index i
 * of values. The cache mirrors one MIDP record store as pairs: record 2i+1 holds key i and record
 * 2i+2 holds its value. loadStore reads these pairs into the cache through putBytes. saveStore
 * overwrites the existing pairs in order and appends the keys beyond them. Keys are lower-cased on
 * each get and put, and putIntValue and getIntValue add a 5-byte checksummed integer format.
 */
import java.util.Vector;

import javax.microedition.rms.RecordStore;

public final class RecordStoreHelper {

  private static String recordStoreName = "OilRigDeluxe_6600";
  private static Vector keys;
  private static Vector values;

  static {
    keys = new Vector();
    values = new Vector();
  }

  public static boolean storeExists() {
    String[] stores = RecordStore.listRecordStores();
    if (stores == null) {
      return false;
    }
    for (int i = 0; i < stores.length; i++) {
      if (recordStoreName.equals(stores[i])) {
        return true;
      }
    }
    return false;
  }

   /**
    * Opens the record store and loads the data
    */
  public static boolean loadStore() {
    if (!storeExists()) {
      return false;
    }

    RecordStore recordStore = null;
    try {
      recordStore = RecordStore.openRecordStore(recordStoreName, true);
      int records = recordStore.getNumRecords();
      // Record IDs start at 1 and are read in pairs; an odd trailing record is not read.
      for (int i = 0; i < (records >> 1); i++) {
        putBytes(new String(recordStore.getRecord((i << 1) + 1)), recordStore.getRecord((i << 1) + 1 + 1));
      }
      recordStore.closeRecordStore();
      return true;
    }
    catch (Exception e) {
     LicenseChecker.closeStore(recordStore);
     return false;
    }
  }


  /**
   * Opens the record store and saves the data
   */
  public static void saveStore() {
    RecordStore recordStore = null;
    try {
      recordStore = RecordStore.openRecordStore(recordStoreName, true);
      int records = recordStore.getNumRecords();
      // update all existing records
      for (int i = 0; i < records / 2; i++) {
        byte[] k = ((String) keys.elementAt(i)).getBytes();
        byte[] v = (byte[]) values.elementAt(i);
        recordStore.setRecord((i << 1) + 1, k, 0, k.length);
        recordStore.setRecord((i << 1) + 1 + 1, v, 0, v.length);
      }

      // add all new map variables
      for (int i = 0; i < (keys.size() - records / 2); i++) {
        byte[] k = ((String) keys.elementAt(i + records / 2)).getBytes();
        byte[] v = (byte[]) values.elementAt(i + records / 2);
        recordStore.addRecord(k, 0, k.length);
        recordStore.addRecord(v, 0, v.length);
      }

      recordStore.closeRecordStore();
    }
    catch (Exception e) {
      LicenseChecker.closeStore(recordStore);
      System.out.println(e);
    }
  }

  // -------------------------------------------------------------------------------------
  // METHODS FOR GETTING/SETTING AND UPDATING VALUES (VARIABLES)

  public static byte[] getValue(String key) {
    // Lookups ignore case; the result is null when the key is absent.
    key = key.toLowerCase();
    for (int i = 0; i < keys.size(); i++) {
      String k = (String) keys.elementAt(i);
      if (k.equals(key)) {
        return (byte[]) values.elementAt(i);
      }
    }
    return null;
  }

  public static int getIntValue(String key) {
    byte[] value = getValue(key);
    if (value != null) {
      // read byte number 1
      int b1 = value[0];
      if (b1 < 0) {
        b1 += 256;
      }

      // read byte number 2
      int b2 = value[1];
      if (b2 < 0) {
        b2 += 256;
      }

      // read byte number 3
      int b3 = value[2];
      if (b3 < 0) {
        b3 += 256;
      }

      // read byte number 4
      int b4 = value[3];
      if (b4 < 0) {
        b4 += 256;
      }

      // read the checksum
      int crc1 = value[4];
      if (crc1 < 0) {
        crc1 += 256;
      }

      // calc & compare the crc
      int crc2 = (15 - (b1 & 0xf) + (64 - (b2 & 0xf)) + (32 - (b3 & 0xf)) + (15 - (b4 & 0xf)));
      if (crc2 != crc1) {
        System.out.println("CRC-fail in variable '" + key + "'");
        return 0;
      }

      // The bytes are big-endian, and b1 << 24 restores the sign; e.g. bytes 255,255,255,255 give
      // -1.
      return (b1 << 24) + (b2 << 16) + (b3 << 8) + b4;
    }

    return 0;
  }

  public static void putIntValue(String key, int value) {
    int b1 = value >>> 24;
    int b2 = (value >> 16) & 255;
    int b3 = (value >> 8) & 255;
    int b4 = value & 255;
    // E.g. value 1 gives bytes 0,0,0,1 and checksum 15 + 64 + 32 + 14 = 125; the sum always falls
    // between 66 and 126.
    int crc = (15 - (b1 & 0xf) + (64 - (b2 & 0xf)) + (32 - (b3 & 0xf)) + (15 - (b4 & 0xf))) & 255;
    byte[] bytes = new byte[5];
    bytes[0] = (byte) b1;
    bytes[1] = (byte) b2;
    bytes[2] = (byte) b3;
    bytes[3] = (byte) b4;
    bytes[4] = (byte) crc;
    putBytes(key, bytes);
  }

  public static void putBytes(String key, byte[] value) {
    key = key.toLowerCase();
    // An existing key has its value replaced in place; otherwise the pair is appended, so keys
    // stay unique.
    for (int i = 0; i < keys.size(); i++) {
      String k = (String) keys.elementAt(i);
      if (k.equals(key)) {
        values.setElementAt(value, i);
        return;
      }
    }
    keys.addElement(key);
    values.addElement(value);
  }

}
