/*
 * Tests single game rules on a real canvas, stepping frames through Phone so only the hero's moves
 * decide the outcome. Key codes as used here: -1 up, -2 down, -3 left, -4 right, -5 punch. The
 * positions rest on level 0's layout: a full floor on row 10 (hero y 128) and a short floor on row
 * 14 (hero y 192). The last test checks the high score table and its saved store.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The rules the game's jobs rest on, stepped frame by frame where the hero alone decides. */
@RunWith(MidletRunner.class)
public class GameRulesTest {

    @Test
    public void walkingStopsWhereTheGroundEndsAndAtTheMapsEdge() throws Exception {
        GameCanvas game = Phone.level(0);
        Hero hero = game.hero;
        hero.onKeyPress(-4);
        Phone.step(game, 40);
        // Walking right from the start floor ends at x 352.
        assertEquals(352, hero.posX); // the right edge of the full floor on row 10
        hero.posX = 304; // the short floor on row 14, columns 18 to 22
        hero.posY = 192;
        Phone.step(game, 40);
        // 348 and 276 are also the enemies' bounds for columns 18 to 22 in GameCanvas: x + 20 must
        // stay within pixel 367 and x + 11 at or above 288.
        assertEquals(348, hero.posX);
        hero.onKeyPress(-3);
        Phone.step(game, 60);
        assertEquals(276, hero.posX);
    }

    @Test
    public void laddersJoinFloorsAndTheBottomRowHasNoneBelow() throws Exception {
        GameCanvas game = Phone.level(0);
        Hero hero = game.hero;
        hero.posX = 100; // no ladder here
        hero.onKeyPress(-1);
        Phone.step(game, 10);
        // 128 is 10 * 16 - 32, the hero standing on row 10; without a ladder, up leaves y
        // unchanged.
        assertEquals(128, hero.posY);
        hero.posX = 16; // the ladder in column 2 from row 3 down to row 10
        hero.onKeyPress(-1);
        Phone.step(game, 80);
        // 16 is 3 * 16 - 32, the top of the ladder on row 3.
        assertEquals(16, hero.posY);
        hero.onKeyPress(-2);
        Phone.step(game, 80);
        assertEquals(128, hero.posY);

        game.levelIndex = 1;
        game.restartLevel(false);
        hero.posX = 100;
        // 272 puts the hero on row 19, the bottom row, where down has nothing to move to.
        hero.posY = 19 * 16 - 32;
        hero.onKeyPress(-2);
        Phone.step(game, 10);
        assertEquals(19 * 16 - 32, hero.posY);
    }

    @Test
    public void aPunchFellsTheEnemyOnTheSideFacedAndNotTheOther() throws Exception {
        // In level 1 the first enemy is pool type 0 and the second type 1.
        GameCanvas game = Phone.level(1);
        Hero hero = game.hero;
        Enemy monster = game.enemies[0];
        Enemy pirate = game.enemies[1];
        hero.onKeyPress(-3);
        // Pressing and releasing left turns the hero to face left.
        hero.onKeyRelease(-3);
        monster.posX = hero.posX - 24;
        monster.posY = hero.posY;
        int score = game.score;
        hero.onKeyPress(-5);
        Phone.step(game, 1);
        assertTrue(monster.state == 3 || monster.state == 4);
        // One frame rolls at most two pending points, so this checks only that the punch paid.
        assertEquals(score + 2, game.score);
        assertFalse(hero.isFalling());

        Phone.step(game, 3);
        pirate.posX = hero.posX + 24;
        pirate.posY = hero.posY;
        hero.onKeyPress(-4);
        hero.onKeyRelease(-4);
        hero.onKeyPress(-5);
        Phone.step(game, 1);
        assertTrue(pirate.state == 3 || pirate.state == 4);
        assertEquals(score + 6, game.score);

        // Keeps the level but resets hero and enemies to their start points; with the pirate
        // behind the hero, the punch faces away and the hero falls.
        game.restartLevel(true);
        pirate.posX = hero.posX - 24;
        pirate.posY = hero.posY;
        hero.onKeyPress(-4);
        hero.onKeyRelease(-4);
        hero.onKeyPress(-5);
        Phone.step(game, 1);
        assertTrue(hero.isFalling());
    }

