/*
 * Exercises the game's helpers outside of play: key edges and repeats, text wrapping and
 * formatting, big-endian resource reading, the sine table, sound playing and save records. Each
 * test feeds fixed input to static helpers and checks the result against worked numbers. All tests
 * share one emulator and the game's statics, so a test that changes shared state puts it back
 * before it ends.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.EOFException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.Test;

/** The rules under the start-up: keys, texts, resources and the save record. */
public class HelperTest {
    @Before
    public void startPhone() throws Exception {
        // Starts the emulator only on the first call of the run, so later tests see whatever state
        // earlier ones left.
        Phone.start();
    }

    @Test
    public void keysGiveOneEdgeEachAndRepeatWhileHeld() {
        InputHandler.keyDown(2);
        assertTrue(InputHandler.isPressed(32770));
        assertFalse(InputHandler.isPressed(1));
        InputHandler.endFrame();
        assertFalse("a press is an edge, seen in one frame", InputHandler.isPressed(2));
        int repeats = 0;
        for (int frame = 0; frame < 20; frame++) {
            repeats += InputHandler.isRepeated(32770) ? 1 : 0;
            InputHandler.endFrame();
        }
        assertEquals("held from the 8th frame, every 3rd frame", 5, repeats);
        // A reset with 1 is expected to stop the repeat while the key is still down.
        InputHandler.reset(1);
        assertFalse(InputHandler.isRepeated(2));
        InputHandler.keyUp(2);
        assertTrue(InputHandler.isReleased(32770));
        InputHandler.endFrame();
        assertFalse(InputHandler.isReleased(2));
        assertFalse(InputHandler.isHeld(2));
    }

    @Test
    public void wrapTextBreaksAtItsBreakCharacterAndAtSpaces() {
        TextBuffer text = new TextBuffer("one|two||three_four");
        // Index 0 holds the line count, then a start and end offset per line: one, two, an empty
        // line and three_four give 0,3 then 4,7 then 8,8 then 9,19.
        short[] lines = Renderer.wrapText(text, null, 1000, (short) '|');
        assertEquals(4, lines[0]);
        assertEquals("the empty line between two breaks", lines[6], lines[5]);
        assertEquals("three_four", text.toString().substring(lines[7], lines[8]));
        // With underscore as the break, the bars stay in the text and the two lines are
        // one|two||three and four.
        lines = Renderer.wrapText(text, lines, 1000, (short) '_');
        assertEquals(2, lines[0]);
        assertEquals("one|two||three", text.toString().substring(lines[1], lines[2]));

        TextBuffer words = new TextBuffer("aaaa bbbb cccc");
        int width = Renderer.getWidth(new TextBuffer("aaaa bbbb"));
        // A one-slot array cannot hold two lines, so the returned array is what gets read; adding
        // cccc would push the line past the width of aaaa bbbb.
        lines = Renderer.wrapText(words, new short[1], width, (short) '|');
        assertEquals("a line that is too wide breaks at its last space", 2, lines[0]);
        assertEquals("aaaa bbbb", words.toString().substring(lines[1], lines[2]));
        assertEquals("cccc", words.toString().substring(lines[3], lines[4]));
    }

    @Test
    public void formatFillsNumberedPlaceholders() {
        TextBuffer[] args = {new TextBuffer("50"), new TextBuffer("2")};
        // {2} has no argument and is left as written.
        assertEquals("Reach stage 2 with 50% {2}", new TextBuffer("Reach stage {1} with {0}% {2}").format(args).toString());
        assertEquals("Version 1.0.0", new TextBuffer("Version {0}").formatWith("1.0.0").toString());
        TextBuffer grown = new TextBuffer(1, 1);
        grown.appendString("ab");
        grown.appendInt(-12);
        grown.append(new TextBuffer("|"));
        assertEquals("ab-12|", grown.toString());
    }

