import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class LoseBallTest {
    static int num(String object, String field) throws Exception {
        return ((Number) GameHarness.field(GameHarness.get(object), field)).intValue();
    }

    static void play() throws Exception {
        GameHarness.waitFor("menuCode", 33, 30000);
        GameHarness.readBanner(5);
        GameHarness.closePanel();
    }

    // Launches the ball and holds the paddle at the left wall until the ball falls past it;
    // returns how deep the paddle sank on screen 51.
    static int loseBall() throws Exception {
        GameHarness.pressAndWait(GameHarness.KEY_FIRE, "ballLaunched", Boolean.TRUE);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(GameHarness.KEY_LEFT);
        GameHarness.waitFor("menuCode", 51, 20000);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(GameHarness.KEY_LEFT);
        int deepest = 0;
        while (GameHarness.num("menuCode") == 51) {
            deepest = Math.max(deepest, num("hero", "baseY"));
            Thread.sleep(5);
        }
        return deepest;
    }

    @Test(timeout = 240000)
    public void lostBallsCostLivesThenContinueTakesItsFee() throws Exception {
        GameHarness.startFirstLevel();
        play();
        GameHarness.set("lives", new Integer(2));
        // The paddle sinks to 120 px and play goes on with one life less and a new ball
        assertTrue(loseBall() >= 120 << 8);
        assertEquals(5, GameHarness.num("menuCode"));
        assertEquals(1, GameHarness.num("lives"));
        while (GameHarness.field(GameHarness.get("hero"), "ball") == null) {
            Thread.sleep(10);
        }
        // The last life: the continue screen takes 200000 and replays the level
        loseBall();
        assertEquals(8, GameHarness.num("menuCode"));
        Object board = GameHarness.get("levelScreen");
        GameHarness.set("money", new Long(300000));
        GameHarness.pressAndWait(GameHarness.KEY_FIRE, "lives", 10);
        assertEquals(new Long(100000), GameHarness.get("money"));
        assertNotSame(board, GameHarness.get("levelScreen"));
        play();
        // Saying no takes all money below the fee and returns to the title menu
        GameHarness.set("lives", new Integer(1));
        loseBall();
        GameHarness.waitFor("menuCode", 8, 5000);
        GameHarness.set("money", new Long(5000));
        GameHarness.pressAndWait(GameHarness.KEY_RIGHT, "cursor", 1);
        GameHarness.pressAndWait(GameHarness.KEY_FIRE, "menuCode", 20);
        assertEquals(new Long(0), GameHarness.get("money"));
        assertEquals(10, GameHarness.num("lives"));
    }
}
