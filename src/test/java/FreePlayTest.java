/*
 * Checks through the running game, by reflection via GameHarness, that free play started from map
 * slot 7 replays its level: the test starts level 3 in free play, empties the board so it can end,
 * waits through the time bonus, then expects level 3 again, still in free play, with a filled
 * board.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class FreePlayTest {
    /**
     * Level's fields here are static, so the lookup passes a null target.
     */
    static Object level(String field) throws Exception {
        return GameHarness.get(GameHarness.type("Level"), null, field);
    }

    // With the premium item bought, map slot 7 starts free play on the current level; once
    // cleared, the same level comes again, still in free play.
    @Test(timeout = 240000)
    public void freePlayReplaysTheLevel() throws Exception {
        GameHarness.newGame();
        GameHarness.set("premiumOwned", Boolean.TRUE); // premium item bought in the shop
        GameHarness.set("unlockMask", new Integer(3 | 0x80));
        GameHarness.set("currentLevel", new Integer(3));
        GameHarness.pressAndWait(GameHarness.KEY_UP, "menuSelect", new Integer(7));
        GameHarness.pressAndWait(GameHarness.KEY_FIRE, "menuCode", new Integer(13));
        GameHarness.waitFor("menuCode", new Integer(5), 30000);
        assertEquals(Boolean.TRUE, level("freePlay"));
        assertEquals(Boolean.FALSE, GameHarness.get("specialStage"));
        assertEquals(3, GameHarness.num("currentLevel"));
        GameHarness.closePanel();
        GameHarness.set("challengeActive", Boolean.FALSE);

        Object board = GameHarness.get("levelScreen");
        byte[][] cells = (byte[][]) GameHarness.get(board.getClass(), board, "cells");
        for (int c = 0; c < cells.length; c++) {
            for (int r = 0; r < cells[c].length; r++) {
                cells[c][r] = 0;
            }
        }
        // Level.draw recounts blocksLeft only while dirty is set, so this lets the emptied board
        // count zero blocks on the next draw.
        GameHarness.set(board.getClass(), null, "dirty", Boolean.TRUE);
        GameHarness.waitFor("menuCode", new Integer(50), 20000);
        GameHarness.waitFor("menuCode", new Integer(14), 30000); // the time bonus, counted down
        GameHarness.waitFor("timeBonus", new Integer(0), 30000);
        GameHarness.press(GameHarness.KEY_FIRE);
        GameHarness.waitFor("menuCode", new Integer(5), 30000);
        assertEquals("the same level again", 3, GameHarness.num("currentLevel"));
        assertEquals(Boolean.TRUE, level("freePlay"));
        board = GameHarness.get("levelScreen");
        // A nonzero cell shows the board was loaded again rather than left as the test emptied it.
        assertTrue(((byte[][]) GameHarness.get(board.getClass(), board, "cells"))[0][0] > 0);
    }
}
