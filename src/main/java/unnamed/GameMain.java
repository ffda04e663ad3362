/*
 * Runs the whole game as one state machine: update advances a static state once per tick (boot and
 * save loading, splash screens, language choice, staged asset loading, level loading, live play
 * and the menu scenes), and paint draws whatever that same state shows inside a 240-pixel play
 * column placed 56 pixels from the left of a 352 by 416 canvas. Nearly all data is static and
 * shared: loadEntities parses data resources into the stage, class, path, powerup, objective and
 * scene tables, and updateGame, the collision helpers and the menu dispatch then read and change
 * them. Positions and velocities are 8.8 fixed point, so a shift right by 8 gives pixels. Bullets
 * live in a flat int array of seven ints each, and level n owns objectives 2n and 2n+1 with
 * matching bits in objectiveFlags[n]. Progress persists through one byte buffer that saveState
 * writes field by field and the boot state reads back in the same order, so the two field lists
 * must change together.
 */
package unnamed;

import com.ea.sdk.SDKMIDlet;

import java.io.IOException;

public final class GameMain {
    /**
     * Top-left point of the text that drawHud draws with id 228, in column coordinates; x -39 is
     * canvas x 17, inside the left bar, and the first tick of state 4 moves hudTextY up by one
     * line height.
     */
    private static int hudTextY = 416;
    private static int hudTextX = -39;
    /**
     * Rebuilt at the end of asset-loading step 4 with the heap in use in kilobytes, (totalMemory -
     * freeMemory) / 1024, measured right after a System.gc().
     */
    private static TextBuffer memoryText = new TextBuffer(20, 1);
    /**
     * Instance flag that limits the one-time setup of state 4 (sound channel, volume and the HUD
     * text shift) to the first tick spent in that state.
     */
    private boolean firstEnter = true;
    /**
     * paint fills two 56-pixel black bars, one at x 0 and one at this x; 296 is 56 + 240, so the
     * 240-pixel play column sits exactly between them.
     */
    private int RIGHT_STATUS_BAR_X = 296;
    private int BOTTOM_STATUS_BAR_Y = 415;
    /**
     * Set by keyPressed for key codes 32 and 64 and consumed at the very end of update, which then
     * calls InputHandler.reset(1), so the reset follows the tick that has already read the key
     * state.
     */
    private static boolean actionPending = false;
    /**
     * Shared singleton for music, effects and vibration; onPause and onResume switch it off and
     * on, and setSoundEnabled keeps it in step with soundEnabled.
     */
    private static SoundManager soundManager = SoundManager.getInstance();
    public static Screen screen;
    /**
     * Millisecond timestamp for timed waits; -1 means not started, so the level-end and game-over
     * waits first store the current time and then compare against 2000 ms.
     */
    private static long waitStartTime;
    public static boolean specialMode = false;
    /**
     * Five scroll speeds derived by setScrollSpeed from the current stage speed; see the worked
     * example there.
     */
    public static int[] scrollSpeeds = new int[5];
    /**
     * keyReleased clears upKeyLatch on key codes 1 or 512 and downKeyLatch on key codes 2 or
     * 32768.
     */
    public static boolean upKeyLatch = false;
    public static boolean downKeyLatch = false;
    public static int extraValue = 0;
    /**
     * Read as the first short of a kind-0 record in loadEntities, so every loaded resource with
     * such a record replaces it.
     */
    public static short HEALTH_BAR_MAX = 100;

    // Cheats
    private static int[] unlockLevelsCheat = {256, 256, 1024, 1024};
    /**
     * Each cheat is four InputHandler masks that keyPressed must see pressed in order while its
     * scene is open: showScene arms unlockLevelsCheat in scene 7, medalsCheat in scene 6,
     * invincibilityCheat in scene 9 and debugMenuCheat in scene 0.
     */
    private static int[] medalsCheat = {256, 1024, 256, 8192};
    private static int[] invincibilityCheat = {1024, 256, 256, 8192};
    private static int[] debugMenuCheat = {1024, 1024, 256, 8192};
    /**
     * Sequence keyPressed is matching right now, or null when none; leaving scene 0, 6 or 7 and
     * completing any sequence both set it back to null.
     */
    private static int[] activeCheat = null;
    /**
     * Index of the next expected key in activeCheat, from 0 to 3; reaching 4 fires the cheat, and
     * any wrong key puts it back to 0.
     */
    private static int cheatStep = 0;

    // Save data
    private static byte[] saveBuffer = new byte[1537];
    /**
     * Cursor into saveBuffer shared by every read and write helper; saveState and the boot loader
     * set it to 0 before walking the fields, so a save and a load must never run interleaved.
     */
    private static int saveOffset = 0;
    /**
     * Record id handed to Renderer for the empty check, the read and the write; all saved progress
     * lives in this one record.
     */
    private static int currentSaveSlot = 1;
    /**
     * Cleared only when a level load finds no checkpoint for the level (load step 3).
     */
    private static boolean isReady = false;
    /**
     * Start time of the current splash in ms; -1 tells state 1 to take its first tick's time as
     * the start.
     */
    private long lastFrameTime;

    // Game state vars
    private static int state;
    /**
     * Output of Renderer.wrapText for menu text; element 0 holds the line count, which
     * drawWrappedText also relies on, and the array is passed back in on each later wrap.
     */
    public static short[] wrapLines = new short[113];
    /**
     * Wrapped lines of the ending text, built when scene 16 opens, at a width of 135.
     */
    public static short[] endingLines = new short[10];
    /**
     * Wrapped line counts recorded after each section of text built by buildObjectiveText and by
     * scene 2, indexed by lineIndex.
     */
    public static short[] lineStarts = new short[14];
    public static int lineIndex;
    /**
     * Per-tick background scroll in 8.8; setScrollSpeed stores twice the stage value here, the
     * level-end fly-off quadruples it, and bombed type-8 entities copy it into values[16].
     */
    public static int scrollSpeed;
    /**
     * Accumulated scroll, falling from 0 by scrollSpeed every tick; see scrollBackground.
     */
    private static int currentScroll;
    public static int cameraX;
    public static int cameraY;
    /**
     * The single player entity; values[0] is current health and values[1] maximum health, both in
     * 8.8, as drawHud and the upgrade bonuses use them.
     */
    public static Entity player = new Entity(3);
    /**
     * Two marks built at asset-loading step 1, the second with params[0] set to 1; every level
     * load parks both at y 109056, which is 426 px, just below the 416-pixel screen.
     */
    public static Entity forwardMark;
    public static Entity backMark;
    /**
     * Class entity for the player's shots, chosen at level load from upgrade track 1;
     * checkBulletHit takes the damage and pattern of every player hit from it rather than from the
     * bullet's own class.
     */
    static Entity playerBullet;
    /**
     * Used as the language index: it goes through Renderer.resolveLanguage, loadLanguage and
     * getLanguageName and is stepped through the list in state 5. A negative value after resolving
     * means the player must choose, and -1 - value gives the entry to start on, so -3 starts on
     * entry 2.
     */
    public static int currentLevel = -1;
    /**
     * Number of entries in resource 1, counted at boot; the language list in state 5 wraps modulo
     * this.
     */
    static int languageCount;
    public static Object font;
    private static int[] defaultPalettes;
    /**
     * The initializer assigns defaultPalettes, a one-entry {-1} array, and sizes fontImages by it;
     * boot passes the same array to DataReader.loadImages for the font.
     */
    private static ObjectTile[] fontImages = new ObjectTile[(GameMain.defaultPalettes = new int[]{-1}).length];
    private static boolean cheatsEnabled = false;
    /**
     * Step counter for the multi-tick loaders in states 6 and 9; setState zeroes it on entry to
     * either, and each tick runs one step and then increments it.
     */
    private static int loadStep = 0;
    /**
     * Level sub-state read by updateGame and paint: 0 is live play, 1 the level-end or game-over
     * sequence entered through finishLevel, and 2 the lead-in set at load step 0 before live play
     * begins.
     */
    static int playState = 2;
    /**
     * Index of the level being played, 0 to 7; levels 0 to 3 and 4 to 7 use different sprite sets
     * and data resources, and the index also selects objectives 2n and 2n+1, objectiveFlags[n] and
     * the per-level save slots.
     */
    static int levelIndex = 0;
    /**
     * Per-level checkpoint data indexed by levelIndex: savedStage is the stage to resume at (0
     * means start over), and the arrays below hold health, combo, score, special count and play
     * time written by saveLevelProgress.
     */
    static int[] savedStage = new int[8];
    static int[] savedHealth = new int[8];
    private static int[] savedCombo = new int[8];
    private static int[] savedScore = new int[8];
    private static int[] savedSpecialCount = new int[8];
    /**
     * Collected special kinds, five per level, starting at index levelIndex * 5.
     */
    private static int[] savedSpecials = new int[40];
    private static long[] savedPlayTime = new long[8];
    /**
     * Two objective counters per level, at levelIndex * 2 and levelIndex * 2 + 1, matching the
     * objectives table.
     */
    private static short[] savedObjectiveProgress = new short[16];
    /**
     * Circle shapes built at the first level load and kept afterwards: params[0] 2 marks a circle,
     * params[1] and params[2] the offset and params[3] the diameter, so -8/-8/16 and -11/-11/22
     * centre circles of radius 8 and 11 on the entity; checkBulletHit uses the small one for type
     * 36 and the large one for type 40.
     */
    static Entity smallHitCircle = null;
    static Entity largeHitCircle = null;
    /**
     * True while mask 397328 is held with two-handed controls; every level load clears it.
     */
    static boolean fireHeld = false;
    /**
     * When set, the level loader leaves the tile set, tile map and level sprites from the previous
     * load in place; load step 4 clears it again.
     */
    public static boolean skipSpriteLoad = false;
    /**
     * Text id shown on the loading screens, picked by setState(9) from 271 to 273 inclusive.
     */
    private static int loadingTip;
    /**
     * Incremented once per update; several phases zero it and use it as a tick timer, such as the
     * 15- and 60-tick steps of the level end and the damage blink.
     */
    static int tickCount;
    /**
     * tickCount at which a bomb special went off, or 0 when no flash is running; 5 ticks later
     * updateGame clears it and starts the sweeping lines.
     */
    private static int bombFlashTick = 0;
    /**
     * tickCount when play was started from state 10; the lead-in of playState 2 ends 20 ticks
     * later and sets it back to 0.
     */
    private static int gameStartTick = 0;
    /**
     * Set by the boost special and cleared by finishLevel, a new level, or a stage whose params[0]
     * is non-zero; while set, the shooting and special-enabled messages are not shown.
     */
    static boolean boostActive = false;
    private static boolean invincible = false;
    private static boolean debugMenu = false;
    private static boolean menuSpriteLoaded = false;
    /**
     * Medals earned: one per level finished and one per objective met at level end; the medal
     * cheat sets it to 35.
     */
    public static int medalCount = 0;
    /**
     * Left and right x of two lines that spread 9 px per tick after a bomb flash; while the left
     * is at 0 or more or the right at 210 or less, detonateBomb(false) hits whatever lies between
     * them. The load values -1 and 240 keep the sweep off.
     */
    private static int stompTargetXMin;
    private static int stompTargetXMax = 240;
    /**
     * tickCount of the last damaging hit; drawHud blinks the health bar for 16 ticks after it.
     */
    private static int damageTick = 0;
    static int score = 0;
    /**
     * Retries on the current level; each lowers the score test for the group-two trophy by 10000.
     */
    static int retryCount = 0;
    private static TextBuffer scoreText = new TextBuffer(14, 1);
    static TextBuffer numberText = new TextBuffer(10, 1);
    static TextBuffer shortText = new TextBuffer(5, 1);
    /**
     * Step of the level-end sequence: 0 closes black bars, 1 opens them to 40 px and runs the
     * unlock checks, 2 flies the player off the top, and 3 waits for a key or 2 seconds.
     */
    private static int endPhase = 0;
    /**
     * Four upgrade tracks, each a level from 0: track 0 adds health and a shot upgrade, track 1
     * picks the player bullet class, track 2 the bullet pattern, and track 3 speed, a companion
     * and a shield, all applied at load step 2.
     */
    static int[] upgradeLevels = new int[4];
    static byte optionIndex = 0;
    static boolean shotUpgrade;
    /**
     * Values read from the kind-0 record of a level resource; load step 2 applies them according
     * to upgradeLevels.
     */
    private static int healthBonus1;
    private static int healthBonus2;
    static int levelParam1;
    static int levelParam2;
    private static int bulletPattern1;
    private static int bulletPattern2;
    private static int bulletClass1;
    private static int bulletClass2;
    private static int bulletClass3;
    private static int speedBonus;
    static boolean shieldUpgrade;
    private static ObjectTile[] splashImages;
    private static TextBuffer highlightText;
    /**
     * Dynamic entities not owned by a stage, at most 50, kept dense: addEntity appends and
     * removeEntity moves the last entry into the gap.
     */
    private static Entity[] entities;
    private static int entityCount;
    /**
     * Class templates indexed by classId, 0 to 255, looked up through getEntityClass; bullets,
     * powerups and type-8 shapes all refer to them by id.
     */
    private static Entity[] entityClasses;
    /**
     * Path templates indexed by their classId, replaced wholesale by clearPaths.
     */
    private static Entity[] paths;
    /**
     * Live powerup entities, up to 16, kept dense in the same way as entities.
     */
    static Entity[] powerups;
    static int powerupCount;
    /**
     * Powerup classes in load order, up to 20; each one's values[2] is its remaining time or
     * shield strength and params[5] its kind, which hasPowerup and the HUD read.
     */
    private static Entity[] powerupClasses;
    private static int powerupClassCount;
    /**
     * Children added to the stage being loaded; when the next stage starts or the level load ends,
     * the count is stored in that stage's values[7], which every loop over stage children uses as
     * its bound.
     */
    static int stageEntityCount;
    /**
     * Stages of the loaded level in order, up to 50; stageIndex points at the one being played and
     * currentStage is that same entity.
     */
    private static Entity[] stages;
    private static int stageCount;
    private static int stageIndex;
    static Entity currentStage;
    // 7 ints per bullet: class id, x, y, vx, vy, frame, flags
    static int[] bullets;
    /**
     * Number of slots in use; slot i starts at bullets[i * 7], and a class id of -1 marks a slot
     * freed during the tick, which the end of updateGame compacts away.
     */
    private static int bulletCount;
    static int stageCounter;
    /**
     * Objectives in load order, two per level: entries 2n and 2n+1 belong to level n, with
     * params[0] the objective type, params[1] the target, values[0] the running count and
     * values[1] the kind being counted.
     */
    private static Entity[] objectives;
    /**
     * Per-level bits: bit 0 once the level's completion medal is given, bits 1 and 2 once
     * objective 0 or 1 has earned its medal, bits 3 and 4 once that objective's completion message
     * was shown; startLevel clears bits 3 and 4 for a fresh run.
     */
    static byte[] objectiveFlags;
    private static int objectiveCount;
    /**
     * Kill counters zeroed at each level load; checkObjectives compares objective counts against
     * killsTotal, killsType44, killsType46, killsType48 and killsType54.
     */
    static int killsTotal;
    static int killsSecond;
    static int killsType44;
    static int killsFourth;
    static int killsFifth;
    static int killsType46;
    static int killsType48;
    static int killsType54;
    /**
     * Trophy bits: bit 0 or 1 for finishing all four levels of group 0 or 1 in a row, bit 2 for
     * the score test in the second group; scene 4 draws a filled or empty icon per bit.
     */
    private static byte unlockFlags;
    /**
     * Entities stepped by the debug cursor while debugMenu is on; moving the cursor swaps their
     * state between 0 and 1.
     */
    private static Entity[] debugItems;
    private static int debugCursor;
    /**
     * Loaded sprite layers by slot; slot i comes from resources spriteDataIds[i] and
     * spriteImageIds[i], and null means not loaded. Slot 11 serves menus and loading screens, slot
     * 12 the HUD icons and slot 2 the bullets.
     */
    static Layer[] sprites;
    private static int[] spriteDataIds;
    private static int[] spriteImageIds;
    public static TextBuffer textImage;
    /**
     * Eight levels; the static block sizes levelUnlocked by this array.
     */
    static final short[] levelNameIds;
    static final boolean[] levelUnlocked;
    static final short[] objectiveTextIds;
    /**
     * Text ids for the three trophy descriptions in scene 4, picked by shopIndex; they are the
     * same ids shown as messages when trophy bits 0, 1 and 2 are set.
     */
    private static short[] trophyTextIds;
    /**
     * Five scores per level kept in ascending order, so slot 4 is the best and insertHighScore
     * drops slot 0 to make room; names use row level * 5 + slot of highScoreNames, 7 bytes each.
     */
    static int[][] highScores;
    static byte[][] highScoreNames;
    /**
     * Per-name totals rebuilt each time scene 14 opens, sorted highest first, with matching rows
     * in topScoreNames.
     */
    static int[] topScores;
    static byte[][] topScoreNames;
    static TextBuffer levelTitleText;
    static TextBuffer objectiveText1;
    static TextBuffer objectiveText2;
    static TextBuffer playTimeText;
    static int menuSelection;
    static boolean soundEnabled;
    static boolean vibrationEnabled;
    static boolean oneHandControls;
    private static boolean gameCompleted;
    /**
     * Milliseconds played in the current level; updatePlayTimeText adds the time since
     * playStartTime, and checkpoints store and restore it.
     */
    private static long playTime;
    private static long playStartTime;
    private static int activityType;
    private static int totalShots;
    private static int totalKills;
    private static boolean hasEgg2;
    /**
     * Tracks finishing a group's four levels in a row: chainStartLevel is the level the chain
     * expects next, chainCount the levels finished so far, and -1 marks a broken chain.
     */
    private static int chainStartLevel;
    private static int chainCount;
    static int attemptCount;
    public static final int[] keyMap;
    static byte[] name;
    /**
     * Level most recently started; restartLastLevel resumes it, and the level-end sequence
     * advances it and unlocks the next level while it is below 7.
     */
    static int lastLevel;
    static TextBuffer TEMP_STRING;
    static TextBuffer textBuilder;
    static TextBuffer TEMP_STRING_MENU;
    static TextBuffer stateText;
    static short sc;
    static int shopIndex;
    /**
     * State of the 48-bit generator in random; it starts at 0 and nothing in this class reseeds
     * it.
     */
    private static long randomSeed;
    // sine values for 0..90 degrees
    private static int[] sineTable;
    /**
     * Pairs of powerup kinds that cannot run together; cancelExclusivePowerups ends one member
     * when the other is collected.
     */
    private static int[][] exclusivePowerups;
    /**
     * Menu scenes indexed by their params[0] as read from data; params[1] is how many children
     * paint draws and params[2] a key that dispatchMenuAction checks.
     */
    static Entity[] scenes;
    private static Entity[] menuWidgets;
    static int currentScene;
    static Entity lastScene;
    private static int menuWidgetCount;
    /**
     * Ring of the last five scenes left; showScene pushes the scene it leaves unless goBack called
     * it, and goBack pops one, both wrapping between slots 0 and 4.
     */
    private static int[] sceneHistory;
    private static int sceneHistoryPos;
    static int[] nextInputButton;
    private static boolean menuMusicStarted;
    /**
     * Image from resource 8, loaded the first time scene 0 or 16 is drawn with language index 4.
     */
    private static ObjectTile flagImage;

    static {
        new Entity(21);
        shotUpgrade = false;
        shieldUpgrade = false;
        splashImages = new ObjectTile[4];
        highlightText = null;
        entities = new Entity[50];
        entityClasses = new Entity[256];
        paths = new Entity[256];
        powerups = new Entity[16];
        powerupClasses = new Entity[20];
        stageEntityCount = 0;
        stages = new Entity[50];
        bullets = new int[350];
        objectives = new Entity[16];
        objectiveFlags = new byte[8];
        objectiveCount = 0;
        killsTotal = 0;
        killsSecond = 0;
        killsType44 = 0;
        killsFourth = 0;
        killsFifth = 0;
        killsType46 = 0;
        killsType48 = 0;
        killsType54 = 0;
        unlockFlags = 0;
        debugItems = new Entity[2];
        sprites = new Layer[16];
        // Resource ids per sprite slot: loadSprite reads the layer from spriteDataIds[slot] and
        // its images from spriteImageIds[slot].
        spriteDataIds = new int[]{29, 33, 31, 40, 42, 48, 44, 54, 56, 46, 58, 14, 16, 60, 37, 35};
        spriteImageIds = new int[]{30, 34, 32, 41, 43, 49, 45, 55, 57, 47, 59, 15, 17, 61, 38, 36};
        // levelNameIds is assigned inside the size expression, so levelUnlocked gets one flag per
        // level.
        levelUnlocked = new boolean[(levelNameIds = new short[]{26, 27, 28, 29, 26, 27, 28, 29}).length];
        objectiveTextIds = new short[]{68, 69, 70, 72, 73, 74, 76, 77, 78, 80, 81, 82};
        trophyTextIds = new short[]{218, 220, 223};
        highScores = new int[8][5];
        highScoreNames = new byte[40][7];
        topScores = new int[5];
        topScoreNames = new byte[5][7];
        levelTitleText = new TextBuffer();
        objectiveText1 = new TextBuffer();
        objectiveText2 = new TextBuffer();
        playTimeText = new TextBuffer(20, 1);
        menuSelection = -1;
        soundEnabled = true;
        vibrationEnabled = true;
        oneHandControls = true;
        gameCompleted = false;
        playTime = 0L;
        playStartTime = 0L;
        activityType = 0;
        totalShots = 0;
        totalKills = 0;
        chainStartLevel = 1;
        chainCount = 0;
        attemptCount = 0;
        keyMap = new int[]{10, 10, 11, 12, 15, 13, 14};
        int[] steps = {4, 4, 5, 6, 7, 8, 9};
        name = new byte[7];
        lastLevel = 0;
        stateText = new TextBuffer(1, 1);
        sc = 0;
        randomSeed = 0L;
        sineTable = new int[91];
        exclusivePowerups = new int[][]{{4, 5}, {4, 9}, {4, 8}, {9, 11}};
        scenes = new Entity[18];
        menuWidgets = new Entity[35];
        lastScene = null;
        menuWidgetCount = 0;
        sceneHistory = new int[5];
        sceneHistoryPos = 0;
        nextInputButton = new int[]{3, 2, 7, 9, 15, 4, 1, 0, 5, 11};
        menuMusicStarted = false;
    }

