/*
 * Shows a full-screen, scrollable menu of LabeledCommand entries and passes the chosen one to the
 * LicenseChecker. Colours and layout flags come from MIDlet properties, with built-in defaults.
 * Each paint draws, from the top, a fixed title bar, an optional greeting, an optional logo, and
 * then the menu rows. The title bar and rows are drawn once into off-screen images, which are
 * cached until the canvas width changes. Only the selected row is drawn again on top, in the
 * selection colours. Key presses change selectedIndex and scrollOffset and then repaint.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class PortalMenu extends Canvas {

    private final LabeledCommand[] menuItems;
    private final Image logoImage;
    private final Font menuFont;
    /**
     * Used for the greeting line; its height is also counted in isItemVisible.
     */
    private final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private final int fontHeight;
    private final int bgColor;
    private final int fontColor;
    private final int selectFontColor;
    private final int selectBgColor;
    private final int selectBorderColor;
    private final int titleBorderColor;
    private final int titleBgColor;
    private final int titleFontColor;
    private final boolean showUser;
    private final boolean centerLogo;
    private final LicenseChecker controller;
    /**
     * Index into menuItems of the highlighted row; it only moves to rows that isItemVisible
     * accepts.
     */
    private int selectedIndex;
    /**
     * Vertical shift applied to everything below the title; it is zero or negative, and it is
     * clamped at 0 when scrolling up.
     */
    private int scrollOffset;
    private Image iconImage;
    /**
     * Height of the icon strip, which is also the side of each square icon; it stays 0 when no
     * icon image loaded.
     */
    private int iconSize;
    private Image titleImage;
    private Image menuImage;
    private final int itemHeight;

    /**
     * Returns null on any failure, and every caller checks for null before drawing.
     */
    private static Image loadImage(String s) {
        try {
            return Image.createImage(s);
        } catch (Exception exception) {
            return null;
        }
    }

    public PortalMenu(LicenseChecker licenseChecker, LabeledCommand items[]) {
        setTitle(AppStrings.menuTitle);
        setFullScreenMode(true);
        MIDlet midlet = licenseChecker.getMidlet();
        controller = licenseChecker;
        menuItems = items;
        menuFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
        fontHeight = menuFont.getHeight();
        titleBgColor = LicenseChecker.parseInt(midlet.getAppProperty("MenuTitleBackgroundColor"), 0x282828);
        titleBorderColor = LicenseChecker.parseInt(midlet.getAppProperty("MenuTitleBorderColor"), 0x3b3b3b);
        titleFontColor = LicenseChecker.parseInt(midlet.getAppProperty("MenuTitleFontColor"), 0xff9905);
        bgColor = LicenseChecker.parseInt(midlet.getAppProperty("MenuBackgroundColor"), 0x000000);
        fontColor = LicenseChecker.parseInt(midlet.getAppProperty("MenuFontColor"), 0x499bd5);
        selectFontColor = LicenseChecker.parseInt(midlet.getAppProperty("MenuSelectFontColor"), 0x499bd5);
        selectBgColor = LicenseChecker.parseInt(midlet.getAppProperty("MenuSelectBackgroundColor"), 0x0e283a);
        selectBorderColor = LicenseChecker.parseInt(midlet.getAppProperty("MenuSelectBorderColor"), 0x323232);
        showUser = LicenseChecker.parseBoolean(midlet.getAppProperty("MenuShowUser"), true);
        centerLogo = LicenseChecker.parseBoolean(midlet.getAppProperty("MenuCenterLogo"), true);
        logoImage = PortalMenu.loadImage("/hovr/hovr.png");
        iconImage = PortalMenu.loadImage("/hovr/icon.png");
        if (iconImage != null) {
            iconSize = iconImage.getHeight();
        }
        // Row height is the larger of font and icon height plus 2 px above and below, e.g. font 22
        // and icon 16 give 26.
        itemHeight = ((fontHeight > iconSize) ? fontHeight : iconSize) + 2 + 2;
    }

    // The icon image is a horizontal strip of square icons; draws the one at iconIndex.
    private void drawIcon(Graphics g, int iconIndex, int x, int y) {
        // With no icon image nothing is drawn, though the label still sits at 10 + iconSize.
        if (iconImage != null) {
            int clipX = g.getClipX();
            int clipY = g.getClipY();
            int clipWidth = g.getClipWidth();
            int clipHeight = g.getClipHeight();
            // The clip is narrowed to one cell, so the strip shifted left by iconIndex * iconSize
            // shows only that icon; e.g. index 2 at size 16 draws from x - 32. The old clip is
            // restored so later drawing is not cut.
            g.setClip(x, y, iconSize, iconSize);
            g.drawImage(iconImage, x - iconIndex * iconSize, y, Graphics.TOP | Graphics.LEFT);
            g.setClip(clipX, clipY, clipWidth, clipHeight);
        }
    }

    private Image getMenuImage() {
        int width = getWidth();
        // Rebuilt only when missing or when the width has changed; the image holds every row,
        // menuItems.length * itemHeight tall.
        if (menuImage == null || menuImage.getWidth() != width) {
            menuImage = Image.createImage(width, menuItems.length * itemHeight);
            Graphics g = menuImage.getGraphics();
            g.setFont(menuFont);
            for (int i = 0; i < menuItems.length; i++)
                drawMenuItem(menuItems[i], g, width, i, 0, bgColor, bgColor, fontColor);

        }
        return menuImage;
    }

    private void drawMenuItem(LabeledCommand item, Graphics g, int width, int index, int y, int bgColor, int borderColor, int fontColor) {
        y += itemHeight * index;
        g.setColor(bgColor);
        g.fillRect(0, y, width, itemHeight);
        g.setColor(borderColor);
        g.drawRect(0, y, width, itemHeight);
        String alt = item.getAlt();
        // The alt tag picks the cell in the icon strip, and any other tag uses cell 3. Cell 0 is
        // used only by the title bar.
        int icon = "cmd:start".equals(alt) ? 1
                : "cmd:login".equals(alt) ? 2
                : "cmd:exit".equals(alt) ? 6
                : "cmd:help".equals(alt) ? 4
                : "cmd:community".equals(alt) ? 5 : 3;
        // The icon and the label are each centred vertically in the row.
        drawIcon(g, icon, 5, y + (itemHeight - iconSize) / 2);
        g.setColor(fontColor);
        g.drawString(item.getLabel(), 10 + iconSize, y + (itemHeight - menuFont.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
    }

    private Image getTitleImage() {
        // With no title set, no bar is drawn and the menu starts at the top.
        if (getTitle() == null)
            return null;
        int width = getWidth();
        if (titleImage == null || titleImage.getWidth() != width) {
            // The bar is as tall as the larger of icon and font, plus 3 px of padding on each
            // side.
            int titleHeight = ((iconSize > menuFont.getHeight()) ? iconSize : menuFont.getHeight()) + 3 + 3;
            titleImage = Image.createImage(width, titleHeight);
            Graphics g = titleImage.getGraphics();
            g.setColor(titleBgColor);
            g.fillRect(0, 0, width, titleHeight);
            g.setColor(titleBorderColor);
            g.drawLine(0, titleHeight - 1, width, titleHeight - 1);
            drawIcon(g, 0, 4, 3);
            g.setFont(menuFont);
            g.setColor(titleFontColor);
            g.drawString(getTitle(), 8 + iconSize, (titleHeight - menuFont.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
        }
        return titleImage;
    }

    protected final void paint(Graphics g) {
        int width = getWidth();
        int height = getHeight();
        Image image = null;
        int y = 0;
        g.setColor(bgColor);
        g.fillRect(0, 0, getWidth(), getHeight());
        // The title is drawn before the translate, so it stays fixed. The clip then keeps scrolled
        // content out of the bar area.
        if ((image = getTitleImage()) != null) {
            g.drawImage(image, 0, 0, Graphics.TOP | Graphics.LEFT);
            y += image.getHeight();
            g.setClip(0, image.getHeight(), width, getHeight() - image.getHeight());
        }
        g.translate(0, scrollOffset);
        if (showUser) {
            String[] toc = AdCacheManager.readTocStrings();
            // A user name is shown only when exactly three stored strings come back, and the first
            // of them is taken as the name.
            String userName = (toc != null && toc.length == 3) ? toc[0] : null;
            g.setColor(fontColor);
            g.setFont(smallFont);
            String greeting = "Unregistered";
            if (userName != null) {
                greeting = "Welcome " + userName;
            }
            // The greeting is right-aligned with a 5 px margin.
            g.drawString(greeting, width - smallFont.stringWidth(greeting) - 5, y, Graphics.TOP | Graphics.LEFT);
            y += smallFont.getHeight();
        }
        if (logoImage != null) {
            g.drawImage(logoImage, centerLogo ? ((width - logoImage.getWidth()) / 2) : 5, y, Graphics.TOP | Graphics.LEFT);
            y += logoImage.getHeight();
        }
        if ((image = getMenuImage()) != null) {
            g.drawImage(image, 0, y, Graphics.TOP | Graphics.LEFT);
            g.setFont(menuFont);
            // The selected row is redrawn over the cached image at the same offset, using the
            // selection colours.
            drawMenuItem(menuItems[selectedIndex], g, width, selectedIndex, y, selectBgColor, selectBorderColor, selectFontColor);
        }
    }

    protected final void keyPressed(int keyCode) {
        // Game actions are tried first; the keypad keys 2, 8 and 5 are handled only when the key
        // maps to none of these actions.
        switch (getGameAction(keyCode)) {
            case LEFT:
            case UP:
                moveUp();
                return;

            case DOWN:
            case RIGHT:
                moveDown();
                return;

            case FIRE:
                openSelected();
                return;
        }
        switch (keyCode) {
            case KEY_NUM2:
                moveUp();
                break;

            case KEY_NUM8:
                moveDown();
                break;

            case KEY_NUM5:
                openSelected();
                break;
        }
    }

    private final void openSelected() {
        LabeledCommand item = menuItems[selectedIndex];
        // Passes the highlighted entry to the controller, which decides what the command does.
        if (menuItems != null) {
            controller.commandSelected(item);
        }
    }

    private final void moveDown() {
        // At the last row nothing changes and no repaint happens. If the next row would be hidden,
        // the view scrolls one row instead and the selection stays, so a later press moves it.
        if (selectedIndex + 1 < menuItems.length) {
            if (isItemVisible(selectedIndex + 1)) {
                selectedIndex++;
            } else {
                scrollOffset -= itemHeight;
            }
            repaint();
        }
    }

    private final void moveUp() {
        // If the previous row is hidden, or the first row is already selected, the view scrolls
        // back one row instead, never past offset 0.
        if (selectedIndex - 1 >= 0) {
            if (isItemVisible(selectedIndex - 1)) {
                selectedIndex--;
            } else {
                scrollOffset += itemHeight;
                if (scrollOffset > 0) {
                    scrollOffset = 0;
                }
            }
        } else {
            scrollOffset += itemHeight;
            if (scrollOffset > 0) {
                scrollOffset = 0;
            }
        }
        repaint();
    }

    private boolean isItemVisible(int index) {
        // Finds the row's top on screen from the scroll offset, the greeting height, the title bar
        // and the logo. The greeting height is counted even when showUser is false.
        int y = scrollOffset + smallFont.getHeight();
        Image image;
        if ((image = getTitleImage()) != null) {
            y += image.getHeight();
        }
        if (logoImage != null) {
            y += logoImage.getHeight();
        }
        y += index * itemHeight;
        // A row whose top is within one row height of the screen top counts as hidden.
        if (y < itemHeight) {
            return false;
        }
        // A row also counts as hidden when two row heights from its top pass the bottom edge; e.g.
        // with screen height 208 and rows of 26, a top at 170 gives 222, so it is hidden.
        if (y + (itemHeight << 1) > getHeight()) {
            return false;
        }
        return true;
    }

    protected final void showNotify() {
        // Full-screen mode is asked for again each time the canvas is shown.
        setFullScreenMode(true);
    }

}
