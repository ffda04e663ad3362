/*
 * Plays real levels frame by frame to check the rules of play: tile drawing, hits and damage,
 * stage ends, combo scoring, stage messages and the end of a level. Each test starts a level with
 * Phone.playLevel and sets up a case through stage children and static fields. It then runs a
 * counted number of frames and reads the result. Positions and the ship's life are scaled by 256,
 * so 120 << 8 is 120 units.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/** The rules that play rests on: hits, stages, scores and the level's end. */
public class PlayTest {
    @Before
    public void startPhone() throws Exception {
        Phone.boot();
        // Invincibility is switched off for each test, as an earlier test may have left it on.
        Phone.set(GameMain.class, null, "invincible", Boolean.FALSE);
    }

    /** The first enemy of the stage, woken and placed in the middle of the screen. */
    private static Entity enemy() {
        // Stops at the first child of type 8 that is still in state 0, then wakes it and places it
        // at 120, 150.
        for (int i = 0;; i++) {
            Entity enemy = GameMain.currentStage.children[i];
            if (enemy.type == 8 && enemy.state == 0) {
                enemy.activate();
                enemy.params[0] = 0;
                enemy.x = 120 << 8;
                enemy.y = 150 << 8;
                return enemy;
            }
        }
    }

    @Test
    public void aFlippedOrTurnedTileFillsItsOwnCell() throws Exception {
        Phone.playLevel(0);
        Method drawTile = TileMapRenderer.class.getDeclaredMethod("drawTile", new Class[]{int.class, int.class, int.class});
        drawTile.setAccessible(true);
        // The three statics that drawTile uses are saved here and restored after the loop.
        String[] kept = {"canvas", "tileMapData", "mapSize"};
        Object[] values = new Object[3];
        for (int i = 0; i < 3; i++) {
            values[i] = Phone.get(TileMapRenderer.class, null, kept[i]);
        }
        Phone.set(TileMapRenderer.class, null, "mapSize", new Integer(1));
        // Each of the 8 transforms draws tile 0 at 40, 40 into a white image. On row 60, pixels 40
        // to 79 must be drawn, and pixels 39 and 80 must be left white (-1).
        for (int transform = 0; transform < 8; transform++) {
            Image image = Image.createImage(120, 120);
            GameCanvas target = new GameCanvas();
            target.setGraphics(image.getGraphics());
            Phone.set(TileMapRenderer.class, null, "canvas", target);
            Phone.set(TileMapRenderer.class, null, "tileMapData", new byte[]{0, (byte) transform});
            drawTile.invoke(null, new Object[]{new Integer(0), new Integer(40), new Integer(40)});
            int[] row = new int[120];
            image.getRGB(row, 0, 120, 0, 60, 120, 1);
            assertTrue("transform " + transform, row[39] == -1 && row[40] != -1 && row[79] != -1 && row[80] == -1);
        }
        for (int i = 0; i < 3; i++) {
            Phone.set(TileMapRenderer.class, null, kept[i], values[i]);
        }
        Layer.setGraphics((GameCanvas) values[0]);
    }

    @Test
    public void shotsHitEnemiesAndEnemyShotsHitTheShip() throws Exception {
        Phone.playLevel(0);
        Entity.shootingEnabled = false;
        Entity enemy = enemy();
        int health = enemy.counters[3];
        // Here the first argument is 1 for the ship's bullets and 0 for the enemy's; the enemy
        // loses the bullet class's params[8].
        GameMain.addBullet(1, GameMain.playerBullet.classId, enemy.x, enemy.y, 0, 0);
        Phone.frames(1);
        assertEquals(health - GameMain.playerBullet.params[8], enemy.counters[3]);

        Entity player = GameMain.player;
        int life = player.values[0];
        GameMain.addBullet(0, 8, player.x, player.y, 0, 0);
        Phone.frames(1);
        // The later check of life - 256 needs this first hit to cost exactly 256, that is, class
        // 8's params[8] of 1.
        assertEquals(life - (GameMain.getEntityClass(8).params[8] << 8), player.values[0]);
        // Setting class 24's values[2] is expected to turn on powerup 3, so the next shot does no
        // damage.
        GameMain.getEntityClass(24).values[2] = 50;
        assertTrue(GameMain.hasPowerup(3));
        GameMain.addBullet(0, 8, player.x, player.y, 0, 0);
        Phone.frames(1);
        assertEquals("invincible: no damage", life - 256, player.values[0]);
    }

