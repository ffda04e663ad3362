package unnamed;

import java.io.IOException;

/**
 * Every object of the game: stages, the player, enemies, bullets' and powerups' classes, paths,
 * objectives, effects, and the menu scenes with their widgets. The type says which one it is.
 * World objects keep x and y in 8.8 fixed point; menu widgets and shape parts in pixels.
 *
 * A record, after its kind byte, holds: the class id, the sprite slot, x and y in pixels, a count
 * and that many param bytes, a count and that many value shorts, and a count and that many nested
 * records, each with its own kind byte. Nested records become children whose parent is the record.
 */
public final class Entity {
    // Menu action codes, kept in params[1] of list rows and in params[4] and params[5] of scenes.
    private static final int BACK = 1;
    private static final int SHOW = 2;
    private static final int CONTINUE = 3;
    private static final int INFO = 4;
    private static final int BUY = 6;
    private static final int SOUND = 7;
    private static final int VIBRATION = 8;
    private static final int ONE_HAND = 9;
    private static final int LANGUAGE = 10;
    private static final int YES = 11;
    private static final int RESUME = 12;
    private static final int RETRY = 13;
    private static final int NEXT_LEVEL = 14;
    private static final int MENU = 15;
    private static final int NAME_DONE = 16;

    // Text ids that the widgets and messages show.
    private static final int TEXT_ON = 24;
    private static final int TEXT_HIGH_SCORE = 43;
    private static final int TEXT_OBJECTIVE_DONE = 58;
    private static final int TEXT_SCORE = 60;
    private static final int TEXT_TIME = 61;
    private static final int TEXT_MEDALS = 62;
    private static final int TEXT_PRICE = 63;
    // Then the shop's answers: bought, too few medals, fully upgraded.
    private static final int TEXT_BOUGHT = 64;
    private static final int TEXT_LOCKED = 67;

    // Menu sprite modules: the two soft-key marks, and a won and a missing medal.
    private static final int MODULE_FORWARD = 50;
    private static final int MODULE_MEDAL = 53;
    private static final int MODULE_NO_MEDAL = 54;

    static boolean shootingEnabled = true;
    static boolean specialEnabled = true;
    static int specialCount;
    /** The specials collected, the last one used first: 1 bomb, 2 boost, 15 summon. */
    static int[] specials = new int[5];
    static int combo;
    static Entity message;
    static TextBuffer textCache;
    static short[] textLines;
    /** Level data that game objects keep between frames; GameMain drops both with the level. */
    static Object spriteCache;
    /** The player's body as a rectangle shape, made once a level for body collisions. */
    static Entity shapeCache;
    static boolean freezeActive;
    static int exitTimer;
    static int exitSpeed;
    /** The types and states that homing shots, the companion and the summon aim at. */
    static int[] targetTypes = {8, 36, 40, 6, 18, 41};
    static int[] targetStates = {1};
    // Ticks left before the combo ends without a further kill.
    private static int comboTimer;
    private static short[] menuLines;

    int type;
    int state;
    int timer;
    int x;
    int y;
    int cursor;
    int highlight;
    int offset;
    int spriteId;
    int classId;
    int drawFlags;
    int moveX;
    int moveY;
    byte[] params = new byte[16];
    short[] values = new short[18];
    int[] counters = new int[4];
    Entity[] children;
    Entity parent;
    Entity link;
    Entity companion;
    boolean untargetable;
    private int anim;
    private int frame;
    private TextBuffer text;

    public Entity(int type) {
        this.type = type;
        // A floating score keeps its own copy of the number, which the next kill rewrites.
        if (type == 106) {
            text = new TextBuffer(5, 1);
            text.append(GameMain.shortText);
        }
    }

    public void load(DataReader data) throws IOException {
        classId = data.read() & 0xff;
        spriteId = data.read();
        x = data.nextShort();
        y = data.nextShort();
        GameMain.readBytes(data, data.read() & 0xff, params);
        short[] read = GameMain.readShorts(data, data.read() & 0xff, null);
        System.arraycopy(read, 0, values, 0, read.length);
        children = new Entity[data.read() & 0xff];
        for (int i = 0; i < children.length; i++) {
            (children[i] = new Entity(data.read() & 0xff)).parent = this;
            children[i].load(data);
        }
        if (type < 45 && type != 2 && type != 11) {
            // World objects switch to 8.8 fixed point here, after their nested records have
            // already loaded and shifted themselves; x 100 becomes 25600.
            x <<= 8;
            y <<= 8;
        }
        switch (type) {
            case 1:
                // The records that follow the stage fill it; values[7] says how many there are.
                children = new Entity[values[7]];
                break;
            case 3:
                // The level's upgrades are added to the player after it loads, every level anew.
                GameMain.playerBullet = GameMain.getEntityClass(params[10]);
                GameMain.shotUpgrade = false;
                GameMain.shieldUpgrade = false;
                exitSpeed = 0;
                shapeCache = null;
                anim = 0;
                break;
            case 8:
            case 18:
            case 41:
                // params[15] is the stage index of the parent, or -1; a part keeps its place
                // relative to it in counters 0 and 1.
                if (params[15] >= 0) {
                    // The parent is taken from the stage's children as they stand when this record
                    // loads.
                    parent = GameMain.currentStage.children[params[15]];
                    // x and y are already in 8.8 at this point, so the offset from the parent is
                    // kept in 8.8 too.
                    counters[0] = x;
                    counters[1] = y;
                }
                if (type == 8) {
                    spriteId = GameMain.getEntityClass(params[4] & 0xff).spriteId;
                    // Each placed enemy is counted once, at load, into the totals for its class's
                    // params[14] category.
                    countEnemy(GameMain.getEntityClass(params[4] & 0xff).params[14]);
                }
                break;
            case 45:
            case 47:
            case 50:
                GameMain.registerMenuWidget(this);
                break;
            case 52:
                // Of the panels, only the name entry takes keys.
                if (params[0] == 3) {
                    GameMain.registerMenuWidget(this);
                }
                break;
            default:
                break;
        }
    }