    @Test
    public void dataReaderReadsBigEndianUntilTheEnd() throws Exception {
        // After the bytes 0, 2, the shorts 0, 1 and the bytes 7, 24, exactly 7 * 24 * 2 = 336
        // bytes remain.
        DataReader map = new DataReader(28);
        assertEquals(0, map.read());
        assertEquals(2, map.read());
        assertEquals(0, map.nextShort());
        assertEquals(1, map.nextShort());
        assertEquals(7, map.read());
        assertEquals(24, map.read());
        assertEquals(7 * 24 * 2, map.available());
        GameMain.readBytes(map, 7 * 24 * 2, null);
        assertEquals(0, map.available());
        try {
            map.read();
            fail("reading past the end");
        } catch (EOFException expected) {
            // The resource is used up.
        }
        // Resource 0 is read as 16.16 ints, one per degree from sin 0, so the read at index 90
        // gives 65536, which is 1.0.
        DataReader sine = new DataReader(0);
        assertEquals(0, sine.nextInt());
        for (int i = 1; i < 90; i++) {
            sine.nextInt();
        }
        assertEquals("sin 90 in 16.16", 65536, sine.nextInt());
        try {
            new DataReader(99);
            fail("no resource 99");
        } catch (java.io.IOException expected) {
            // Missing resources are reported to the caller.
        }
    }

    @Test
    public void sinAndCosKeepTheirSignsInEveryQuadrant() {
        // Angles are in degrees: 120 and 300 mirror 60 into the second and fourth quadrants.
        assertEquals(GameMain.sin(60), GameMain.sin(120));
        assertEquals(-GameMain.sin(60), GameMain.sin(300));
        assertEquals(-GameMain.cos(60), GameMain.cos(120));
        assertEquals(GameMain.cos(60), GameMain.cos(300));
        assertEquals(65536, GameMain.cos(360));
    }

    @Test
    public void soundsPlayOnAChannelOnlyWhileSoundIsOn() throws Exception {
        final StringBuffer calls = new StringBuffer();
        // A proxy Player logs each call as its name and first argument, or a space when there is
        // none, and returns null.
        Object player = Proxy.newProxyInstance(Player.class.getClassLoader(), new Class[]{Player.class}, new InvocationHandler() {
            public Object invoke(Object proxy, Method method, Object[] args) {
                calls.append(method.getName()).append(args == null ? " " : args[0] + " ");
                return null;
            }
        });
        // The proxy goes into slots 21 to 25 of the sound manager's private array, which are
        // emptied again at the end.
        Object[] players = (Object[]) Phone.get(SoundManager.class, SoundManager.getInstance(), "players");
        for (int id = 21; id <= 25; id++) {
            players[id] = player;
        }
        GameMain.setSoundEnabled(true);
        GameMain.playSound(22);
        assertEquals("setLoopCount1 getControlVolumeControl start ", calls.toString());
        calls.setLength(0);
        // Clearing menuMusicStarted and leaving scene 1 makes scene 0 restart the menu music:
        // stop, rewind, then a loop count of -1, which loops without end.
        Phone.set(GameMain.class, null, "menuMusicStarted", Boolean.FALSE);
        GameMain.currentScene = 1;
        GameMain.showScene(0, false);
        assertTrue("the menu music loops", calls.toString().startsWith("stop setMediaTime0 setLoopCount-1 "));
        calls.setLength(0);
        GameMain.setSoundEnabled(false);
        // With sound off, the player is only stopped and rewound, never started.
        GameMain.playSound(25);
        assertEquals("stop setMediaTime0 ", calls.toString());
        GameMain.setSoundEnabled(true);
        for (int id = 21; id <= 25; id++) {
            players[id] = null;
        }
    }

    @Test
    public void aRecordComesBackAsItWasWritten() {
        byte[] data = {1, 2, 3, -1};
        Renderer.writeRecord(2, data);
        assertFalse(Renderer.isRecordEmpty(2));
        assertArrayEquals(data, Renderer.readRecord(2));
        assertTrue(Renderer.isRecordEmpty(3));
    }
}