    /**
     * Goes back to boot state 0, so the next update reloads the save record and replays the splash
     * and loading sequence.
     */
    public final void restart() {
        setState(0);
    }

    /**
     * Advances one tick of the state machine. Any exception from a state is logged through
     * ErrorLogger and ends the tick, so a loading step that throws before its counter advances
     * runs again on the next tick.
     */
    public final void update(long now) {
        try {
            tickCount++;
            switch (state) {
                // Boot: reads the cheat setting and the sine table, resets all progress to
                // defaults, loads the languages and the font, overlays whatever the save record
                // holds, and moves on to the first splash.
                case 0: {
                    String string;
                    // cheatsEnabled follows whether the returned string, trimmed, is exactly "on";
                    // a null result turns it off.
                    if ((string = SDKMIDlet.a("Enable-Cheats")) != null && string.trim().equals("on")) {
                        cheatsEnabled = true;
                    } else {
                        cheatsEnabled = false;
                    }
                    cheatsEnabled = true; // hardcode enable cheats
                    // Resource 0 holds the 91 values for whole degrees 0 to 90 that sin and cos
                    // fold every angle into.
                    DataReader sineData = new DataReader(0);
                    for (int i = 0; i < sineTable.length; i++) {
                        sineTable[i] = sineData.nextInt();
                    }
                    sineData.close();
                    // Every progress field is reset before the record is read, so a missing record
                    // leaves a fresh profile.
                    for (int i = 0; i < 8; i++) {
                        for (int j = 0; j < highScores[i].length; j++) {
                            highScores[i][j] = 0;
                        }
                    }
                    for (int i = 0; i < highScoreNames.length; i++) {
                        for (int j = 0; j < highScoreNames[i].length; j++) {
                            highScoreNames[i][j] = 0;
                        }
                    }
                    for (int i = 0; i < upgradeLevels.length; i++) {
                        upgradeLevels[i] = 0;
                    }
                    for (int i = 0; i < levelUnlocked.length; i++) {
                        levelUnlocked[i] = false;
                    }
                    // Scene 7's level strip was moved 60 px left per cursor step; moving it back
                    // and zeroing the cursor restores the first-level view. On the very first boot
                    // scenes[7] is still null.
                    if (scenes[7] != null) {
                        for (int i = 0; i < scenes[7].children.length; i++) {
                            Entity child;
                            if ((child = scenes[7].children[i]).type == 46 && child.params[0] == 15) {
                                child.x += scenes[7].cursor * 60;
                            }
                        }
                        scenes[7].cursor = 0;
                    }
                    for (int i = 0; i < savedStage.length; i++) {
                        savedStage[i] = 0;
                    }
                    for (int i = 0; i < objectiveFlags.length; i++) {
                        objectiveFlags[i] = 0;
                    }
                    for (int i = 0; i < name.length; i++) {
                        name[i] = 0;
                    }
                    activityType = 0;
                    totalShots = 0;
                    totalKills = 0;
                    hasEgg2 = false;
                    chainStartLevel = 0;
                    chainCount = 0;
                    attemptCount = 0;
                    gameCompleted = false;
                    for (int i = 0; i < savedHealth.length; i++) {
                        savedHealth[i] = 0;
                    }
                    for (int i = 0; i < savedSpecials.length; i++) {
                        savedSpecials[i] = 0;
                    }
                    for (int i = 0; i < savedSpecialCount.length; i++) {
                        savedSpecialCount[i] = 0;
                    }
                    for (int i = 0; i < savedCombo.length; i++) {
                        savedCombo[i] = 0;
                    }
                    for (int i = 0; i < savedScore.length; i++) {
                        savedScore[i] = 0;
                    }
                    lastLevel = 0;
                    for (int i = 0; i < savedPlayTime.length; i++) {
                        savedPlayTime[i] = 0L;
                    }
                    for (int i = 0; i < savedObjectiveProgress.length; i++) {
                        savedObjectiveProgress[i] = 0;
                    }
                    medalCount = 0;
                    retryCount = 0;
                    levelIndex = 0;
                    // Counts the entries in resource 1; state 5 lists and wraps over this many
                    // languages.
                    languageCount = Renderer.countEntries(DataReader.loadBytes(1));
                    byte[] fontData = DataReader.loadBytes(2);
                    // Font images come from resource 3 with the default palette and glyph data
                    // from resource 2; the built font is kept in font and made current.
                    Renderer.setFont(font = Renderer.createFont((fontImages = DataReader.loadImages(3, defaultPalettes))[0], fontData));
                    for (int i = 0; i < levelUnlocked.length; i++) {
                        levelUnlocked[i] = false;
                    }
                    // Fields are read in exactly the order saveState writes them; with the current
                    // sizes they fill bytes 0 to 930: 0-3 language, 4-7 medals, 8-23 upgrades,
                    // 24-31 level flags, 32-35 options, 36-67 saved stages, 68-75 objective flags,
                    // 76-235 scores, 236-515 names, and the rest up to unlockFlags at byte 930.
                    if (!Renderer.isRecordEmpty(currentSaveSlot)) {
                        byte[] record;
                        // The record is copied over the start of saveBuffer and the cursor reset;
                        // bytes beyond the record's length keep whatever the buffer held before.
                        System.arraycopy(record = Renderer.readRecord(currentSaveSlot), 0, saveBuffer, 0, record.length);
                        saveOffset = 0;
                        currentLevel = readInt();
                        medalCount = readInt();
                        for (int i = 0; i < upgradeLevels.length; i++) {
                            upgradeLevels[i] = readInt();
                        }
                        for (int i = 0; i < levelUnlocked.length; i++) {
                            levelUnlocked[i] = readBoolean();
                        }
                        setSoundEnabled(readBoolean());
                        vibrationEnabled = readBoolean();
                        oneHandControls = readBoolean();
                        gameCompleted = readBoolean();
                        for (int i = 0; i < savedStage.length; i++) {
                            savedStage[i] = readInt();
                        }
                        for (int i = 0; i < objectiveFlags.length; i++) {
                            objectiveFlags[i] = readByte();
                        }
                        for (int i = 0; i < highScores.length; i++) {
                            for (int j = 0; j < highScores[i].length; j++) {
                                highScores[i][j] = readInt();
                            }
                        }
                        for (int i = 0; i < highScoreNames.length; i++) {
                            for (int j = 0; j < highScoreNames[i].length; j++) {
                                highScoreNames[i][j] = readByte();
                            }
                        }
                        activityType = readInt();
                        totalShots = readInt();
                        totalKills = readInt();
                        chainStartLevel = readInt();
                        chainCount = readByte();
                        attemptCount = readInt();
                        hasEgg2 = readBoolean();
                        for (int i = 0; i < savedHealth.length; i++) {
                            savedHealth[i] = readInt();
                        }
                        for (int i = 0; i < savedSpecials.length; i++) {
                            savedSpecials[i] = readInt();
                        }
                        for (int i = 0; i < savedSpecialCount.length; i++) {
                            savedSpecialCount[i] = readInt();
                        }
                        for (int i = 0; i < savedCombo.length; i++) {
                            savedCombo[i] = readInt();
                        }
                        for (int i = 0; i < savedScore.length; i++) {
                            savedScore[i] = readInt();
                        }
                        lastLevel = readInt();
                        for (int i = 0; i < savedPlayTime.length; i++) {
                            long value;
                            // Play times are 8-byte little-endian values read inline; as with the
                            // other readers, a read that would end at or past the buffer's final
                            // byte yields 0.
                            if (saveOffset + 8 >= saveBuffer.length) {
                                value = 0L;
                            } else {
                                long sum = 0L;
                                for (int b = 0; b < 8; b++) {
                                    sum += (long) ((saveBuffer[saveOffset++] & 0xff) << (b << 3));
                                }
                                value = sum;
                            }
                            savedPlayTime[i] = value;
                        }
                        for (int i = 0; i < savedObjectiveProgress.length; i++) {
                            short value;
                            // Objective counters are 2-byte little-endian shorts read the same
                            // way.
                            if (saveOffset + 2 >= saveBuffer.length) {
                                value = 0;
                            } else {
                                short sum = 0;
                                for (int b = 0; b < 2; b++) {
                                    sum += (saveBuffer[saveOffset++] & 0xff) << (b << 3);
                                }
                                value = sum;
                            }
                            savedObjectiveProgress[i] = value;
                        }
                        retryCount = readInt();
                        unlockFlags = readByte();
                    }
                    // Maps the stored language to a usable index; a negative result sends state 4
                    // to the language screen.
                    currentLevel = Renderer.resolveLanguage(currentLevel);
                    Renderer.initialize(1);
                    loadLanguage();
                    // Splash images come from resources 4 to 7; paint shows splashImages[state -
                    // 1] in states 1 to 4.
                    for (int i = 0; i < 4; i++) {
                        splashImages[i] = DataReader.loadImage(i + 4);
                    }
                    // setState(1) is called twice, around the cache release; state 1 starts the
                    // splash timer.
                    setState(1);
                    DataReader.releaseCache();
                    setState(1);
                    // -1 makes state 1 take its first tick's time as the splash start.
                    this.lastFrameTime = -1L;
                    break;
                }
                // Splash screens: each advances after more than 3000 ms or when mask 4112 is
                // pressed, and the timer restarts from now for the next one.
                case 1:
                case 2:
                case 3:
                    if (this.lastFrameTime < 0L) {
                        this.lastFrameTime = now;
                    }
                    if (now - this.lastFrameTime <= 3000L && !InputHandler.isPressed(4112)) {
                        break;
                    }
                    setState(state + 1);
                    this.lastFrameTime = now;
                    break;
                // Last splash: sets up sound and the HUD text position once, then after the same
                // wait frees the splash images and goes to language choice or to asset loading.
                case 4:
                    if (firstEnter) {
                        soundManager.setChannel(0);
                        soundManager.setVolume(50);
                        hudTextY -= Renderer.getLineHeight();
                        firstEnter = false;
                    }
                    if (now - this.lastFrameTime <= 3000L && !InputHandler.isPressed(4112)) {
                        break;
                    }
                    splashImages = null;
                    System.gc();
                    if (currentLevel < 0) {
                        currentLevel = -1 - currentLevel;
                        setState(5);
                        break;
                    }
                    setState(6);
                    break;
                // Language choice: mask 3 moves the highlight one entry down the drawn list, or up
                // when mask 1 is also pressed, wrapping through languageCount; with 5 languages,
                // moving up from 0 gives (-1 + 0 + 5) % 5 = 4. Mask 4112 loads the chosen language
                // and starts loading.
                case 5:
                    if (InputHandler.isPressed(4112)) {
                        loadLanguage();
                        setState(6);
                        break;
                    }
                    if (InputHandler.isPressed(3)) {
                        currentLevel = ((InputHandler.isPressed(1) ? -1 : 1) + currentLevel + languageCount) % languageCount;
                    }
                    break;
                // Asset loading runs one step per tick so the loading screen, which draws progress
                // module 64 + loadStep, repaints between steps.
                case 6:
                    switch (loadStep) {
                        case 0:
                            loadSprite(11);
                            break;
                        case 1:
                            loadSprite(12);
                            forwardMark = new Entity(100);
                            (backMark = new Entity(100)).params[0] = 1;
                            break;
                        case 2: {
                            // The info screen gets its data from resource 13 and the same font in
                            // all five slots; menu data comes from resources 18 to 20, which fill
                            // the scene table and count objectives from 0.
                            objectiveCount = 0;
                            (screen = new InfoScreen(352, 416)).loadData(DataReader.loadBytes(13));
                            Object[] fonts;
                            (fonts = new Object[5])[0] = font;
                            fonts[2] = font;
                            fonts[3] = font;
                            fonts[4] = font;
                            fonts[1] = font;
                            screen.setFonts(fonts);
                            loadEntities(18);
                            loadEntities(19);
                            loadEntities(20);
                            break;
                        }
                        case 3:
                            // soundManager.load receives 21 to 25, the same numbers later passed
                            // to playSound.
                            soundManager.setLoader(new SoundLoader());
                            soundManager.load(21);
                            soundManager.load(22);
                            soundManager.load(23);
                            soundManager.load(24);
                            soundManager.load(25);
                            DataReader.releaseCache();
                            TileMapRenderer.viewReset = true;
                            TileMapRenderer.createWindow();
                            break;
                        case 4: {
                            DataReader.releaseCache();
                            // Without a save record the first scene is 12, otherwise 1; state 20
                            // then runs the menus.
                            if (Renderer.isRecordEmpty(currentSaveSlot)) {
                                showScene(12, false);
                            } else {
                                showScene(1, false);
                            }
                            setState(20);
                            System.gc();
                            memoryText.setLength(0);
                            memoryText.appendInt((int) (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory())
                                    / 1024);
                            break;
                        }
                        default:
                            break;
                    }
                    // Runs after every step; once step 4 has switched to state 20 the counter is
                    // not read again until setState(6) or setState(9) zeroes it.
                    loadStep++;
                    break;
                // Level loading over five ticks: reset, shared assets, group assets and upgrades,
                // checkpoint restore, then state 10; setState(9) zeroed loadStep and a System.gc()
                // follows every step.
                case 9:
                    switch (loadStep) {
                        case 0:
                            if (!skipSpriteLoad) {
                                unloadSprite(11);
                            }
                            // Step 0 resets the per-run state: stages, powerups, sweep lines,
                            // marks, play sub-state 2, counters, objective counts and bullets.
                            stageCount = 0;
                            bombFlashTick = 0;
                            currentScroll = 0;
                            resetPowerups();
                            stompTargetXMin = -1;
                            stompTargetXMax = 240;
                            forwardMark.y = 109056;
                            backMark.y = 109056;
                            playState = 2;
                            Entity.shootingEnabled = true;
                            fireHeld = false;
                            TileMapRenderer.viewReset = true;
                            tickCount = 0;
                            Entity.specialCount = 0;
                            Entity.combo = 0;
                            // The hit circles outlive each level, so they are built only once.
                            if (smallHitCircle == null) {
                                (smallHitCircle = new Entity(2)).params[0] = 2;
                                smallHitCircle.params[1] = -8;
                                smallHitCircle.params[2] = -8;
                                smallHitCircle.params[3] = 16;
                            }
                            if (largeHitCircle == null) {
                                (largeHitCircle = new Entity(2)).params[0] = 2;
                                largeHitCircle.params[1] = -11;
                                largeHitCircle.params[2] = -11;
                                largeHitCircle.params[3] = 22;
                            }
                            killsTotal = 0;
                            killsSecond = 0;
                            killsType44 = 0;
                            killsFourth = 0;
                            killsFifth = 0;
                            killsType46 = 0;
                            killsType48 = 0;
                            killsType54 = 0;
                            stageCounter = 0;
                            // Zeroes this level's two objective counters; restoreLevelProgress may
                            // reload them in step 3.
                            objectives[levelIndex << 1].values[0] = 0;
                            objectives[(levelIndex << 1) + 1].values[0] = 0;
                            clearBullets();
                            Entity.message = null;
                            break;
                        case 1:
                            if (!skipSpriteLoad) {
                                TileMapRenderer.loadTileSet(0, 0);
                                TileMapRenderer.loadTileMap(28);
                            }
                            if (!skipSpriteLoad) {
                                loadSprite(0);
                                loadSprite(2);
                                loadSprite(1);
                                loadSprite(15);
                                loadSprite(14);
                            }
                            loadEntities(39);
                            DataReader.releaseCache();
                            break;
                        case 2:
                            // Levels 0 to 3 load sprite slots 3, 4, 6, 9 and 5 and data resource
                            // 50 + level; levels 4 to 7 load slots 7, 8, 10 and 13 and resource 62
                            // + (level - 4), so level 6 reads resource 64.
                            if (levelIndex < 4) {
                                int level = levelIndex;
                                if (!skipSpriteLoad) {
                                    loadSprite(3);
                                    loadSprite(4);
                                    loadSprite(6);
                                    loadSprite(9);
                                    loadSprite(5);
                                }
                                loadEntities(level + 50);
                            } else {
                                int level = levelIndex - 4;
                                if (!skipSpriteLoad) {
                                    loadSprite(7);
                                    loadSprite(8);
                                    loadSprite(10);
                                    loadSprite(13);
                                }
                                loadEntities(level + 62);
                            }
                            // loadEntities closes a stage's child count only when the next stage
                            // starts, so the last stage is closed here.
                            stages[stageCount - 1].values[7] = (short) stageEntityCount;
                            DataReader.releaseCache();
                            // Health upgrades add whole units shifted to 8.8 to both current and
                            // maximum health, so a bonus of 2 adds 512 to each, on top of what the
                            // player record just loaded.
                            if (upgradeLevels[0] >= 1) {
                                player.values[0] += healthBonus1 << 8;
                                player.values[1] += healthBonus1 << 8;
                            }
                            if (upgradeLevels[0] >= 2) {
                                shotUpgrade = true;
                            }
                            if (upgradeLevels[0] >= 3) {
                                player.values[0] += healthBonus2 << 8;
                                player.values[1] += healthBonus2 << 8;
                            }
                            // Track 1 levels 1 to 3 each select one of the three bullet classes
                            // from the kind-0 record; level 0 keeps whatever playerBullet already
                            // holds.
                            if (upgradeLevels[1] == 1) {
                                playerBullet = getEntityClass(bulletClass1);
                            }
                            if (upgradeLevels[1] == 2) {
                                playerBullet = getEntityClass(bulletClass2);
                            }
                            if (upgradeLevels[1] == 3) {
                                playerBullet = getEntityClass(bulletClass3);
                            }
                            // Track 2 levels 1 and 2 store a pattern in player.params[9]; level 3
                            // instead makes hasPowerup(6) report true.
                            if (upgradeLevels[2] == 1) {
                                player.params[9] = (byte) bulletPattern1;
                            }
                            if (upgradeLevels[2] == 2) {
                                player.params[9] = (byte) bulletPattern2;
                            }
                            // Track 3 is cumulative: level 1 sets the speed bonus, level 2 adds a
                            // companion entity linked to the player, level 3 sets shieldUpgrade.
                            if (upgradeLevels[3] >= 1) {
                                player.values[2] = (short) speedBonus;
                            }
                            if (upgradeLevels[3] >= 2) {
                                Entity companion;
                                addEntity(companion = new Entity(39));
                                companion.parent = player;
                                companion.link = null;
                            }
                            if (upgradeLevels[3] >= 3) {
                                shieldUpgrade = true;
                            }
                            break;
                        // Resuming: the stage's values[5] and values[6] give a spawn point in
                        // pixels, used only when both are positive, and the position is then
                        // clamped to 240 and 416 px (61440 and 106496 in 8.8). A fresh start plays
                        // from stage 0.
                        case 3:
                            if (savedStage[levelIndex] > 0) {
                                if (stages[stageIndex].values[5] > 0 && stages[stageIndex].values[6] > 0) {
                                    player.x = stages[stageIndex].values[5] << 8;
                                    player.y = stages[stageIndex].values[6] << 8;
                                }
                                if (player.x > 61440) {
                                    player.x = 61440;
                                }
                                if (player.y > 106496) {
                                    player.y = 106496;
                                }
                            } else {
                                isReady = false;
                                stageIndex = 0;
                            }
                            // Progress is reloaded only when a record exists and this level has a
                            // checkpoint; otherwise health and score keep their fresh values.
                            if (!Renderer.isRecordEmpty(currentSaveSlot) && savedStage[levelIndex] > 0) {
                                restoreLevelProgress();
                            }
                            currentStage = stages[stageIndex];
                            break;
                        case 4:
                            skipSpriteLoad = false;
                            setState(10);
                            break;
                        default:
                            break;
                    }
                    loadStep++;
                    System.gc();
                    break;
                // Waits on the loading screen for mask -1, every bit set; then stops sound, takes
                // the first stage's scroll speed, notes the start time and tick, runs one update
                // and opens scene 17, which switches to state 11.
                case 10:
                    if (InputHandler.isPressed(-1)) {
                        soundManager.stopAll();
                        setScrollSpeed(stages[0].values[4]);
                        waitStartTime = System.currentTimeMillis();
                        gameStartTick = tickCount;
                        updateGame();
                        showScene(17, false);
                    }
                    break;
                case 11:
                    updateGame();
                    break;
                // The info screen runs until it reports it is done, then the menu takes over
                // again.
                case 17:
                    if (screen.isRunning()) {
                        screen.update();
                        break;
                    }
                    setState(20);
                    break;
                // Menu input: the first matching mask becomes an action number, 0 to 6 for presses
                // and 7 or 8 for held repeats of masks 513 and 32770, and is dispatched to the
                // current scene's widgets; the scene then updates even when no key matched.
                case 20: {
                    int scene = currentScene;
                    byte key = scenes[scene].params[2];
                    if (InputHandler.isPressed(513)) {
                        dispatchMenuAction(0, scene, key);
                    } else if (InputHandler.isRepeated(513)) {
                        dispatchMenuAction(7, scene, key);
                    } else if (InputHandler.isPressed(32770)) {
                        dispatchMenuAction(1, scene, key);
                    } else if (InputHandler.isRepeated(32770)) {
                        dispatchMenuAction(8, scene, key);
                    } else if (InputHandler.isPressed(2052)) {
                        dispatchMenuAction(2, scene, key);
                    } else if (InputHandler.isPressed(8200)) {
                        dispatchMenuAction(3, scene, key);
                    } else if (InputHandler.isPressed(4112)) {
                        dispatchMenuAction(4, scene, key);
                    } else if (InputHandler.isPressed(32)) {
                        dispatchMenuAction(5, scene, key);
                    } else if (InputHandler.isPressed(64)) {
                        dispatchMenuAction(6, scene, key);
                    }
                    // Reads currentScene again because a dispatched action may have switched
                    // scenes.
                    if (scenes[currentScene] != null) {
                        scenes[currentScene].update();
                    }
                    break;
                }
                default:
                    break;
            }
            if (actionPending) {
                actionPending = false;
                InputHandler.reset(1);
            }
            return;
        } catch (Exception exception) {
            ErrorLogger.log(exception, "update");
            return;
        }
    }

