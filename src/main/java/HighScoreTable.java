/**
 * Keeps nine names and score strings in static arrays, ordered from the highest score down. They
 * persist through RecordStoreHelper as two-byte character codes under ScoreName1..9 and
 * ScoreValue1..9. The constructor seeds the store with the defaults on first run, then loads it
 * back into the arrays. addScore changes only the arrays; the store changes only when saveScores
 * runs.
 */
public final class HighScoreTable {

  public static String[] highScoreNames = {"Kiloo", "Rick", "Joe", "Bill", "John", "Luke", "Bruce", "Eddie", "George"};
  public static String[] highScoreValues = {"900", "800", "700", "600", "500", "400", "300", "200", "100"};

  // -------------------------------------------------------------------------------------
  // HELPER METHODS FOR CONVERSION BETWEEN BYTE-ARRAYS AND STRING FORMAT

  private static byte[] encodeString(String string) {
    // Two bytes per character, low byte first; e.g. "9" becomes {57, 0}.
    byte[] data = new byte[string.length() << 1];
    for (int i = 0; i < string.length(); i++) {
      int c = string.charAt(i);
      data[i << 1] = (byte) c;
      data[(i << 1) + 1] = (byte) (c >> 8);
    }
    return data;
  }

  private static String decodeString(byte[] blob) {
    String string = "";
    for (int i = 0; i < blob.length; i += 2) {
      // Rebuilds each char from a low and a high byte, in the even-length layout that encodeString
      // produces.
      int v = ResourceLoader.toUnsigned(blob[i]) + (ResourceLoader.toUnsigned(blob[i + 1]) << 8);
      string += (char) v;
    }
    return string;
  }

  /**
   * Constructs a HighScoreTable object
   * Will create high score data, if non-existent
   * Will load high scores
   */
  public HighScoreTable() {
    // On first run, writes the defaults and a SoundOption of 0 before loading.
    if (!RecordStoreHelper.storeExists()) {
      for (int i = 0; i < highScoreNames.length; i++) {
        RecordStoreHelper.putBytes("ScoreName" + (i + 1), encodeString(highScoreNames[i]));
        RecordStoreHelper.putBytes("ScoreValue" + (i + 1), encodeString(highScoreValues[i]));
      }
      RecordStoreHelper.putIntValue("SoundOption", 0);
      RecordStoreHelper.saveStore();
    }

    RecordStoreHelper.loadStore();
    loadScores();
  }

  private boolean loadScores() {
    for (int i = 0; i < highScoreNames.length; i++) {
        highScoreNames[i] = decodeString(RecordStoreHelper.getValue("ScoreName" + (i + 1)));
        highScoreValues[i] = decodeString(RecordStoreHelper.getValue("ScoreValue" + (i + 1)));
    }
    return true;
  }

  public final boolean saveScores() {
    for (int i = 0; i < highScoreNames.length; i++) {
      RecordStoreHelper.putBytes("ScoreName" + (i + 1), encodeString(highScoreNames[i]));
      RecordStoreHelper.putBytes("ScoreValue" + (i + 1), encodeString(highScoreValues[i]));
    }
    RecordStoreHelper.saveStore();
    return true;
  }

  public static boolean qualifiesForHighScore(int score) {
    // A tie with the lowest entry qualifies.
    if (score >= Integer.parseInt(highScoreValues[highScoreValues.length - 1])) {
      return true;
    }
    return false;
  }

  public static void addScore(String name, int score) {
    // The new entry replaces the lowest one without comparison. The pairwise swap then sorts both
    // arrays together in descending numeric order; e.g. 650 lands between 700 and 600.
    highScoreValues[highScoreValues.length - 1] = "" + score;
    highScoreNames[highScoreValues.length - 1] = "" + name;
    for (int i = 0; i < highScoreValues.length; i++) {
      for (int j = i + 1; j < highScoreValues.length; j++) {
        if (Integer.parseInt(highScoreValues[i]) < Integer.parseInt(highScoreValues[j])) {
          String tempScore = highScoreValues[i];
          highScoreValues[i] = highScoreValues[j];
          highScoreValues[j] = tempScore;

          String tempName = highScoreNames[i];
          highScoreNames[i] = highScoreNames[j];
          highScoreNames[j] = tempName;
        }
      }
    }
  }

}
