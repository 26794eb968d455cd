/*
 * Runs the game as a licensed start does, through the intro, start menu, play and high score
 * entry, driving screens and keys with Phone. Each test waits for the expected screen and checks
 * fields the canvases and static tables expose. The level tests move the hero straight onto tool
 * and leak points and wait for the loop to react, and the life and pause tests check what survives
 * a restart and a pause of the MIDlet.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The game's jobs behind the check, started as a licensed answer starts it. */
@RunWith(MidletRunner.class)
public class GameTest {

    @Test
    public void introShowsTheLogosThenTheAnimationUntilFire() throws Exception {
        Phone.startGame();
        IntroCanvas intro = (IntroCanvas) Phone.waitFor(IntroCanvas.class, null);
        assertTrue(intro.showingSplash && intro.splashLogo.visible);
        // About 2.5 seconds on, the splash logo has made way for the support logo.
        Thread.sleep(2500);
        assertTrue(intro.supportLogo.visible && !intro.splashLogo.visible);
        while (intro.showingSplash)
            Thread.sleep(20);
        // Left does not leave the animation, which is still scrolling; fire opens the start menu.
        intro.keyPressed(-3);
        Thread.sleep(200);
        assertSame(intro, Phone.current());
        assertTrue(intro.introLogo.y > -intro.introLogo.height * 4);
        intro.keyPressed(-5);
        // Six entries; picks 1 to 5 below are high scores, instructions, about, options and exit.
        assertEquals(6, ((StartMenu) Phone.waitFor(StartMenu.class, null)).size());
    }

    @Test
    public void startMenuShowsTablesTextsOptionsAndExits() throws Exception {
        StartMenu menu = Phone.menu();
        Phone.pick(menu, 1);
        Form table = (Form) Phone.waitFor(Form.class, "Highscore");
        assertEquals("1.  Kiloo", ((StringItem) table.get(0)).getText());
        Phone.pick(menu, 2);
        Form instructions = (Form) Phone.waitFor(Form.class, "Instructions");
        assertTrue(((StringItem) instructions.get(0)).getText().startsWith("Collect the three tools"));
        Phone.pick(menu, 3);
        Form about = (Form) Phone.waitFor(Form.class, "About");
        assertEquals("Oil Rig Deluxe\nVersion 1.0", ((StringItem) about.get(0)).getText());

        Phone.pick(menu, 4);
        List options = (List) Phone.waitFor(List.class, "Options");
        assertTrue(options.isSelected(0));
        options.setSelectedIndex(0, false);
        // A null command on the options list applies the choice and returns to the menu.
        menu.commandAction(null, options);
        Phone.waitFor(StartMenu.class, null);
        // The running game keeps sound on until the option is read back.
        assertTrue(OilRigDeluxe.soundOn);
        Phone.app.restartApp(); // the next start reads the option back from the record store
        Thread.sleep(300);
        assertFalse(OilRigDeluxe.soundOn);

        Phone.pick(menu, 5);
        assertTrue(Phone.ended());
    }

    @Test
    public void collectingTheToolsAndRepairingTheLeakStartsTheNextLevel() throws Exception {
        final GameCanvas game = Phone.play();
        assertEquals(0, game.levelIndex);
        int[] tools = game.map.toolPoints[0];
        for (int i = 0; i < 3; i++) {
            final GrabTool tool = game.grabTools[i];
            game.hero.posX = tools[i << 1];
            game.hero.posY = tools[(i << 1) + 1] - 32;
            Phone.until(game, new Phone.Condition() {
                public boolean holds() {
                    return !tool.isActive() && game.pendingPoints == 0;
                }
            });
        }
        // Each tool, taken straight away, pays at least 70.
        assertTrue(game.score >= 3 * 70);
        game.hero.posX = game.leakX;
        game.hero.posY = game.leakY;
        Phone.until(game, new Phone.Condition() {
            public boolean holds() {
                // The first tool active again shows that restartLevel(false) has built the next
                // level.
                return game.levelIndex == 1 && game.grabTools[0].isActive();
            }
        });
        assertEquals(1, game.caughtCount);
    }

    @Test
    public void threeLostLivesEndTheGameAndReturnToTheMenu() throws Exception {
        final GameCanvas game = Phone.play();
        game.hero.posX = game.map.toolPoints[0][0];
        game.hero.posY = game.map.toolPoints[0][1] - 32;
        Phone.until(game, new Phone.Condition() {
            public boolean holds() {
                return !game.grabTools[0].isActive();
            }
        });
        // Two of three lives are lost; each retry restarts the level keeping the collected tools.
        for (int life = 0; life < 2; life++) {
            final Enemy enemy = game.enemies[0];
            enemy.posX = game.hero.posX;
            enemy.posY = game.hero.posY;
            Phone.until(game, new Phone.Condition() {
                public boolean holds() {
                    return game.hero.isFalling();
                }
            });
            Phone.until(game, new Phone.Condition() {
                public boolean holds() {
                    return !game.hero.isFalling();
                }
            });
            assertEquals(330, game.hero.posX); // back at the level's start
            assertFalse(game.grabTools[0].isActive()); // what was collected stays collected
        }
        // The third hit ends the game, stops the loop and returns to the start menu.
        game.enemies[0].posX = game.hero.posX;
        game.enemies[0].posY = game.hero.posY;
        game.setPaused(false);
        assertTrue(Phone.waitFor(StartMenu.class, null) != null);
        assertFalse(game.running);
    }

    @Test
    public void rightSoftKeyPausesAndResumes() throws Exception {
        GameCanvas game = Phone.play();
        game.setPaused(false);
        // -7 is a right soft key, toggling the pause; the left press that follows is ignored.
        game.keyPressed(-7);
        int x = game.hero.posX;
        game.keyPressed(-3);
        Thread.sleep(300);
        assertEquals(x, game.hero.posX);
        game.keyPressed(-7);
        game.keyPressed(-3);
        Thread.sleep(300);
        assertTrue(game.hero.posX < x);
        // After a pause and a start of the MIDlet, the game canvas is shown again.
        Phone.app.pauseApp(); // the phone pauses the MIDlet and resumes it
        Phone.app.startApp();
        Thread.sleep(200);
        assertSame(game, Phone.current());
    }

    @Test
    public void aQualifyingScoreIsNamedSortedSavedAndShown() throws Exception {
        GameCanvas game = Phone.play();
        // 550 ranks fifth; stopping the loop sends the game to the name form, whose second item is
        // the name field.
        game.setScore(550);
        game.running = false;
        game.setPaused(false);
        Form form = (Form) Phone.waitFor(Form.class, "Highscore");
        ((TextField) form.get(1)).setString("Tester");
        Phone.app.commandAction(null, form);
        StartMenu menu = (StartMenu) Phone.waitFor(StartMenu.class, null);
        assertEquals("550", HighScoreTable.highScoreValues[4]);
        // Lower scores shift down one place, so 400 moves to index 6.
        assertEquals("400", HighScoreTable.highScoreValues[6]);
        Phone.pick(menu, 1);
        assertEquals("5.  Tester", ((StringItem) ((Form) Phone.waitFor(Form.class, "Highscore")).get(8)).getText());
        // Blanking the name in memory and building the table again shows it is read back from the
        // store.
        HighScoreTable.highScoreNames[4] = "";
        new HighScoreTable(); // as the next start reads the table
        assertEquals("Tester", HighScoreTable.highScoreNames[4]);
    }
}