    public void update() {
        switch (type) {
            case 3:
                updatePlayer();
                break;
            case 8:
                updateEnemy();
                break;
            case 6:
            case 18:
            case 41:
                updateBoss();
                break;
            case 36:
            case 40:
                updateGroundTarget();
                break;
            case 10:
                updatePickup();
                break;
            case 21:
                if (state == 3 || advanceAnimation()) {
                    GameMain.removeEntity(this);
                }
                break;
            case 24:
                if (state == 1) {
                    // 256 is one pixel in 8.8.
                    counters[0] += 256;
                }
                break;
            case 30:
                updateMessage();
                break;
            case 35:
                updateSummon();
                break;
            case 39:
                updateCompanion();
                break;
            case 42:
                updateBoost();
                break;
            case 45:
                for (int i = 0; i < children.length; i++) {
                    children[i].update();
                }
                if ((params[3] & 1) != 0) {
                    GameMain.forwardMark.update();
                }
                if ((params[3] & 2) != 0) {
                    GameMain.backMark.update();
                }
                break;
            case 46:
                offset++;
                break;
            case 100:
                // A soft-key mark rises from below the screen to its place.
                y = Math.max(y - 1024, 400 << 8);
                break;
            case 106:
                updateTextEffect();
                break;
            default:
                break;
        }
    }

    public void paint(GameCanvas g) {
        switch (type) {
            case 3:
                // The bit-2 test hides the sprite on two ticks of every four, which makes it
                // flicker.
                if (state != 3 && (state != 4 || (GameMain.tickCount & 2) == 0)) {
                    drawSprite(0);
                }
                break;
            case 8:
                if (state == 1 || state == 6 && (GameMain.tickCount & 2) == 0) {
                    drawSprite(GameMain.getEntityClass(params[4] & 0xff).params[7]);
                }
                break;
            case 6:
            case 18:
            case 41:
                if (state == 1) {
                    drawSprite(params[7]);
                }
                break;
            case 36:
            case 40:
                if (state == 1 || state == 2 || state == 6 && (GameMain.tickCount & 2) == 0) {
                    drawSprite(state == 2 ? 1 : 0);
                }
                break;
            case 10:
                if (state == 1) {
                    Entity powerup = GameMain.getEntityClass(params[0] & 0xff);
                    GameMain.sprites[powerup.spriteId].drawAligned(GameMain.sprites[powerup.spriteId].getFrameModule(powerup.params[7], 0),
                            x >> 8, y >> 8, 0, 3);
                }
                break;
            case 21:
            case 35:
            case 39:
                drawSprite(anim);
                break;
            case 30:
                paintMessage(g);
                break;
            case 45:
                // Children before index params[1] are updated but not painted.
                for (int i = params[1]; i < children.length; i++) {
                    children[i].paint(g);
                }
                if ((params[3] & 1) != 0) {
                    GameMain.forwardMark.paint(g);
                }
                if ((params[3] & 2) != 0) {
                    GameMain.backMark.paint(g);
                }
                break;
            case 46:
                paintGraphic();
                break;
            case 47:
                paintList(g);
                break;
            case 50:
                paintTextBox();
                break;
            case 51:
                Renderer.drawText(Renderer.getText(values[0], menuText()), x, y, params[0]);
                break;
            case 52:
                paintPanel();
                break;
            case 100:
                GameMain.sprites[11].drawModule(MODULE_FORWARD + params[0], (GameMain.currentScene == 0 ? 56 : 0) + (params[0] == 1 ? 216 : 4),
                        y >> 8, 0);
                break;
            case 106:
                // values[0] of -2 keeps the text copied in the constructor.
                if (values[0] != -2) {
                    text = Renderer.getText(values[0], text);
                }
                Renderer.drawText(text, x >> 8, y >> 8, 3);
                break;
            default:
                break;
        }
    }

    /** The player while it leaves the level: the ship, its engine flickering on the exit clock. */
    public void paintAlt(GameCanvas g) {
        drawSprite(0);
        // exitTimer advances on every paint, so the engine shows on two paints of every four.
        if ((++exitTimer & 2) != 0) {
            GameMain.sprites[1].drawFrame(1, 0, x >> 8, (y >> 8) + 14, 0);
        }
    }

    public void setAnimation(int animation) {
        anim = animation;
        frame = 0;
        state = 1;
    }

    /** Lets the player fire at once when shooting is switched on. */
    public void startShooting() {
        counters[1] = 0;
    }

    /** Wakes a dormant enemy: it takes its health and path, and wakes the parts that wait for it. */
    public void activate() {
        Entity enemyClass = GameMain.getEntityClass(params[4] & 0xff);
        state = 1;
        timer = 0;
        counters[3] = enemyClass.params[5];
        Entity path = GameMain.getPath(params[0] & 0xff);
        // A params[0] of 0 means no path. A path starts the enemy on its first point, and
        // counters[2] 1 aims it at the second.
        if (params[0] != 0 && path != null) {
            x = path.values[0] << 8;
            y = path.values[1] << 8;
            counters[2] = 1;
        }
        for (int i = 0; i < GameMain.currentStage.values[7]; i++) {
            Entity child = GameMain.currentStage.children[i];
            // The null check covers stage slots that are still empty.
            if (child != null && child.parent == this && child.type == 8 && child.state == 0) {
                child.activate();
            }
        }
    }

    /** True while the object can be hit. */
    public boolean isActive() {
        return state == 1 && (type == 8 || type == 36 || type == 40 || type == 6 || type == 18 || type == 41);
    }

    /**
     * Takes damage: a boss body from its health in params[3], a part that passes hits on through
     * its body, anything else from the health in counters[3]. Every caller passes false as flag.
     */
    public void hit(int damage, boolean flag) {
        if (type == 6) {
            // The compound subtraction narrows to a byte, so a boss's health must fit in a byte; 3
            // health less 4 damage gives -1 and kills it.
            params[3] -= damage;
            if (params[3] <= 0) {
                kill();
            }
        } else if (type == 18) {
            // A type 18 part has no health of its own and needs a parent to take its hits.
            parent.hit(damage, flag);
        } else if ((counters[3] -= damage) <= 0) {
            kill();
        }
    }

    /** Leaves a puff behind the player as it leaves the level. */
    public void spawnTrail() {
        Entity trail = new Entity(21);
        trail.x = x;
        trail.y = y + (12 << 8);
        trail.spriteId = 1;
        trail.setAnimation(1);
        GameMain.addEntity(trail);
    }

    public void onMenuAction(int action, int scene) throws IOException {
        switch (type) {
            case 45:
                sceneAction(action);
                break;
            case 47:
                listAction(action);
                break;
            case 50:
                if ((action == 0 || action == 7) && cursor > 1) {
                    cursor--;
                } else if ((action == 1 || action == 8) && Math.max(cursor, 1) + values[1] <= textLines()[0]) {
                    cursor = Math.max(cursor, 1) + 1;
                }
                break;
            case 52:
                if (params[0] == 3) {
                    nameAction(action);
                }
                break;
            default:
                break;
        }
    }

