/*
 * Holds a rectangular image as pixel frames and draws the current frame at its position through
 * the Nokia DirectGraphics API.
 */
import com.nokia.mid.ui.DirectGraphics;

public final class PixelSprite {
    public int width;
    public int height;
    public int x;
    public int y;
    public int frameIndex;
    public int frameCount;
    public short[][] frames;
    public boolean visible;

    public PixelSprite() {
        super();
        frameIndex = 0;
        visible = true;
    }

    /**
     * Shares the source's frame arrays rather than copying them, while position and frame index
     * start fresh.
     */
    public PixelSprite(PixelSprite source) {
        super();
        frameIndex = 0;
        visible = true;
        frames = source.frames;
        frameCount = source.frameCount;
        width = source.width;
        height = source.height;
    }

    public final void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public final void draw(DirectGraphics dg) {
        if (!visible) {
            return;
        }
        // Pixels are 16-bit ARGB 4444 with alpha honoured, and the scan length equals width, so
        // each frame needs width times height entries.
        dg.drawPixels(frames[frameIndex], true, 0, width, x, y, width, height, 0, 4444);
    }
}