    /**
     * Draws the frame for the current state. The two 56-pixel side bars are filled first, then the
     * origin moves 56 px right so each state draws in 240 by 416 column coordinates, and the final
     * translate moves it back. Exceptions are logged with the state number, and the error overlay
     * is drawn last in every case.
     */
    public final void paint(GameCanvas g) {
        g.setClip(0, 0, 352, 416);
        g.setColor(0);
        g.fillRect(0, 0, 56, 416);
        g.fillRect(RIGHT_STATUS_BAR_X, 0, 56, 416);
        g.fillRect(56, 0, 240, 0);
        g.fillRect(56, BOTTOM_STATUS_BAR_Y, 240, 0);
        g.translate(56, 0);
        Renderer.setGraphics(g);
        Layer.setGraphics(g);
        try {
            switch (state) {
                case 0: {
                    g.setClip(0, 0, 240, 416);
                    g.setColor(0);
                    g.fillRect(0, 0, 240, 416);
                    break;
                }
                case 1:
                case 2:
                case 3:
                case 4: {
                    g.setClip(0, 0, 240, 416);
                    g.setColor(0);
                    g.fillRect(0, 0, 240, 416);
                    // Each splash is drawn at the column centre, 120 by 208, with anchor 3.
                    g.drawImage(splashImages[state - 1], 120, 208, 3);
                    break;
                }
                case 5: {
                    textImage = Renderer.getLanguageName(currentLevel, 0, textImage);
                    g.setClip(0, 0, 240, 416);
                    g.setColor(0);
                    g.fillRect(0, 0, 240, 416);
                    // Centres the list of 20-pixel rows: y = (416 - count * 20) >> 1, so 5
                    // languages start at 158; the chosen entry is drawn with a * prefix.
                    int y = 416 - languageCount * 20 >> 1;
                    for (int i = 0; i < languageCount; i++) {
                        Renderer.getLanguageName(i, 0, textImage);
                        if (i == currentLevel) {
                            // The highlight buffer is created once, with the style of the current
                            // text image.
                            if (highlightText == null) {
                                highlightText = new TextBuffer(20, textImage.getStyle());
                            }
                            highlightText.setLength(0);
                            highlightText.appendString("*");
                            highlightText.append(textImage);
                            Renderer.drawText(highlightText, 120, y, 1);
                        } else {
                            Renderer.drawText(textImage, 120, y, 1);
                        }
                        y += 20;
                    }
                    break;
                }
                // Until sprite slot 11 is loaded only the loading text shows; afterwards a
                // progress module chosen by loadStep is drawn under it.
                case 6: {
                    if (sprites[11] == null) {
                        g.setClip(0, 0, 240, 416);
                        g.setColor(0);
                        g.fillRect(0, 0, 240, 416);
                        drawText(1, 120, 376, 1);
                        break;
                    }
                    g.setClip(0, 0, 240, 416);
                    g.setColor(0);
                    g.fillRect(0, 0, 240, 416);
                    if (sprites[11] != null) {
                        sprites[11].drawModule(64 + loadStep, 120, 391, 0);
                    }
                    drawText(1, 120, 371, 1);
                    break;
                }
                case 9: {
                    g.setClip(0, 0, 240, 416);
                    g.setColor(0);
                    g.fillRect(0, 0, 240, 416);
                    drawText(1, 120, 376, 1);
                    drawWrappedText(loadingTip, 15, 195, 210, 2);
                    break;
                }
                case 10: {
                    g.setClip(0, 0, 240, 416);
                    g.setColor(0);
                    g.fillRect(0, 0, 240, 416);
                    Renderer.setFont(font);
                    drawWrappedText(loadingTip, 15, 195, 210, 2);
                    drawText(8, 120, 391, 1);
                    break;
                }
                case 11: {
                    Renderer.setGraphics(g);
                    // Play drawing by sub-state; live play draws stage children, free entities,
                    // bullets, player and HUD in that order, so the HUD stays on top.
                    switch (playState) {
                        case 0: {
                            TileMapRenderer.drawBackground(g);
                            g.setClip(0, 0, 240, 416);
                            // Stage children of types 10 and 30 are skipped here.
                            for (int i = 0; i < currentStage.values[7]; i++) {
                                Entity child;
                                if ((child = currentStage.children[i]) != null && child.type != 10 && child.type != 30) {
                                    child.paint(g);
                                }
                            }
                            drawEntities(g);
                            // Bullet class params[9] picks the drawing: -1 plays animation 1 of
                            // sprite slot 2, while 0 and 1 draw the fixed module params[6] or
                            // animation params[7] at the bullet's frame; class id 0 is not drawn.
                            for (int i = 0; i < bulletCount * 7; i += 7) {
                                if (bullets[i] != -1) {
                                    int bx = bullets[i + 1] >> 8;
                                    int by = bullets[i + 2] >> 8;
                                    Entity bulletClass;
                                    if (bullets[i] != 0 && (bulletClass = getEntityClass(bullets[i])) != null) {
                                        int frame = bullets[i + 5];
                                        byte pattern = -1;
                                        if (bulletClass != null) {
                                            pattern = bulletClass.params[9];
                                        }
                                        switch (pattern) {
                                            case -1:
                                                sprites[2].drawFrame(1, frame, bx, by, 0);
                                                break;
                                            case 0:
                                            case 1: {
                                                byte fixedFrame;
                                                if ((fixedFrame = bulletClass.params[6]) != -1) {
                                                    sprites[2].drawModule(fixedFrame, bx, by, 0);
                                                    break;
                                                }
                                                sprites[2].drawFrame(bulletClass.params[7], frame, bx, by, bulletClass.drawFlags);
                                                break;
                                            }
                                            default:
                                                break;
                                        }
                                    }
                                }
                            }
                            player.paint(g);
                            drawHud(g);
                            // The sweep lines are drawn 2 px wide over the full height while they
                            // lie inside the active range.
                            if (stompTargetXMin >= 0) {
                                g.setColor(255);
                                g.fillRect(stompTargetXMin, 0, 2, 416);
                            }
                            if (stompTargetXMax <= 210) {
                                g.setColor(255);
                                g.fillRect(stompTargetXMax, 0, 2, 416);
                            }
                            if (bombFlashTick != 0) {
                                // Bomb flash: fillColoredRect keeps only the low 24 bits of the
                                // computed colour, so the top byte derived from the elapsed ticks
                                // does not reach the canvas.
                                fillColoredRect(g, -12205825 - ((tickCount - bombFlashTick) * 95 / 5 << 24), 0, 0, 240, 416);
                            }
                            break;
                        }
                        case 1: {
                            TileMapRenderer.drawBackground(g);
                            g.setClip(0, 0, 240, 416);
                            // End sequence: a player in state 3 is drawn normally; otherwise
                            // paintAlt draws the player and letterbox bars follow endPhase.
                            if (player.state == 3) {
                                drawEntities(g);
                                player.paint(g);
                            } else {
                                drawEntities(g);
                                player.paintAlt(g);
                                switch (endPhase) {
                                    case 0: {
                                        // Bars close over 15 ticks, each 208 * t / 15 tall, so at
                                        // tick 15 both are 208 px and meet in the middle of the
                                        // 416-pixel screen.
                                        int barHeight = 208 * tickCount / 15;
                                        g.setColor(0);
                                        g.fillRect(0, 0, 240, barHeight);
                                        g.fillRect(0, 416 - barHeight, 240, 416);
                                        break;
                                    }
                                    case 1: {
                                        int barHeight;
                                        // Bars open from 208 to 40 px over 15 ticks; tick 5 gives
                                        // 208 - 168 * 5 / 15 = 152.
                                        if (tickCount < 15) {
                                            barHeight = 208 - 168 * tickCount / 15;
                                        } else {
                                            barHeight = 40;
                                        }
                                        g.setColor(0);
                                        g.fillRect(0, 0, 240, barHeight);
                                        g.fillRect(0, 416 - barHeight, 240, 416);
                                        break;
                                    }
                                    case 2:
                                        g.setColor(0);
                                        g.fillRect(0, 0, 240, 40);
                                        g.fillRect(0, 376, 240, 416);
                                        break;
                                    case 3: {
                                        g.setColor(0);
                                        g.fillRect(0, 0, 240, 40);
                                        g.fillRect(0, 376, 240, 416);
                                        Renderer.setGraphics(g);
                                        drawText(290, 120, 198, 3);
                                        drawText(291, 120, 218, 3);
                                        break;
                                    }
                                    default:
                                        break;
                                }
                            }
                            if (Entity.message != null) {
                                Entity.message.paint(g);
                            }
                            break;
                        }
                        case 2:
                        case 3:
                            TileMapRenderer.drawBackground(g);
                            g.setClip(0, 0, 240, 416);
                            drawEntities(g);
                            player.paint(g);
                            drawHud(g);
                            break;
                        default:
                            break;
                    }
                    break;
                }
                // The info screen draws in full canvas coordinates, so the column offset is undone
                // around it.
                case 17:
                    g.translate(-56, 0);
                    screen.paint(g);
                    g.translate(56, 0);
                    break;
                case 20: {
                    // Scene 0 is drawn in full canvas coordinates.
                    if (0 == currentScene) {
                        g.translate(-56, 0);
                    }
                    g.setColor(0);
                    g.fillRect(0, 0, 352, 416);
                    if (currentScene >= 0 && currentScene < scenes.length) {
                        // The first params[1] children are drawn before the scene itself.
                        for (int i = 0; i < scenes[currentScene].params[1]; i++) {
                            scenes[currentScene].children[i].paint(g);
                        }
                        scenes[currentScene].paint(g);
                        // For language index 4, scenes 0 and 16 also show the resource-8 image at
                        // scene-specific spots.
                        if (currentLevel == 4 && (currentScene == 0 || currentScene == 16)) {
                            if (flagImage == null) {
                                flagImage = DataReader.loadImage(8);
                            }
                            if (currentScene == 16) {
                                g.drawImage(flagImage, 44, 10, 0);
                            } else {
                                g.drawImage(flagImage, 94, 13, 0);
                            }
                        }
                        switch (currentScene) {
                            // Scene 4: three trophy icons 30 px apart, module 53 when the matching
                            // unlockFlags bit is set and 54 when not, a cursor module at shopIndex
                            // and the text of the selected trophy.
                            case 4: {
                                for (int i = 0; i < 3; i++) {
                                    int icon = (unlockFlags & 1 << i) != 0 ? 53 : 54;
                                    if (sprites[11] != null) {
                                        sprites[11].drawModule(icon, 90 + i * 30, 65, 0);
                                    }
                                }
                                if (sprites[11] != null) {
                                    sprites[11].drawModule(52, 90 + shopIndex * 30, 65, 0);
                                }
                                drawWrappedText(trophyTextIds[0 + shopIndex], 30, 140, 195, 0);
                                break;
                            }
                            default:
                                break;
                        }
                    }
                    if (0 == currentScene) {
                        g.translate(56, 0);
                    }
                    break;
                }
                default:
                    break;
            }
            g.translate(-56, 0);
        } catch (Exception exception) {
            ErrorLogger.log(exception, new StringBuffer().append("paint, _nGameState: ").append(state).toString());
        }
        ErrorLogger.paint(g);
    }

    /**
     * Silences sound; during live play or the lead-in, that is any play sub-state except 1, it
     * also opens pause scene 9 in the menu state.
     */
    public final void onPause() {
        soundManager.stopAll();
        soundManager.setEnabled(false);
        if (state == 11 && playState != 1) {
            showScene(9, false);
            setState(20);
        }
    }

    /**
     * Restores sound only when the player has it enabled.
     */
    public final void onResume() {
        soundManager.setEnabled(soundEnabled);
    }

    /**
     * Writes the save record except while the language choice of state 5 is open.
     */
    public final void saveGame() {
        if (state != 5) {
            saveState();
        }
    }

    /**
     * Key hook: flags codes 32 and 64 for the end-of-tick reset, forwards keys to the info screen
     * in state 17, and feeds cheat matching while cheats are enabled and a sequence is armed.
     */
    public final void keyPressed(int keyCode) {
        if (keyCode == 32 || keyCode == 64) {
            actionPending = true;
        }
        if (state == 17) {
            screen.keyPressed(keyCode);
        }
        if (!cheatsEnabled) {
            return;
        }
        if (activeCheat == null) {
            return;
        }
        // Cheat input: each correct key in the active 4-key sequence moves cheatStep forward, and
        // any other key restarts it at 0. The active sequence depends on the scene (see
        // showScene). Once a sequence is complete, activeCheat is cleared, so another cheat needs
        // the scene to be entered again.
        if (InputHandler.isPressed(activeCheat[cheatStep])) {
            cheatStep++;
        } else {
            cheatStep = 0;
        }
        // A completed sequence disarms itself and applies: 35 medals, every level unlocked, or
        // invincibility or the debug menu toggled.
        if (cheatStep > 3 && activeCheat == medalsCheat) {
            activeCheat = null;
            cheatStep = 0;
            medalCount = 35;
        }
        if (cheatStep > 3 && activeCheat == unlockLevelsCheat) {
            activeCheat = null;
            cheatStep = 0;
            for (int i = 0; i < levelUnlocked.length; i++) {
                levelUnlocked[i] = true;
            }
        }
        if (cheatStep > 3 && activeCheat == invincibilityCheat) {
            activeCheat = null;
            cheatStep = 0;
            invincible = !invincible;
        }
        if (cheatStep > 3 && activeCheat == debugMenuCheat) {
            activeCheat = null;
            cheatStep = 0;
            debugMenu = !debugMenu;
        }
    }

    /**
     * Releases the direction latches; each accepts two key codes.
     */
    public final void keyReleased(int keyCode) {
        if (upKeyLatch && (keyCode == 1 || keyCode == 512)) {
            upKeyLatch = false;
        }
        if (downKeyLatch && (keyCode == 2 || keyCode == 32768)) {
            downKeyLatch = false;
        }
    }

    /**
     * Switches the top-level state with side effects: entering 6 or 9 restarts the loader at step
     * 0, 9 also picks a random tip and stops all sound, and 20 plays sound 21 unless the current
     * scene is 17, 1, 12 or 5.
     */
    static void setState(int newState) {
        if (newState == 9 || newState == 6) {
            loadStep = 0;
        }
        if (newState == 9) {
            loadingTip = randomRange(271, 273);
        }
        if (newState == 20 && currentScene != 17 && currentScene != 1 && currentScene != 12 && currentScene != 5) {
            playSound(21);
        }
        if (newState == 9) {
            soundManager.stopAll();
        }
        state = newState;
    }

    /**
     * Stores twice the stage speed plus variants: for a stage speed of 3, scrollSpeeds becomes 6,
     * 6 + 6 * 75 / 100 = 10, 6 + 12 * 75 / 100 = 15, then 6 and 6.
     */
    private static void setScrollSpeed(int speed) {
        scrollSpeed = speed << 1;
        scrollSpeeds[0] = scrollSpeed;
        scrollSpeeds[1] = scrollSpeeds[0] + scrollSpeeds[0] * 75 / 100;
        scrollSpeeds[2] = scrollSpeeds[0] + (scrollSpeeds[0] << 1) * 75 / 100;
        scrollSpeeds[3] = scrollSpeeds[0] - 0 * scrollSpeeds[0] / 100;
        scrollSpeeds[4] = scrollSpeeds[0] - 0 * scrollSpeeds[0] / 100;
    }

    /**
     * Loads strings for the language index in currentLevel, refreshes text 228 that drawHud shows,
     * makes a fresh 2048-character builder and drops Entity's text cache so it is rebuilt in the
     * new language.
     */
    static void loadLanguage() {
        Renderer.loadLanguage(currentLevel);
        textImage = Renderer.getText(228, null);
        textBuilder = new TextBuffer(2048, 0);
        Entity.textCache = null;
    }

    /**
     * Sets the preference and applies it to the sound manager at once.
     */
    static void setSoundEnabled(boolean enabled) {
        soundEnabled = enabled;
        soundManager.setEnabled(soundEnabled);
    }

    /**
     * Vibrates with 300 only when the device supports it and the option is on.
     */
    static void vibrate() {
        if (SoundManager.isVibrationSupported() && vibrationEnabled) {
            soundManager.vibrate(300);
        }
    }

    /**
     * Playback goes through here so the sound option is honoured.
     */
    static void playSound(int soundId) {
        if (soundEnabled) {
            soundManager.play(soundId);
        }
    }

    /**
     * Frees everything a level load created: entity, powerup, path and stage tables, tile data,
     * Entity's caches and every level sprite slot, then reloads menu sprite 11 and releases the
     * data cache.
     */
    static void unloadLevel(boolean finished) throws IOException {
        clearEntities();
        clearPowerups();
        clearPaths();
        clearStages();
        TileMapRenderer.unloadTileSet();
        TileMapRenderer.unloadTileMap();
        Entity.spriteCache = null;
        Entity.shapeCache = null;
        unloadSprite(10);
        unloadSprite(8);
        unloadSprite(7);
        unloadSprite(5);
        unloadSprite(9);
        unloadSprite(6);
        unloadSprite(4);
        unloadSprite(3);
        unloadSprite(14);
        unloadSprite(15);
        unloadSprite(1);
        unloadSprite(2);
        unloadSprite(0);
        System.gc();
        loadSprite(11);
        DataReader.releaseCache();
    }

    /**
     * Applies a bomb to one entity. Only types 36, 40 and 8 are affected, type 8 only in state 1,
     * 7 or 8 and not of kind 2; targets in state 3, and types 36 or 40 already in state 2 or 6,
     * are left alone. Kind-32 type-8 targets and anything of kind 46 are hit wherever they are;
     * the rest must lie between the sweep lines or near the player. A hit puts the target in state
     * 6 with timer 0.
     */
    private static void bombEntity(Entity target, boolean radial) {
        if (target.state == 3) {
            return;
        }
        if (target.type != 36 && target.type != 40 && target.type != 8) {
            return;
        }
        if (target.type == 8 && target.state != 1 && target.state != 7 && target.state != 8) {
            return;
        }
        if (target.type == 8 && (target.params[4] & 0xff) == 2) {
            return;
        }
        if (target.type != 36 && target.type != 40 || target.state != 2 && target.state != 6) {
            if (target.type == 8 && (target.params[4] & 0xff) == 32 || (target.params[4] & 0xff) == 46) {
                target.state = 6;
                target.timer = 0;
                target.values[16] = (short) scrollSpeed;
                return;
            }
            boolean hit;
            // Sweep test: x between the two lines and y within the screen, in pixels.
            if (!radial) {
                hit = target.x >> 8 >= stompTargetXMin && target.x >> 8 <= stompTargetXMax && target.y >> 8 >= 0
                        && target.y >> 8 <= 416;
            } else {
                // Radial test: the vertical offset is pushed 20 px further from the player, so the
                // radius-60 circle (3600 is 60 squared) reaches only 40 px above or below;
                // directly above at dy -30 gives -50 and 2500 < 3600, a hit, while dy -45 gives
                // -65 and 4225, a miss.
                int dx = target.x - player.x >> 8;
                int dy;
                int offsetY = (dy = target.y - player.y >> 8) + (dy != 0 ? Math.abs(dy) / dy * 20 : 20);
                hit = dx * dx + offsetY * offsetY < 3600;
            }
            if (hit) {
                target.state = 6;
                target.timer = 0;
                // Type-8 targets keep the scroll speed at the moment of the hit in values[16].
                if (target.type == 8) {
                    target.values[16] = (short) scrollSpeed;
                }
            }
            return;
        }
    }

