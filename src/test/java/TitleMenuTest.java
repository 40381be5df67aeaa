import static org.junit.Assert.*;

import org.junit.Test;

public class TitleMenuTest {
    static final int FIRE = GameHarness.KEY_FIRE, BACK = GameHarness.BACK;

    static void go(int key, String field, Object value) throws Exception {
        GameHarness.pressAndWait(key, field, value);
    }

    static void entry(int cursor, int screen) throws Exception {
        GameHarness.set("cursor", new Integer(cursor));
        go(FIRE, "menuCode", screen);
    }

    // The cursor wraps from the last entry to the first; new game shows the four intro pages
    // before the first game only, then the map.
    @Test(timeout = 180000)
    public void newGameShowsIntroOnceThenMap() throws Exception {
        GameHarness.start();
        GameHarness.set("cursor", new Integer(6));
        go(GameHarness.KEY_DOWN, "cursor", 0);
        go(FIRE, "menuCode", 34);
        for (int page = 1; page < 4; page++) {
            go(FIRE, "cursor", page);
        }
        go(FIRE, "menuCode", 21);
        go(BACK, "menuCode", 20);
        entry(0, 21);
        go(BACK, "menuCode", 20);
    }

    // Help (2 pages) and about (5 pages) page on with select, one page back per back press, and
    // return to the title at their own entry; the fortune tells the money.
    @Test(timeout = 180000)
    public void helpAboutAndFortunePages() throws Exception {
        GameHarness.start();
        entry(3, 23);
        go(FIRE, "cursor", 1);
        go(BACK, "cursor", 0);
        go(FIRE, "cursor", 1);
        go(FIRE, "menuCode", 20);
        assertEquals(3, GameHarness.num("cursor"));
        entry(4, 24);
        for (int page = 1; page < 5; page++) {
            go(FIRE, "cursor", page);
        }
        go(FIRE, "menuCode", 20);
        assertEquals(4, GameHarness.num("cursor"));
        GameHarness.set("money", new Long(4321));
        entry(5, 43);
        GameHarness.waitFor("introShown", Boolean.TRUE, 10000);
        StringBuffer[] lines = (StringBuffer[]) GameHarness.get("messageBuffers");
        assertTrue(lines[6].toString(), lines[6].toString().indexOf("$4321.") >= 0);
        go(BACK, "menuCode", 20);
    }

    // * # 1 3 unlocks every map entry and collectible; * # 7 9 stops the loss of lives.
    @Test(timeout = 180000)
    public void cheatCodes() throws Exception {
        GameHarness.start();
        go(GameHarness.STAR, "unlockCheatStep", 1);
        go(GameHarness.POUND, "unlockCheatStep", 2);
        go(49, "unlockCheatStep", 3);
        go(51, "unlockMask", 255);
        boolean[] collected = (boolean[]) GameHarness.get("collected");
        for (int i = 0; i < 50; i++) {
            assertTrue(collected[i]);
        }
        go(GameHarness.STAR, "livesCheatStep", 1);
        go(GameHarness.POUND, "livesCheatStep", 2);
        go(55, "livesCheatStep", 3);
        go(57, "lifePenalty", 0);
    }

    // Continue loads the saved game and plays its level; past the start panel, soft select
    // pauses and the pause menu leads back to the title.
    @Test(timeout = 180000)
    public void continueGoesOnWithSavedGame() throws Exception {
        GameHarness.start();
        GameHarness.set("noGameStarted", Boolean.FALSE);
        GameHarness.set("currentLevel", new Integer(12));
        GameHarness.call("saveState");
        GameHarness.set("currentLevel", new Integer(0));
        entry(1, 5);
        assertEquals(12, GameHarness.num("currentLevel"));
        GameHarness.closePanel();
        go(GameHarness.SOFT_RIGHT, "menuCode", 7);
        go(GameHarness.KEY_DOWN, "cursor", 1);
        go(GameHarness.KEY_DOWN, "cursor", 2);
        go(FIRE, "menuCode", 20);
    }
}
