/*
 * Loads packed sprite sets and sounds from bundled binary resources. loadSprites(index) replaces
 * the current set with sprite group 0 or 1, reading every entry from the matching data file in the
 * order its names are listed. getSprite then looks sprites up by name within that set only. Each
 * sprite holds frames of 16-bit pixels made from a per-frame palette. loadSound reads a sized byte
 * block and wraps it in a Nokia Sound.
 */
import com.nokia.mid.sound.Sound;

import java.io.InputStream;

public final class ResourceLoader {

    private static String[][] resourceNames = new String[][]{
        {
            "splash_logo.kspr",
            "support.kspr",
            "intro_back.kspr",
            "intro_char.kspr",
            "intro_logo.kspr",
            "intro_bg.kspr",},
        {
            "tiles.kspr",
            "pausemode.kspr",
            "bomb.kspr",
            "game_score_font.kspr",
            "hero.kspr",
            "hero_fall.kspr",
            "hero_fall_star.kspr",
            "leak.kspr",
            "life.kspr",
            "monster_walk.kspr",
            "pirat_walk.kspr",
            "tools.kspr",
            "pause.kspr",
            "toolsok.kspr",},};
    /**
     * The names of the loaded group, in file order; getSprite cannot work before the first
     * loadSprites call sets this.
     */
    private static String[] currentNames;
    private static boolean[] loaded;
    private static PixelSprite[] sprites;

    /**
     * Maps a signed byte to 0..255, e.g. -1 gives 255.
     */
    public static int toUnsigned(byte b) {
        if (b < 0) {
            return b + 256;
        }
        return b;
    }

    public static void loadSprites(int index) {
        // The previous set is released and a collection is requested before the new arrays are
        // allocated.
        loaded = null;
        sprites = null;
        System.gc();
        loaded = new boolean[(currentNames = resourceNames[index]).length];
        sprites = new PixelSprite[loaded.length];
        String[] paths = new String[]{
            "/res/intro.dat",
            "/res/game.dat",};
        try {
            InputStream is = "".getClass().getResourceAsStream(paths[index]);
            byte[] buffer = new byte[8];
            PixelSprite sprite = null;
            for (int i = 0; i < currentNames.length; i++) {
                int bytesRead = 0;
                do {
                    int n = is.read(buffer, bytesRead, buffer.length - bytesRead);
                    bytesRead += n;
                    if (n == -1) {
                        break;
                    }
                } while (bytesRead < buffer.length);
                // The 8-byte header holds the frame count in byte 2 and, big-endian, the width in
                // bytes 4-5 and the height in bytes 6-7. If byte 3 is not 16, nothing more is read
                // for that entry and it takes the previous sprite, which is null for the first
                // entry.
                if (toUnsigned(buffer[3]) == 16) {
                    int frameCount = toUnsigned(buffer[2]);
                    int width = (toUnsigned(buffer[4]) << 8) + toUnsigned(buffer[5]);
                    int height = (toUnsigned(buffer[6]) << 8) + toUnsigned(buffer[7]);
                    sprite = new PixelSprite();
                    sprite.frames = new short[frameCount][];
                    sprite.width = width;
                    sprite.height = height;
                    sprite.frameCount = frameCount;
                    for (int frame = 0; frame < frameCount; frame++) {
                        int palSize = toUnsigned((byte) is.read());
                        // Each frame starts with a one-byte palette size and a big-endian 16-bit
                        // transparent index, followed by three bytes per palette entry.
                        int transparentIndex = (toUnsigned((byte) is.read()) << 8) + toUnsigned((byte) is.read());
                        byte[] palette = new byte[palSize * 3];
                        int[] colors = new int[palSize];
                        int pos = 0;
                        do {
                            int n = is.read(palette, pos, palette.length - pos);
                            pos += n;
                            if (n == -1) {
                                break;
                            }
                        } while (pos < palette.length);
                        // Palette entries become 4444 colors; all but the transparent one get full alpha.
                        for (int c = 0; c < (palette.length / 3); c++) {
                            // Each channel keeps its top 4 bits; e.g. bytes 0xFF 0x80 0x10 give 15
                            // + (8 << 4) + (1 << 8) = 399 before the opaque offset is added.
                            int red = toUnsigned(palette[c * 3]) >> 4;
                            int green = toUnsigned(palette[c * 3 + 1]) >> 4;
                            int blue = toUnsigned(palette[c * 3 + 2]) >> 4;
                            if (c == transparentIndex) {
                                colors[c] = red + (green << 4) + (blue << 8);
                            } else {
                                colors[c] = red + (green << 4) + (blue << 8) + 126976;
                            }
                        }
                        sprite.frames[frame] = new short[width * height];
                        byte[] pixelData = new byte[width * height];
                        pos = 0;
                        do {
                            int n = is.read(pixelData, pos, pixelData.length - pos);
                            pos += n;
                            if (n == -1) {
                                break;
                            }
                        } while (pos < pixelData.length);
                        // Pixels are one palette index per byte, in row order, width * height
                        // bytes per frame.
                        for (int p = 0; p < pixelData.length; p++) {
                            int paletteIndex = toUnsigned(pixelData[p]);
                            sprite.frames[frame][p] = (short) colors[paletteIndex];
                        }
                    }
                }
                loaded[i] = false;
                sprites[i] = sprite;
            }
            is.close();
        } catch (Exception e) {
        }
    }

    public static PixelSprite getSprite(String name) {
        int index;
        for (index = 0; index < currentNames.length; index++) {
            if (name.equals(currentNames[index])) {
                break;
            }
        }
        // An unknown name, including one from the group not currently loaded, is printed and gives
        // null.
        if (index >= currentNames.length) {
            System.out.println(name + " not found.");
            return null;
        }
        // The first request gets the loaded sprite itself, later ones get copies.
        if (!loaded[index]) {
            loaded[index] = true;
            return sprites[index];
        }
        return new PixelSprite(sprites[index]);
    }

    /**
     * Bytes 2-3 and 4-5 of the 6-byte header are big-endian counts. The data length is their
     * product shifted right by 3, e.g. 100 and 80 give 8000 >> 3 = 1000 bytes.
     */
    public static Sound loadSound(String path) {
        try {
            InputStream is = "".getClass().getResourceAsStream(path);
            byte[] header = new byte[6];
            int bytesRead = 0;
            do {
                int n = is.read(header, bytesRead, header.length - bytesRead);
                bytesRead += n;
                if (n == -1) {
                    break;
                }
            } while (bytesRead < header.length);
            byte[] data = new byte[((toUnsigned(header[2]) << 8) + toUnsigned(header[3]))
                    * ((toUnsigned(header[4]) << 8) + toUnsigned(header[5])) >> 3];
            bytesRead = 0;
            do {
                int n = is.read(data, bytesRead, data.length - bytesRead);
                bytesRead += n;
                if (n == -1) {
                    break;
                }
            } while (bytesRead < data.length);
            is.close();
            return new Sound(data, 1);
        } catch (Exception e) {
            // On any failure the path is printed and null is returned, so the caller holds a null
            // Sound.
            System.out.println("error: " + path);
            return null;
        }
    }
}