    // ---------------------------------------------------------------- menus

    private void sceneAction(int action) throws IOException {
        switch (params[0]) {
            case 4:
                // Trophies: left and right choose which trophy is described.
                if (action == 2 && GameMain.shopIndex > 0) {
                    GameMain.shopIndex--;
                } else if (action == 3 && GameMain.shopIndex < 2) {
                    GameMain.shopIndex++;
                }
                break;
            case 7:
                levelSelectAction(action);
                break;
            default:
                break;
        }
        // Action 6 runs the scene's params[4]; fire, or any key on page 1, runs params[5].
        if (action == 6) {
            perform(params[4], params[6]);
        } else if (params[5] != 0 && (action == 4 || action == 5 || params[0] == 1)) {
            // A page without a list, such as the title, goes on with fire; the title with any key.
            perform(params[5], params[6]);
        }
    }

    private void levelSelectAction(int action) {
        if (action == 2 || action == 3) {
            int next = cursor + (action == 2 ? -1 : 1);
            // A step past either end is ignored.
            if (next < 0 || next >= GameMain.levelUnlocked.length) {
                return;
            }
            for (int i = 0; i < children.length; i++) {
                if (children[i].type == 46 && children[i].params[0] == 15) {
                    // The level pictures slide 60 pixels for each step, so the chosen level's
                    // picture stays in the same place.
                    children[i].x -= (next - cursor) * 60;
                }
            }
            cursor = next;
            // The objective texts are built for the level being shown; levelIndex goes back so
            // that the level played changes only when one is started.
            int previousLevel = GameMain.levelIndex;
            GameMain.levelIndex = cursor;
            GameMain.loadObjectiveTexts();
            GameMain.buildObjectiveText();
            GameMain.levelIndex = previousLevel;
        } else if (action == 4 || action == 5) {
            if (GameMain.levelUnlocked[cursor]) {
                GameMain.levelIndex = cursor;
                GameMain.startLevel(GameMain.savedStage[cursor] > 0);
            } else {
                GameMain.playSound(24);
            }
        }
    }

    private void listAction(int action) throws IOException {
        if (action == 0 || action == 7 || action == 1 || action == 8) {
            int step = action == 0 || action == 7 ? -1 : 1;
            int next = cursor;
            // The loop skips hidden rows; if none is left in that direction, the cursor stays
            // where it is.
            do {
                next += step;
            } while (next >= 0 && next < children.length && (children[next].params[0] & 4) != 0);
            if (next >= 0 && next < children.length) {
                cursor = next;
                // On page 6 the shop's selection follows the cursor, and optionIndex 0 clears the
                // answer to the last purchase.
                if (parent.params[0] == 6) {
                    GameMain.menuSelection = cursor;
                    GameMain.optionIndex = 0;
                }
            }
        } else if (action == 4 || action == 5) {
            Entity item = children[cursor];
            int code = item.params[1];
            // Leaving the results with a score that beats the level's table asks for a name first.
            if ((code == NEXT_LEVEL || code == MENU) && parent.params[0] == 10
                    && GameMain.beatsAllScores(GameMain.levelIndex, GameMain.score)) {
                GameMain.showScene(8, false);
                return;
            }
            perform(code, item.params[2]);
        }
    }

    private void nameAction(int action) throws IOException {
        byte[] name = GameMain.name;
        if (action == 2 && cursor > 0) {
            cursor--;
        } else if (action == 3 && cursor < name.length - 1) {
            cursor++;
        } else if (action == 0 || action == 7 || action == 1 || action == 8) {
            // Letters run A to Z, then a space; 0 is an unused place, shown as a space too.
            int letter = name[cursor] < 'A' ? 26 : name[cursor] - 'A';
            // Up adds 1 and down adds 26, which is -1 modulo 27. Z (25) up gives 26, the space,
            // and the space down gives Z again. A 0 byte counts as the space.
            letter = (letter + (action == 0 || action == 7 ? 1 : 26)) % 27;
            name[cursor] = (byte) (letter == 26 ? ' ' : 'A' + letter);
        } else if (action == 4 || action == 5) {
            perform(NAME_DONE, 0);
        } else if (action == 6) {
            perform(BACK, 0);
        }
    }

    private static void perform(int code, int argument) throws IOException {
        switch (code) {
            case BACK:
                GameMain.goBack();
                break;
            case SHOW:
                GameMain.showScene(argument, false);
                break;
            case INFO:
                GameMain.screen.start();
                GameMain.setState(17);
                break;
            case BUY: {
                int category = GameMain.menuSelection;
                int level = GameMain.upgradeLevels[category];
                // An upgrade has 3 levels, and the next one costs its level plus one medals, so
                // level 0 costs 1 and level 2 costs 3. optionIndex 1, 2 and 3 pick text 64, 65 or
                // 66 in the shop panel.
                if (level >= 3) {
                    GameMain.optionIndex = 3;
                } else if (GameMain.medalCount < level + 1) {
                    GameMain.optionIndex = 2;
                } else {
                    GameMain.medalCount -= level + 1;
                    GameMain.upgradeLevels[category]++;
                    GameMain.optionIndex = 1;
                    GameMain.saveState();
                }
                break;
            }
            case SOUND:
                GameMain.setSoundEnabled(!GameMain.soundEnabled);
                GameMain.saveState();
                break;
            case VIBRATION:
                GameMain.vibrationEnabled = !GameMain.vibrationEnabled;
                GameMain.vibrate();
                GameMain.saveState();
                break;
            case ONE_HAND:
                GameMain.oneHandControls = !GameMain.oneHandControls;
                GameMain.saveState();
                break;
            case LANGUAGE:
                // currentLevel steps round languageCount: with 3 languages, 2 goes to 0.
                GameMain.currentLevel = (GameMain.currentLevel + 1) % GameMain.languageCount;
                GameMain.loadLanguage();
                GameMain.saveState();
                break;
            case YES:
                // The question page serves both the pause menu's quit and the options' reset.
                if (GameMain.previousSceneIsPause(0)) {
                    GameMain.unloadLevel(false);
                    GameMain.saveState();
                    GameMain.showScene(0, false);
                } else {
                    GameMain.resetProgress();
                    GameMain.goBack();
                }
                break;
            case RESUME:
                GameMain.showScene(17, false);
                break;
            case RETRY:
                GameMain.retryCount++;
                GameMain.restartLastLevel();
                break;
            case CONTINUE:
            case NEXT_LEVEL:
                GameMain.restartLastLevel();
                break;
            case MENU:
                GameMain.showScene(0, false);
                break;
            case NAME_DONE:
                GameMain.insertHighScore(GameMain.levelIndex, GameMain.score);
                GameMain.saveState();
                GameMain.goBack();
                break;
            default:
                break;
        }
    }

