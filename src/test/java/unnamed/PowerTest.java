/*
 * Checks powerups, specials, bosses, objectives, trophies and the ending by playing levels frame
 * by frame in the shared emulator. Helpers drop pickups on the ship, skip ahead to a stage, clear
 * a stage down to one enemy and find bullets in the game's flat bullet array. Each test starts one
 * or more levels with Phone.playLevel, sets up a case through static fields and stage children,
 * runs counted frames and reads the result back. Pickup class numbers and powerup numbers differ:
 * class 26 turns on powerup 5 and class 25 turns on powerup 4. Tests that change upgrade levels
 * put them back at the end.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** Powerups, specials, bosses, objectives, trophies and the ending. */
public class PowerTest {
    @Before
    public void startPhone() throws Exception {
        Phone.boot();
        // Invincibility is off at the start of each test; the boss and trophy tests turn it on for
        // themselves.
        Phone.set(GameMain.class, null, "invincible", Boolean.FALSE);
    }

    /** Drops a pickup of a powerup class onto the ship and lets the ship take it. */
    private static void collect(int powerupClass) {
        // The pickup is an entity of class 10 with the powerup class in params[0], set on the ship
        // in state 1; one frame lets the ship take it.
        Entity pickup = new Entity(10);
        pickup.params[0] = (byte) powerupClass;
        pickup.x = GameMain.player.x;
        pickup.y = GameMain.player.y;
        pickup.state = 1;
        GameMain.addPowerup(pickup);
        Phone.frames(1);
    }

    private static Entity[] stages() throws Exception {
        return (Entity[]) Phone.get(GameMain.class, null, "stages");
    }

    /** Clears the stages before the given one, so that play goes on there. */
    private static void goToStage(int stage) throws Exception {
        // Each frame, every counted child of the current stage gets state 3 and a counters[0] of 1
        // << 20, so enemies count as gone and timers run out. This repeats until stageIndex
        // reaches the given stage.
        while (((Integer) Phone.get(GameMain.class, null, "stageIndex")).intValue() < stage) {
            for (int i = 0; i < GameMain.currentStage.values[7]; i++) {
                GameMain.currentStage.children[i].state = 3;
                GameMain.currentStage.children[i].counters[0] = 1 << 20;
            }
            Phone.frames(1);
        }
    }

    /** Stops the ship's own fire and clears the stage but for child 1, an enemy at x, y. */
    private static Entity quietStageWithEnemyAt(int x, int y) {
        Entity.shootingEnabled = false;
        // Clearing all children and then waking child 1 leaves one enemy. clearBullets and 6
        // frames let the stage settle before the test acts.
        for (int i = 0; i < GameMain.currentStage.values[7]; i++) {
            GameMain.currentStage.children[i].state = 3;
        }
        Entity enemy = GameMain.currentStage.children[1];
        enemy.activate();
        enemy.params[0] = 0;
        enemy.x = x << 8;
        enemy.y = y << 8;
        GameMain.clearBullets();
        Phone.frames(6);
        return enemy;
    }

