/*
 * Drives the menus through scene changes and through menu actions sent straight to a scene's child
 * entities, then reads the game's statics. The cases are hidden rows, the back history, name entry
 * with high scores and the upgrade shop. Each test puts back the flags it changes, since all tests
 * share the game state.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The rules under the menus. */
public class MenuTest {
    @Before
    public void startPhone() throws Exception {
        // Runs the first start only if scene 0 has not been built yet.
        Phone.boot();
    }

    @Test
    public void aHiddenRowMovesTheRowsBelowItOnceAndBackOnce() {
        GameMain.levelUnlocked[1] = false;
        GameMain.savedStage[GameMain.levelIndex] = 0;
        Entity list = GameMain.scenes[0].children[1];
        GameMain.showScene(0, false);
        int hiddenY = list.children[2].y;
        GameMain.showScene(0, false);
        assertEquals("hiding twice moves once", hiddenY, list.children[2].y);
        // Bit 4 of a row's params[0] marks it hidden; the rows below it shift by the list's
        // values[1].
        assertTrue((list.children[1].params[0] & 4) != 0);
        GameMain.levelUnlocked[1] = true;
        GameMain.showScene(0, false);
        assertEquals(hiddenY + list.values[1], list.children[2].y);
        assertEquals(0, list.children[1].params[0] & 4);
        GameMain.levelUnlocked[1] = false;
    }

    @Test
    public void goBackWalksTheLastFiveScenesInARing() {
        GameMain.showScene(0, false);
        // From scene 6, going back gives 14, 13, 4, 3, 2 and then 14 again: only five entries are
        // kept, and the walk wraps round.
        int[] visited = {2, 3, 4, 13, 14, 6};
        for (int i = 0; i < visited.length; i++) {
            GameMain.showScene(visited[i], false);
        }
        int[] back = {14, 13, 4, 3, 2, 14};
        for (int i = 0; i < back.length; i++) {
            GameMain.goBack();
            assertEquals(back[i], GameMain.currentScene);
        }
        // Scene 5 entered from scene 9 counts as coming after the pause; entered from scene 13 it
        // does not.
        GameMain.showScene(9, false);
        GameMain.showScene(5, false);
        assertTrue(GameMain.previousSceneIsPause(0));
        GameMain.showScene(13, false);
        GameMain.showScene(5, false);
        assertFalse(GameMain.previousSceneIsPause(0));
    }

    @Test
    public void aNameIsEnteredAndTheScoreGoesAboveTheOthers() throws Exception {
        GameMain.levelIndex = 2;
        GameMain.showScene(10, false);
        GameMain.showScene(8, false);
        Entity entry = GameMain.scenes[8].children[1];
        entry.cursor = 0;
        GameMain.name[0] = 0;
        GameMain.name[1] = 0;
        // From an unused place, two of action 0 give 'B', action 3 moves on one place and action 1
        // steps down.
        entry.onMenuAction(0, 8);
        entry.onMenuAction(0, 8);
        entry.onMenuAction(3, 8);
        entry.onMenuAction(1, 8);
        entry.onMenuAction(1, 8);
        assertEquals('B', GameMain.name[0]);
        assertEquals("down from an unused place runs Z, Y", 'Y', GameMain.name[1]);
        GameMain.score = 500;
        // Confirming stores the score of 500 under the entered name.
        entry.onMenuAction(4, 8);
        assertEquals("confirming goes back to the results", 10, GameMain.currentScene);
        assertTrue(GameMain.beatsAllScores(2, 600));
        // Scores are kept in ascending order with the best at index 4. So 600 goes last, and 500
        // moves down to index 3, its name at 2 * 5 + 3 in the flat table.
        GameMain.insertHighScore(2, 600);
        assertFalse(GameMain.beatsAllScores(2, 600));
        assertEquals(500, GameMain.highScores[2][3]);
        assertEquals(600, GameMain.highScores[2][4]);
        assertEquals('Y', GameMain.highScoreNames[2 * 5 + 3][1]);
        GameMain.showScene(14, false);
        int row = 0;
        while (GameMain.topScoreNames[row][1] != 'Y') {
            row++;
        }
        assertEquals("a name's best score per level counts once", 600, GameMain.topScores[row]);
    }

    @Test
    public void upgradesCostOneMedalMoreAtEachLevelAndStopAtThree() throws Exception {
        GameMain.showScene(6, false);
        Entity shop = GameMain.scenes[6].children[2];
        shop.onMenuAction(1, 6);
        assertEquals(1, GameMain.menuSelection);
        GameMain.upgradeLevels[1] = 0;
        GameMain.medalCount = 5;
        // Each level costs its own number in medals: 5 - 1 - 2 leaves 2, short of the 3 that level
        // 3 needs.
        shop.onMenuAction(4, 6);
        shop.onMenuAction(4, 6);
        assertEquals(2, GameMain.upgradeLevels[1]);
        assertEquals(2, GameMain.medalCount);
        shop.onMenuAction(4, 6);
        assertEquals("refused: the third level costs 3", 2, GameMain.upgradeLevels[1]);
        assertEquals(2, GameMain.optionIndex);
        GameMain.medalCount = 10;
        // 10 - 3 leaves 7; the second press at level 3 changes nothing.
        shop.onMenuAction(4, 6);
        shop.onMenuAction(4, 6);
        assertEquals(3, GameMain.upgradeLevels[1]);
        assertEquals(7, GameMain.medalCount);
        assertEquals(3, GameMain.optionIndex);
        GameMain.upgradeLevels[1] = 0;
    }
}
