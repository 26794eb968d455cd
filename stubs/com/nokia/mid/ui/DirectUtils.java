// Stand-in for the Nokia UI API's DirectUtils (no registry serves it): a DirectGraphics that
// converts 4444 and 444 pixels to ARGB and draws them with Graphics.drawRGB, inside the clip.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public final class DirectUtils {

    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
                                   int x, int y, int width, int height, int manipulation, int format) {
                // Only the part inside the clip is drawn: the host's drawRGB does not clip.
                int left = Math.max(x, g.getClipX());
                int top = Math.max(y, g.getClipY());
                int w = Math.min(x + width, g.getClipX() + g.getClipWidth()) - left;
                int h = Math.min(y + height, g.getClipY() + g.getClipHeight()) - top;
                if (w <= 0 || h <= 0) {
                    return;
                }
                int[] rgb = new int[w * h];
                for (int row = 0; row < h; row++) {
                    for (int column = 0; column < w; column++) {
                        int p = pixels[offset + (top - y + row) * scanlength + left - x + column];
                        int alpha = format == 4444 && transparency ? ((p >> 12) & 15) * 17 : 255;
                        rgb[row * w + column] = (alpha << 24) | (((p >> 8) & 15) * 17 << 16)
                                | (((p >> 4) & 15) * 17 << 8) | ((p & 15) * 17);
                    }
                }
                g.drawRGB(rgb, 0, w, left, top, w, h, transparency);
            }
        };
    }
}
