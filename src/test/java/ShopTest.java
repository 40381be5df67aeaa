import static org.junit.Assert.*;

import org.junit.Test;

public class ShopTest {
    static final int FIRE = GameHarness.KEY_FIRE;
    static final Integer SHOP = new Integer(39), MESSAGE = new Integer(38), CONFIRM = new Integer(40);
    static String[] texts;

    // Picks an item with the given money, presses fire and waits for the screen that follows.
    static void buy(int index, long money, Integer next) throws Exception {
        GameHarness.set("shopIndex", new Integer(index));
        GameHarness.set("money", new Long(money));
        GameHarness.pressAndWait(FIRE, "menuCode", next);
    }

    // The shop's message, closed with fire
    static void message(int text) throws Exception {
        assertEquals(texts[text], GameHarness.get(GameHarness.game, GameHarness.screen(), "messageText"));
        GameHarness.pressAndWait(FIRE, "menuCode", SHOP);
    }

    // Map slot 1 opens the shop: an extra life, the premium item that opens free play (slot 7)
    // after a confirmation, and collectibles; the tenth of a world shows the full-collection banner,
    // after which play is back in the world it was bought from.
    @Test(timeout = 240000)
    public void shopSellsLivesPremiumItemAndCollectibles() throws Exception {
        GameHarness.newGame();
        texts = (String[]) GameHarness.get("texts");
        GameHarness.pressAndWait(GameHarness.KEY_DOWN, "menuSelect", new Integer(1));
        GameHarness.pressAndWait(FIRE, "menuCode", SHOP);
        int lives = GameHarness.num("lives");
        buy(0, 10000, MESSAGE);
        message(164);
        assertEquals(lives, GameHarness.num("lives"));
        buy(0, 20000, MESSAGE);
        assertEquals(lives + 1, GameHarness.num("lives"));
        assertEquals(10000, GameHarness.money());
        message(163);

        buy(1, 1600000, CONFIRM);
        GameHarness.pressAndWait(GameHarness.KEY_RIGHT, "yesSelected", Boolean.TRUE);
        GameHarness.pressAndWait(FIRE, "menuCode", MESSAGE);
        assertEquals(Boolean.TRUE, GameHarness.get("premiumOwned"));
        assertEquals(100000, GameHarness.money());
        assertTrue("free play is open", (GameHarness.num("unlockMask") & 0x80) != 0);
        message(165);
        buy(1, 1600000, MESSAGE);
        message(166);

        boolean[] collected = (boolean[]) GameHarness.get("collected");
        for (int i = 0; i < 9; i++) {
            collected[i] = true;
        }
        buy(2, 20000, MESSAGE);
        message(173);
        GameHarness.set("world", new Integer(2)); // bought from world 3's map
        buy(11, 20000, CONFIRM);
        GameHarness.pressAndWait(GameHarness.BACK, "menuCode", SHOP); // answers no
        assertFalse(collected[9]);
        GameHarness.pressAndWait(FIRE, "menuCode", CONFIRM);
        GameHarness.pressAndWait(FIRE, "menuCode", new Integer(41));
        assertTrue(collected[9]);
        assertEquals(20000 - 15000, GameHarness.money());
        assertTrue(((boolean[]) GameHarness.get("fullNoticeShown"))[0]);
        assertEquals(texts[86], ((String[]) GameHarness.get("bannerLines"))[0]);
        GameHarness.readBanner(39);
        assertEquals(2, GameHarness.num("world"));
    }
}
