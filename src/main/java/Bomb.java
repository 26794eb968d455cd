/**
 * Holds one bomb's position, state and sprite; spawn places it only while state is 0, resetting
 * the counter and sprite frame.
 */
public final class Bomb {

  public int posX = -10;
  public int posY;

  public int state;

  public boolean visible;

  public PixelSprite sprite;

  public MapRenderer level;

  public int[] frameTable = new int[] {25, 30, 35, 37, 39, 41};

  public int counter = 0;

  public Bomb() {
    sprite = ResourceLoader.getSprite("bomb.kspr");
  }

  public final void spawn(int x, int y, boolean visible) {
    if (state == 0) {
      counter = 0;
      // When x is 0 or less, state stays 0, so a later spawn can still move it.
      if (x > 0) {
        state = 1;
      }
      this.visible = visible;
      posX = x;
      posY = y;
      sprite.frameIndex = 0;
      sprite.visible = visible;
    }
  }

}
