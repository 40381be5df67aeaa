import static org.junit.Assert.*;

import java.util.Random;
import org.junit.Test;

public class LevelEndTest {
    static final int FIRE = GameHarness.KEY_FIRE;

    // From the map: the last level of a world (7 rows), rolled with the seed; the ball clears the
    // one block left above the paddle.
    static void clearLastLevel(int slot, int world, int seed) throws Exception {
        GameHarness.set("menuSelect", new Integer(slot));
        GameHarness.pressAndWait(FIRE, "menuCode", 49);
        GameHarness.set("currentLevel", new Integer(world * 10 + 9));
        GameHarness.set("random", new Random(seed));
        GameHarness.pressAndWait(FIRE, "menuCode", 13);
        GameHarness.waitFor("menuCode", 5, 30000);
        GameHarness.closePanel();
        GameHarness.leaveBlock(5, 6);
        GameHarness.pressAndWait(FIRE, "introStep", 2);
        GameHarness.waitFor("menuCode", 50, 60000);
    }

    @Test(timeout = 300000)
    public void levelEndPaysAndWorldEndsUnlockTheNextOrTheEnding() throws Exception {
        GameHarness.start();
        GameHarness.pressAndWait(FIRE, "menuCode", 34);
        GameHarness.readIntro();
        GameHarness.set("unlockMask", new Integer(0x1f));

        // Level 29 (no challenge), then world 2's stage won: world 3 opens after its story banner
        clearLastLevel(4, 2, 1);
        GameHarness.waitFor("menuCode", 14, 30000);
        GameHarness.pressAndWait(FIRE, "specialStage", Boolean.TRUE);
        GameHarness.waitFor("introStep", 1, 30000);
        // The first row goes in on frame 2; no more come before the launch.
        for (int i = 0; i < 3000 && GameHarness.num("frameCounter") < 4; i++) {
            Thread.sleep(10);
        }
        GameHarness.leaveBlock(-1, -1);
        GameHarness.set("hits", new Integer(20));
        GameHarness.waitFor("menuCode", 27, 30000);
        GameHarness.pressAndWait(FIRE, "menuCode", 33);
        String[] texts = (String[]) GameHarness.get("texts");
        assertEquals(texts[71], ((String[]) GameHarness.get("bannerLines"))[0]);
        GameHarness.readBanner(38); // the stage's fee
        GameHarness.pressAndWait(FIRE, "menuCode", 28);
        GameHarness.pressAndWait(FIRE, "menuCode", 21);
        assertEquals(0x3f, GameHarness.num("unlockMask"));
        assertEquals(3, GameHarness.num("world"));

        // Level 49 with the time challenge: debris and stars, the reward, time left paid
        GameHarness.set("unlockMask", new Integer(0x7f));
        GameHarness.set("bestLevel", new Integer(49));
        clearLastLevel(6, 4, 16);
        Object star = GameHarness.get(GameHarness.type("Level"), null, "starSprite");
        Object debris = ((Object[]) GameHarness.get("debrisSprites"))[5];
        boolean stars = false, bits = false;
        while (GameHarness.num("menuCode") == 50) {
            Object[] list = (Object[]) GameHarness.get("entities");
            for (int i = 0; i < list.length; i++) {
                Object sheet = list[i] == null ? null : GameHarness.field(list[i], "sprite");
                stars |= sheet == star;
                bits |= sheet == debris;
            }
            Thread.sleep(5);
        }
        assertTrue(stars && bits);
        assertEquals(42, GameHarness.num("menuCode"));
        long before = GameHarness.money() + 500 + 100 * 89 + ((Long) GameHarness.get("timeBonus")).longValue() / 10000 * 100;
        GameHarness.pressAndWait(FIRE, "menuCode", 14);
        GameHarness.waitFor("timeBonus", 0, 30000);
        assertEquals(before, GameHarness.money());
        // The stage after world 4 (a duel, after the last banner) won: money doubles, the ending
        GameHarness.pressAndWait(FIRE, "specialStage", Boolean.TRUE);
        GameHarness.waitFor("menuCode", 33, 30000);
        GameHarness.readBanner(5);
        GameHarness.set("hits", new Integer(5));
        GameHarness.waitFor("menuCode", 50, 30000);
        before = GameHarness.money();
        GameHarness.waitFor("menuCode", 27, 30000);
        Thread.sleep(200);
        assertEquals(2 * before, GameHarness.money());
        GameHarness.pressAndWait(FIRE, "menuCode", 44);
        GameHarness.pressAndWait(FIRE, "menuCode", 21);
    }
}