    @Test
    public void aStageEndsWhenClearedOnTimeOrAfterItsTimer() throws Exception {
        Phone.playLevel(0);
        Entity[] stages = (Entity[]) Phone.get(GameMain.class, null, "stages");
        // Setting the first values[7] children to state 3 clears the stage.
        for (int i = 0; i < GameMain.currentStage.values[7]; i++) {
            GameMain.currentStage.children[i].state = 3;
        }
        Phone.frames(GameMain.currentStage.values[0]);
        assertEquals("it waits values[0] ticks once cleared", 0, stage());
        Phone.frames(1);
        assertEquals(1, stage());

        // Stage 2 may start on time, but not before stage 1's timer has run out.
        stages[2].values[1] = 5;
        Entity timer = GameMain.currentStage.children[GameMain.currentStage.values[7] - 1];
        assertEquals(24, timer.type);
        Phone.frames(20);
        assertEquals(1, stage());
        // Setting the timer's count to its limit, values[1] << 8, runs it out. The usual values[0]
        // wait, plus 2, then moves play on to stage 2.
        timer.counters[0] = timer.values[1] << 8;
        Phone.frames(GameMain.currentStage.values[0] + 2);
        assertEquals(2, stage());
    }

    @Test
    public void killsScorePointsTimesTheComboAndTwiceInTheSecondGroup() throws Exception {
        Phone.playLevel(0);
        Entity.shootingEnabled = false;
        // The points come from the class in params[4]. Level index 4 reuses this number, so its
        // first enemy must be worth the same.
        int points = GameMain.getEntityClass(enemy().params[4] & 0xff).params[12];
        int score = GameMain.score;
        Entity.combo = 0;
        enemy().hit(99, false);
        // The first kill scores points * 100 and the second, at combo 2, points * 200, so 300
        // times in all.
        assertEquals(points * 100, GameMain.score - score);
        enemy().hit(99, false);
        assertEquals(2, Entity.combo);
        assertEquals(points * 100 * 3, GameMain.score - score);
        Phone.frames(41);
        assertEquals("the combo ends without kills", 0, Entity.combo);

        Phone.playLevel(4);
        Entity.shootingEnabled = false;
        score = GameMain.score;
        enemy().hit(99, false);
        assertEquals(points * 200, GameMain.score - score);
    }

    @Test
    public void aStageMessageCountsDownOnceATick() throws Exception {
        Phone.playLevel(0);
        Phone.frames(3);
        Entity message = Entity.message;
        // values[1] identifies the message, and values[2] is its time left, one less each frame.
        assertEquals("the level's first message", 100, message.values[1]);
        int left = message.values[2];
        Phone.frames(10);
        assertEquals(left - 10, message.values[2]);
    }

    @Test
    public void theEndOfALevelOpensTheNextAndSavesIt() throws Exception {
        Phone.playLevel(5);
        GameMain.levelUnlocked[6] = false;
        GameMain.finishLevel();
        GameTest.playToTheEnd();
        assertEquals(10, GameMain.currentScene);
        assertTrue(GameMain.levelUnlocked[6]);
        // Record 1 holds the unlock flags from byte 24, so level index 6 is at byte 30.
        assertEquals("saved: level 7 is open", 1, Renderer.readRecord(1)[24 + 6]);
    }

    private static int stage() throws Exception {
        // stageIndex is private, so it is read by reflection; it counts from 0.
        return ((Integer) Phone.get(GameMain.class, null, "stageIndex")).intValue();
    }
}
