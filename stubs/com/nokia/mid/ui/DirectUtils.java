// Stand-in for the Nokia UI API's DirectUtils (no registry serves it): a DirectGraphics that
// converts 4444 and 444 pixels to ARGB and draws them with Graphics.drawRGB.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public final class DirectUtils {

    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
                                   int x, int y, int width, int height, int manipulation, int format) {
                int[] rgb = new int[width * height];
                for (int row = 0; row < height; row++) {
                    for (int column = 0; column < width; column++) {
                        int p = pixels[offset + row * scanlength + column];
                        int alpha = format == 4444 && transparency ? ((p >> 12) & 15) * 17 : 255;
                        rgb[row * width + column] = (alpha << 24) | (((p >> 8) & 15) * 17 << 16)
                                | (((p >> 4) & 15) * 17 << 8) | ((p & 15) * 17);
                    }
                }
                g.drawRGB(rgb, 0, width, x, y, width, height, transparency);
            }
        };
    }
}
