import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.List;

/** What a test sees of the phone: the started MIDlet and its screen. */
public class Phone {

    /**
     * Set by MidletRunner.main through reflection before the test method runs.
     */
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

    /** Presses the screen's command with that label, as its soft key does. */
    public static void press(Displayable screen, String label) throws Exception {
        // These methods are not public, so they are called by reflection.
        Vector commands = (Vector) call(Displayable.class, screen, "getCommands");
        for (int i = 0; i < commands.size(); i++) {
            Command command = (Command) commands.elementAt(i);
            if (command.getLabel().equals(label)) {
                ((CommandListener) call(Displayable.class, screen, "getCommandListener")).commandAction(command, screen);
                return;
            }
        }
        throw new AssertionError("no command " + label + " on " + screen);
    }

    /** Selects an item of a form, as its default command does. */
    public static void select(Item item) throws Exception {
        Field command = Item.class.getDeclaredField("defaultCommand");
        command.setAccessible(true);
        ((ItemCommandListener) call(Item.class, item, "getItemCommandListener")).commandAction((Command) command.get(item), item);
    }

    private static Object call(Class<?> type, Object target, String method) throws Exception {
        // getDeclaredMethod finds only methods declared on that exact class, not inherited ones.
        // That is why the declaring class is passed in rather than target.getClass().
        Method hidden = type.getDeclaredMethod(method);
        hidden.setAccessible(true);
        return hidden.invoke(target);
    }

    /** Waits up to ten seconds for a screen of the given class (and title, when not null). */
    public static Displayable waitFor(Class<?> screen, String title) throws InterruptedException {
        // The screen is polled every 20 ms until ten seconds have passed.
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
        // The license check has to show its refusal before restartApp() starts the game.
        waitFor(LicenseChecker.class, AppStrings.errorTitle);
        app.restartApp();
    }

    /** Starts the game behind the check and leaves the intro. */
    public static StartMenu menu() throws InterruptedException {
        startGame();
        IntroCanvas intro = (IntroCanvas) waitFor(IntroCanvas.class, null);
        // The splash phase is waited out so the fire key reaches the animation, as in the intro
        // test.
        while (intro.showingSplash)
            Thread.sleep(20);
        intro.keyPressed(-5);
        return (StartMenu) waitFor(StartMenu.class, null);
    }

    /** Picks an entry of the start menu. */
    public static void pick(StartMenu menu, int index) {
        // The entry is selected first, then SELECT_COMMAND is delivered, as the list does for the
        // select key.
        menu.setSelectedIndex(index, true);
        menu.commandAction(List.SELECT_COMMAND, menu);
    }

    /** A new game, paused once its first level is set. */
    public static GameCanvas play() throws InterruptedException {
        StartMenu menu = menu();
        long end = System.currentTimeMillis() + 10000;
        // The pick is repeated every 200 ms for up to ten seconds, until the game canvas is shown.
        while (!(current() instanceof GameCanvas) && System.currentTimeMillis() < end) {
            pick(menu, 0); // a pick before the game thread waits for it is lost
            Thread.sleep(200);
        }
        GameCanvas game = (GameCanvas) waitFor(GameCanvas.class, null);
        // Pausing before the loop is running could be overridden when the loop starts.
        while (!game.running)
            Thread.sleep(10);
        game.setPaused(true);
        // The 100 ms lets the loop notice the pause before the test moves things.
        Thread.sleep(100);
        return game;
    }

    /** A paused game on the given level, the hero at its start. */
    public static GameCanvas level(int index) throws InterruptedException {
        GameCanvas game = play();
        // restartLevel(false) puts the hero at the start of the level just set.
        game.levelIndex = index;
        game.restartLevel(false);
        return game;
    }

    /** Steps the hero frame by frame while the game loop is paused. */
    public static void step(GameCanvas game, int frames) {
        // Only the hero is updated, not the rest of the game.
        for (int i = 0; i < frames; i++)
            game.hero.update();
    }

    /** Runs the game loop until the condition holds, up to ten seconds. */
    public static void until(GameCanvas game, Condition condition) throws InterruptedException {
        // The loop runs only while the test waits.
        game.setPaused(false);
        long end = System.currentTimeMillis() + 10000;
        while (!condition.holds() && System.currentTimeMillis() < end)
            Thread.sleep(10);
        // The game is paused again before the final check, so the state being checked stays
        // frozen.
        game.setPaused(true);
        // The condition is checked again because the loop may have moved on before the pause took
        // effect.
        if (!condition.holds())
            throw new AssertionError("the game never reached that state");
    }

    public interface Condition {
        boolean holds();
    }
}
