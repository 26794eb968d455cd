import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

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

    /** Once the stand-in has refused the check, starts the game as a licensed answer does. */
    public static void startGame() throws InterruptedException {
        waitFor(LicenseChecker.class, AppStrings.errorTitle);
        app.restartApp();
    }

    /** Starts the game behind the check and leaves the intro. */
    public static StartMenu menu() throws InterruptedException {
        startGame();
        IntroCanvas intro = (IntroCanvas) waitFor(IntroCanvas.class, null);
        while (intro.visible)
            Thread.sleep(20);
        intro.keyPressed(-5);
        return (StartMenu) waitFor(StartMenu.class, null);
    }

    /** Picks an entry of the start menu. */
    public static void pick(StartMenu menu, int index) {
        menu.setSelectedIndex(index, true);
        menu.commandAction(List.SELECT_COMMAND, menu);
    }

    /** A new game, paused once its first level is set. */
    public static GameCanvas play() throws InterruptedException {
        StartMenu menu = menu();
        pick(menu, 0);
        GameCanvas game = (GameCanvas) waitFor(GameCanvas.class, null);
        while (!game.running)
            Thread.sleep(10);
        game.setPaused(true);
        Thread.sleep(100);
        return game;
    }

    /** Runs the game loop until the condition holds, up to ten seconds. */
    public static void until(GameCanvas game, Condition condition) throws InterruptedException {
        game.setPaused(false);
        long end = System.currentTimeMillis() + 10000;
        while (!condition.holds() && System.currentTimeMillis() < end)
            Thread.sleep(10);
        game.setPaused(true);
        if (!condition.holds())
            throw new AssertionError("the game never reached that state");
    }

    public interface Condition {
        boolean holds();
    }
}
