/*
 * Plays one session from a new game through the world map to the first level of world 5. It moves
 * the map cursor by key presses and sets unlock bits, cursor and money directly through
 * GameHarness. Each step pairs a key press with the field value that should follow it, then checks
 * screen codes, money, level number and level state.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class WorldMapTest {
    /**
     * Menu code of the map screen, where a refused fee prompt goes back to.
     */
    static final Integer MAP = new Integer(21);

    /**
     * Reads messageText from the harness's current screen object, not from the game object.
     */
    static String message() throws Exception {
        return (String) GameHarness.get(GameHarness.game, GameHarness.screen(), "messageText");
    }

    // The cursor walks the eight slots and wraps; a locked slot refuses; world 5 (slot 6) asks a
    // one-time fee for level 40, then shows its preview, loads and starts its first level.
    @Test(timeout = 240000)
    public void mapOpensAWorldThroughPreviewAndLoading() throws Exception {
        GameHarness.newGame();
        String[] texts = (String[]) GameHarness.get("texts");
        // From slot 0, up wraps to the last slot 7, and down from 7 wraps back to 0.
        GameHarness.pressAndWait(GameHarness.KEY_UP, "menuSelect", new Integer(7));
        GameHarness.pressAndWait(GameHarness.KEY_DOWN, "menuSelect", new Integer(0));
        GameHarness.pressAndWait(GameHarness.KEY_DOWN, "menuSelect", new Integer(1));
        GameHarness.pressAndWait(GameHarness.KEY_DOWN, "menuSelect", new Integer(2));
        GameHarness.press(GameHarness.KEY_FIRE, 3);
        Thread.sleep(300);
        assertEquals("world 2 is locked at the start", 21, GameHarness.num("menuCode"));

        // Bits 0, 1 and 6 are set (3 | 64 = 67), which lets slot 6 open below.
        GameHarness.set("unlockMask", new Integer(3 | 1 << 6));
        GameHarness.set("menuSelect", new Integer(6));
        GameHarness.set("money", new Long(999999));
        // With 999999, one short of the fee, the prompt shows text 238, and the next press returns
        // to the map with the money untouched.
        GameHarness.pressAndWait(GameHarness.KEY_FIRE, "menuCode", new Integer(38));
        assertEquals(texts[238], message());
        GameHarness.pressAndWait(GameHarness.KEY_FIRE, "menuCode", MAP);
        assertEquals(999999L, ((Long) GameHarness.get("money")).longValue());

        GameHarness.set("money", new Long(1500000));
        // 1500000 covers the fee: 1500000 - 1000000 leaves 500000, and bestLevel becomes 40.
        GameHarness.pressAndWait(GameHarness.KEY_FIRE, "menuCode", new Integer(38));
        assertEquals(500000L, ((Long) GameHarness.get("money")).longValue());
        assertEquals("paid once: later visits are free", 40, GameHarness.num("bestLevel"));
        GameHarness.pressAndWait(GameHarness.KEY_FIRE, "menuCode", new Integer(49));
        // world counts from 0, so world 5 reads 4.
        assertEquals(4, GameHarness.num("world"));
        GameHarness.pressAndWait(GameHarness.KEY_FIRE, "menuCode", new Integer(13));
        assertNotNull("the preview drew the world's picture", GameHarness.get("worldPreviewSprite"));
        GameHarness.waitFor("menuCode", new Integer(33), 30000); // the world's opening banner
        assertEquals(40, GameHarness.num("currentLevel"));
        assertNotNull(GameHarness.get("levelScreen"));
        // blocksLeft is read as a static field of Level, hence the null instance.
        assertTrue(((Number) GameHarness.get(GameHarness.type("Level"), null, "blocksLeft")).intValue() > 0);
        assertEquals(Boolean.FALSE, GameHarness.get("specialStage"));
    }
}