    /**
     * Bombs every stage child and free entity, then frees bullets with a positive class id in the
     * same area; the radial bullet test always adds 20 to dy, so a bullet 70 px above the player
     * gives -50 and is removed while one 50 px below gives 70 and stays.
     */
    private static void detonateBomb(boolean radial) {
        for (int i = 0; i < currentStage.values[7]; i++) {
            bombEntity(currentStage.children[i], radial);
        }
        for (int i = 0; i < entityCount; i++) {
            bombEntity(entities[i], radial);
        }
        for (int i = 0; i < bulletCount * 7; i += 7) {
            if (bullets[i] > 0) {
                int bx = bullets[i + 1] >> 8;
                int dx = bx - (player.x >> 8);
                boolean hit;
                if (!radial) {
                    hit = bx >= stompTargetXMin && bx <= stompTargetXMax;
                } else {
                    int dy = (bullets[i + 2] - player.y >> 8) + 20;
                    hit = dx * dx + dy * dy < 3600;
                }
                if (hit) {
                    bullets[i] = -1;
                }
            }
        }
    }

    private static void scrollBackground() {
        // currentScroll falls by scrollSpeed each tick and wraps to 0 after one map height (in
        // 8.8), so scrollY stays within 0..height-1.
        if ((currentScroll -= scrollSpeed) < -(TileMapRenderer.mapPixelHeight << 8)) {
            currentScroll = 0;
        }
        TileMapRenderer.originY = (currentScroll >> 8) % TileMapRenderer.mapPixelHeight;
        TileMapRenderer.scrollView();
    }

    /**
     * Adds the time since playStartTime to playTime and formats it as minutes:seconds with
     * two-digit seconds, so 125000 ms shows as 2:05; playStartTime is then set to 0.
     */
    private static void updatePlayTimeText() {
        long minutes = (playTime += System.currentTimeMillis() - playStartTime) / 60000L;
        long seconds = playTime % 60000L / 1000L;
        playTimeText.setLength(0);
        if (seconds > 9L) {
            playTimeText.appendInt((int) minutes);
            playTimeText.appendString(":");
            playTimeText.appendInt((int) seconds);
        } else {
            playTimeText.appendInt((int) minutes);
            playTimeText.appendString(":0");
            playTimeText.appendInt((int) seconds);
        }
        playStartTime = 0L;
    }

