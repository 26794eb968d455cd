import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

/** What a test sees of the phone: the started MIDlet and its screen. */
public class Phone {

    public static WRAPPER app;

    public static Displayable current() {
        return Display.getDisplay(app).getCurrent();
    }

    /** The MIDlet has ended when the host holds no display for it. */
    public static boolean ended() {
        try {
            Display.getDisplay(app);
            return false;
        } catch (NullPointerException e) {
            return true;
        }
    }

    /** Waits up to ten seconds for a screen of the given class (and title, when not null). */
    public static Displayable waitFor(Class<?> screen, String title) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            Displayable shown = current();
            if (screen.isInstance(shown) && (title == null || title.equals(shown.getTitle())))
                return shown;
            Thread.sleep(20);
        }
        throw new AssertionError("no " + screen.getName() + " " + title + " shown; " + current() + " is");
    }
}