    /** A strip image, a level picture or a sliding picture, from the menu sprite. */
    private void paintGraphic() {
        // A sliding picture starts 240 pixels to the right and arrives after 12 ticks of offset;
        // at offset 6 it is 120 pixels away.
        int slide = params[2] != 0 && offset < 12 ? (12 - offset) * 20 : 0;
        GameMain.sprites[11].drawModule(params[1], x + slide, y, 0);
        if (params[0] == 15 && !GameMain.levelUnlocked[params[3]]) {
            GameMain.sprites[11].drawModule(MODULE_NO_MEDAL, x, y, 0);
        }
    }

    /**
     * A list of rows: values[1] rows apart, values[2] wide, centred on x. Rows with bit 4 set
     * in params[0] are hidden. Rows that switch an option show its state after their text.
     */
    private void paintList(GameCanvas g) {
        for (int i = 0; i < children.length; i++) {
            Entity item = children[i];
            if ((item.params[0] & 4) != 0) {
                continue;
            }
            int rowY = y + item.y;
            if (i == cursor) {
                g.setColor(0x204080);
                g.fillRect(x - values[2] / 2, rowY - 2, values[2], values[1] - 2);
            }
            TextBuffer row = Renderer.getText(item.values[0], menuText());
            TextBuffer state = GameMain.stateText;
            state.setLength(0);
            switch (item.params[1]) {
                case SOUND:
                    appendOnOff(row, GameMain.soundEnabled);
                    break;
                case VIBRATION:
                    appendOnOff(row, GameMain.vibrationEnabled);
                    break;
                case ONE_HAND:
                    appendOnOff(row, GameMain.oneHandControls);
                    break;
                case LANGUAGE:
                    row.appendString(" ");
                    row.append(Renderer.getLanguageName(GameMain.currentLevel, 0, state));
                    break;
                case BUY:
                    row.appendString(" ");
                    row.appendInt(GameMain.upgradeLevels[i]);
                    row.appendString("/3");
                    break;
                default:
                    break;
            }
            Renderer.drawText(row, x, rowY, 1);
        }
    }

    private static void appendOnOff(TextBuffer row, boolean on) {
        row.appendString(" ");
        row.append(Renderer.getText(on ? TEXT_ON : TEXT_ON + 1, GameMain.stateText));
    }

    /**
     * A wrapped text: params[0] says whose (0 the scene's text, 1 the built text, 2 the
     * ending), values[1] how many lines show from line cursor. With params[1] set, each section
     * that lineStarts marks gets an icon at its first line: medals in level select, otherwise
     * the modules from params[1] on.
     */
    private void paintTextBox() {
        TextBuffer source = params[0] == 0 ? GameMain.textImage : params[0] == 1 ? GameMain.textBuilder : GameMain.TEMP_STRING_MENU;
        short[] lines = textLines();
        int first = Math.max(cursor, 1);
        int count = Math.min(values[1], lines[0] - first + 1);
        int lineHeight = Renderer.getLineHeight();
        Renderer.drawWrapped(source, lines, first, count, x, y, params[2]);
        for (int k = 0; params[1] != 0 && k <= GameMain.lineIndex; k++) {
            // The wrapped table counts lines from 1, with slot 0 holding the count, so a section
            // start gets 1 added.
            int row = GameMain.lineStarts[k] + 1 - first;
            if (row >= 0 && row < count) {
                int module = params[1] + k;
                if (parent.params[0] == 7) {
                    // Section k tests bit 1 for k 0, bit 2 for k 1 and bit 4 for k 2 of the shown
                    // level's flags.
                    module = (GameMain.objectiveFlags[parent.cursor] & (k == 0 ? 1 : 2 << k - 1)) != 0 ? MODULE_MEDAL : MODULE_NO_MEDAL;
                }
                GameMain.sprites[11].drawModule(module, x, y + row * lineHeight, 0);
            }
        }
    }

    private short[] textLines() {
        return params[0] == 2 ? GameMain.endingLines : GameMain.wrapLines;
    }

    /** The pages that show game figures, by params[0]. */
    private void paintPanel() {
        int lineHeight = Renderer.getLineHeight();
        TextBuffer line = menuText();
        switch (params[0]) {
            case 0: {
                // Results: the level, score, time and both objectives with their medals.
                Renderer.drawText(GameMain.levelTitleText, 120, y, 1);
                drawFigure(TEXT_SCORE, GameMain.score, y + lineHeight * 2);
                line = Renderer.getText(TEXT_TIME, line);
                line.appendString(" ");
                line.append(GameMain.playTimeText);
                Renderer.drawText(line, 20, y + lineHeight * 3, 0);
                int rowY = y + lineHeight * 5;
                for (int i = 0; i < 2; i++) {
                    TextBuffer objective = i == 0 ? GameMain.objectiveText1 : GameMain.objectiveText2;
                    // Objective 0 reads bit 2 and objective 1 reads bit 4 of the level's flags.
                    boolean won = (GameMain.objectiveFlags[GameMain.levelIndex] & 2 << i) != 0;
                    GameMain.sprites[11].drawModule(won ? MODULE_MEDAL : MODULE_NO_MEDAL, 20, rowY, 0);
                    menuLines = Renderer.wrapText(objective, menuLines, 180, (short) '|');
                    Renderer.drawWrapped(objective, menuLines, 1, menuLines[0], 40, rowY, 0);
                    // Each objective takes its wrapped lines plus one blank line.
                    rowY += (menuLines[0] + 1) * lineHeight;
                }
                if (GameMain.beatsAllScores(GameMain.levelIndex, GameMain.score)) {
                    drawWrappedMenuText(TEXT_HIGH_SCORE, rowY);
                }
                break;
            }
            case 1:
                // High scores: the five best totals with their names.
                for (int i = 0; i < GameMain.topScores.length && GameMain.topScores[i] > 0; i++) {
                    line.setLength(0);
                    appendName(line, GameMain.topScoreNames[i]);
                    Renderer.drawText(line, 30, y + i * lineHeight * 2, 0);
                    line.setLength(0);
                    line.appendInt(GameMain.topScores[i]);
                    Renderer.drawText(line, 210, y + i * lineHeight * 2, 8);
                }
                break;
            case 2: {
                // Shop: the medals, then what the chosen upgrade does and costs, or the answer
                // to the last purchase.
                drawFigure(TEXT_MEDALS, GameMain.medalCount, y);
                // menuSelection is clamped because a value below 0 would index outside
                // upgradeLevels.
                int category = Math.max(GameMain.menuSelection, 0);
                int level = GameMain.upgradeLevels[category];
                if (GameMain.optionIndex != 0) {
                    drawWrappedMenuText(TEXT_BOUGHT - 1 + GameMain.optionIndex, y + lineHeight * 2);
                } else if (level < 3) {
                    drawFigure(TEXT_PRICE, level + 1, y + lineHeight * 2);
                    // Each category has three texts, one for each level; category 1 at level 2
                    // uses entry 5.
                    drawWrappedMenuText(GameMain.objectiveTextIds[category * 3 + level], y + lineHeight * 4);
                }
                break;
            }
            case 3:
                // Name entry: the name with a mark under the place being changed.
                line.setLength(0);
                appendName(line, GameMain.name);
                // Underscores fill the places after the letters up to the full name length.
                for (int i = line.length; i < GameMain.name.length; i++) {
                    line.appendString("_");
                }
                Renderer.drawText(line, x, y, 0);
                // Cutting the line to cursor letters gives the width up to the place being
                // changed.
                line.setLength(cursor);
                GameMain.sprites[11].drawModule(MODULE_FORWARD, x + Renderer.getWidth(line), y + lineHeight, 0);
                break;
            case 4:
                if (!GameMain.levelUnlocked[parent.cursor]) {
                    Renderer.drawText(Renderer.getText(TEXT_LOCKED, line), x, y, 1);
                }
                break;
            default:
                break;
        }
    }

