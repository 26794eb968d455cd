/*
 * A full-screen canvas shows a downloaded image under a drawn title bar, with a numbered pop-up
 * menu of commands at the bottom. onStream fills it from an image part: the part's headers
 * describe the title and up to ten commands, and its body is decoded as the image. Keys open and
 * close the menu, move the selection or pick an entry, and the chosen command goes to the listener
 * given to setCommandListener.
 */
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuCanvas extends Canvas implements StreamCallback {
	/**
	 * Kept so that activateCommand can dispatch to it.
	 */
	private CommandListener commandListener;
	/**
	 * Whether the menu is showing; commands fire only while it is.
	 */
	private boolean menuOpen;
	private Vector commands = new Vector();
	/**
	 * Highlighted entry; it is kept when the menu is closed and opened again.
	 */
	private int selectedIndex;
	private String title;
	private Image image;

	public MenuCanvas(LicenseChecker host) {
		super();
		this.setFullScreenMode(true);
	}

	// Keeps commands sorted by priority; other command types are ignored.
	public final void addCommand(Command cmd) {
		if (cmd instanceof LabeledCommand) {
			LabeledCommand lblCmd = (LabeledCommand) cmd;

			// Inserts before the first entry with a strictly higher priority, so equal priorities
			// keep arrival order: with priorities 1 and 3, a new 2 goes between them and a new 1
			// goes after the existing 1.
			for (int i = 0; i < this.commands.size(); ++i) {
				if (((LabeledCommand) this.commands.elementAt(i)).getPriority() > lblCmd.getPriority()) {
					this.commands.insertElementAt(lblCmd, i);
					return;
				}
			}

			this.commands.addElement(lblCmd);
		}
	}

	private void activateCommand(int index) {
		// Ignored unless the menu is open, a listener is set and index is in range; the menu
		// closes after dispatch.
		if (this.menuOpen && this.commandListener != null && index >= 0 && index < this.commands.size()) {
			LabeledCommand cmd = (LabeledCommand) this.commands.elementAt(index);
			this.commandListener.commandAction(cmd, this);
			this.menuOpen = false;
			super.repaint();
		}
	}

	public final void onStream(Hashtable headers, String contentType, long streamLength, InputStream stream) {
		if (contentType.startsWith("image")) {
			// Reads Text0 and Uri0 onward and stops at the first index that lacks either one, so
			// there are at most ten commands.
			for (int i = 0; i < 10; ++i) {
				String label = (String) headers.get("Text".concat(String.valueOf(i)));
				String uri = (String) headers.get("Uri".concat(String.valueOf(i)));
				if (label == null || uri == null) {
					break;
				}

				int type;
				// A type that is missing, unparsable, zero or less, or above 8 becomes 8; priority
				// defaults to 0.
				if ((type = LicenseChecker.parseInt((String) headers.get("Type".concat(String.valueOf(i))), -1)) <= 0 || type > 8) {
					type = 8;
				}

				LabeledCommand cmd = new LabeledCommand(null, type, LicenseChecker.parseInt((String) headers.get("Priority".concat(String.valueOf(i))), 0), uri, (String) headers.get("Target".concat(String.valueOf(i))), label);
				this.addCommand(cmd);
			}

			this.setTitle((String) headers.get("Title"));

			try {
				// An image that cannot be decoded is ignored and the previous image remains.
				this.image = Image.createImage(stream);
			} catch (Exception error) {
				;
			}
		}

	}

	public final void onEnd() {
	}

	public final void onBegin() {
	}

	protected final void keyPressed(int keyCode) {
		int index;
		// Keys 1-9 pick a menu entry directly while the menu is open.
		if (this.menuOpen && keyCode >= KEY_NUM1 && keyCode <= KEY_NUM9 && (index = keyCode - KEY_NUM1) >= 0 && index < this.commands.size()) {
			this.activateCommand(index);
		} else {
			// Game actions are checked before the digit switch below, so a digit key mapped to a
			// game action moves or fires instead.
			switch (super.getGameAction(keyCode)) {
			case UP:
				--this.selectedIndex;
				if (this.selectedIndex < 0) {
					this.selectedIndex = 0;
				}

				super.repaint();
				return;
			case LEFT:
			case RIGHT:
				return;
			case DOWN:
				++this.selectedIndex;
				if (this.selectedIndex >= this.commands.size()) {
					// With no commands this sets -1, which activateCommand rejects.
					this.selectedIndex = this.commands.size() - 1;
				}

				super.repaint();
				break;
			case FIRE:
				this.activateCommand(this.selectedIndex);
				break;
			default:
				switch (keyCode) {
				case KEY_NUM0:
				case KEY_NUM1:
				case KEY_NUM2:
				case KEY_NUM3:
				case KEY_NUM4:
				case KEY_NUM5:
				case KEY_NUM6:
				case KEY_NUM7:
				case KEY_NUM8:
				case KEY_NUM9:
					return;
				default:
					// Any other key that has no game action toggles the menu.
					this.menuOpen = !this.menuOpen;
					super.repaint();
					return;
				}
			}

		}
	}

	protected final void paint(Graphics g) {
		int screenWidth = super.getWidth();
		int screenHeight = super.getHeight();
		Font font = g.getFont();
		// Bar height is the font height plus 3 pixels of padding above and below.
		int barHeight = font.getHeight() + 6;
		g.setColor(0);
		g.fillRect(0, 0, screenWidth, screenHeight);
		if (this.image != null) {
			int x = (screenWidth - this.image.getWidth()) / 2;
			int y = (screenHeight - this.image.getHeight()) / 2;
			g.drawImage(this.image, x, y, Graphics.TOP | Graphics.LEFT);
		}

		if (this.title != null) {
			g.setColor(3355443);
			g.fillRect(0, 0, screenWidth, barHeight);
			int titleWidth = font.stringWidth(this.title);
			g.setColor(16777215);
			g.drawString(this.title, (screenWidth - titleWidth) / 2, 3, Graphics.TOP | Graphics.LEFT);
		}

		if (this.menuOpen) {
			int maxWidth = 0;
			int itemHeight = font.getHeight() + 6;

			for (int i = 0; i < this.commands.size(); ++i) {
				LabeledCommand cmd = (LabeledCommand) this.commands.elementAt(i);
				String cmdLabel = String.valueOf(i + 1) + ".  " + cmd.getLabel();
				int labelWidth;
				if ((labelWidth = font.stringWidth(cmdLabel)) > maxWidth) {
					maxWidth = labelWidth;
				}
			}

			// The menu stacks up from the bottom edge; for example, 3 entries 20 pixels high on a
			// 320-pixel screen start at y 260.
			int currentY = screenHeight - this.commands.size() * itemHeight;

			for (int i = 0; i < this.commands.size(); ++i) {
				LabeledCommand cmd = (LabeledCommand) this.commands.elementAt(i);
				String cmdLabel = String.valueOf(i + 1) + ".  " + cmd.getLabel();
				if (this.selectedIndex == i) {
					g.setColor(14540253);
				} else {
					g.setColor(16777215);
				}

				// All entries share one width: the widest numbered label plus 10.
				g.fillRect(0, currentY, maxWidth + 10, itemHeight);
				if (this.selectedIndex == i) {
					g.setColor(16711680);
				} else {
					g.setColor(8947848);
				}

				g.drawRect(0, currentY, maxWidth + 10, itemHeight - 1);
				if (this.selectedIndex == i) {
					g.setColor(-16777216);
				} else {
					g.setColor(0);
				}

				g.drawString(cmdLabel, 5, currentY + 3, Graphics.TOP | Graphics.LEFT);
				currentY += itemHeight;
			}
		} else {
			// When the menu is closed, only a Menu tab is drawn at the bottom left.
			g.setColor(0);
			g.fillRect(0, screenHeight - barHeight, screenWidth, barHeight);
			int menuWidth = font.stringWidth("Menu");
			g.setColor(3355443);
			g.fillRect(0, screenHeight - barHeight, menuWidth + 10, barHeight);
			g.fillTriangle(menuWidth + 10, screenHeight - barHeight, menuWidth + 10, screenHeight, menuWidth + 30, screenHeight);
			g.setColor(16777215);
			g.drawString("Menu", 5, screenHeight - barHeight + 3, Graphics.TOP | Graphics.LEFT);
		}
	}

	public final void setCommandListener(CommandListener cmdListener) {
		super.setCommandListener(cmdListener);
		this.commandListener = cmdListener;
	}

	// The title is drawn by paint, not by the system.
	public final void setTitle(String title) {
		this.title = title;
		super.setTitle(null);
	}
}