    /** The first live bullet slot of a class, or -1. */
    private static int bullet(int bulletClass) {
        // Slots are 7 ints apart, with the class first; the tests read vx at +3, vy at +4 and a
        // homing word at +6.
        for (int i = 0; i < GameMain.bullets.length; i += 7) {
            if (GameMain.bullets[i] == bulletClass) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void aPowerupEndsTheOnesItExcludesAndRisesALevelWhenTakenAgain() throws Exception {
        Phone.playLevel(0);
        // Class 26 turns on homing (powerup 5), then class 25 turns on spread (powerup 4), which
        // ends homing.
        collect(26);
        assertTrue(GameMain.hasPowerup(5));
        collect(25);
        assertTrue(GameMain.hasPowerup(4));
        assertFalse("spread ends homing", GameMain.hasPowerup(5));
        collect(30);
        assertFalse("a shield ends spread", GameMain.hasPowerup(4));
        // Class 31 ends the shield that class 30 gave (powerup 9); taken a second time, it raises
        // powerup 11 to level 2.
        collect(31);
        assertFalse("one shield ends the other", GameMain.hasPowerup(9));
        collect(31);
        assertEquals(2, GameMain.getPowerupLevel(11));
    }

    @Test
    public void aShieldLosesStrengthByHitsAndInvincibilityIsNotCutShort() throws Exception {
        Phone.playLevel(0);
        // The only enemy is put at 120, -100, out of the way, so the bullet added below is the
        // ship's only threat.
        quietStageWithEnemyAt(120, -100);
        Entity shield = GameMain.getEntityClass(30);
        collect(30);
        Phone.frames(20);
        assertEquals("time does not wear a shield", 5, shield.values[2]);
        Entity player = GameMain.player;
        // One enemy bullet on the ship takes the shield's strength, held in class 30's values[2],
        // from 5 to 4.
        GameMain.addBullet(0, 8, player.x, player.y, 0, 0);
        Phone.frames(1);
        assertEquals(4, shield.values[2]);

        Entity invincibility = GameMain.getEntityClass(24);
        // Invincibility is taken, then the bomb (class 21). After 10 frames, key 53 fires the
        // bomb. The press takes two frames, so the time left drops by only 2.
        collect(24);
        collect(21);
        Phone.frames(10);
        int left = invincibility.values[2];
        Phone.press(53);
        assertEquals("a bomb's 80 ticks do not replace a longer time", left - 2, invincibility.values[2]);
    }

    @Test
    public void homingShotsLockOnAndFlyStraightOnceTheTargetIsGone() throws Exception {
        Phone.playLevel(0);
        // The target sits at 60, 100. The bullet starts on the ship, moving up 8 units a frame,
        // with homing on.
        Entity target = quietStageWithEnemyAt(60, 100);
        collect(26);
        Entity player = GameMain.player;
        GameMain.addBullet(1, 1, player.x, player.y, 0, -(8 << 8));
        int slot = bullet(1);
        // A negative word at +6 means the bullet is still searching. After 3 frames, its top 16
        // bits hold the target's child index, 1.
        assertTrue("searching", GameMain.bullets[slot + 6] < 0);
        Phone.frames(3);
        assertEquals("locked on stage child 1", 1, GameMain.bullets[slot + 6] >> 16);
        assertTrue("steering left to the target", GameMain.bullets[slot + 3] < 0);
        // Once the target is in state 3, the bullet keeps the vx it had on the next frame, and its
        // word turns to 9.
        target.state = 3;
        Phone.frames(1);
        int vx = GameMain.bullets[slot + 3];
        Phone.frames(1);
        assertEquals("a player bullet that homes no more", 9, GameMain.bullets[slot + 6]);
        assertEquals("straight on", vx, GameMain.bullets[slot + 3]);
    }

    @Test
    public void reflectionSendsNearEnemyShotsBackUp() throws Exception {
        Phone.playLevel(0);
        quietStageWithEnemyAt(120, -100);
        collect(28);
        Entity player = GameMain.player;
        // An enemy bullet 30 units above the ship, falling 3 a frame, is expected to be turned
        // within one frame. It becomes the ship's (9) and moves up, leaving the ship's life at 10
        // << 8.
        GameMain.addBullet(0, 8, player.x, player.y - (30 << 8), 0, 3 << 8);
        Phone.frames(1);
        int slot = bullet(8);
        assertEquals("now the ship's, reflected", 9, GameMain.bullets[slot + 6]);
        assertTrue(GameMain.bullets[slot + 4] < 0);
        assertEquals(10 << 8, player.values[0]);
    }

    @Test
    public void aCarrierDropsAPickupWhoseEffectLastsItsTime() throws Exception {
        Phone.playLevel(0);
        goToStage(1);
        // Child 4 of stage 1 is of class 35; killing it is expected to drop exactly one pickup.
        Entity carrier = GameMain.currentStage.children[4];
        assertEquals(35, carrier.params[4]);
        carrier.activate();
        carrier.hit(99, false);
        assertEquals(1, GameMain.powerupCount);
        Entity pickup = GameMain.powerups[0];
        GameMain.player.x = pickup.x;
        // The ship is put 2 units (256 << 1) below the pickup, close enough to take it within 2
        // frames.
        GameMain.player.y = pickup.y + (256 << 1);
        Phone.frames(2);
        assertEquals("taken", 0, GameMain.powerupCount);
        assertTrue("rapid fire", GameMain.hasPowerup(8));
        // Rapid fire, powerup 8, is expected to run out within 300 frames.
        Phone.frames(300);
        assertFalse("run out", GameMain.hasPowerup(8));
    }

    @Test
    public void theSpecialKeyFiresABombABoostAndASummon() throws Exception {
        Phone.playLevel(0);
        Entity player = GameMain.player;
        // Taken as 23, 22 and 21, the three specials are fired by key 53 as the bomb, the boost
        // and the summon, in that order.
        collect(23);
        collect(22);
        collect(21);
        assertEquals(3, Entity.specialCount);

        Entity enemy = GameMain.currentStage.children[1];
        enemy.activate();
        enemy.params[0] = 0;
        enemy.x = player.x + (30 << 8);
        enemy.y = player.y - (20 << 8);
        // The enemy and an enemy bullet lie within 30 units of the ship on each axis, near enough
        // for the bomb.
        GameMain.addBullet(0, 8, player.x + (20 << 8), player.y - (30 << 8), 0, 0);
        Phone.press(53);
        assertEquals("the bomb blows up enemies near the ship", 6, enemy.state);
        assertEquals(2, Entity.specialCount);
        // The bomb also turns on invincibility (powerup 3); within 10 frames the blown-up enemy
        // moves on to state 2 or 3.
        assertTrue(GameMain.hasPowerup(3));
        Phone.frames(10);
        assertTrue(enemy.state == 2 || enemy.state == 3);

        Phone.press(53);
        assertTrue(GameMain.boostActive);
        // The boost raises the ship's params[5] from 4 to 9 for less than 110 frames.
        assertEquals(9, player.params[5]);
        Phone.frames(110);
        assertFalse("the boost ends", GameMain.boostActive);
        assertEquals(4, player.params[5]);

        Phone.press(53);
        // The summon holds the ship in state 6 with the freeze on; both end within 70 frames, and
        // the last special is used up.
        assertEquals("the summon holds the ship", 6, player.state);
        assertTrue(Entity.freezeActive);
        Phone.frames(70);
        assertEquals(1, player.state);
        assertFalse(Entity.freezeActive);
        assertEquals(0, Entity.specialCount);
    }

    @Test
    public void aRetryGetsBackTheSpecialsHeldAtTheCheckpoint() throws Exception {
        // On level index 1, the bomb and the boost are taken in stage 0. goToStage(1) passes the
        // checkpoint while they are held; both are then fired, and the summon is taken.
        Phone.playLevel(1);
        collect(21);
        collect(22);
        goToStage(1);
        Phone.press(53);
        Phone.press(53);
        collect(23);
        // The retry, the intro and FIRE are expected to resume at stage 1 with the bomb (1) and
        // the boost (2) held at the checkpoint. The summon taken after the checkpoint is not
        // expected back.
        GameMain.restartLastLevel();
        Phone.frames(6);
        Phone.press(Phone.FIRE);
        assertEquals(1, Phone.get(GameMain.class, null, "stageIndex"));
        assertEquals(2, Entity.specialCount);
        assertEquals("the bomb", 1, Entity.specials[0]);
        assertEquals("the boost", 2, Entity.specials[1]);
    }

    @Test
    public void upgradesBoughtShowInTheNextLevel() throws Exception {
        int[] bought = {3, 3, 2, 3};
        // Levels 3, 3, 2, 3 are written into the first four upgrade slots before the level starts.
        System.arraycopy(bought, 0, GameMain.upgradeLevels, 0, 4);
        Phone.playLevel(0);
        Entity player = GameMain.player;
        assertEquals("armour 1 and 3: 2 and 3 more units", 15 << 8, player.values[1]);
        assertTrue(GameMain.shotUpgrade);
        // The cannon at level 3 switches the ship's bullet to class 7, sets shotUpgrade and turns
        // on homing.
        assertEquals(7, GameMain.playerBullet.classId);
        assertTrue("cannon 3 homes", GameMain.hasPowerup(5));
        assertEquals(2, player.params[9]);
        assertEquals(1, player.values[2]);
        assertTrue(GameMain.shieldUpgrade);
        Phone.frames(1);
        // The wingman appears only after one frame has run.
        assertNotNull("the engine's wingman", player.companion);
        System.arraycopy(new int[4], 0, GameMain.upgradeLevels, 0, 4);
    }

    @Test
    public void bossesEndTheirStageWhenDefeated() throws Exception {
        // Level 4: a body whose weak points pass hits on to it.
        Phone.playLevel(3);
        // goToStage(3) reaches the boss stage of level index 3. Child 1 is the body, of type 6,
        // and it is in state 1 after 40 frames.
        goToStage(3);
        Entity body = GameMain.currentStage.children[1];
        assertEquals(6, body.type);
        Phone.frames(40);
        assertEquals(1, body.state);
        // Invincibility keeps the ship alive while the body moves down to its y of values[11].
        Phone.set(GameMain.class, null, "invincible", Boolean.TRUE);
        while (body.y < body.values[11] << 8) {
            Phone.frames(1);
        }
        Phone.frames(1);
        // For 120 frames, the body's x may change by at most 4 units a frame; x holds the value
        // from the frame before.
        for (int i = 0, x = body.x; i < 120; i++, x = body.x) {
            Phone.frames(1);
            assertTrue("the body sways without jumps", Math.abs(body.x - x) <= 4 << 8);
        }
        // Hitting the weak point, child 2, with the body's whole health from params[3] must take
        // the body to 0 or less. This shows that the hit is passed on to the body.
        GameMain.currentStage.children[2].hit(body.params[3], false);
        assertTrue(body.params[3] <= 0);
        // The usual wait of values[0] ticks plus 2 ends the last stage, and with it the level,
        // setting playState to 1.
        Phone.frames(GameMain.currentStage.values[0] + 2);
        assertEquals("the last stage's end ends the level", 1, GameMain.playState);

        // Level 8: a core that its guns keep closed.
        Phone.playLevel(7);
        // On the boss stage of level index 7, child 1 is the core, of class 46, and children 2 to
        // 5 are its guns.
        goToStage(3);
        Phone.frames(25);
        Entity core = GameMain.currentStage.children[1];
        assertEquals(46, core.params[4]);
        assertEquals(1, core.state);
        Phone.frames(2);
        assertEquals("closed while its guns fire", 0, core.params[10]);
        for (int i = 2; i < 6; i++) {
            GameMain.currentStage.children[i].hit(99, false);
        }
        // Once all four guns are killed, params[10] turns to 1 within 8 frames, and the core can
        // then be killed.
        Phone.frames(8);
        assertEquals(1, core.params[10]);
        core.hit(99, false);
        Phone.frames(8 + GameMain.currentStage.values[0] + 2);
        assertEquals(1, GameMain.playState);
    }

    @Test
    public void objectivesGiveANoticeInPlayAndMedalsAtTheEnd() throws Exception {
        // objectiveFlags[0] is cleared so that the level's objectives start undone.
        GameMain.objectiveFlags[0] = 0;
        Phone.playLevel(0);
        Entity.shootingEnabled = false;
        int medals = GameMain.medalCount;
        Entity[] stages = stages();
        for (int s = 0; s < 3; s++) {
            for (int i = 0; i < stages[s].values[7]; i++) {
                Entity enemy = stages[s].children[i];
                // Every type 8 enemy of stages 0 to 2 is killed straight from the stage arrays,
                // except those of class 32.
                if (enemy.type == 8 && enemy.params[4] != 32) {
                    enemy.activate();
                    enemy.hit(99, false);
                }
            }
            // Checked after stage 0 only: its kills are not yet half of the enemies, so no flag is
            // set.
            if (s == 0) {
                Phone.frames(1);
                assertEquals("not half of the enemies yet", 0, GameMain.objectiveFlags[0]);
            }
        }
        Phone.frames(1);
        assertNotNull(Entity.message);
        assertEquals("objective 1 done, shown", 0, Entity.message.values[1]);
        // After the kills of all three stages, flag 8 is set, and the message shown has values[1]
        // of 0.
        assertEquals(8, GameMain.objectiveFlags[0]);
        assertEquals("no medal in play", medals, GameMain.medalCount);
        GameMain.finishLevel();
        GameTest.playToTheEnd();
        assertEquals("a medal for the level, one per objective (no hits taken too)", medals + 3, GameMain.medalCount);
        // Finishing the level sets flags 1, 2, 4 and 16 beside 8, giving 31, and only then are the
        // medals added.
        assertEquals(1 | 2 | 4 | 8 | 16, GameMain.objectiveFlags[0]);
    }

    @Test
    public void clearingFourLevelsInOrderGivesATrophyAndTheLastShowsTheEnding() throws Exception {
        // Invincibility and cleared unlock flags let four levels be played to the end in a row.
        // Clearing them in order is expected to set bit 1 of unlockFlags.
        Phone.set(GameMain.class, null, "invincible", Boolean.TRUE);
        Phone.set(GameMain.class, null, "unlockFlags", new Byte((byte) 0));
        for (int level = 0; level < 4; level++) {
            Phone.playLevel(level);
            GameTest.playToTheEnd();
            assertEquals(10, GameMain.currentScene);
        }
        assertEquals(1, ((Byte) Phone.get(GameMain.class, null, "unlockFlags")).byteValue() & 1);

        // gameCompleted is cleared so that finishing level index 7 shows the ending, scene 16,
        // which FIRE leaves for scene 0.
        Phone.set(GameMain.class, null, "gameCompleted", Boolean.FALSE);
        Phone.playLevel(7);
        GameTest.playToTheEnd();
        assertEquals("the ending", 16, GameMain.currentScene);
        assertTrue(GameMain.endingLines[0] > 1);
        Phone.press(Phone.FIRE);
        assertEquals(0, GameMain.currentScene);
    }
}