    private static void drawFigure(int textId, int figure, int figureY) {
        TextBuffer line = Renderer.getText(textId, menuText());
        line.appendString(" ");
        line.appendInt(figure);
        Renderer.drawText(line, 20, figureY, 0);
    }

    private static void drawWrappedMenuText(int textId, int textY) {
        TextBuffer line = Renderer.getText(textId, menuText());
        menuLines = Renderer.wrapText(line, menuLines, 200, (short) '|');
        Renderer.drawWrapped(line, menuLines, 1, menuLines[0], 20, textY, 0);
    }

    /** A high-score name: its letters up to the first unused place. */
    private static void appendName(TextBuffer line, byte[] name) {
        for (int i = 0; i < name.length && name[i] != 0; i++) {
            line.appendString(String.valueOf((char) name[i]));
        }
    }

    private static TextBuffer menuText() {
        // One shared buffer serves all menu texts; every call overwrites it, so each text is drawn
        // before the next is asked for.
        if (GameMain.TEMP_STRING == null) {
            GameMain.TEMP_STRING = new TextBuffer(40, 0);
        }
        return GameMain.TEMP_STRING;
    }

    // ---------------------------------------------------------------- play

    private void updatePlayer() {
        // The combo ends 40 ticks after the last kill, since kill resets comboTimer to 40.
        if (combo > 0 && --comboTimer <= 0) {
            combo = 0;
        }
        if (state == 2 || state == 3 || state == 6) {
            return;
        }
        // Health in values[0] counts in units of 256; the 512 taken on a collision is two units.
        if (values[0] <= 0) {
            state = 3;
            GameMain.vibrate();
            GameMain.spawnExplosion(x, y, this);
            GameMain.finishLevel();
            return;
        }
        // State 4 lasts about ten ticks, flickering and without body collisions, before the ship
        // returns to state 1.
        if (state == 4 && ++counters[0] > 10) {
            state = 1;
            counters[0] = 0;
        }
        // The shift binds last, so 3 + 1 becomes 4 pixels a tick in 8.8.
        int speedX = params[5] + values[2] << 8;
        int speedY = params[6] + values[2] << 8;
        if (InputHandler.isHeld(4 | 2048)) {
            x -= speedX;
        }
        if (InputHandler.isHeld(8 | 8192)) {
            x += speedX;
        }
        if (InputHandler.isHeld(1 | 512)) {
            y -= speedY;
        }
        if (InputHandler.isHeld(2 | 32768)) {
            y += speedY;
        }
        // The clamp keeps the ship's shape box, offset params[1], params[2] and size params[3],
        // params[4], on the 240 by 416 screen. With an offset of 4 and a width of 24, x runs from
        // -4 to 212 pixels.
        x = Math.max(-params[1] << 8, Math.min(x, 240 - params[1] - params[3] << 8));
        y = Math.max(-params[2] << 8, Math.min(y, 416 - params[2] - params[4] << 8));
        // counters[1] counts down the ticks to the next volley; startShooting sets it to 0 so the
        // next tick fires.
        if (shootingEnabled && (GameMain.oneHandControls || GameMain.fireHeld) && --counters[1] <= 0) {
            fire();
        }
        if (state == 1) {
            collideWithEnemies();
        }
    }

    /**
     * One volley: the shot pattern (0 one shot, 1 two side by side, 2 three in a fan), two
     * wider shots with the extra pattern and two more with the spread powerup.
     */
    private void fire() {
        Entity bullet = GameMain.playerBullet;
        int interval = bullet.values[0] - (GameMain.shotUpgrade ? 1 : 0);
        // The shot upgrade takes one tick off the interval first, and powerup 8 then halves it: 7
        // becomes 6, then 3.
        counters[1] = GameMain.hasPowerup(8) ? interval >> 1 : interval;
        int speed = bullet.params[11] << 8;
        if (params[9] == 1) {
            GameMain.addBullet(1, bullet.classId, x - (6 << 8), y, 0, -speed);
            GameMain.addBullet(1, bullet.classId, x + (6 << 8), y, 0, -speed);
        } else {
            fireAt(bullet, speed, 0);
        }
        if (params[9] == 2) {
            fireAt(bullet, speed, 10);
        }
        if (GameMain.hasPowerup(6)) {
            fireAt(bullet, speed, 25);
        }
        if (GameMain.hasPowerup(4)) {
            fireAt(bullet, speed, 40);
        }
    }

    /** Fires upward, and at the angle to both sides when it is not 0. */
    private void fireAt(Entity bullet, int speed, int angle) {
        int vx = speed * (GameMain.sin(angle) >> 8) >> 8;
        int vy = -speed * (GameMain.cos(angle) >> 8) >> 8;
        GameMain.addBullet(1, bullet.classId, x, y, vx, vy);
        if (angle != 0) {
            GameMain.addBullet(1, bullet.classId, x, y, -vx, vy);
        }
    }

