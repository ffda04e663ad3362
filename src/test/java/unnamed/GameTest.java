/*
 * Plays the game through a simulated phone: Phone starts and reopens the MIDlet, runs frames and
 * presses keys, while each test asserts game states, scene numbers and saved fields after a key
 * sequence. Phone.state() and GameMain.currentScene are read as plain numbers, so each expected
 * value holds only for the screens and row orders the game has now. Because the tests run in name
 * order and share one game, a failed step leaves the next test starting from another screen, and
 * its own failures may then be only a knock-on effect.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The jobs, played through the real MIDlet in order: each test goes on from where the one before
 * it left the game. This class runs before the others (surefire runs classes alphabetically).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest {
    @Test
    public void test1StartUp() throws Exception {
        Phone.start();
        assertEquals(1, Phone.state());
        // 62 frames stay within the three-second splash only as long as a frame keeps MainCanvas's
        // 50 ms, which would make 3.1 seconds.
        Phone.frames(62);
        assertEquals("a splash ends after 3 seconds", 2, Phone.state());
        Phone.press(Phone.FIRE, 3);
        // While the picker is open, GameMain.currentLevel holds its highlighted row.
        assertEquals("first run: the language picker", 5, Phone.state());
        assertEquals(0, GameMain.currentLevel);
        Phone.press(Phone.DOWN);
        // Two DOWN presses come back to row 0, so the picker offers two languages.
        Phone.press(Phone.DOWN);
        assertEquals("the picker wraps around", 0, GameMain.currentLevel);
        // UP from row 0 wraps to row 1, the last one.
        Phone.press(Phone.UP);
        assertEquals(1, GameMain.currentLevel);
        Phone.press(Phone.FIRE);
        assertEquals(6, Phone.state());
        Phone.frames(6);
        assertEquals(20, Phone.state());
        assertEquals("first run: the welcome page", 12, GameMain.currentScene);
        // With a null buffer getText makes a new one, so this check reuses nothing; text 1 of the
        // chosen language is its loading text.
        assertEquals("Chargement...", Renderer.getText(1, null).toString());
        assertNull(Phone.lastError());

        // Closing the game saves it; a new start reads the language back and skips the picker.
        Phone.reopen();
        assertEquals(6, Phone.state());
        assertEquals(1, GameMain.currentLevel);
        Phone.frames(6);
        assertEquals("a saved game starts at the title", 1, GameMain.currentScene);
        assertNull(Phone.lastError());
    }

    @Test
    public void test2Menus() throws Exception {
        // Child 1 of scene 0 is the main menu list; its rows are children, and bit 4 of a row's
        // params[0] marks it hidden.
        Entity list = GameMain.scenes[0].children[1];
        Phone.press(Phone.FIRE);
        assertEquals(0, GameMain.currentScene);
        assertTrue("no Continue on a fresh game", (list.children[1].params[0] & 4) != 0);
        // Each main-menu row opens its page, and the back soft key comes back.
        int[] pages = {7, -1, 6, 4, 13, 17, 14, 2, 3};
        for (int row = 0; row < pages.length; row++) {
            if (row == 1) {
                continue;
            }
            // At row 2 the cursor is already 2, so DOWN from row 0 stepped over the hidden
            // Continue row.
            assertEquals(row, list.cursor);
            Phone.press(Phone.FIRE);
            if (pages[row] == 17) {
                assertEquals("the info screen", 17, Phone.state());
                Phone.press(Phone.FIRE);
                assertEquals(20, Phone.state());
            } else {
                assertEquals(pages[row], GameMain.currentScene);
                Phone.press(Phone.RIGHT_SOFT);
            }
            assertEquals(0, GameMain.currentScene);
            Phone.press(Phone.DOWN);
        }
        // Row 8's page, the last one opened, leaves its text in GameMain.textBuilder.
        assertTrue("About shows the version", GameMain.textBuilder.toString().indexOf("1.0.0") > 0);

        // The main menu's cheat 3,3,1,6 switches the debug mode on and off.
        pressDigits(new int[]{3, 3, 1, 6});
        assertEquals(Boolean.TRUE, Phone.get(GameMain.class, null, "debugMenu"));
        Phone.press(Phone.FIRE);
        Phone.press(Phone.RIGHT_SOFT);
        pressDigits(new int[]{3, 3, 1, 6});
        assertEquals(Boolean.FALSE, Phone.get(GameMain.class, null, "debugMenu"));

        // The shop refuses without medals; the cheat 1,3,1,6 gives 35, and an upgrade takes one.
        Phone.press(Phone.UP, 6);
        Phone.press(Phone.FIRE);
        assertEquals(6, GameMain.currentScene);
        Phone.press(Phone.FIRE);
        // FIRE on the first upgrade with no medals changes nothing.
        assertEquals(0, GameMain.upgradeLevels[0]);
        pressDigits(new int[]{1, 3, 1, 6});
        assertEquals(35, GameMain.medalCount);
        Phone.press(Phone.FIRE);
        assertEquals(1, GameMain.upgradeLevels[0]);
        // The upgrade took one medal: 35 - 1 = 34.
        assertEquals(34, GameMain.medalCount);
        Phone.press(Phone.RIGHT_SOFT);

        // Level select: a locked level does not start; the cheat 1,1,3,3 opens them all.
        Phone.press(Phone.UP, 2);
        Phone.press(Phone.FIRE);
        assertEquals(7, GameMain.currentScene);
        Phone.press(Phone.RIGHT);
        // RIGHT moves the level cursor to level 2, which is still locked, so FIRE stays on the
        // menu (state 20) and no loading (state 9) starts.
        assertEquals(1, GameMain.scenes[7].cursor);
        Phone.press(Phone.FIRE);
        assertEquals(20, Phone.state());
        pressDigits(new int[]{1, 1, 3, 3});
        assertTrue(GameMain.levelUnlocked[7]);
        // LEFT brings the cursor back to level 1 for the later tests.
        Phone.press(Phone.LEFT);
        Phone.press(Phone.RIGHT_SOFT);

        // Options survive closing and starting again. Continue shows now that level 2 is open.
        assertEquals(0, list.children[1].params[0] & 4);
        Phone.press(Phone.DOWN, 4);
        Phone.press(Phone.FIRE);
        assertEquals(13, GameMain.currentScene);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.DOWN, 2);
        Phone.press(Phone.FIRE);
        assertFalse(GameMain.soundEnabled);
        assertFalse(GameMain.oneHandControls);
        // Reopening and letting six frames pass reloads the save, so the options and the 34 medals
        // must come back from the record.
        Phone.reopen();
        Phone.frames(6);
        assertFalse(GameMain.soundEnabled);
        assertFalse(GameMain.oneHandControls);
        assertEquals(34, GameMain.medalCount);

        // Reset asks first, then clears the progress; the options stay.
        Phone.press(Phone.FIRE);
        Phone.press(Phone.DOWN, 4);
        Phone.press(Phone.FIRE);
        assertEquals(13, GameMain.currentScene);
        Phone.press(Phone.DOWN, 2);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.UP, 2);
        // The same two rows, pressed again, switch both options back on, so the reset below can be
        // seen to keep options that are on.
        Phone.press(Phone.FIRE);
        assertTrue(GameMain.soundEnabled);
        assertTrue(GameMain.oneHandControls);
        Phone.press(Phone.DOWN, 4);
        Phone.press(Phone.FIRE);
        assertEquals(5, GameMain.currentScene);
        // The confirmation opens on No; the second try moves DOWN to Yes.
        Phone.press(Phone.FIRE);
        assertEquals("No goes back", 13, GameMain.currentScene);
        assertEquals(34, GameMain.medalCount);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals(13, GameMain.currentScene);
        assertEquals(0, GameMain.medalCount);
        assertEquals(0, GameMain.upgradeLevels[0]);
        assertFalse(GameMain.levelUnlocked[1]);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(0, GameMain.currentScene);
        assertNull(Phone.lastError());
    }

    @Test
    public void test3PlayLevelOneToTheEnd() throws Exception {
        // Level select starts level 1: loading with a tip, a key, then play.
        Phone.press(Phone.UP, 8);
        Phone.press(Phone.FIRE, 2);
        assertEquals(9, Phone.state());
        Phone.frames(5);
        // State 9 is loading; after five frames state 10 waits on the tip for a key.
        assertEquals(10, Phone.state());
        Phone.press(Phone.FIRE);
        assertEquals(11, Phone.state());
        int origin = TileMapRenderer.originY;
        Entity player = GameMain.player;
        int x = player.x;
        // Calling the canvas directly holds LEFT down for five frames, since MainCanvas queues the
        // press and the release as separate events.
        Phone.canvas.keyPressed(Phone.LEFT);
        Phone.frames(5);
        Phone.canvas.keyReleased(Phone.LEFT);
        assertTrue("the ship moves", player.x < x);
        assertTrue("the map scrolls", TileMapRenderer.originY != origin);
        // The test reads values[0] as the ship's health and values[1] as its full health; the loop
        // ends at the first hit, or after 1500 frames at most.
        for (int i = 0; i < 1500 && player.values[0] == player.values[1]; i++) {
            Phone.frames(1);
        }
        assertTrue("enemies shoot the ship down", player.values[0] < player.values[1]);
        assertTrue("shots destroy enemies", GameMain.score > 0);

        // The pause cheat 3,1,1,6 makes the ship invincible; the level then runs to its end.
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(9, GameMain.currentScene);
        pressDigits(new int[]{3, 1, 1, 6});
        Phone.press(Phone.FIRE);
        assertEquals(11, Phone.state());
        playToTheEnd();
        assertEquals("the results", 10, GameMain.currentScene);
        assertTrue(GameMain.levelUnlocked[1]);

        // A score that beats the table asks for a name, which the high scores then show.
        int score = GameMain.score;
        // Scene 8 is the name entry for a new high score; UP changes the first letter and FIRE
        // confirms it.
        Phone.press(Phone.FIRE);
        assertEquals(8, GameMain.currentScene);
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        assertEquals(10, GameMain.currentScene);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals(0, GameMain.currentScene);
        Phone.press(Phone.DOWN, 6);
        Phone.press(Phone.FIRE);
        assertEquals(14, GameMain.currentScene);
        assertEquals(score, GameMain.topScores[0]);
        assertEquals('A', GameMain.topScoreNames[0][0]);
        Phone.press(Phone.RIGHT_SOFT);
        assertNull(Phone.lastError());
    }

    @Test
    public void test4DieAndRetryFromTheCheckpoint() throws Exception {
        Phone.press(Phone.UP, 8);
        Phone.press(Phone.FIRE, 2);
        Phone.frames(5);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.LEFT_SOFT);
        pressDigits(new int[]{3, 1, 1, 6});
        Phone.press(Phone.FIRE);
        // Up to 3000 frames of waiting for the player's state 3, which the test reads as no health
        // left.
        for (int i = 0; i < 3000 && GameMain.player.state != 3; i++) {
            Phone.frames(1);
        }
        assertEquals("no health left", 3, GameMain.player.state);
        // stageIndex 1 means the ship fell after the first checkpoint, which the retry below must
        // keep.
        assertEquals(1, Phone.get(GameMain.class, null, "stageIndex"));
        Phone.press(Phone.LEFT_SOFT);
        assertEquals("game over", 11, GameMain.currentScene);
        Phone.press(Phone.FIRE);
        Phone.frames(5);
        Phone.press(Phone.FIRE);
        assertEquals(11, Phone.state());
        // retryCount counts the retries since the level started.
        assertEquals(1, GameMain.retryCount);
        assertEquals("retry starts at the checkpoint", 1, Phone.get(GameMain.class, null, "stageIndex"));
        assertTrue(GameMain.player.values[0] > 0);
    }

    @Test
    public void test5PauseResumeQuitAndContinue() throws Exception {
        Phone.frames(30);
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(20, Phone.state());
        // The stage timer counts frames of play, so an equal value after 20 paused frames shows
        // the update is stopped.
        int time = GameMain.currentStage.timer;
        Phone.frames(20);
        assertEquals("nothing moves while paused", time, GameMain.currentStage.timer);
        Phone.press(Phone.FIRE);
        assertEquals(11, Phone.state());
        Phone.frames(5);
        assertTrue(GameMain.currentStage.timer > time);

        // Quit asks first; Continue then resumes at the checkpoint.
        Phone.press(Phone.LEFT_SOFT);
        // The third pause row is Quit; on its confirmation DOWN picks Yes and returns to the main
        // menu.
        Phone.press(Phone.DOWN, 2);
        Phone.press(Phone.FIRE);
        assertEquals(5, GameMain.currentScene);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals(0, GameMain.currentScene);
        Phone.press(Phone.UP, 8);
        // Row 1 is Continue, shown now that level 2 is open.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.frames(5);
        Phone.press(Phone.FIRE);
        assertEquals(11, Phone.state());
        assertEquals(1, Phone.get(GameMain.class, null, "stageIndex"));
        assertNull(Phone.lastError());
    }

    /** Plays until the game leaves play, skipping the waits of the level's end. */
    static void playToTheEnd() throws Exception {
        // The 10000-frame cap ends the loop even when the level never finishes.
        for (int i = 0; i < 10000 && Phone.state() == 11; i++) {
            Phone.frames(1);
            // playState 1 is taken as the end-of-level waits, so FIRE, once every 20 frames, skips
            // them.
            if (GameMain.playState == 1 && i % 20 == 0) {
                Phone.press(Phone.FIRE);
            }
        }
    }

    private static void pressDigits(int[] digits) {
        for (int i = 0; i < digits.length; i++) {
            // 48 to 57 are MIDP's KEY_NUM0 to KEY_NUM9, which MainCanvas turns into InputHandler
            // bits 7 to 16.
            Phone.press(48 + digits[i]);
        }
    }
}