    /**
     * Runs one tick of play according to playState: live play handles input, scrolling, stage
     * timing and transitions, entities, bullets, powerup timers, the bomb sweep and objectives;
     * sub-state 1 runs the level-end or game-over sequence; sub-state 2 is the lead-in before live
     * play.
     */
    private static void updateGame() throws IOException {
        switch (playState) {
            case 0: {
                // While the debug menu is on, play is frozen: masks 2052 and 8200 move a cursor
                // over debugItems and mask 32 opens the pause scene.
                if (debugMenu) {
                    if (InputHandler.isPressed(2052) && debugCursor > 0) {
                        debugItems[debugCursor--].state = 0;
                        debugItems[debugCursor].state = 1;
                    }
                    if (InputHandler.isPressed(8200) && debugCursor < -1) {
                        debugItems[debugCursor++].state = 0;
                        debugItems[debugCursor].state = 1;
                    }
                    if (InputHandler.isPressed(32)) {
                        showScene(9, false);
                        setState(20);
                    }
                    return;
                }
                // A special is used with mask 4096 under one-handed controls and mask 1408
                // otherwise, and only while at least one is held.
                if (InputHandler.isPressed(4096) && Entity.specialCount > 0 && oneHandControls
                        || InputHandler.isPressed(1408) && Entity.specialCount > 0 && !oneHandControls) {
                    useSpecial();
                }
                if (InputHandler.isPressed(397328) && !oneHandControls) {
                    fireHeld = true;
                }
                if (InputHandler.isReleased(397328) && !oneHandControls) {
                    fireHeld = false;
                }
                scrollBackground();
                // Stage values[2] and values[3] govern shooting and specials: -1 turns them off
                // for the stage, while a tick number turns them on when the stage timer reaches
                // it, with message 121 or 115 if they had been off and no boost is running.
                if (currentStage.values[2] == -1 && Entity.shootingEnabled) {
                    Entity.shootingEnabled = false;
                } else if (currentStage.values[2] >= 0 && currentStage.timer == currentStage.values[2]) {
                    if (!Entity.shootingEnabled && !boostActive) {
                        showMessage(121, 1, 80, 2);
                    }
                    player.startShooting();
                    Entity.shootingEnabled = true;
                }
                if (currentStage.values[3] == -1 && Entity.specialEnabled) {
                    Entity.specialEnabled = false;
                } else if (currentStage.values[3] >= 0 && currentStage.timer == currentStage.values[3]) {
                    if (!Entity.specialEnabled && !boostActive) {
                        showMessage(115, 1, 80, 2);
                    }
                    Entity.specialEnabled = true;
                }
                // A stage ends when a boss is beaten, or when every tracked enemy is cleared or
                // the next stage's start tick arrives, provided every type-24 timer has run out.
                boolean allCleared = true;
                boolean timersDone = true;
                boolean bossDefeated = false;
                if (Entity.message != null) {
                    Entity.message.update();
                }
                for (int i = 0; i < currentStage.values[7]; i++) {
                    Entity child;
                    if ((child = currentStage.children[i]).type != 10 || child.type != 30 || child.state == 0) {
                        child.update();
                    }
                    // Type-24 children are timers: counters[0] is 8.8 and must reach values[1]
                    // whole units before the stage may end; any still in state 0 is started here.
                    if (child.type == 24) {
                        if (child.counters[0] >> 8 < child.values[1]) {
                            timersDone = false;
                        }
                        if (child.state == 0) {
                            child.state = 1;
                            child.counters[0] = 0;
                        }
                    } else {
                        // Boss test: a type 18 or 41 child, or a type-8 child of kind 46, counts
                        // as beaten when its type-6 parent has no params[3] left, or else when it
                        // is in state 3; the loop stops at the first beaten one.
                        if (child.type == 18 || child.type == 41 || child.type == 8 && (child.params[4] & 0xff) == 46) {
                            if (child.parent != null && child.parent.type == 6 && child.params[4] != 46) {
                                if (child.parent.params[3] <= 0) {
                                    bossDefeated = true;
                                }
                            } else if (child.state == 3) {
                                bossDefeated = true;
                            }
                            if (bossDefeated) {
                                break;
                            }
                        }
                        // Any type 41, 36 or 40 child not in state 3, or any type-8 child not in
                        // state 2, 3 or 5, keeps the stage from counting as cleared.
                        if (child.type == 41 && child.state != 3) {
                            allCleared = false;
                        } else {
                            if ((child.type == 36 || child.type == 40) && child.state != 3) {
                                allCleared = false;
                            }
                            if (child.type == 8) {
                                if (child.state != 3 && child.state != 5 && child.state != 2) {
                                    allCleared = false;
                                }
                                // Waiting type-8 children without params[3] bit 2 activate on the
                                // stage tick equal to their values[10] plus the parent's
                                // values[0]; with 30 and 10 they appear on tick 40.
                                if (child.state == 0 && (child.params[3] & 2) == 0) {
                                    short delay = child.parent == null ? 0 : child.parent.values[0];
                                    if (child.values[10] + delay == currentStage.timer) {
                                        child.activate();
                                    }
                                }
                            }
                        }
                    }
                }
                // The next stage may start early once its values[1] tick, when positive, is
                // reached by this stage's timer.
                boolean nextStageDue = stageIndex < stageCount - 1 && stages[stageIndex + 1].values[1] > 0
                        && stages[stageIndex + 1].values[1] <= currentStage.timer;
                currentStage.timer++;
                // values[0] works as a repeat count: each qualifying tick spends one before the
                // stage really advances.
                if (bossDefeated || (allCleared || nextStageDue) && timersDone) {
                    if (currentStage.values[0] > 0) {
                        currentStage.values[0]--;
                    } else if (stageIndex < stageCount - 1) {
                        // Moving on: a stage with params[0] set ends any boost, a stage with spawn
                        // coordinates writes a checkpoint, and the scroll speed comes from the new
                        // stage.
                        if ((currentStage = stages[++stageIndex]).params[0] != 0) {
                            boostActive = false;
                        }
                        if (currentStage.values[5] != 0 || currentStage.values[6] != 0) {
                            saveLevelProgress();
                        }
                        setScrollSpeed(currentStage.values[4]);
                        // Objective type 4 counts arriving at stage params[2] with at least
                        // params[1] percent health: 30 of 50 units against a 60 percent target
                        // gives 3000 >= 3000, which counts.
                        for (int i = 0; i < 2; i++) {
                            if ((objectiveFlags[levelIndex] & 2 << i) == 0) {
                                int slot = (levelIndex << 1) + i;
                                if (objectives[slot].params[0] == 4 && objectives[slot].params[2] == stageIndex
                                        && (player.values[0] >> 8) * 100 >= objectives[slot].params[1] * (player.values[1] >> 8)) {
                                    objectives[slot].values[0]++;
                                }
                            }
                        }
                        currentStage.timer = 0;
                    } else {
                        // After the last stage the checkpoint is cleared before finishLevel, so
                        // the next start begins at stage 0.
                        currentStage.timer = 0;
                        savedStage[levelIndex] = 0;
                        finishLevel();
                    }
                }
                updateEntities();
                player.update();
                // Moves every live bullet; one outside the 240 by 416 screen in pixels is freed
                // instead.
                for (int i = 0; i < bulletCount * 7; i += 7) {
                    if (bullets[i] != -1) {
                        int bx = bullets[i + 1] >> 8;
                        int by = bullets[i + 2] >> 8;
                        Entity bulletClass;
                        byte pattern = (bulletClass = getEntityClass(bullets[i])).params[9];
                        if (bx <= 240 && bx >= 0 && by <= 416 && by >= 0) {
                            int flags;
                            // Homing applies to player bullets (flag bit 0) while powerup 5 is
                            // active and bit 8 is clear. Bit 31 means still searching: the upper
                            // 16 bits count ticks, and from the second tick the bullet looks for
                            // the nearest valid target within 320 px above it at angle 30, storing
                            // that target's stage index in the upper bits with bit 31 cleared.
                            if (((flags = bullets[i + 6]) & 1) != 0 && hasPowerup(5) && (flags & 8) == 0) {
                                if ((flags & 0x80000000) != 0) {
                                    // homing bullet still searching for a target
                                    bullets[i + 6] += 65536;
                                    if ((bullets[i + 6] & 0x7fffffff) >> 16 > 1) {
                                        Entity target;
                                        if ((target = findTarget(null, bullets[i + 1], bullets[i + 2], 320, Entity.targetTypes,
                                                Entity.targetStates, null, 30)) != null) {
                                            for (int j = 0; j < currentStage.values[7]; j++) {
                                                if (target == currentStage.children[j]) {
                                                    bullets[i + 6] = 1 | j << 16;
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                } else {
                                    int targetIndex;
                                    if ((targetIndex = flags >> 16) != -1 && targetIndex < currentStage.values[7]
                                            && currentStage.children[targetIndex] != null) {
                                        if (currentStage.children[targetIndex].state == 1) {
                                            // Steers at the target at the class speed params[11]
                                            // in whole pixels per tick: each velocity axis is
                                            // speed * delta / distance, and a zero distance
                                            // becomes 2 so the division stays valid.
                                            int speed = bulletClass.params[11] << 8;
                                            int dx = currentStage.children[targetIndex].x - bullets[i + 1];
                                            int dy = currentStage.children[targetIndex].y - bullets[i + 2];
                                            int distance;
                                            if ((distance = approxDistance(dx, dy)) == 0) {
                                                distance = 2;
                                            }
                                            bullets[i + 3] = speed * dx / distance;
                                            bullets[i + 4] = speed * dy / distance;
                                        } else {
                                            // When the target is no longer active, the bullet
                                            // keeps only its low flags, with flag 8 so that it
                                            // homes no more, and flies straight on.
                                            bullets[i + 6] = bullets[i + 6] & 0xff | 8;
                                        }
                                    }
                                }
                            }
                            // Patterns 0 and 1 move by their velocity and either loop through the
                            // frames of animation params[7] or hold the fixed module params[6];
                            // other patterns are not moved here.
                            switch (pattern) {
                                case 0:
                                case 1: {
                                    bullets[i + 1] += bullets[i + 3];
                                    bullets[i + 2] += bullets[i + 4];
                                    byte fixedFrame;
                                    if ((fixedFrame = bulletClass.params[6]) == -1) {
                                        int frameCount = sprites[2].getFrameCount(bulletClass.params[7]);
                                        bullets[i + 5]++;
                                        if (bullets[i + 5] >= frameCount) {
                                            bullets[i + 5] = 0;
                                        }
                                        break;
                                    }
                                    bullets[i + 5] = fixedFrame;
                                    break;
                                }
                                default:
                                    break;
                            }
                        } else {
                            bullets[i] = -1;
                        }
                    }
                }
                // Collisions: player bullets (flag bit 0) are tested against every stage child and
                // free entity; the others are tested against the player after the reflection
                // check.
                for (int i = 0; i < bulletCount * 7; i += 7) {
                    if (bullets[i] != -1) {
                        if ((bullets[i + 6] & 1) != 0) {
                            for (int j = 0; j < currentStage.values[7]; j++) {
                                checkBulletHit(currentStage.children[j], i);
                            }
                            for (int j = 0; j < entityCount; j++) {
                                checkBulletHit(entities[j], i);
                            }
                        } else {
                            Entity bulletClass;
                            if (bullets[i] > 0 && (bulletClass = getEntityClass(bullets[i])) != null) {
                                if (hasPowerup(7)) {
                                    int bx = bullets[i + 1] >> 8;
                                    int by = bullets[i + 2] >> 8;
                                    int px = player.x >> 8;
                                    int py = player.y >> 8;
                                    // With powerup 7, an enemy bullet within 45 px of the player
                                    // and more than 20 px above it is replaced by one with flags
                                    // 9, bits 0 and 3, so player-owned and never homing, flying
                                    // straight away from the player at the class speed.
                                    if (pointInCircle(bx, by, px, py, 45) && by < py - 20) {
                                        // reflect the enemy bullet
                                        int dx = bx - px;
                                        int dy = by - py;
                                        int distance;
                                        if ((distance = approxDistance(dx, dy)) == 0) {
                                            distance = 1;
                                        }
                                        int speed;
                                        int vx = (speed = bulletClass.params[11] << 8) * dx / distance;
                                        int vy = speed * dy / distance;
                                        addBullet(9, bullets[i], bullets[i + 1], bullets[i + 2], vx, vy);
                                        bullets[i] = -1;
                                    }
                                }
                                // Damage is the class params[8] in whole units shifted to 8.8;
                                // shields lose the same amount and the bullet is freed.
                                if (hitsPlayer(bullets[i + 1], bullets[i + 2], bulletClass)) {
                                    int damage = bulletClass.params[8] << 8;
                                    if ((bullets[i + 6] & 1) != 0 || (bullets[i + 6] & 8) != 0) {
                                        break;
                                    }
                                    damagePlayer(damage);
                                    absorbDamage(damage);
                                    bullets[i] = -1;
                                }
                            }
                        }
                    }
                }
                // Compacts the slots: a freed slot is overwritten by the last one and the count
                // drops, so bullet order is not kept.
                for (int i = 0; i < bulletCount; i++) {
                    if (bullets[i * 7] == -1) {
                        if (i < bulletCount - 1) {
                            for (int j = 0; j < 7; j++) {
                                bullets[i * 7 + j] = bullets[(bulletCount - 1) * 7 + j];
                            }
                        }
                        bulletCount--;
                    }
                }
                // Timed powerups lose one tick each; shields are excluded because absorbDamage
                // wears them down instead.
                for (int i = 0; i < powerupClassCount; i++) {
                    if (powerupClasses[i].values[2] > 0 && !isShieldPowerup(powerupClasses[i].params[5])) {
                        powerupClasses[i].values[2]--;
                    }
                }
                // The sweep lines spread 9 px per tick. When the bomb flash ends after 5 ticks
                // they restart from the player: at x 120 px they begin at 90 and 120 and keep
                // bombing until the left passes below 0 and the right beyond 210, eleven ticks
                // later.
                stompTargetXMax += 9;
                stompTargetXMin -= 9;
                if (bombFlashTick > 0 && tickCount - bombFlashTick > 5) {
                    bombFlashTick = 0;
                    stompTargetXMin = (player.x >> 8) - 30;
                    stompTargetXMax = player.x >> 8;
                }
                if (stompTargetXMin >= 0 || stompTargetXMax <= 210) {
                    detonateBomb(false);
                }
                // Objectives are checked every tick; types 5 and 6 wait for the level end.
                checkObjectives(false);
                // Mask 32 pauses into scene 9.
                if (InputHandler.isPressed(32)) {
                    showScene(9, false);
                    setState(20);
                    return;
                }
                break;
            }
            // Level end: while the player is alive this plays the sequence by endPhase; otherwise
            // it waits 2 seconds or mask 32, breaks the chain, shows scene 11, unloads the level
            // and saves.
            case 1:
                if (player.state != 3 && player.state != 2) {
                    if (endPhase != 3) {
                        scrollBackground();
                        TileMapRenderer.scrollView();
                        updateEntities();
                    }
                    // Once the bars have closed, stage type-8 children not in state 3 are set to
                    // it, timers are forced past their limit, and the player is placed at x 120 px
                    // with y set to 376 minus half the height of frame 0 of sprite slot 0.
                    if (endPhase == 0 && tickCount == 15) {
                        for (int i = 0; i < currentStage.values[7]; i++) {
                            Entity child;
                            if ((child = currentStage.children[i]).type == 8 && child.state != 3) {
                                child.state = 3;
                            }
                            if (child.type == 24) {
                                child.counters[0] = 2 * child.values[1] << 8;
                            }
                        }
                        tickCount = 0;
                        endPhase = 1;
                        sprites[0].measureFrame(0, 0, 0, 0);
                        int height = Layer.bounds[3] - Layer.bounds[1];
                        player.x = 30720;
                        player.y = 376 - height / 2 << 8;
                        return;
                    }
                    // Tick 15 of the opening bars: a chain reaching four levels sets trophy bit
                    // levelIndex / 4 and shows text 218 or 220, otherwise it moves on to expect
                    // the next level. In levels 4 to 7, score plus 100000 minus 10000 per retry,
                    // doubled under two-handed controls, must reach 200000 for bit 2: score 60000
                    // with one retry gives 150000, doubled 300000.
                    if (endPhase == 1 && tickCount == 15) {
                        if (chainCount != -1) {
                            if (++chainCount == 4) {
                                int group = levelIndex / 4;
                                unlockFlags |= 1 << group;
                                showMessage(218 + (group << 1), 3, 300, 0);
                            } else {
                                chainStartLevel++;
                            }
                        }
                        if (levelIndex >= 4 && score + 100000 - retryCount * 10000 << (oneHandControls ? 0 : 1) >= 200000) {
                            unlockFlags |= 4;
                            showMessage(223, 3, 300, 0);
                        }
                        // Objectives are finalised, awarding medals for those met.
                        checkObjectives(true);
                        return;
                    }
                    // Tick 60 quadruples the scroll for the fly-off.
                    if (endPhase == 1 && tickCount == 60) {
                        scrollSpeed <<= 2;
                        tickCount = 0;
                        endPhase = 2;
                        return;
                    }
                    // The player flies up, speeding up by 1536 (6 px) every third tick with a
                    // trail; reaching the top starts the final wait.
                    if (endPhase == 2) {
                        player.y -= Entity.exitSpeed;
                        if (tickCount % 3 == 0) {
                            Entity.exitSpeed += 1536;
                            player.spawnTrail();
                        }
                        if (player.y >> 8 <= 0) {
                            waitStartTime = -1L;
                            endPhase = 3;
                            return;
                        }
                        break;
                    }
                    // Final wait of 2 seconds or mask 48, then this level and, except near the
                    // end, the next are unlocked; scene 16 opens the first time the last level is
                    // finished and scene 10 otherwise, then the level is unloaded, progress saved
                    // and the play time formatted.
                    if (endPhase == 3) {
                        if (waitStartTime == -1L) {
                            waitStartTime = System.currentTimeMillis();
                            return;
                        }
                        if (!InputHandler.isPressed(48) && System.currentTimeMillis() - waitStartTime <= 2000L) {
                            break;
                        }
                        if (levelIndex < levelUnlocked.length) {
                            levelUnlocked[levelIndex] = true;
                        }
                        if (levelIndex < levelUnlocked.length - 2) {
                            levelUnlocked[levelIndex + 1] = true;
                        }
                        if (levelIndex == levelUnlocked.length - 1 && !gameCompleted) {
                            gameCompleted = true;
                            showScene(16, false);
                            setState(20);
                        } else {
                            showScene(10, false);
                            setState(20);
                        }
                        unloadLevel(true);
                        if (lastLevel + 1 < 8) {
                            levelUnlocked[levelIndex + 1] = true;
                            lastLevel++;
                        }
                        saveState();
                        waitStartTime = -1L;
                        updatePlayTimeText();
                    }
                    break;
                }
                if (waitStartTime == -1L) {
                    waitStartTime = System.currentTimeMillis();
                }
                if (!InputHandler.isPressed(32) && (waitStartTime == -1L || System.currentTimeMillis() - waitStartTime <= 2000L)) {
                    break;
                }
                waitStartTime = -1L;
                chainCount = -1;
                showScene(11, false);
                setState(20);
                updatePlayTimeText();
                unloadLevel(true);
                saveState();
                return;
            // Lead-in: clears damage and freeze state, scrolls and loads menu sprite 11 once.
            // Level 0 and resumed levels end any active type 30 or 21 entities and start live play
            // at once; other levels start 20 ticks after gameStartTick, updating stage children
            // meanwhile.
            case 2:
                damageTick = 0;
                Entity.freezeActive = false;
                player.companion = null;
                scrollBackground();
                TileMapRenderer.scrollView();
                specialMode = false;
                if (!menuSpriteLoaded) {
                    try {
                        loadSprite(11);
                    } catch (Exception exception) {
                        System.out.println("Error loading sprite menu");
                    }
                    menuSpriteLoaded = true;
                }
                if (levelIndex == 0 || savedStage[levelIndex] > 0) {
                    for (int i = 0; i < entityCount; i++) {
                        if ((entities[i].type == 30 || entities[i].type == 21) && entities[i].state == 1) {
                            entities[i].state = 3;
                        }
                    }
                    Entity.message = null;
                    playState = 0;
                    // Clearing the flag makes the next lead-in load slot 11 again.
                    menuSpriteLoaded = false;
                    updateGame();
                }
                for (int i = 0; i < currentStage.values[7]; i++) {
                    if (currentStage.children[i].type != 30) {
                        currentStage.children[i].update();
                    }
                }
                if (gameStartTick != 0 && tickCount - gameStartTick > 20) {
                    gameStartTick = 0;
                    playState = 0;
                    menuSpriteLoaded = false;
                    updateGame();
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Enters the level-end sub-state: resets powerups and boost, clears bullets and, for a player
     * not in state 2 or 3, resets its animation and state so the exit can run; a player in those
     * states keeps them, and updateGame reads that to take the game-over path.
     */
    public static void finishLevel() {
        tickCount = 0;
        resetPowerups();
        boostActive = false;
        waitStartTime = -1L;
        playState = 1;
        endPhase = 0;
        clearBullets();
        if (player.state != 3 && player.state != 2) {
            player.setAnimation(0);
            player.state = 1;
            Entity.exitTimer = 0;
        }
    }

    /**
     * Draws the HUD over the play column: the current message, the health bar in the left side
     * bar, the HUD text, special and powerup icons on the right, and the score and combo along the
     * top.
     */
    private static void drawHud(GameCanvas g) {
        if (Entity.message != null) {
            Entity.message.paint(g);
        }
        g.translate(-56, 0);
        g.setClip(0, 0, 352, 416);
        // For 16 ticks after damage the bar is hidden while tickCount bit 2 is set, giving 4 ticks
        // off and 4 on.
        boolean blink = damageTick != 0 && tickCount - damageTick < 16 && (tickCount & 4) != 0;
        if (!blink) {
            // One 2-pixel segment per whole unit of maximum health, 5 px apart upward from y 379;
            // segment i is drawn while i * 256 < current health, so a maximum of 10 with 1664
            // current (6.5) draws 7.
            int segments = player.values[1] >> 8;
            g.setColor(16777215);
            for (int i = 0; i < segments; i++) {
                if (i << 8 < player.values[0]) {
                    g.fillRect(21, 379 - i * 5, 14, 2);
                }
            }
        }
        g.translate(56, 0);
        drawText(228, hudTextX, hudTextY, 0);
        // One icon per held special, from x 288 leftward, 9 px apart.
        for (int i = 0; i < Entity.specialCount; i++) {
            sprites[12].drawFrame(10, 0, 288 - i * 9, 406, 0);
        }
        int iconY = 376;
        // Powerup icons stack upward from y 376 by the icon height plus 5; a timed powerup under
        // 100, or a shield under 2, blinks by skipping its icon for 7 of every 15 ticks while
        // still taking its slot.
        sprites[12].measureFrame(6, 0, 0, 0);
        int iconHeight = Layer.bounds[3] - Layer.bounds[1] + 5;
        for (int i = 0; i < powerupClassCount; i++) {
            Entity powerupClass;
            if ((powerupClass = powerupClasses[i]).values[2] > 0) {
                sprites[12].drawAligned(6, 268, iconY, 0, 33);
                if (!isShieldPowerup(powerupClass.params[5]) && powerupClass.values[2] < 100 && powerupClass.values[2] % 15 < 7) {
                    iconY -= iconHeight;
                } else if (isShieldPowerup(powerupClass.params[5]) && powerupClass.values[2] < 2 && tickCount % 15 < 7) {
                    iconY -= iconHeight;
                } else {
                    byte anim = powerupClass.params[7];
                    int frame;
                    if ((frame = powerupClass.params[6]) == -1) {
                        frame = sprites[powerupClass.spriteId].getFrameModule(anim, 0);
                    }
                    // Shields above level 1 use the next frame.
                    if (isShieldPowerup(powerupClass.params[5]) && getPowerupLevel(powerupClass.params[5]) > 1) {
                        frame++;
                    }
                    sprites[powerupClass.spriteId].drawAligned(frame, 268, iconY - (iconHeight - 5) / 2, 0, 17);
                    iconY -= iconHeight;
                }
            }
        }
        // The score shows only when non-zero. Language index 1 puts a space before the digits at
        // positions 2, 5, 8 and 11 counted from the right, so 1234567 becomes 1 234 567, and that
        // branch returns before the combo.
        if (score != 0) {
            if (currentLevel == 1) {
                // score with digit groups separated by spaces
                scoreText.setLength(0);
                int[] digits = new int[14];
                int count = 0;
                for (int rest = score; rest > 0; rest /= 10) {
                    digits[count++] = rest % 10;
                }
                for (int i = count - 1; i >= 0; i--) {
                    if (i == 2 || i == 5 || i == 8 || i == 11) {
                        scoreText.appendString(" ");
                        scoreText.appendInt(digits[i]);
                    } else {
                        scoreText.appendInt(digits[i]);
                    }
                }
                Renderer.drawText(scoreText, 238, 1, 8);
                return;
            }
            numberText.setLength(0);
            numberText.appendInt(score);
            Renderer.drawText(numberText, 238, 1, 8);
            // The combo count and its icon show only while the combo is above zero.
            if (Entity.combo > 0) {
                sprites[12].drawAligned(19, 161, 3, 2, 2);
                numberText.setLength(0);
                numberText.appendInt(Entity.combo);
                Renderer.drawText(numberText, 151, 1, 3);
            }
        }
    }

    /**
     * Drops every free entity by replacing the table.
     */
    static void clearEntities() {
        entities = null;
        entities = new Entity[50];
        entityCount = 0;
    }

    static void clearPowerups() {
        powerups = null;
        powerupCount = 0;
        powerups = new Entity[16];
    }

    /**
     * Parses a data resource as records, each a kind byte and that kind's fields, until no bytes
     * remain: 0 sets level parameters, 1 starts a stage, 3 loads the player, 4, 7 and 14 are
     * classes, 9 powerup classes, 11 paths, 23 objectives, 45 menu scenes, 101 and 102 are skipped
     * tile headers, and any other kind is an entity. Any exception is logged and the rest of the
     * resource skipped.
     */
    private static void loadEntities(int resourceId) {
        try {
            DataReader data = new DataReader(resourceId);
            while (data.available() != 0) {
                int kind;
                switch (kind = data.read() & 0xff) {
                    case 0: {
                        // Field order: two shorts, a skipped byte, cameraY, nine unsigned bytes,
                        // another skipped byte and the speed bonus short.
                        HEALTH_BAR_MAX = data.nextShort();
                        cameraX = data.nextShort();
                        data.read();
                        cameraY = data.read();
                        healthBonus1 = data.read() & 0xff;
                        healthBonus2 = data.read() & 0xff;
                        levelParam1 = data.read() & 0xff;
                        levelParam2 = data.read() & 0xff;
                        bulletClass1 = data.read() & 0xff;
                        bulletClass2 = data.read() & 0xff;
                        bulletClass3 = data.read() & 0xff;
                        bulletPattern1 = data.read() & 0xff;
                        bulletPattern2 = data.read() & 0xff;
                        data.read();
                        speedBonus = data.nextShort();
                        continue;
                    }
                    case 1: {
                        Entity stage;
                        if (stageCount >= 50) {
                            stage = null;
                        } else {
                            Entity created = new Entity(1);
                            // Starting a stage closes the previous one's child count and makes
                            // this stage the owner of the entities that follow.
                            if (stageCount > 0) {
                                stages[stageCount - 1].values[7] = (short) stageEntityCount;
                            }
                            stages[stageCount++] = created;
                            currentStage = created;
                            stage = created;
                        }
                        stage.load(data);
                        stageEntityCount = 0;
                        continue;
                    }
                    case 3: {
                        // After loading, the player is reset to state 1 with no timer or movement.
                        player.load(data);
                        player.timer = 0;
                        player.moveX = 0;
                        player.moveY = 0;
                        player.state = 1;
                        continue;
                    }
                    case 4:
                    case 7:
                    case 14: {
                        Entity entityClass;
                        (entityClass = new Entity(kind)).load(data);
                        registerEntityClass(entityClass);
                        continue;
                    }
                    case 9: {
                        Entity powerupClass;
                        (powerupClass = new Entity(kind)).load(data);
                        // Only 20 powerup classes fit; further ones are read and dropped.
                        if (powerupClassCount >= 20) {
                            System.out.println("WARNING: TOO MANY POWERUP CLASSES!");
                            continue;
                        }
                        powerupClasses[powerupClassCount] = powerupClass;
                        powerupClassCount++;
                        registerEntityClass(powerupClass);
                        continue;
                    }
                    case 11: {
                        Entity path;
                        (path = new Entity(kind)).load(data);
                        if (path.classId >= 256 || path.classId < 0) {
                            System.out.println("WARNING: BAD PATH ID!");
                        }
                        paths[path.classId] = path;
                        continue;
                    }
                    case 23: {
                        Entity objective;
                        if (objectiveCount >= 16) {
                            objective = null;
                        } else {
                            objectives[objectiveCount++] = new Entity(23);
                            objective = objectives[objectiveCount - 1];
                        }
                        objective.load(data);
                        continue;
                    }
                    case 45: {
                        Entity scene;
                        lastScene = scene = new Entity(kind);
                        scene.load(data);
                        // Scenes with params[0] of -1 are not indexed, though lastScene still
                        // points at the newest one.
                        if (scene.params[0] != -1) {
                            scenes[scene.params[0]] = scene;
                        }
                        continue;
                    }
                    case 101:
                        TileMapRenderer.skipTileSetHeader(data);
                        continue;
                    case 102:
                        TileMapRenderer.skipTileMapHeader(data);
                        continue;
                    default: {
                        Entity entity = new Entity(kind);
                        // Entities before the first stage go to the free list; later ones belong
                        // to the current stage.
                        if (currentStage == null) {
                            addEntity(entity);
                        } else {
                            currentStage.children[stageEntityCount++] = entity;
                        }
                        entity.load(data);
                        continue;
                    }
                }
            }
            data.close();
            return;
        } catch (Exception exception) {
            ErrorLogger.log(exception, "LoadEntities");
            return;
        }
    }

    /**
     * Appends to the free list and returns the new index, or -1 when all 50 slots are taken.
     */
    static int addEntity(Entity entity) {
        if (entityCount >= 50) {
            System.out.println("WARNING: TOO MANY ENTITIES!");
            return -1;
        }
        int index = entityCount;
        entities[index] = entity;
        entityCount++;
        return index;
    }

    /**
     * Stores the class under its classId, replacing any earlier class with that id.
     */
    private static void registerEntityClass(Entity entityClass) {
        if (entityClass.classId >= 256 || entityClass.classId < 0) {
            System.out.println(new StringBuffer().append("WARNING: BAD CLASS ID!").append(entityClass.classId).toString());
        }
        entityClasses[entityClass.classId] = entityClass;
    }

    static void clearPaths() {
        paths = null;
        paths = new Entity[256];
    }

    /**
     * Appends a live powerup and returns its index, or -1 once 16 are held.
     */
    static int addPowerup(Entity powerup) {
        if (powerupCount >= 16) {
            System.out.println("WARNING: TOO MANY powerups!");
            return -1;
        }
        powerups[powerupCount++] = powerup;
        return powerupCount - 1;
    }

    /**
     * Removes by identity, moving the last entity into the gap: removing index 1 of 4 moves index
     * 3 there. Order is not kept, and an entity not in the list is ignored.
     */
    static void removeEntity(Entity entity) {
        for (int i = 0; i < entityCount; i++) {
            if (entities[i] == entity) {
                entities[i] = null;
                entityCount--;
                entities[i] = entities[entityCount];
                entities[entityCount] = null;
                return;
            }
        }
    }

    /**
     * Same swap-with-last removal for powerups.
     */
    static void removePowerup(Entity powerup) {
        for (int i = 0; i < powerupCount; i++) {
            if (powerups[i] == powerup) {
                powerups[i] = null;
                powerupCount--;
                powerups[i] = powerups[powerupCount];
                powerups[powerupCount] = null;
                return;
            }
        }
    }

    /**
     * Returns null for ids outside 0 to 255 as well as for ids with no class.
     */
    public static Entity getEntityClass(int classId) {
        if (classId >= 0 && classId < 256) {
            return entityClasses[classId];
        }
        return null;
    }

    public static Entity getPath(int pathId) {
        if (pathId >= 0 && pathId < 256) {
            return paths[pathId];
        }
        return null;
    }

    /**
     * Free entities update before powerups; both bounds are read on every pass, so an entity
     * appended during an update also runs this tick.
     */
    private static void updateEntities() {
        for (int i = 0; i < entityCount; i++) {
            entities[i].update();
        }
        for (int i = 0; i < powerupCount; i++) {
            powerups[i].update();
        }
    }

    /**
     * Powerups are drawn under entities; type-30 messages are left to drawHud.
     */
    private static void drawEntities(GameCanvas g) {
        for (int i = 0; i < powerupCount; i++) {
            powerups[i].paint(g);
        }
        for (int i = 0; i < entityCount; i++) {
            if (entities[i].type != 30) {
                entities[i].paint(g);
            }
        }
    }

    /**
     * Creates the single on-screen message (text id values[1], duration values[2], style
     * params[0], align params[1]) and replaces any earlier one; style 0 always lasts 80 and uses
     * sprite slot 15, and with the debug menu on the message stays in state 0. Entity's text
     * caches are cleared so the new text is laid out.
     */
    private static void showMessage(int textId, int style, int duration, int align) {
        Entity message;
        (message = new Entity(30)).values[1] = (short) textId;
        message.params[0] = (byte) style;
        message.params[1] = (byte) align;
        message.values[2] = (short) duration;
        if (style == 0) {
            message.values[2] = 80;
            message.spriteId = 15;
        }
        if (!debugMenu) {
            message.state = 1;
        }
        Entity.textCache = null;
        Entity.textLines = null;
        Entity.message = message;
    }

    /**
     * Inclusive: a point exactly radius away counts as inside.
     */
    static boolean pointInCircle(int x, int y, int centerX, int centerY, int radius) {
        int dx = x - centerX;
        int dy = y - centerY;
        if (dx * dx + dy * dy <= radius * radius) {
            return true;
        }
        return false;
    }

    /**
     * Squared distance from the circle centre to the nearest point of the rectangle, compared with
     * the squared radius; for a 10 by 10 rectangle at 0,0 and a centre at 13,14 it is 3 squared
     * plus 4 squared, 25, so radius 5 touches.
     */
    private static boolean rectIntersectsCircle(int rectX, int rectY, int width, int height, int centerX, int centerY, int radius) {
        int distance = 0;
        int right = rectX + width;
        int dx = centerX - rectX;
        if (centerX > right) {
            int outside = dx - width;
            distance = 0 + outside * outside;
        } else if (centerX < rectX) {
            distance = 0 + dx * dx;
        }
        int bottom = rectY + height;
        int dy = centerY - rectY;
        if (centerY > bottom) {
            int outside = dy - height;
            distance += outside * outside;
        } else if (centerY < rectY) {
            distance += dy * dy;
        }
        if (distance <= radius * radius) {
            return true;
        }
        return false;
    }

    /**
     * Edges are inclusive, so rectangles that only touch still overlap.
     */
    static boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        if (y1 + h1 < y2) {
            return false;
        }
        if (y1 > y2 + h2) {
            return false;
        }
        if (x1 + w1 < x2) {
            return false;
        }
        if (x1 > x2 + w2) {
            return false;
        }
        return true;
    }

    /**
     * Both edges count, so the rectangle spans width + 1 pixels across.
     */
    public static boolean pointInRect(int x, int y, int rectX, int rectY, int width, int height) {
        if (x < rectX) {
            return false;
        }
        if (x > rectX + width) {
            return false;
        }
        if (y < rectY) {
            return false;
        }
        if (y > rectY + height) {
            return false;
        }
        return true;
    }

    /**
     * Tests a bullet at an 8.8 position against the player's box, params[1] to params[4] relative
     * to its pixel position. The shape's params[0] picks the test: 2 a circle whose diameter is
     * params[3], 3 a rectangle, 1 the bare point, and 4 a compound whose children are each tested
     * at the same point.
     */
    static boolean hitsPlayer(int bulletX, int bulletY, Entity shape) {
        int x = bulletX >> 8;
        int y = bulletY >> 8;
        int playerX = player.params[1] + (player.x >> 8);
        int playerY = player.params[2] + (player.y >> 8);
        byte playerWidth = player.params[3];
        byte playerHeight = player.params[4];
        if (shape.params[0] == 2) {
            int radius = shape.params[3] >> 1;
            if (rectIntersectsCircle(playerX, playerY, playerWidth, playerHeight, shape.params[1] + radius + x,
                    shape.params[2] + radius + y, radius)) {
                return true;
            }
        } else if (shape.params[0] == 3) {
            if (rectsOverlap(shape.params[1] + x, shape.params[2] + y, shape.params[3] & 0xff, shape.params[4] & 0xff,
                    playerX, playerY, playerWidth, playerHeight)) {
                return true;
            }
        } else if (shape.params[0] == 1) {
            if (pointInRect(x, y, playerX, playerY, playerWidth, playerHeight)) {
                return true;
            }
        } else if (shape.params[0] == 4) {
            for (int i = 0; i < shape.children.length; i++) {
                if (hitsPlayer(x << 8, y << 8, shape.children[i])) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Tests two shapes at pixel positions. Rectangle-rectangle, rectangle-circle and circle-circle
     * are tested directly, mirrored pairs swap their arguments, and a compound is tested only
     * against a rectangle, part by part at each type-2 part's offset; other pairs never collide.
     */
    static boolean shapesCollide(int x1, int y1, Entity first, int x2, int y2, Entity second) {
        if (first.params[0] == 3 && second.params[0] == 3) {
            if (rectsOverlap(x1 + first.params[1], y1 + first.params[2], first.params[3] & 0xff, first.params[4] & 0xff,
                    x2 + second.params[1], y2 + second.params[2], second.params[3] & 0xff, second.params[4] & 0xff)) {
                return true;
            }
        } else if (first.params[0] == 3 && second.params[0] == 2) {
            int rectX = x1 + first.params[1];
            int rectY = y1 + first.params[2];
            int width = first.params[3] & 0xff;
            int height = first.params[4] & 0xff;
            int radius = (second.params[3] & 0xff) >> 1;
            if (rectIntersectsCircle(rectX, rectY, width, height, x2 + second.params[1] + radius, y2 + second.params[2] + radius,
                    radius)) {
                return true;
            }
        } else {
            if (first.params[0] == 2 && second.params[0] == 3) {
                return shapesCollide(x2, y2, second, x1, y1, first);
            }
            // Circles collide when the centre distance is at most the sum of radii, compared
            // squared.
            if (first.params[0] == 2 && second.params[0] == 2) {
                int radius1 = (first.params[3] & 0xff) >> 1;
                int centerX1 = x1 + first.params[1] + radius1;
                int centerY1 = y1 + first.params[2] + radius1;
                int radius2 = (second.params[3] & 0xff) >> 1;
                int centerX2 = x2 + second.params[1] + radius2;
                int centerY2 = y2 + second.params[2] + radius2;
                int dx = centerX1 - centerX2;
                int dy = centerY1 - centerY2;
                int radiusSum = radius1 + radius2;
                if (dx * dx + dy * dy <= radiusSum * radiusSum) {
                    return true;
                }
            } else if (first.params[0] == 4 && second.params[0] == 3) {
                for (int i = 0; i < first.children.length; i++) {
                    Entity part;
                    if ((part = first.children[i]).type == 2 && shapesCollide(x1 + part.x, y1 + part.y, part, x2, y2, second)) {
                        return true;
                    }
                }
            } else if (first.params[0] == 3 && second.params[0] == 4) {
                return shapesCollide(x2, y2, second, x1, y1, first);
            }
        }
        return false;
    }

    /**
     * Drops every stage and the current stage reference, collecting garbage before the new table
     * is created.
     */
    static void clearStages() {
        stages = null;
        currentStage = null;
        System.gc();
        stages = new Entity[50];
        stageCount = 0;
        stageIndex = 0;
    }

    /**
     * Frees all 50 slots but leaves bulletCount as it is; the compaction at the end of updateGame
     * then removes them.
     */
    public static void clearBullets() {
        for (int i = 0; i < 350; i += 7) {
            bullets[i] = -1;
        }
    }

    /**
     * Appends a bullet at frame 0, or drops it when 50 are live. A player bullet (flag bit 0)
     * without bit 8 fired while powerup 5 is active gets bit 31, so it starts searching for a
     * target.
     */
    public static void addBullet(int flags, int classId, int x, int y, int vx, int vy) {
        if (bulletCount >= 50) {
            return;
        }
        int slot = bulletCount * 7;
        bulletCount++;
        bullets[slot + 6] = flags;
        bullets[slot] = classId;
        bullets[slot + 1] = x;
        bullets[slot + 2] = y;
        bullets[slot + 3] = vx;
        bullets[slot + 4] = vy;
        bullets[slot + 5] = 0;
        if ((flags & 1) != 0 && (flags & 8) == 0 && hasPowerup(5)) {
            bullets[slot + 6] |= 0x80000000;
        }
    }

    public static void removeBullet(int slot) {
        bullets[slot] = -1;
    }

    /**
     * Closest-target search around the source, without the angle test.
     */
    static Entity findNearestTarget(Entity source, int range, int[] types, int[] states, int[] excludedKinds) {
        return findTarget(source, 0, 0, range, types, states, excludedKinds, -1);
    }

    /**
     * Returns the closest stage child within range pixels of the source, or of the 8.8 point x,y
     * when source is null, matching one of types and states (-1 in states matches any). Type-8
     * candidates are dropped for kinds 2 and 46, kind 32 under a kind-35 parent or a kind-46
     * parent whose params[10] is 0 or while its timer is below values[13], kinds in excludedKinds,
     * or when off screen. An angle other than -1 keeps only candidates above the point whose rise
     * over distance in 1/256 units exceeds sin(angle) >> 8.
     */
    private static Entity findTarget(Entity source, int x, int y, int range, int[] types, int[] states, int[] excludedKinds,
            int angle) {
        int bestDistance = range * range;
        Entity best = null;
        if (source != null) {
            x = source.x;
            y = source.y;
        }
        for (int i = 0; i < currentStage.values[7]; i++) {
            Entity candidate = currentStage.children[i];
            if ((source == null || source != candidate) && !candidate.untargetable) {
                boolean typeMatches = false;
                for (int j = 0; j < types.length; j++) {
                    if (candidate.type == types[j]) {
                        typeMatches = true;
                        break;
                    }
                }
                if (typeMatches) {
                    boolean stateMatches = false;
                    for (int j = 0; j < states.length; j++) {
                        if (candidate.state == states[j] || states[j] == -1) {
                            stateMatches = true;
                            break;
                        }
                    }
                    if (stateMatches) {
                        if (candidate.type == 8) {
                            int kind = candidate.params[4] & 0xff;
                            int parentKind = -1;
                            if (candidate.parent != null) {
                                parentKind = candidate.parent.params[4] & 0xff;
                            }
                            if (kind == 32 && parentKind == 35 || kind == 32 && parentKind == 46 && candidate.parent.params[10] == 0
                                    || kind == 2 || kind == 32 && parentKind == 46 && candidate.timer < candidate.values[13]
                                    || kind == 46 || candidate.x >> 8 < 0 || candidate.x >> 8 > 240 || candidate.y >> 8 < 0
                                    || candidate.y >> 8 > 416) {
                                continue;
                            }
                            if (excludedKinds != null) {
                                boolean excluded = false;
                                for (int j = 0; j < excludedKinds.length; j++) {
                                    if (kind == excludedKinds[j]) {
                                        excluded = true;
                                        break;
                                    }
                                }
                                if (excluded) {
                                    continue;
                                }
                            }
                        }
                        // Candidates within 10 px of the top or bottom edge are ignored.
                        if (candidate.y >> 8 >= 10 && candidate.y >> 8 <= 406) {
                            int dx = x - candidate.x >> 8;
                            int dy = y - candidate.y >> 8;
                            int distance = dx * dx + dy * dy;
                            if (bestDistance != -1 && distance >= bestDistance) {
                                continue;
                            }
                            if (angle == -1) {
                                bestDistance = distance;
                                best = candidate;
                                continue;
                            }
                            if (candidate.y < y) {
                                int length = approxDistance(x - candidate.x, y - candidate.y);
                                int ratio;
                                if ((ratio = (y - candidate.y << 8) / length) > sin(angle) >> 8) {
                                    bestDistance = distance;
                                    best = candidate;
                                }
                            }
                        }
                    }
                }
            }
        }
        return best;
    }

    /**
     * Uses the same filters as findTarget without range or angle but returns the farthest match;
     * type-10 pickups count only when their class kind is 0, 1, 2 or 13.
     */
    static Entity findFarthestTarget(Entity source, int[] types, int[] states, int[] excludedKinds) {
        int bestDistance = -1;
        Entity best = null;
        int sourceX = source.x;
        int sourceY = source.y;
        for (int i = 0; i < currentStage.values[7]; i++) {
            Entity candidate = currentStage.children[i];
            if ((source == null || source != candidate) && !candidate.untargetable) {
                boolean typeMatches = false;
                for (int j = 0; j < types.length; j++) {
                    if (candidate.type == types[j]) {
                        typeMatches = true;
                        break;
                    }
                }
                if (typeMatches) {
                    boolean stateMatches = false;
                    for (int j = 0; j < states.length; j++) {
                        if (candidate.state == states[j] || states[j] == -1) {
                            stateMatches = true;
                            break;
                        }
                    }
                    if (stateMatches) {
                        if (candidate.type == 8) {
                            int kind = candidate.params[4] & 0xff;
                            int parentKind = -1;
                            if (candidate.parent != null) {
                                parentKind = candidate.parent.params[4] & 0xff;
                            }
                            if (kind == 32 && parentKind == 35 || kind == 32 && parentKind == 46 && candidate.parent.params[10] == 0
                                    || kind == 2 || kind == 32 && parentKind == 46 && candidate.timer < candidate.values[13]
                                    || kind == 46 || candidate.x >> 8 < 0 || candidate.x >> 8 > 240 || candidate.y >> 8 < 0
                                    || candidate.y >> 8 > 416) {
                                continue;
                            }
                            if (excludedKinds != null) {
                                boolean excluded = false;
                                for (int j = 0; j < excludedKinds.length; j++) {
                                    if (kind == excludedKinds[j]) {
                                        excluded = true;
                                        break;
                                    }
                                }
                                if (excluded) {
                                    continue;
                                }
                            }
                        } else {
                            byte powerupKind;
                            if (candidate.type == 10 && (powerupKind = getEntityClass(candidate.params[0] & 0xff).params[5]) != 0
                                    && powerupKind != 1 && powerupKind != 2 && powerupKind != 13) {
                                continue;
                            }
                        }
                        if (candidate.y >> 8 >= 10 && candidate.y >> 8 <= 406) {
                            int dx = sourceX - candidate.x >> 8;
                            int dy = sourceY - candidate.y >> 8;
                            int distance;
                            if ((distance = dx * dx + dy * dy) > bestDistance) {
                                bestDistance = distance;
                                best = candidate;
                            }
                        }
                    }
                }
            }
        }
        return best;
    }

    /**
     * Point-in-shape test in pixels for a bullet against a shape placed at the owner's position
     * plus an offset; a hit frees the bullet slot. Compounds recurse into their type-2 parts with
     * each part's own x and y as the offset.
     */
    private static boolean bulletHitsShape(Entity owner, Entity shape, int bulletSlot, int bulletX, int bulletY, int offsetX,
            int offsetY) {
        if (shape.params[0] == 3) {
            if (pointInRect(bulletX, bulletY, shape.params[1] + (owner.x >> 8) + offsetX, shape.params[2] + (owner.y >> 8) + offsetY,
                    shape.params[3] & 0xff, shape.params[4] & 0xff)) {
                bullets[bulletSlot] = -1;
                return true;
            }
        } else if (shape.params[0] == 2) {
            int radius = (shape.params[3] & 0xff) >> 1;
            if (pointInCircle(bulletX, bulletY, shape.params[1] + (owner.x >> 8) + offsetX + radius,
                    shape.params[2] + (owner.y >> 8) + offsetY + radius, radius)) {
                bullets[bulletSlot] = -1;
                return true;
            }
        } else if (shape.params[0] == 4) {
            for (int i = 0; i < shape.children.length; i++) {
                Entity part;
                if ((part = shape.children[i]) != null && part.type == 2
                        && bulletHitsShape(owner, part, bulletSlot, bulletX, bulletY, part.x, part.y)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Hits a target with one player bullet. Targets must be active and not in state 0, 2 or 3; a
     * type-8 target of kind 32 is immune unless its type-8 parent is kind 46 and its timer has
     * reached values[13], and kind 46 is immune while params[10] is 0. Only a playerBullet with
     * pattern 0 hits, and its params[8] is the damage.
     */
    private static void checkBulletHit(Entity target, int bulletSlot) {
        if (target.isActive() && target.state != 0 && target.state != 2 && target.state != 3) {
            int kind = 0;
            if (target.type == 8) {
                kind = target.params[4] & 0xff;
                int parentKind = -1;
                if (target.parent != null && target.parent.type == 8) {
                    parentKind = target.parent.params[4] & 0xff;
                }
                if (target.type == 8 && kind == 32 && parentKind != 46) {
                    return;
                }
                if (target.type == 8 && kind == 32 && parentKind == 46 && target.timer < target.values[13]) {
                    return;
                }
                if (target.type == 8 && kind == 46 && target.params[10] == 0) {
                    return;
                }
            }
            if (playerBullet.params[9] == 0) {
                int bulletX = bullets[bulletSlot + 1] >> 8;
                int bulletY = bullets[bulletSlot + 2] >> 8;
                byte damage = playerBullet.params[8];
                // Type 8 is tested against its class shape, types 36 and 40 against the shared
                // circles, and anything else against its own shape; the explosion appears at the
                // bullet, or at the target for 36 and 40, and a type-8 target of kind 4 gets none.
                if (target.type == 8) {
                    if (bulletHitsShape(target, getEntityClass(kind), bulletSlot, bulletX, bulletY, 0, 0)) {
                        target.hit(damage, false);
                        if (kind != 4) {
                            spawnExplosion(bullets[bulletSlot + 1], bullets[bulletSlot + 2], null);
                            return;
                        }
                    }
                } else if (target.type != 36 && target.type != 40) {
                    int explosionX = bullets[bulletSlot + 1];
                    int explosionY = bullets[bulletSlot + 2];
                    if (bulletHitsShape(target, target, bulletSlot, bulletX, bulletY, 0, 0)) {
                        spawnExplosion(explosionX, explosionY, null);
                        target.hit(damage, false);
                    }
                } else if (bulletHitsShape(target, target.type == 36 ? smallHitCircle : largeHitCircle, bulletSlot, bulletX, bulletY,
                        0, 0)) {
                    target.hit(damage, false);
                    spawnExplosion(target.x, target.y, null);
                    return;
                }
            }
            return;
        }
    }

    /**
     * Adds a text effect at x and y showing shortText (id -2), with speed -512 and duration 40.
     */
    static void showFloatingText(int kind, int x, int y, int speed, int duration) {
        createTextEffect(-2, x, y, -512, 40, null);
    }

    /**
     * A text effect that also keeps the owner's position in its counters.
     */
    static void addTextEffect(int textId, int x, int y, Entity owner) {
        Entity effect = createTextEffect(textId, x, y, 0, 0, owner);
        if (owner != null) {
            effect.counters[0] = owner.x;
            effect.counters[1] = owner.y;
        }
    }

    /**
     * Builds a type-106 text entity and shifts it so its text, centred on x, stays inside the
     * 240-pixel column: at 230 px with a half width of 20 it moves 10 px left to 220. Id -2
     * measures shortText instead of a text id.
     */
    private static Entity createTextEffect(int textId, int x, int y, int speed, int duration, Entity owner) {
        Entity effect;
        (effect = new Entity(106)).values[0] = (short) textId;
        effect.x = x;
        effect.y = y;
        int halfWidth;
        if (effect.values[0] == -2) {
            halfWidth = Renderer.getWidth(shortText) >> 1;
        } else {
            halfWidth = Renderer.getWidth(textImage = Renderer.getText(effect.values[0], textImage)) >> 1;
        }
        int screenX;
        if ((screenX = x >> 8) + halfWidth > 240) {
            effect.x -= screenX + halfWidth - 240 << 8;
        } else if (screenX - halfWidth < 0) {
            effect.x += halfWidth - screenX << 8;
        }
        effect.values[1] = (short) speed;
        effect.values[2] = (short) duration;
        effect.parent = owner;
        addEntity(effect);
        return effect;
    }

    static void addExplosion(int x, int y) {
        spawnExplosion(x, y, null);
    }

    /**
     * Adds a type-21 entity at the given 8.8 position using sprite slot 1 and animation 0.
     */
    static void spawnExplosion(int x, int y, Entity source) {
        Entity explosion;
        addEntity(explosion = new Entity(21));
        explosion.x = x;
        explosion.y = y;
        explosion.parent = null;
        explosion.spriteId = 1;
        explosion.setAnimation(0);
    }

    /**
     * Subtracts damage in 8.8 from current health. The invincibility cheat or powerup 3 cancels
     * it; real damage counts toward type-5 objectives of kind 53 and starts the HUD blink, and a
     * player in state 1 moves to state 4 even when the damage was cancelled.
     */
    static void damagePlayer(int damage) {
        if (invincible || hasPowerup(3)) {
            damage = 0;
        }
        if (damage > 0) {
            for (int i = 0; i < 2; i++) {
                if ((objectiveFlags[levelIndex] & 2 << i) == 0) {
                    int slot = (levelIndex << 1) + i;
                    if (objectives[slot].params[0] == 5 && objectives[slot].values[1] == 53) {
                        objectives[slot].values[0]++;
                    }
                }
            }
        }
        player.values[0] -= damage;
        if (player.state == 1) {
            player.state = 4;
        }
        if (damage != 0) {
            damageTick = tickCount;
        }
    }

    /**
     * Keeps the highest combo seen for type-3 objectives that are still open.
     */
    public static void updateComboObjective(int combo) {
        for (int i = 0; i < 2; i++) {
            if ((objectiveFlags[levelIndex] & 2 << i) == 0) {
                int slot = (levelIndex << 1) + i;
                if (objectives[slot].params[0] == 3 && combo > objectives[slot].values[0]) {
                    objectives[slot].values[0] = (byte) combo;
                }
            }
        }
    }

    /**
     * Each count method adds 1 to this level's objectives that are still open (medal bit 2 << i
     * clear) and match its type and kind; this one counts type 0 of kind 51 or 45.
     */
    public static void countObjectiveKill() {
        for (int i = 0; i < 2; i++) {
            if ((objectiveFlags[levelIndex] & 2 << i) == 0 && objectives[(levelIndex << 1) + i].params[0] == 0
                    && (objectives[(levelIndex << 1) + i].values[1] == 51 || objectives[(levelIndex << 1) + i].values[1] == 45)) {
                objectives[(levelIndex << 1) + i].values[0]++;
            }
        }
    }

    /**
     * Type 0, kind 46.
     */
    public static void countObjective46() {
        for (int i = 0; i < 2; i++) {
            if ((objectiveFlags[levelIndex] & 2 << i) == 0) {
                int slot = (levelIndex << 1) + i;
                if (objectives[slot].params[0] == 0 && objectives[slot].values[1] == 46) {
                    objectives[slot].values[0]++;
                }
            }
        }
    }

    /**
     * Type 0, kind 48.
     */
    public static void countObjective48() {
        for (int i = 0; i < 2; i++) {
            if ((objectiveFlags[levelIndex] & 2 << i) == 0) {
                int slot = (levelIndex << 1) + i;
                if (objectives[slot].params[0] == 0 && objectives[slot].values[1] == 48) {
                    objectives[slot].values[0]++;
                }
            }
        }
    }

    /**
     * Any open type-1 objective, whatever its kind.
     */
    public static void countObjectiveType1() {
        for (int i = 0; i < 2; i++) {
            if ((objectiveFlags[levelIndex] & 2 << i) == 0 && objectives[(levelIndex << 1) + i].params[0] == 1) {
                objectives[(levelIndex << 1) + i].values[0]++;
            }
        }
    }

    /**
     * Type 2, kind 50.
     */
    public static void countObjective50() {
        for (int i = 0; i < 2; i++) {
            if ((objectiveFlags[levelIndex] & 2 << i) == 0) {
                int slot = (levelIndex << 1) + i;
                if (objectives[slot].params[0] == 2 && objectives[slot].values[1] == 50) {
                    objectives[slot].values[0]++;
                }
            }
        }
    }

    /**
     * Type 2, kind 54.
     */
    public static void countObjective54() {
        for (int i = 0; i < 2; i++) {
            if ((objectiveFlags[levelIndex] & 2 << i) == 0) {
                int slot = (levelIndex << 1) + i;
                if (objectives[slot].params[0] == 2 && objectives[slot].values[1] == 54) {
                    objectives[slot].values[0]++;
                }
            }
        }
    }

    /**
     * Type 5, kind 52.
     */
    public static void countObjective52() {
        for (int i = 0; i < 2; i++) {
            if ((objectiveFlags[levelIndex] & 2 << i) == 0) {
                int slot = (levelIndex << 1) + i;
                if (objectives[slot].params[0] == 5 && objectives[slot].values[1] == 52) {
                    objectives[slot].values[0]++;
                }
            }
        }
    }

    /**
     * Type 5, kind 49.
     */
    public static void countObjective49() {
        for (int i = 0; i < 2; i++) {
            if ((objectiveFlags[levelIndex] & 2 << i) == 0) {
                int slot = (levelIndex << 1) + i;
                if (objectives[slot].params[0] == 5 && objectives[slot].values[1] == 49) {
                    objectives[slot].values[0]++;
                }
            }
        }
    }

    /**
     * Type 6, kind 57, counted by every bomb or boost special.
     */
    private static void countObjective57() {
        for (int i = 0; i < 2; i++) {
            if ((objectiveFlags[levelIndex] & 2 << i) == 0) {
                int slot = (levelIndex << 1) + i;
                if (objectives[slot].params[0] == 6 && objectives[slot].values[1] == 57) {
                    objectives[slot].values[0]++;
                }
            }
        }
    }

    /**
     * Marks objectives complete and awards medals; at level end the level's own medal is given
     * once through bit 0. Each open objective, types 5 and 6 only at level end, is tested: type 0
     * needs values[0] to be at least params[1] percent of the kill total for its kind, 1 and 3
     * must reach params[1], 2 must equal the kill total for kind 50, 44 or 54, 4 needs any count,
     * and 5 and 6 a count of zero.
     */
    private static void checkObjectives(boolean levelEnd) {
        if (levelEnd && (objectiveFlags[levelIndex] & 1) == 0) {
            medalCount++;
            objectiveFlags[levelIndex] |= 1;
        }
        for (int i = 0; i < 2; i++) {
            int completed = -1;
            Entity objective;
            if ((objective = objectives[(levelIndex << 1) + i]) != null) {
                short kind = objective.values[1];
                if ((objectiveFlags[levelIndex] & 2 << i) == 0 && (levelEnd || objective.params[0] != 6 && objective.params[0] != 5)) {
                    switch (objective.params[0]) {
                        case 0: {
                            int total = killsTotal;
                            if (kind == 46) {
                                total = killsType46;
                            } else if (kind == 48) {
                                total = killsType48;
                            }
                            // Percentage test without division: 40 kills of 50 against a 75
                            // percent target gives 4000 >= 3750.
                            if (objective.values[0] * 100 >= objective.params[1] * total) {
                                completed = i;
                            }
                            break;
                        }
                        case 1:
                        case 3:
                            if (objective.values[0] >= objective.params[1]) {
                                completed = i;
                            }
                            break;
                        case 2:
                            if (kind == 50) {
                                if (objective.values[0] >= killsTotal) {
                                    completed = i;
                                }
                                break;
                            }
                            if (kind == 44) {
                                if (objective.values[0] >= killsType44) {
                                    completed = i;
                                }
                                break;
                            }
                            if (kind == 54 && objective.values[0] >= killsType54) {
                                completed = i;
                            }
                            break;
                        case 4:
                            if (objective.values[0] > 0) {
                                completed = i;
                            }
                            break;
                        case 5:
                        case 6:
                            if (objective.values[0] == 0) {
                                completed = i;
                            }
                            break;
                        default:
                            break;
                    }
                    // The completion message and sound play once per run, guarded by bit 8 << i;
                    // the slot index is passed as the text id.
                    if (completed != -1 && (objectiveFlags[levelIndex] & 8 << completed) == 0) {
                        objectiveFlags[levelIndex] |= 8 << completed;
                        showMessage(completed, 3, 60, 0);
                        playSound(25);
                    }
                    // Only at level end does a completed objective earn its medal and close for
                    // good through bit 2 << i.
                    if (levelEnd && completed != -1) {
                        medalCount++;
                        objectiveFlags[levelIndex] |= 2 << completed;
                    }
                }
            }
        }
    }

    /**
     * Loads a slot's layer data and images and installs the layer only after both succeed;
     * IOExceptions go to the caller.
     */
    private static void loadSprite(int spriteIndex) throws IOException {
        Layer sprite = new Layer();
        DataReader data = new DataReader(spriteDataIds[spriteIndex]);
        sprite.load(data);
        data.close();
        loadSpriteImages(sprite, spriteImageIds[spriteIndex], 0);
        sprites[spriteIndex] = sprite;
    }

    /**
     * Clearing a slot lets its images be collected; paint checks slot 11 for null.
     */
    static void unloadSprite(int spriteIndex) {
        sprites[spriteIndex] = null;
        System.gc();
    }

    /**
     * Layers without flag 0x10 get their images from DataReader.loadImages with palette list {-1}
     * or {-1, palette}; flagged layers read their own image data from the resource.
     */
    public static void loadSpriteImages(Layer sprite, int imageId, int palette) throws IOException {
        if ((sprite.flags & 0x10) == 0) {
            int[] palettes;
            if (palette == 0) {
                palettes = new int[]{-1};
            } else {
                palettes = new int[]{-1, palette};
            }
            sprite.images = DataReader.loadImages(imageId, palettes);
            return;
        }
        DataReader data = new DataReader(imageId);
        sprite.loadImages(data);
        data.close();
    }

    /**
     * Draws text by id through the shared textImage buffer and returns its width.
     */
    public static int drawText(int textId, int x, int y, int anchor) {
        Renderer.drawText(textImage = Renderer.getText(textId, textImage), x, y, anchor);
        return Renderer.getWidth(textImage);
    }

    /**
     * Wraps the text to width, draws every line, and returns the y just below the last line, using
     * lines[0] as the line count.
     */
    private static int drawWrappedText(int textId, int x, int y, int width, int anchor) {
        short[] lines = Renderer.wrapText(Renderer.getText(textId, textImage), null, width, (short) 95);
        Renderer.drawWrapped(Renderer.getText(textId, textImage), lines, 1, lines[0], x, y, anchor);
        return y + lines[0] * Renderer.getLineHeight();
    }

    /**
     * True only when value beats every stored score, ties included: with 0, 0, 10, 20, 30 stored,
     * 30 fails and 31 passes.
     */
    static boolean beatsAllScores(int level, int value) {
        for (int i = 0; i < highScores[level].length; i++) {
            if (value <= highScores[level][i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Shifts slots 1 to 4 down one, dropping the lowest in slot 0, and writes the value with the
     * current name into slot 4, the best slot.
     */
    static void insertHighScore(int level, int value) {
        for (int i = 1; i < highScores[level].length; i++) {
            highScores[level][i - 1] = highScores[level][i];
            for (int j = 0; j < 7; j++) {
                highScoreNames[level * 5 + i - 1][j] = highScoreNames[level * 5 + i][j];
            }
        }
        highScores[level][4] = value;
        for (int j = 0; j < 7; j++) {
            highScoreNames[level * 5 + 4][j] = name[j];
        }
    }

    /**
     * The title is text 34 + levelIndex; each objective's text, by its values[1] id, is formatted
     * with params[1] and params[2] as two number arguments.
     */
    static void loadObjectiveTexts() {
        levelTitleText = Renderer.getText(34 + levelIndex, null);
        objectiveText1 = Renderer.getText(objectives[levelIndex << 1].values[1], null);
        TextBuffer[] args;
        (args = new TextBuffer[2])[0] = new TextBuffer(new StringBuffer().append("").append(objectives[levelIndex << 1].params[1]).toString());
        args[1] = new TextBuffer(new StringBuffer().append("").append(objectives[levelIndex << 1].params[2]).toString());
        objectiveText1 = objectiveText1.format(args);
        objectiveText2 = Renderer.getText(objectives[(levelIndex << 1) + 1].values[1], null);
        TextBuffer[] args2;
        (args2 = new TextBuffer[2])[0] = new TextBuffer(new StringBuffer().append("").append(objectives[(levelIndex << 1) + 1].params[1]).toString());
        args2[1] = new TextBuffer(new StringBuffer().append("").append(objectives[(levelIndex << 1) + 1].params[2]).toString());
        objectiveText2 = objectiveText2.format(args2);
    }

    /**
     * Wipes all saved progress except the sound, vibration and control options, and writes the
     * empty profile to the record at once.
     */
    static void resetProgress() {
        for (int i = 0; i < 8; i++) {
            for (int j = 0; j < highScores[i].length; j++) {
                highScores[i][j] = 0;
            }
        }
        for (int i = 0; i < highScoreNames.length; i++) {
            for (int j = 0; j < highScoreNames[i].length; j++) {
                highScoreNames[i][j] = 0;
            }
        }
        for (int i = 0; i < upgradeLevels.length; i++) {
            upgradeLevels[i] = 0;
        }
        for (int i = 0; i < levelUnlocked.length; i++) {
            levelUnlocked[i] = false;
        }
        if (scenes[7] != null) {
            // The level strip moved 60 px per cursor step; it goes back with the cursor.
            for (int i = 0; i < scenes[7].children.length; i++) {
                if (scenes[7].children[i].type == 46 && scenes[7].children[i].params[0] == 15) {
                    scenes[7].children[i].x += scenes[7].cursor * 60;
                }
            }
            scenes[7].cursor = 0;
        }
        for (int i = 0; i < savedStage.length; i++) {
            savedStage[i] = 0;
        }
        for (int i = 0; i < objectiveFlags.length; i++) {
            objectiveFlags[i] = 0;
        }
        for (int i = 0; i < name.length; i++) {
            name[i] = 0;
        }
        activityType = 0;
        totalShots = 0;
        totalKills = 0;
        hasEgg2 = false;
        chainStartLevel = 0;
        chainCount = 0;
        attemptCount = 0;
        gameCompleted = false;
        for (int i = 0; i < savedHealth.length; i++) {
            savedHealth[i] = 0;
        }
        for (int i = 0; i < savedSpecials.length; i++) {
            savedSpecials[i] = 0;
        }
        for (int i = 0; i < savedSpecialCount.length; i++) {
            savedSpecialCount[i] = 0;
        }
        for (int i = 0; i < savedCombo.length; i++) {
            savedCombo[i] = 0;
        }
        for (int i = 0; i < savedScore.length; i++) {
            savedScore[i] = 0;
        }
        lastLevel = 0;
        for (int i = 0; i < savedPlayTime.length; i++) {
            savedPlayTime[i] = 0L;
        }
        for (int i = 0; i < savedObjectiveProgress.length; i++) {
            savedObjectiveProgress[i] = 0;
        }
        medalCount = 0;
        retryCount = 0;
        levelIndex = 0;
        unlockFlags = 0;
        saveState();
    }

    /**
     * Prepares a run of levelIndex and enters state 9. A level divisible by 4 starts a new chain,
     * and any other level keeps the chain only when it is the expected level: finishing level 0
     * expects 1, so starting 1 keeps the chain while starting 2 breaks it. Resuming restores the
     * checkpoint; a fresh start clears it, objective bits 3 and 4 and the retry count.
     */
    public static void startLevel(boolean resume) {
        boostActive = false;
        lastLevel = levelIndex;
        score = 0;
        Entity.shootingEnabled = true;
        Entity.specialEnabled = true;
        if (levelIndex % 4 == 0) {
            chainStartLevel = levelIndex;
            chainCount = 0;
        } else if (levelIndex != chainStartLevel) {
            chainCount = -1;
        }
        attemptCount = 0;
        playTime = 0L;
        playStartTime = System.currentTimeMillis();
        if (resume) {
            restoreLevelProgress();
        } else {
            savedStage[levelIndex] = 0;
            objectiveFlags[levelIndex] &= ~0x18;
            retryCount = 0;
        }
        setState(9);
    }

    /**
     * Resumes the level in lastLevel from its checkpoint.
     */
    public static void restartLastLevel() {
        levelIndex = lastLevel;
        startLevel(true);
    }

    /**
     * The top byte of color is dropped before it is set.
     */
    static void fillColoredRect(GameCanvas g, int color, int x, int y, int width, int height) {
        g.setColor(color & 0xffffff);
        g.fillRect(x, y, width, height);
    }

    /**
     * One 48-bit linear congruential step with the same multiplier and increment as
     * java.util.Random, taking the upper 32 bits as a non-negative value modulo bound; bound 0
     * returns 0 and leaves the seed as it is.
     */
    public static final int random(int bound) {
        if (bound == 0) {
            return 0;
        }
        return Math.abs((int) ((randomSeed = randomSeed * 25214903917L + 11L & 0xffffffffffffL) >>> 16)) % bound;
    }

    /**
     * Inclusive range: randomRange(271, 273) is 271 + random(3), giving 271, 272 or 273.
     */
    public static final int randomRange(int min, int max) {
        return min + random(max - min + 1);
    }

    /**
     * Reads count shorts into a new array.
     */
    public static short[] readShorts(DataReader data, int count, short[] buffer) throws IOException {
        short[] result = new short[count];
        for (int i = 0; i < count; i++) {
            result[i] = data.nextShort();
        }
        return result;
    }

    /**
     * Fills buffer, or a new array of count bytes when it is null, one read per byte.
     */
    public static byte[] readBytes(DataReader data, int count, byte[] buffer) throws IOException {
        if (buffer == null) {
            buffer = new byte[count];
        }
        for (int i = 0; i < count; i++) {
            buffer[i] = (byte) data.read();
        }
        return buffer;
    }

    /**
     * Folds the angle into the 0 to 90 table by quadrant: sin(150) is table[30], sin(200) is
     * -table[20] and sin(300) is -table[60].
     */
    public static int sin(int angle) {
        if (angle < 0) {
            angle = -angle % 360;
        } else if (angle > 360) {
            angle %= 360;
        }
        if (angle <= 90) {
            return sineTable[angle];
        }
        if (angle <= 180) {
            return sineTable[180 - angle];
        }
        if (angle <= 270) {
            return -sineTable[angle - 180];
        }
        return -sineTable[360 - angle];
    }

    /**
     * Negative angles are first moved into 0 to 360, so cos(-30) reads table[60]; cos(120) is
     * -table[30].
     */
    public static int cos(int angle) {
        if (angle < 0) {
            angle = angle % 360 + 360;
        } else if (angle > 360) {
            angle %= 360;
        }
        if (angle <= 90) {
            return sineTable[90 - angle];
        }
        if (angle <= 180) {
            return -sineTable[angle - 90];
        }
        if (angle <= 270) {
            return -sineTable[270 - angle];
        }
        return sineTable[angle - 270];
    }

    /**
     * Alpha-max-plus-beta-min estimate of the length of (dx, dy) using shifts only: max times
     * 246/256 plus min times 102/256. For 3 and 4 it gives (984 + 306) >> 8 = 5. The result is in
     * the same units as the inputs.
     */
    public static int approxDistance(int dx, int dy) {
        if (dx < 0) {
            dx = -dx;
        }
        if (dy < 0) {
            dy = -dy;
        }
        int min;
        int max;
        if (dx < dy) {
            min = dx;
            max = dy;
        } else {
            min = dy;
            max = dx;
        }
        return (max << 8) + (max << 3) - (max << 4) - (max << 1) + (min << 7) - (min << 5) + (min << 3) - (min << 1) >> 8;
    }

    /**
     * Little-endian write; when it would end at or past the buffer's final byte it logs and drops
     * the value.
     */
    private static void writeInt(int value) {
        if (saveOffset + 4 >= saveBuffer.length) {
            System.out.println(new StringBuffer().append("int BUFFER_SIZE too small!").append(saveOffset).toString());
            return;
        }
        for (int i = 0; i < 4; i++) {
            saveBuffer[saveOffset++] = (byte) value;
            value >>= 8;
        }
    }

    /**
     * One byte, 1 or 0.
     */
    private static void writeBoolean(boolean value) {
        if (saveOffset >= saveBuffer.length) {
            System.out.println("bool BUFFER_SIZE too small!");
            return;
        }
        saveBuffer[saveOffset++] = (byte) (value ? 1 : 0);
    }

    /**
     * Little-endian two-byte write with the same bounds rule.
     */
    private static void writeShort(short value) {
        if (saveOffset + 2 >= saveBuffer.length) {
            System.out.println(new StringBuffer().append("short BUFFER_SIZE too small!").append(saveOffset).toString());
            return;
        }
        for (int i = 0; i < 2; i++) {
            saveBuffer[saveOffset++] = (byte) value;
            value >>= 8;
        }
    }

    /**
     * Raw byte write with the same bounds rule.
     */
    private static void writeByte(byte value) {
        if (saveOffset >= saveBuffer.length) {
            System.out.println(new StringBuffer().append("int BUFFER_SIZE too small!").append(saveOffset).toString());
            return;
        }
        saveBuffer[saveOffset++] = value;
    }

    /**
     * Little-endian read; returns 0 without moving the cursor when it would end at or past the
     * final byte.
     */
    private static int readInt() {
        if (saveOffset + 4 >= saveBuffer.length) {
            return 0;
        }
        int value = 0;
        for (int i = 0; i < 4; i++) {
            value += (saveBuffer[saveOffset++] & 0xff) << (i << 3);
        }
        return value;
    }

    /**
     * Only a stored 1 reads as true.
     */
    private static boolean readBoolean() {
        if (saveOffset >= saveBuffer.length) {
            return false;
        }
        if (saveBuffer[saveOffset++] == 1) {
            return true;
        }
        return false;
    }

    private static byte readByte() {
        if (saveOffset >= saveBuffer.length) {
            return 0;
        }
        return saveBuffer[saveOffset++];
    }

    /**
     * Serialises all progress into saveBuffer from offset 0 and writes it as record
     * currentSaveSlot; the order must match the boot loader, so a new field must go in at the same
     * place in both.
     */
    public static void saveState() {
        saveOffset = 0;
        writeInt(currentLevel);
        writeInt(medalCount);
        for (int i = 0; i < upgradeLevels.length; i++) {
            writeInt(upgradeLevels[i]);
        }
        for (int i = 0; i < levelUnlocked.length; i++) {
            writeBoolean(levelUnlocked[i]);
        }
        writeBoolean(soundEnabled);
        writeBoolean(vibrationEnabled);
        writeBoolean(oneHandControls);
        writeBoolean(gameCompleted);
        for (int i = 0; i < savedStage.length; i++) {
            writeInt(savedStage[i]);
        }
        for (int i = 0; i < objectiveFlags.length; i++) {
            writeByte(objectiveFlags[i]);
        }
        for (int i = 0; i < highScores.length; i++) {
            for (int j = 0; j < highScores[i].length; j++) {
                writeInt(highScores[i][j]);
            }
        }
        for (int i = 0; i < highScoreNames.length; i++) {
            for (int j = 0; j < highScoreNames[i].length; j++) {
                writeByte(highScoreNames[i][j]);
            }
        }
        writeInt(activityType);
        writeInt(totalShots);
        writeInt(totalKills);
        writeInt(chainStartLevel);
        writeByte((byte) chainCount);
        writeInt(attemptCount);
        writeBoolean(hasEgg2);
        for (int i = 0; i < savedHealth.length; i++) {
            writeInt(savedHealth[i]);
        }
        for (int i = 0; i < savedSpecials.length; i++) {
            writeInt(savedSpecials[i]);
        }
        for (int i = 0; i < savedSpecialCount.length; i++) {
            writeInt(savedSpecialCount[i]);
        }
        for (int i = 0; i < savedCombo.length; i++) {
            writeInt(savedCombo[i]);
        }
        for (int i = 0; i < savedScore.length; i++) {
            writeInt(savedScore[i]);
        }
        writeInt(lastLevel);
        for (int i = 0; i < savedPlayTime.length; i++) {
            long value = savedPlayTime[i];
            if (saveOffset + 8 >= saveBuffer.length) {
                System.out.println(new StringBuffer().append("long BUFFER_SIZE too small!").append(saveOffset).toString());
            } else {
                for (int b = 0; b < 8; b++) {
                    saveBuffer[saveOffset++] = (byte) value;
                    value >>= 8;
                }
            }
        }
        for (int i = 0; i < savedObjectiveProgress.length; i++) {
            writeShort(savedObjectiveProgress[i]);
        }
        writeInt(retryCount);
        writeByte(unlockFlags);
        Renderer.writeRecord(currentSaveSlot, saveBuffer);
    }

    /**
     * Checkpoint for the current level, taken when a stage with spawn coordinates begins: stage,
     * health, combo, specials from levelIndex * 5, play time, score and both objective counters.
     * It only fills memory; saveState writes it out.
     */
    public static void saveLevelProgress() {
        savedStage[levelIndex] = stageIndex;
        savedHealth[levelIndex] = player.values[0];
        savedCombo[levelIndex] = Entity.combo;
        savedSpecialCount[levelIndex] = Entity.specialCount;
        savedPlayTime[levelIndex] = playTime;
        int slot = levelIndex * 5;
        int i = 0;
        while (i < savedSpecialCount[levelIndex]) {
            savedSpecials[slot] = Entity.specials[i];
            slot++;
            i++;
        }
        savedScore[levelIndex] = score;
        savedObjectiveProgress[levelIndex << 1] = objectives[levelIndex << 1].values[0];
        savedObjectiveProgress[(levelIndex << 1) + 1] = objectives[(levelIndex << 1) + 1].values[0];
    }

    /**
     * Reverse of saveLevelProgress; health is restored only when the saved value is positive.
     */
    private static void restoreLevelProgress() {
        stageIndex = savedStage[levelIndex];
        if (savedHealth[levelIndex] > 0) {
            player.values[0] = (short) savedHealth[levelIndex];
        }
        Entity.combo = savedCombo[levelIndex];
        Entity.specialCount = savedSpecialCount[levelIndex];
        playTime = savedPlayTime[levelIndex];
        int slot = levelIndex * 5;
        int i = 0;
        while (i < savedSpecialCount[levelIndex]) {
            Entity.specials[i] = savedSpecials[slot];
            slot++;
            i++;
        }
        score = savedScore[levelIndex];
        objectives[levelIndex << 1].values[0] = savedObjectiveProgress[levelIndex << 1];
        objectives[(levelIndex << 1) + 1].values[0] = savedObjectiveProgress[(levelIndex << 1) + 1];
    }

    /**
     * Scores type-8 kills: the class's params[12] points, or 1 without a class, doubled in levels
     * 4 to 7, multiplied by a combo above 1, then times 100; 3 points in level 5 with combo 4 give
     * 3 * 2 * 4 * 100 = 2400.
     */
    public static void addKillScore(Entity killed) {
        if (killed.type != 8) {
            return;
        }
        int points = 1;
        Entity killedClass;
        if ((killedClass = getEntityClass(killed.params[4] & 0xff)) != null) {
            points = killedClass.params[12];
        }
        if (levelIndex >= 4) {
            points <<= 1;
        }
        score += (Entity.combo > 1 ? Entity.combo * points : points) * 100;
    }

    /**
     * Uses the newest special, taken from specials[specialCount - 1]. Kind 1 is a bomb: 80 ticks
     * of powerup 3, the flash, a radial blast and objective counts. Kind 2 starts a boost with a
     * type-42 entity, 250 ticks of powerup 3 and +5 to player params[5] and params[6]. Kind 15
     * adds a type-35 entity and puts the player in state 6 with a message. Players in state 2 or 3
     * cannot use one.
     */
    public static void useSpecial() {
        if (player.state != 2 && player.state != 3) {
            Entity.specialCount--;
            if (Entity.specials[Entity.specialCount] == 1) {
                grantInvincibility(80);
                bombFlashTick = tickCount;
                detonateBomb(true);
                for (int i = 0; i < 2; i++) {
                    if ((objectiveFlags[levelIndex] & 2 << i) == 0) {
                        int slot = (levelIndex << 1) + i;
                        if (objectives[slot].params[0] == 6 && objectives[slot].values[1] == 53) {
                            objectives[slot].values[0]++;
                        }
                    }
                }
                countObjective57();
                return;
            }
            if (Entity.specials[Entity.specialCount] == 2) {
                boostActive = true;
                addEntity(new Entity(42));
                grantInvincibility(250);
                player.params[5] += 5;
                player.params[6] += 5;
                countObjective57();
                return;
            }
            if (Entity.specials[Entity.specialCount] == 15) {
                addEntity(new Entity(35));
                player.state = 6;
                showMessage(269, 0, 100, 4);
            }
            return;
        }
    }

    /**
     * True while a powerup class of that kind has time left in values[2]; upgrades also imply
     * kinds: track 1 level 3 gives kind 5 unless kind 4 is active, and track 2 level 3 gives kind
     * 6.
     */
    public static boolean hasPowerup(int kind) {
        if (kind == 5 && upgradeLevels[1] == 3 && !hasPowerup(4)) {
            return true;
        }
        if (kind == 6 && upgradeLevels[2] == 3) {
            return true;
        }
        for (int i = 0; i < powerupClassCount; i++) {
            if (powerupClasses[i].params[5] == kind && powerupClasses[i].values[2] > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Level params[11] of the first active class of that kind, or 0.
     */
    public static int getPowerupLevel(int kind) {
        for (int i = 0; i < powerupClassCount; i++) {
            if (powerupClasses[i].params[5] == kind && powerupClasses[i].values[2] > 0) {
                return powerupClasses[i].params[11];
            }
        }
        return 0;
    }

    public static boolean isShieldPowerup(int kind) {
        if (kind != 9 && kind != 11) {
            return false;
        }
        return true;
    }

    /**
     * For each exclusive pair containing kind, ends the other member if active; with the current
     * pairs, collecting kind 4 ends kinds 5, 9 and 8.
     */
    public static void cancelExclusivePowerups(int kind) {
        for (int i = 0; i < exclusivePowerups.length; i++) {
            int first = exclusivePowerups[i][0];
            int second = exclusivePowerups[i][1];
            if (kind == first && hasPowerup(second)) {
                clearPowerup(second);
            } else if (kind == second && hasPowerup(first)) {
                clearPowerup(first);
            }
        }
    }

    /**
     * Ends every powerup, shields included, and resets their levels.
     */
    private static void resetPowerups() {
        for (int i = 0; i < powerupClassCount; i++) {
            powerupClasses[i].values[2] = 0;
            powerupClasses[i].params[11] = 0;
        }
    }

    private static void clearPowerup(int kind) {
        for (int i = 0; i < powerupClassCount; i++) {
            if (powerupClasses[i].params[5] == kind) {
                powerupClasses[i].values[2] = 0;
                powerupClasses[i].params[11] = 0;
            }
        }
    }

    /**
     * Shields lose the damage in whole units: 2560, which is 10 in 8.8, takes 10 from each active
     * shield.
     */
    public static void absorbDamage(int damage) {
        for (int i = 0; i < powerupClassCount; i++) {
            if (powerupClasses[i].values[2] > 0 && isShieldPowerup(powerupClasses[i].params[5])) {
                powerupClasses[i].values[2] -= damage >> 8;
            }
        }
    }

    /**
     * Starts powerup 3 for duration ticks only when it is not already running, so a running one is
     * neither cut short nor extended.
     */
    private static void grantInvincibility(int duration) {
        for (int i = 0; i < powerupClassCount; i++) {
            if (powerupClasses[i].params[5] == 3 && powerupClasses[i].values[2] <= 0) {
                powerupClasses[i].values[2] = (short) duration;
            }
        }
    }

    /**
     * Peeks at the last pushed scene without popping, wrapping from slot 0 to 4; true when it is
     * pause scene 9.
     */
    static boolean previousSceneIsPause(int unused) {
        int previous;
        if ((previous = sceneHistoryPos - 1) < 0) {
            previous = 4;
        }
        if (sceneHistory[previous] == 9) {
            return true;
        }
        return false;
    }

    /**
     * Pops the scene history and shows that scene without pushing, wrapping below 0 to slot 4.
     */
    static void goBack() {
        if (--sceneHistoryPos < 0) {
            sceneHistoryPos = 4;
        }
        showScene(sceneHistory[sceneHistoryPos], true);
    }

    /**
     * Appends a widget to the dispatch list, which has room for 35.
     */
    static void registerMenuWidget(Entity widget) {
        menuWidgets[menuWidgetCount++] = widget;
    }

    /**
     * Sends an action to the scene and its direct child widgets in registration order, stopping as
     * soon as a handler changes the scene, leaves state 20 or changes the scene key, so one key
     * press does not reach the next scene.
     */
    private static void dispatchMenuAction(int action, int scene, int key) throws IOException {
        for (int i = 0; i < menuWidgetCount; i++) {
            if (scene != currentScene) {
                return;
            }
            if (state != 20) {
                return;
            }
            if (key != scenes[scene].params[2]) {
                return;
            }
            if (menuWidgets[i] == scenes[scene] || menuWidgets[i].parent == scenes[scene]) {
                menuWidgets[i].onMenuAction(action, scene);
            }
        }
    }

    /**
     * Wraps the text of each type-50 child, text id values[0] at width values[2], into wrapLines;
     * the last such child wins.
     */
    private static void wrapSceneText() {
        for (int i = 0; i < scenes[currentScene].children.length; i++) {
            if (scenes[currentScene].children[i].type == 50) {
                wrapLines = Renderer.wrapText(textImage = Renderer.getText(scenes[currentScene].children[i].values[0], textImage),
                        wrapLines, scenes[currentScene].children[i].values[2], (short) 124);
            }
        }
    }

    /**
     * Assembles the level title and both objectives, each indented and followed by "||" or "|",
     * into textBuilder for each type-50 child, recording the wrapped line count after each section
     * in lineStarts, whose entry 0 is 1.
     */
    static void buildObjectiveText() {
        for (int i = 0; i < scenes[currentScene].children.length; i++) {
            if (scenes[currentScene].children[i].type == 50) {
                short width = scenes[currentScene].children[i].values[2];
                lineIndex = -1;
                textBuilder.setLength(0);
                lineStarts[++lineIndex] = 1;
                textBuilder.appendString("    ");
                textBuilder.append(levelTitleText);
                textBuilder.appendString("||");
                wrapLines = Renderer.wrapText(textBuilder, wrapLines, width, (short) 124);
                lineStarts[++lineIndex] = wrapLines[0];
                textBuilder.appendString("    ");
                textBuilder.append(objectiveText1);
                textBuilder.appendString("||");
                wrapLines = Renderer.wrapText(textBuilder, wrapLines, width, (short) 124);
                lineStarts[++lineIndex] = wrapLines[0];
                textBuilder.appendString("    ");
                textBuilder.append(objectiveText2);
                textBuilder.appendString("|");
                wrapLines = Renderer.wrapText(textBuilder, wrapLines, width, (short) 124);
            }
        }
    }

    /**
     * Switches the menu scene. Leaving a scene undoes its effects: disarming cheats, resetting
     * item offsets, or zeroing scene 5's list cursors when leaving the pause scene for it.
     * Entering one pushes history, may start looping menu music, and prepares that scene's text,
     * cheats or lists.
     */
    static void showScene(int scene, boolean fromHistory) {
        switch (currentScene) {
            case 0:
                activeCheat = null;
                break;
            case 6:
                activeCheat = null;
                break;
            case 7:
                activeCheat = null;
                break;
            case 8:
            case 10:
                for (int i = 0; i < scenes[currentScene].children.length; i++) {
                    Entity child;
                    if ((child = scenes[currentScene].children[i]).type == 46) {
                        child.offset = 0;
                    }
                }
                break;
            case 9:
                if (scene == 5) {
                    for (int i = 0; i < scenes[scene].children.length; i++) {
                        Entity child;
                        if ((child = scenes[scene].children[i]).type == 47) {
                            child.cursor = 0;
                        }
                    }
                }
                break;
            default:
                break;
        }
        // History is skipped when goBack calls this; when the ring is full the oldest entries are
        // overwritten starting at slot 0.
        if (!fromHistory) {
            int previous = currentScene;
            if (sceneHistoryPos < 5) {
                sceneHistory[sceneHistoryPos++] = previous;
            } else {
                sceneHistory[0] = previous;
                sceneHistoryPos = 1;
            }
        }
        // Menu music starts once, looping with loop count -1, on the first entry to scene 0 from
        // scene 1, 9 or 11; the loop count is then set back to 1 for later sounds.
        if (scene == 0 && !menuMusicStarted && (currentScene == 1 || currentScene == 9 || currentScene == 11)) {
            soundManager.setLoopCount(-1);
            playSound(21);
            soundManager.setLoopCount(1);
            menuMusicStarted = true;
        }
        currentScene = scene;
        switch (scene) {
            // Main menu: when neither level 1 is unlocked nor a checkpoint exists, list item 1 is
            // hidden by moving items 2 onward up by the list's row step values[1] and setting bit
            // 4 on it; the bit keeps the shift from being applied twice and the opposite branch
            // undoes it. Item 5 is hidden or shown the same way by whether the info screen has
            // content.
            case 0: {
                activeCheat = debugMenuCheat;
                boolean canContinue = levelUnlocked[1] || savedStage[levelIndex] > 0;
                Entity list = scenes[0].children[1];
                if (!canContinue && (list.children[1].params[0] & 4) == 0) {
                    for (int i = 2; i < list.children.length; i++) {
                        list.children[i].y -= list.values[1];
                    }
                    list.children[1].params[0] |= 4;
                } else if (canContinue && (list.children[1].params[0] & 4) != 0) {
                    for (int i = 2; i < list.children.length; i++) {
                        list.children[i].y += list.values[1];
                    }
                    list.children[1].params[0] &= ~4;
                }
                boolean hasInfo = screen.hasContent();
                Entity infoList = scenes[0].children[1];
                if (!hasInfo && (infoList.children[5].params[0] & 4) == 0) {
                    for (int i = 6; i < infoList.children.length; i++) {
                        infoList.children[i].y -= infoList.values[1];
                    }
                    infoList.children[5].params[0] |= 4;
                    break;
                }
                if (hasInfo && (infoList.children[5].params[0] & 4) != 0) {
                    for (int i = 6; i < infoList.children.length; i++) {
                        infoList.children[i].y += infoList.values[1];
                    }
                    infoList.children[5].params[0] &= ~4;
                }
                return;
            }
            // Builds one long text from ids 98 and 274 to 286 with indents and separators,
            // recording the line count after each part; the wrap width is the child's width plus
            // 30.
            case 2:
                for (int i = 0; i < scenes[currentScene].children.length; i++) {
                    if (scenes[currentScene].children[i].type == 50) {
                        int width = scenes[currentScene].children[i].values[2] + 30;
                        lineIndex = -1;
                        textImage = Renderer.getText(98, textImage);
                        textBuilder.setLength(0);
                        textBuilder.append(textImage);
                        textBuilder.appendString("||");
                        wrapLines = Renderer.wrapText(textBuilder, wrapLines, width, (short) 124);
                        lineStarts[++lineIndex] = wrapLines[0];
                        textBuilder.appendString("     ");
                        textImage = Renderer.getText(274, textImage);
                        textBuilder.append(textImage);
                        textBuilder.appendString("||");
                        wrapLines = Renderer.wrapText(textBuilder, wrapLines, width, (short) 124);
                        lineStarts[++lineIndex] = wrapLines[0];
                        textBuilder.appendString("     ");
                        textImage = Renderer.getText(275, textImage);
                        textBuilder.append(textImage);
                        textBuilder.appendString("||");
                        wrapLines = Renderer.wrapText(textBuilder, wrapLines, width, (short) 124);
                        lineStarts[++lineIndex] = wrapLines[0];
                        textBuilder.appendString("     ");
                        textImage = Renderer.getText(276, textImage);
                        textBuilder.append(textImage);
                        textBuilder.appendString("||");
                        wrapLines = Renderer.wrapText(textBuilder, wrapLines, width, (short) 124);
                        lineStarts[++lineIndex] = wrapLines[0];
                        textBuilder.appendString("     ");
                        textImage = Renderer.getText(277, textImage);
                        textBuilder.append(textImage);
                        textBuilder.appendString("|||");
                        wrapLines = Renderer.wrapText(textBuilder, wrapLines, width, (short) 124);
                        lineStarts[++lineIndex] = wrapLines[0];
                        textBuilder.appendString("       ");
                        textImage = Renderer.getText(278, textImage);
                        textBuilder.append(textImage);
                        textBuilder.appendString("||");
                        wrapLines = Renderer.wrapText(textBuilder, wrapLines, width, (short) 124);
                        lineStarts[++lineIndex] = wrapLines[0];
                        textBuilder.appendString("     ");
                        textImage = Renderer.getText(279, textImage);
                        textBuilder.append(textImage);
                        textBuilder.appendString("||");
                        wrapLines = Renderer.wrapText(textBuilder, wrapLines, width, (short) 124);
                        lineStarts[++lineIndex] = wrapLines[0];
                        textBuilder.appendString("     ");
                        textImage = Renderer.getText(280, textImage);
                        textBuilder.append(textImage);
                        textBuilder.appendString("||");
                        wrapLines = Renderer.wrapText(textBuilder, wrapLines, width, (short) 124);
                        lineStarts[++lineIndex] = wrapLines[0];
                        textBuilder.appendString("     ");
                        textImage = Renderer.getText(282, textImage);
                        textBuilder.append(textImage);
                        textBuilder.appendString("||");
                        wrapLines = Renderer.wrapText(textBuilder, wrapLines, width, (short) 124);
                        lineStarts[++lineIndex] = wrapLines[0];
                        textBuilder.appendString("     ");
                        textImage = Renderer.getText(283, textImage);
                        textBuilder.append(textImage);
                        textBuilder.appendString("|||");
                        wrapLines = Renderer.wrapText(textBuilder, wrapLines, width, (short) 124);
                        lineStarts[++lineIndex] = wrapLines[0];
                        textBuilder.appendString("     ");
                        textImage = Renderer.getText(286, textImage);
                        textBuilder.append(textImage);
                        textBuilder.appendString("|");
                        textImage = Renderer.getText(285, textImage);
                        textBuilder.append(textImage);
                        wrapLines = Renderer.wrapText(textBuilder, wrapLines, width, (short) 124);
                    }
                }
                break;
            // Each text child is formatted with the version string; if the lookup throws, an empty
            // version is used.
            case 3: {
                String version;
                try {
                    version = SDKMIDlet.a("MIDlet-Version").trim();
                } catch (Exception exception) {
                    version = "";
                }
                textBuilder.setLength(0);
                for (int i = 0; i < scenes[currentScene].children.length; i++) {
                    if (scenes[currentScene].children[i].type == 50) {
                        TextBuffer text;
                        TextBuffer withVersion = (text = Renderer.getText(scenes[currentScene].children[i].values[0],
                                null)).formatWith(version);
                        textBuilder.append(withVersion);
                        wrapLines = Renderer.wrapText(textBuilder, wrapLines, scenes[currentScene].children[i].values[2], (short) 124);
                    }
                }
                return;
            }
            case 5:
                wrapSceneText();
                return;
            // Options: arms the medal cheat and reads the current selection from the type-47 list
            // child.
            case 6:
                cheatStep = 0;
                activeCheat = medalsCheat;
                wrapSceneText();
                for (int i = 0; i < scenes[currentScene].children.length; i++) {
                    if (scenes[currentScene].children[i].type == 47) {
                        menuSelection = scenes[currentScene].children[i].cursor;
                    }
                }
                optionIndex = 0;
                return;
            // Level select: level 0 is always unlocked, and objective texts are built for the
            // level under the cursor by borrowing levelIndex and putting it back.
            case 7: {
                cheatStep = 0;
                activeCheat = unlockLevelsCheat;
                levelUnlocked[0] = true;
                int previousLevel = levelIndex;
                levelIndex = scenes[currentScene].cursor;
                loadObjectiveTexts();
                buildObjectiveText();
                levelIndex = previousLevel;
                return;
            }
            case 9:
                activeCheat = invincibilityCheat;
                return;
            // Level complete: sound 22, list state reset and texts for the level just played.
            case 10:
                playSound(22);
                scenes[10].cursor = 0;
                scenes[10].highlight = -1;
                scenes[10].offset = 0;
                loadObjectiveTexts();
                return;
            case 11:
                playSound(23);
                return;
            case 12:
                wrapSceneText();
                return;
            case 14: {
                // total each player's best scores across levels into the top list
                for (int i = 0; i < topScores.length; i++) {
                    topScores[i] = 0;
                }
                for (int i = 0; i < topScoreNames.length; i++) {
                    for (int j = 0; j < topScoreNames[i].length; j++) {
                        topScoreNames[i][j] = 0;
                    }
                }
                // Each distinct name, taken once, sums its best entry per level, searching from
                // slot 4, the highest, downward.
                for (int i = 0; i < highScoreNames.length; i++) {
                    boolean listed = false;
                    for (int j = 0; j < topScoreNames.length; j++) {
                        boolean same = true;
                        for (int k = 0; k < 7; k++) {
                            if (topScoreNames[j][k] != highScoreNames[i][k]) {
                                same = false;
                                break;
                            }
                        }
                        if (same) {
                            listed = true;
                            break;
                        }
                    }
                    if (!listed) {
                        int total = 0;
                        for (int level = 0; level < highScoreNames.length / 5; level++) {
                            for (int slot = 4; slot >= 0; slot--) {
                                int entry = level * 5 + slot;
                                boolean same = true;
                                for (int k = 0; k < 7; k++) {
                                    if (highScoreNames[i][k] != highScoreNames[entry][k]) {
                                        same = false;
                                        break;
                                    }
                                }
                                if (same) {
                                    total += highScores[level][slot];
                                    break;
                                }
                            }
                        }
                        // Finds the first position whose score is below total and inserts there:
                        // with 500, 300, 0, 0, 0 stored, a total of 400 stops at 1 and gives 500,
                        // 400, 300, 0, 0; a tie stays behind the existing entry.
                        int position = -1;
                        while (position < topScores.length - 1 && total <= topScores[++position]) {}
                        if (total > topScores[position]) {
                            for (int j = topScores.length - 1; j > position; j--) {
                                topScores[j] = topScores[j - 1];
                                for (int k = 0; k < 7; k++) {
                                    topScoreNames[j][k] = topScoreNames[j - 1][k];
                                }
                            }
                            topScores[position] = total;
                            for (int k = 0; k < 7; k++) {
                                topScoreNames[position][k] = highScoreNames[i][k];
                            }
                        }
                    }
                }
                break;
            }
            // Ending scene: wraps text 294 at width 135 into endingLines.
            case 16: {
                TEMP_STRING_MENU = new TextBuffer(100, textImage.getStyle());
                textImage = Renderer.getText(294, textImage);
                TEMP_STRING_MENU.setLength(0);
                TEMP_STRING_MENU.append(textImage);
                endingLines = Renderer.wrapText(TEMP_STRING_MENU, null, 135, (short) 124);
                Renderer.setFont(font);
                return;
            }
            // Scene 17 hands over to play: sound stops and the top state becomes 11.
            case 17:
                soundManager.stopAll();
                setState(11);
                return;
            default:
                break;
        }
    }

    /**
     * Anchors 0, 2 and 4 keep x; 1 and 3 measure from the right edge of the 240-pixel column, so x
     * -5 with width 50 gives 185. Any other anchor gives 0.
     */
    static int alignX(int anchor, int x, int width) {
        int result = 0;
        switch (anchor) {
            case 0:
            case 2:
            case 4:
                result = x;
                break;
            case 1:
            case 3:
                result = 240 + (x - width);
                break;
            default:
                break;
        }
        return result;
    }

    /**
     * Anchors 0, 1 and 4 keep y; 2 and 3 measure from the bottom of the 416-pixel screen, so y -10
     * with height 20 gives 386. Any other anchor gives 0.
     */
    static int alignY(int anchor, int y, int height) {
        int result = 0;
        switch (anchor) {
            case 0:
            case 1:
            case 4:
                result = y;
                break;
            case 2:
            case 3:
                result = 416 - height + y;
                break;
            default:
                break;
        }
        return result;
    }
}