    /** Flying into an enemy or a boss costs the player two units and the enemy as much. */
    private void collideWithEnemies() {
        if (shapeCache == null) {
            // The rectangle, params[0] 3, copies the ship's offset and size from params[1] to
            // params[4]. Loading the player clears it, so it is rebuilt each level.
            shapeCache = new Entity(2);
            shapeCache.params[0] = 3;
            System.arraycopy(params, 1, shapeCache.params, 1, 4);
        }
        for (int i = 0; i < GameMain.currentStage.values[7]; i++) {
            Entity enemy = GameMain.currentStage.children[i];
            if (enemy.isActive() && enemy.type != 36 && enemy.type != 40) {
                Entity shape = enemy.type == 8 ? GameMain.getEntityClass(enemy.params[4] & 0xff) : enemy;
                if (GameMain.shapesCollide(x >> 8, y >> 8, shapeCache, enemy.x >> 8, enemy.y >> 8, shape)) {
                    GameMain.damagePlayer(512);
                    GameMain.absorbDamage(512);
                    enemy.hit(2, false);
                    // At most one collision is handled a tick.
                    return;
                }
            }
        }
    }

    /**
     * An enemy: params[0] its path, params[4] its class, which gives its shape, sprite, health
     * (params[5]), bullet (params[8]), aim (params[10]: 0 down, 1 at the player, 2 a fan),
     * points, drop (params[13]) and speed (values[2]), and fires every values[0] ticks after
     * values[1]. An enemy with a parent and no path keeps its place on the parent.
     */
    private void updateEnemy() {
        Entity enemyClass = GameMain.getEntityClass(params[4] & 0xff);
        int kind = params[4] & 0xff;
        // State 6 drifts by values[16] for about 8 ticks and then dies; state 2 shows its
        // explosion for about 6 ticks before state 3.
        if (state == 6) {
            y += values[16];
            if (++timer > 8) {
                kill();
            }
            return;
        }
        if (state == 2) {
            if (++timer > 6) {
                state = 3;
            }
            return;
        }
        if (state != 1) {
            return;
        }
        timer++;
        advanceAnimation();
        // A kind 32 enemy dies with its parent once the parent leaves states 0 and 1.
        if (parent != null && parent.state != 1 && parent.state != 0 && kind == 32) {
            kill();
            return;
        }
        if (freezeActive) {
            return;
        }
        if (kind == 46 && params[10] == 0) {
            // The boss opens once none of its guns is left.
            params[10] = 1;
            for (int i = 0; i < GameMain.currentStage.values[7]; i++) {
                Entity gun = GameMain.currentStage.children[i];
                // A gun that is dormant or active still keeps the boss closed; this is checked
                // every tick until none is left, and then params[10] stays 1.
                if (gun.parent == this && gun.state <= 1) {
                    params[10] = 0;
                }
            }
        }
        Entity path = GameMain.getPath(params[0] & 0xff);
        if (params[0] != 0 && path != null) {
            followPath(path, enemyClass.values[2]);
        } else if (parent != null) {
            x = parent.x + counters[0];
            y = parent.y + counters[1];
        }
        shoot(enemyClass, timer);
    }

    private void followPath(Entity path, int speed) {
        // A path holds its points as x,y pairs in pixels: point n sits at values[2n] and
        // values[2n+1], params[0] is the point count, and params[1] is non-zero when the path
        // loops.
        int targetX = path.values[counters[2] << 1] << 8;
        int targetY = path.values[(counters[2] << 1) + 1] << 8;
        int distance = GameMain.approxDistance(targetX - x, targetY - y);
        if (distance > speed) {
            // The step follows the direction to the point. The shifts by 4 keep speed times
            // distance inside an int, and the OR with 1 keeps the divisor above 0. With speed 512,
            // dx 10000 and distance 10000, the step is 512 * 625 / 625 = 512.
            x += speed * (targetX - x >> 4) / (distance >> 4 | 1);
            y += speed * (targetY - y >> 4) / (distance >> 4 | 1);
            return;
        }
        // Once the point is within one step, the enemy snaps onto it and aims at the next one.
        x = targetX;
        y = targetY;
        if (++counters[2] >= path.params[0]) {
            if (path.params[1] != 0) {
                counters[2] = 0;
            } else {
                // An enemy that reaches the end of a path that does not loop has got away.
                state = 5;
                GameMain.countObjective52();
            }
        }
    }

    /** Fires the source's bullet (params[8]) every values[0] ticks from values[1] on. */
    private void shoot(Entity source, int age) {
        int bulletId = source.params[8];
        // Shots go out on ticks values[1], values[1] + values[0], and so on, and only while the
        // shooter is between 0 and 380 pixels down. A values[0] of 0 would divide by zero.
        if (bulletId <= 0 || age < source.values[1] || (age - source.values[1]) % source.values[0] != 0 || y >> 8 < 0
                || y >> 8 > 380) {
            return;
        }
        Entity bullet = GameMain.getEntityClass(bulletId);
        int speed = bullet.params[11] << 8;
        if (source.params[10] == 1) {
            int dx = GameMain.player.x - x;
            int dy = GameMain.player.y - y;
            // The OR with 1 keeps the divisor non-zero when the shooter sits on the player.
            int distance = GameMain.approxDistance(dx, dy) >> 8 | 1;
            GameMain.addBullet(0, bulletId, x, y, speed * (dx >> 8) / distance, speed * (dy >> 8) / distance);
        } else {
            GameMain.addBullet(0, bulletId, x, y, 0, speed);
            if (source.params[10] == 2) {
                int vx = speed * (GameMain.sin(20) >> 8) >> 8;
                int vy = speed * (GameMain.cos(20) >> 8) >> 8;
                GameMain.addBullet(0, bulletId, x, y, vx, vy);
                GameMain.addBullet(0, bulletId, x, y, -vx, vy);
            }
        }
    }

