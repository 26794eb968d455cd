// Stand-in for the Nokia UI API's DirectGraphics (no registry serves it): only drawPixels,
// for the 4444 (ARGB) and 444 (RGB) pixel formats the game uses.
package com.nokia.mid.ui;

public interface DirectGraphics {

    void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
                    int x, int y, int width, int height, int manipulation, int format);
}