    @Test
    public void aBombFellsTheHeroOnlyInItsBlastThenIsSpent() throws Exception {
        final GameCanvas game = Phone.level(0);
        game.hero.posX = 304; // row 14, away from the enemy on row 10
        game.hero.posY = 192;
        final Bomb bomb = game.enemies[0].bomb;
        bomb.spawn(304, 192, true);
        // Unpausing lets the game loop run in real time while the test sleeps.
        game.setPaused(false);
        Thread.sleep(1000);
        // After one second the bomb is still in its first four frames and the hero stands, so only
        // the later frames are the blast.
        assertTrue(bomb.sprite.frameIndex < 4);
        assertFalse(game.hero.isFalling());
        Phone.until(game, new Phone.Condition() {
            public boolean holds() {
                return game.hero.isFalling();
            }
        });
        assertTrue(bomb.sprite.frameIndex >= 4);
        Phone.until(game, new Phone.Condition() {
            public boolean holds() {
                return bomb.state == 0;
            }
        });
        assertFalse(bomb.sprite.visible);
    }

    @Test
    public void enemiesTurnWhereTheirGroundEnds() throws Exception {
        final GameCanvas game = Phone.level(0);
        final Enemy enemy = game.enemies[0];
        // Starts on the short floor, where GameCanvas' probes turn it at x 348 and at x 276.
        enemy.posX = 330;
        enemy.posY = 192; // the short floor on row 14
        enemy.state = 0;
        Phone.until(game, new Phone.Condition() {
            public boolean holds() {
                return enemy.state == 1;
            }
        });
        assertTrue(enemy.posX <= 348);
        Phone.until(game, new Phone.Condition() {
            public boolean holds() {
                return enemy.state == 0;
            }
        });
        assertTrue(enemy.posX >= 276);
    }

    @Test
    public void aToolsBonusIsItsSecondsLeftAndAtLeastTen() throws Exception {
        GameCanvas game = Phone.level(0);
        int[] tools = game.map.toolPoints[0];
        // A start far in the past leaves no seconds, so the first tool pays the minimum of 10.
        game.grabTools[0].startOffset = -100000;
        game.hero.posX = tools[0];
        game.hero.posY = tools[1] - 32;
        Phone.step(game, 1);
        assertEquals(10, game.pendingPoints);
        game.hero.posX = tools[2];
        game.hero.posY = tools[3] - 32;
        Phone.step(game, 1);
        assertTrue(game.pendingPoints >= 10 + 79);
        // The collected tool stops being active at once.
        assertFalse(game.grabTools[1].isActive());
    }

    @Test
    public void theTenthLevelIsFollowedByTheFirst() throws Exception {
        // After level 9 the level index wraps to 0 and the hero respawns at level 0's start x of
        // 330.
        final GameCanvas game = Phone.level(9);
        game.levelDone = true;
        Phone.until(game, new Phone.Condition() {
            public boolean holds() {
                return game.levelIndex == 0 && game.hero.posX == 330;
            }
        });
    }

    @Test
    public void highScoresQualifyFromTheLowestAndStaySorted() throws Exception {
        Phone.startGame();
        // 100 is the lowest entry's score, so 99 does not qualify and 100 does.
        assertFalse(HighScoreTable.qualifiesForHighScore(99));
        assertTrue(HighScoreTable.qualifiesForHighScore(100));
        HighScoreTable.addScore("Low", 150); // takes the lowest place
        assertEquals("Low", HighScoreTable.highScoreNames[8]);
        assertEquals("200", HighScoreTable.highScoreValues[7]);
        HighScoreTable.addScore("Top", 1000);
        assertEquals("Top", HighScoreTable.highScoreNames[0]);
        assertEquals("900", HighScoreTable.highScoreValues[1]);
        assertEquals("Eddie", HighScoreTable.highScoreNames[8]);
        RecordStoreHelper.putIntValue("Extra", 7); // a key the saved store does not hold yet
        RecordStoreHelper.saveStore();
        RecordStore store = RecordStore.openRecordStore("OilRigDeluxe_6600", false);
        // The new key is saved lowercased, in record 39.
        assertEquals("extra", new String(store.getRecord(39)));
        store.closeRecordStore();
    }
}