    /**
     * Destroys the object. An enemy adds to the combo, the score and the objectives, shows its
     * points, may drop a pickup, and takes the guns it carries with it.
     */
    private void kill() {
        state = 2;
        timer = 0;
        GameMain.spawnExplosion(x, y, this);
        if (type != 8) {
            return;
        }
        Entity enemyClass = GameMain.getEntityClass(params[4] & 0xff);
        combo++;
        comboTimer = 40;
        GameMain.updateComboObjective(combo);
        int before = GameMain.score;
        GameMain.addKillScore(this);
        GameMain.shortText.setLength(0);
        // The floating number is the score gained by this kill.
        GameMain.shortText.appendInt(GameMain.score - before);
        GameMain.showFloatingText(0, x, y, -512, 40);
        GameMain.countObjectiveKill();
        GameMain.countObjective50();
        GameMain.countObjectiveType1();
        switch (enemyClass.params[14]) {
            case 46:
                GameMain.countObjective46();
                break;
            case 48:
                GameMain.countObjective48();
                break;
            case 54:
                GameMain.countObjective54();
                break;
            default:
                break;
        }
        if (enemyClass.params[13] > 0) {
            Entity pickup = new Entity(10);
            pickup.params[0] = enemyClass.params[13];
            pickup.x = x;
            pickup.y = y;
            pickup.state = 1;
            GameMain.addPowerup(pickup);
        }
        for (int i = 0; i < GameMain.currentStage.values[7]; i++) {
            Entity gun = GameMain.currentStage.children[i];
            // Only the active guns die with it, each through its own kill.
            if (gun.parent == this && gun.state == 1) {
                gun.kill();
            }
        }
    }

    /** Counts an enemy of the level into the totals that the objectives measure against. */
    private static void countEnemy(int category) {
        GameMain.killsTotal++;
        if (category == 44) {
            GameMain.killsType44++;
        } else if (category == 46) {
            GameMain.killsType46++;
        } else if (category == 48) {
            GameMain.killsType48++;
        } else if (category == 54) {
            GameMain.killsType54++;
        }
    }

    /**
     * A boss body (6) comes in at its time (values[10]) down to values[11] and sways; its health
     * is params[3]. Its parts (18 pass hits on to it, 41 have their own health) keep their place
     * on it, fire like enemies, and go down with it.
     */
    private void updateBoss() {
        if (state == 0) {
            if (type == 6 && GameMain.currentStage.timer >= values[10]) {
                state = 1;
                // counters[0] keeps the x it came in at, and the sway swings around it.
                counters[0] = x;
            } else if (type != 6 && parent.state == 1) {
                state = 1;
                counters[3] = params[5];
            }
            return;
        }
        if (state == 2) {
            if (++timer > 20) {
                state = 3;
            } else if ((timer & 3) == 0 && type == 6) {
                GameMain.spawnExplosion(x + (GameMain.random(60) - 30 << 8), y + (GameMain.random(40) - 20 << 8), this);
            }
            return;
        }
        if (state != 1) {
            return;
        }
        timer++;
        if (type == 6) {
            if (y < values[11] << 8) {
                y += 256;
            } else if (!freezeActive) {
                x = counters[0] + (60 * (GameMain.sin(timer * 3 % 360) >> 8));
            }
            return;
        }
        if (parent.state != 1) {
            kill();
            return;
        }
        x = parent.x + counters[0];
        y = parent.y + counters[1];
        if (!freezeActive) {
            shoot(this, timer);
        }
    }

    /**
     * A ground target lies on the map and scrolls with it from its time (values[10]) on; it has
     * params[5] health and may fire. Destroyed, it leaves a wreck until it scrolls away.
     */
    private void updateGroundTarget() {
        if (state == 0) {
            if (GameMain.currentStage.timer >= values[10]) {
                state = 1;
                counters[3] = params[5];
            }
            return;
        }
        if (state == 3) {
            return;
        }
        y += GameMain.scrollSpeed;
        if (state == 6 && ++timer > 8) {
            kill();
        }
        // 440 pixels is past the 416-pixel screen.
        if (y >> 8 > 440) {
            state = 3;
        } else if (state == 1 && !freezeActive) {
            shoot(this, ++timer);
        }
    }

    /**
     * A pickup gives the powerup of its class (params[0]) when the ship touches it. One placed
     * in a stage waits for its time (values[10]) and then lets a floating copy go.
     */
    private void updatePickup() {
        if (state == 0) {
            if (GameMain.currentStage.timer >= values[10]) {
                Entity pickup = new Entity(10);
                pickup.params[0] = params[0];
                pickup.x = x;
                pickup.y = y;
                pickup.state = 1;
                GameMain.addPowerup(pickup);
                // A placed pickup releases its copy only once.
                state = 3;
            }
            return;
        }
        if (state != 1) {
            return;
        }
        y += 256;
        Entity powerup = GameMain.getEntityClass(params[0] & 0xff);
        Entity player = GameMain.player;
        if (y >> 8 > 430) {
            GameMain.removePowerup(this);
            // A pickup that falls off the screen counts for objective 49.
            GameMain.countObjective49();
        } else if ((player.state == 1 || player.state == 4) && player.collect(this, powerup)) {
            state = 3;
            GameMain.removePowerup(this);
        }
    }

    /**
     * The player takes a pickup it touches: health (kind 0), a special (1 bomb, 2 boost, 13
     * summon) while there is room for it, or a timed powerup or a shield, which replaces the
     * powerups it excludes and goes up a level each time it is taken again.
     */
    private boolean collect(Entity pickup, Entity powerup) {
        // collideWithEnemies makes shapeCache, so nothing can be picked up until the player has
        // been in state 1 at least once this level.
        if (shapeCache == null || !GameMain.shapesCollide(x >> 8, y >> 8, shapeCache, pickup.x >> 8, pickup.y >> 8, powerup)) {
            return false;
        }
        int kind = powerup.params[5];
        if (kind == 0) {
            // Health counts in units of 256, so a pickup adds values[3] units, capped at the
            // maximum in values[1].
            values[0] = (short) Math.min(values[1], values[0] + (powerup.values[3] << 8));
        } else if (kind == 1 || kind == 2 || kind == 13) {
            if (specialCount < specials.length) {
                // A summon pickup, kind 13, is stored as special 15. When all five places are
                // full, the pickup is still taken and the special is lost.
                specials[specialCount++] = kind == 13 ? 15 : kind;
            }
        } else {
            GameMain.cancelExclusivePowerups(kind);
            // Taking a timed powerup again restarts its time in full and raises its level by one,
            // to at most 3. With the shield upgrade a shield lasts twice as long and starts at
            // level 2 or above.
            powerup.values[2] = powerup.values[3];
            powerup.params[11] = (byte) Math.min(powerup.params[11] + 1, 3);
            if (GameMain.isShieldPowerup(kind) && GameMain.shieldUpgrade) {
                powerup.values[2] <<= 1;
                powerup.params[11] = (byte) Math.max(powerup.params[11], 2);
            }
        }
        GameMain.playSound(24);
        return true;
    }

