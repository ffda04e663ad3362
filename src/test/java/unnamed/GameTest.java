package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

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
        Phone.frames(62);
        assertEquals("a splash ends after 3 seconds", 2, Phone.state());
        Phone.press(Phone.FIRE, 3);
        assertEquals("first run: the language picker", 5, Phone.state());
        assertEquals(0, GameMain.currentLevel);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        assertEquals("the picker wraps around", 0, GameMain.currentLevel);
        Phone.press(Phone.UP);
        assertEquals(1, GameMain.currentLevel);
        Phone.press(Phone.FIRE);
        assertEquals(6, Phone.state());
        Phone.frames(6);
        assertEquals(20, Phone.state());
        assertEquals("first run: the welcome page", 12, GameMain.currentScene);
        assertEquals("Chargement...", Renderer.getText(1, null).toString());
        assertNull(Phone.lastError());

        // Closing the game saves it; a new start reads the language back and skips the picker.
        // The statics that a new process would have fresh are reset by hand.
        Phone.midlet.destroyApp(true);
        assertFalse(Renderer.isRecordEmpty(1));
        GameMain.currentLevel = -1;
        Phone.set(GameMain.class, null, "menuWidgetCount", new Integer(0));
        Phone.set(GameMain.class, null, "splashImages", new ObjectTile[4]);
        Phone.canvas.game.restart();
        Phone.frames(1);
        Phone.press(Phone.FIRE, 4);
        assertEquals(6, Phone.state());
        assertEquals(1, GameMain.currentLevel);
        Phone.frames(6);
        assertEquals("a saved game starts at the title", 1, GameMain.currentScene);
        assertNull(Phone.lastError());
    }
}
