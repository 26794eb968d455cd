/*
 * Draws the game's opening screens on a fixed 176x208 full-screen canvas. The screen is in one of
 * two modes: a splash mode that shows the splash logo (with a support logo kept hidden) over a
 * solid fill, and an intro mode that layers the background, backdrop, character and logo sprites.
 * Sprites come from ResourceLoader, whose intro set must already be loaded by loadSprites(0), or
 * getSprite fails. The intro sound is loaded here too.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;

public final class IntroCanvas extends FullCanvas {

    public PixelSprite splashLogo;
    public PixelSprite supportLogo;
    private PixelSprite introBg;
    public PixelSprite introBack;
    public PixelSprite introLogo;
    public PixelSprite introChar;
    public int frameCounter;
    public boolean showingSplash;
    /**
     * False until the constructor has fetched every sprite, so paint draws nothing while loading
     * is still in progress.
     */
    private boolean ready;
    public boolean soundPlaying;
    public Sound introSound;

    public IntroCanvas() {
        super();
        showingSplash = true;
        ready = false;
        introBg = ResourceLoader.getSprite("intro_bg.kspr");
        introBg.setPosition(0, 0);
        splashLogo = ResourceLoader.getSprite("splash_logo.kspr");
        // Centres the logo on the 176x208 screen, e.g. a sprite 100 wide and 40 high goes to (38,
        // 84).
        splashLogo.setPosition((176 - splashLogo.width) / 2, (208 - splashLogo.height) / 2);
        supportLogo = ResourceLoader.getSprite("support.kspr");
        supportLogo.setPosition((176 - supportLogo.width) / 2, (208 - supportLogo.height) / 2);
        splashLogo.visible = true;
        supportLogo.visible = false;
        introBack = ResourceLoader.getSprite("intro_back.kspr");
        introLogo = ResourceLoader.getSprite("intro_logo.kspr");
        introLogo.visible = true;
        introChar = ResourceLoader.getSprite("intro_char.kspr");
        introSound = ResourceLoader.loadSound("/res/intro.snd");
        ready = true;
    }

    public final void paint(Graphics g) {
        if (!ready) {
            return;
        }
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        // The clip is reset to the whole screen each time, so earlier clipping does not cut off
        // any layer.
        g.setClip(0, 0, 176, 208);
        // In splash mode nothing in the intro layers is drawn and frameCounter is left unchanged.
        if (showingSplash) {
            g.setColor(255, 135, 0);
            g.fillRect(0, 0, 176, 208);
            splashLogo.draw(dg);
            supportLogo.draw(dg);
            return;
        }
        g.setColor(0, 129, 233);
        g.fillRect(0, 0, 176, 208);
        introBg.draw(dg);
        introBack.draw(dg);
        introChar.draw(dg);
        introLogo.draw(dg);
        // Advances by 4 on each intro frame painted; splash frames do not count.
        frameCounter += 4;
    }

    public final void keyPressed(int keyCode) {
        if (OilRigDeluxe.containsKey(keyCode, OilRigDeluxe.leftSoftKeys) || OilRigDeluxe.containsKey(keyCode, OilRigDeluxe.rightSoftKeys) || OilRigDeluxe.containsKey(keyCode, OilRigDeluxe.fireKeys)) {
            // The keys only stop the sound in intro mode; on the splash they are ignored here.
            if (!showingSplash) {
                soundPlaying = false;
                introSound.stop();
            }
        }
    }
}