    /**
     * The companion flies beside the ship and fires at the nearest target every 8 ticks.
     */
    private void updateCompanion() {
        Entity player = GameMain.player;
        player.companion = this;
        spriteId = 14;
        // Each tick the companion closes a quarter of the gap to 30 pixels left of the ship and 10
        // below it.
        x += (player.x - (30 << 8) - x) >> 2;
        y += (player.y + (10 << 8) - y) >> 2;
        if (++timer % 8 != 0 || !shootingEnabled || player.state == 3) {
            return;
        }
        Entity target = GameMain.findNearestTarget(this, 200, targetTypes, targetStates, null);
        if (target != null) {
            int speed = GameMain.playerBullet.params[11] << 8;
            int dx = target.x - x;
            int dy = target.y - y;
            int distance = GameMain.approxDistance(dx, dy) >> 8 | 1;
            GameMain.addBullet(1, GameMain.playerBullet.classId, x, y, speed * (dx >> 8) / distance, speed * (dy >> 8) / distance);
        }
    }

    /**
     * The boost special: the map races at 2.5 times its speed for 100 ticks, or until the boost
     * is called off, and then the ship's speed and the map's go back.
     */
    private void updateBoost() {
        if (timer++ == 0) {
            GameMain.scrollSpeed = GameMain.scrollSpeeds[2];
        }
        if ((timer & 1) == 0) {
            GameMain.player.spawnTrail();
        }
        // This runs once, since the boost removes itself on the same tick.
        if (timer > 100 || !GameMain.boostActive) {
            GameMain.player.params[5] -= 5;
            GameMain.player.params[6] -= 5;
            GameMain.boostActive = false;
            GameMain.scrollSpeed = GameMain.scrollSpeeds[0];
            GameMain.removeEntity(this);
        }
    }

    /**
     * The summon special: the game freezes while a helper rises from below the ship and strikes
     * the nearest target, or the farthest one when none is near, every 6 ticks; then the ship
     * flies on.
     */
    private void updateSummon() {
        Entity player = GameMain.player;
        // The first tick freezes the game and starts the helper at the bottom of the screen.
        if (timer++ == 0) {
            GameMain.specialMode = true;
            freezeActive = true;
            x = player.x;
            y = 416 << 8;
            spriteId = 14;
            anim = 1;
        }
        y = Math.max(y - 1024, 300 << 8);
        // timer is 1 after the first tick, so strikes fall on ticks 6, 12 and so on to 60: ten
        // strikes of 4 damage.
        if (timer % 6 == 0) {
            Entity target = GameMain.findNearestTarget(this, 150, targetTypes, targetStates, null);
            if (target == null) {
                target = GameMain.findFarthestTarget(this, targetTypes, targetStates, null);
            }
            if (target != null) {
                target.hit(4, false);
                GameMain.spawnExplosion(target.x, target.y, this);
            }
        }
        if (timer > 60) {
            if (player.state == 6) {
                player.state = 1;
            }
            freezeActive = false;
            GameMain.specialMode = false;
            GameMain.removeEntity(this);
        }
    }

    /**
     * The message on screen counts its time down. A message placed in a stage waits for its time
     * (values[10]) and then puts a copy of itself on screen, since the stage updates its
     * children as well.
     */
    private void updateMessage() {
        if (this == message) {
            if (--values[2] <= 0) {
                state = 3;
                message = null;
            }
        } else if (state == 0 && GameMain.currentStage.timer >= values[10]) {
            // State 3 keeps a placed message from showing more than once; clearing the cache makes
            // the next paint wrap the new text.
            state = 3;
            message = new Entity(30);
            System.arraycopy(params, 0, message.params, 0, params.length);
            System.arraycopy(values, 0, message.values, 0, values.length);
            message.spriteId = spriteId;
            message.state = 1;
            textCache = null;
            textLines = null;
        }
    }

    /**
     * A message box, placed by params[1] as alignX and alignY place it. Style 0 shows the
     * portrait beside the text; style 3 with text 0 or 1 tells that objective 1 or 2 is done.
     */
    private void paintMessage(GameCanvas g) {
        if (state != 1) {
            return;
        }
        int textX = params[0] == 0 ? 48 : 8;
        if (textCache == null) {
            // Style 3 with text 0 shows text 58, and with text 1 shows text 59.
            textCache = Renderer.getText(params[0] == 3 && values[1] < 2 ? TEXT_OBJECTIVE_DONE + values[1] : values[1], null);
            textLines = Renderer.wrapText(textCache, null, 216 - textX, (short) '|');
        }
        // The box fits the lines and is at least 40 pixels high beside a portrait, plus 8 pixels
        // of margin.
        int height = Math.max(textLines[0] * Renderer.getLineHeight(), params[0] == 0 ? 40 : 0) + 8;
        int boxX = GameMain.alignX(params[1], 4, 232);
        int boxY = GameMain.alignY(params[1], params[1] == 2 || params[1] == 3 ? -40 : 40, height);
        g.setClip(0, 0, 240, 416);
        g.setColor(0x000040);
        g.fillRect(boxX, boxY, 232, height);
        if (params[0] == 0) {
            GameMain.sprites[15].drawFrame(0, boxX + 4, boxY + 4, 0);
        }
        Renderer.drawWrapped(textCache, textLines, 1, textLines[0], boxX + textX, boxY + 4, 0);
    }

    /** A label that rises (values[1]) for values[2] ticks, or follows its owner while it lives. */
    private void updateTextEffect() {
        y += values[1];
        if (parent != null) {
            // The label moves by as much as its owner has moved since the last tick.
            x += parent.x - counters[0];
            y += parent.y - counters[1];
            counters[0] = parent.x;
            counters[1] = parent.y;
        }
        // A timed label goes when values[2] reaches 0; an untimed one goes when its owner is gone
        // or in state 3.
        if (values[2] > 0 ? --values[2] == 0 : parent == null || parent.state == 3) {
            GameMain.removeEntity(this);
        }
    }

    /** Steps the animation every other tick; true once it has run through. */
    private boolean advanceAnimation() {
        Layer sprite = GameMain.sprites[spriteId];
        // Frames advance on even ticks only.
        if ((GameMain.tickCount & 1) == 0 && sprite != null && ++frame >= sprite.getFrameCount(anim)) {
            frame = 0;
            return true;
        }
        return false;
    }

    private void drawSprite(int animation) {
        Layer sprite = GameMain.sprites[spriteId];
        if (sprite != null) {
            // The modulo keeps the frame in range when the animation drawn differs from the one
            // being stepped.
            sprite.drawFrame(animation, frame % sprite.getFrameCount(animation), x >> 8, y >> 8, drawFlags);
        }
    }
}
