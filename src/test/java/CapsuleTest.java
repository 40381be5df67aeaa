import static org.junit.Assert.*;

import org.junit.Test;

public class CapsuleTest {
    static Object hero;

    // While paused, capsules of the kinds are dropped just above the paddle; play resumes until
    // the paddle has caught them all.
    static void catchKinds(int[] kinds) throws Exception {
        GameHarness.pressAndWait(GameHarness.SOFT_RIGHT, "menuCode", 7);
        hero = GameHarness.get("hero");
        for (int i = 0; i < kinds.length; i++) {
            GameHarness.call("spawnItem", new Object[] {kinds[i] + 1, GameHarness.num(hero, "posX") - 1280, GameHarness.num(hero, "baseY") - 2560});
        }
        GameHarness.pressAndWait(GameHarness.SOFT_RIGHT, "menuCode", 5);
        GameHarness.waitFor("bulletCount", 0, 10000);
    }

    @Test(timeout = 180000)
    public void caughtCapsulesApplyTheirKindsAndEffectsLeaveTheList() throws Exception {
        GameHarness.startFirstLevel();
        GameHarness.readBanner(5);
        GameHarness.closePanel();
        Object ball = ((Object[]) GameHarness.get("balls"))[0];
        int speed = GameHarness.num(ball, "speed"), lives = GameHarness.num("lives");
        long money = ((Long) GameHarness.get("money")).longValue();

        // Extra life, faster ball, catch, shrink, barrier, blink, money, laser
        catchKinds(new int[] {0, 1, 3, 4, 9, 10, 11, 13});
        assertEquals(lives + 1, GameHarness.num("lives"));
        assertEquals(speed + 256, GameHarness.num(ball, "speed"));
        assertEquals(money + 8 * 300 + 500, ((Long) GameHarness.get("money")).longValue());
        assertEquals(2 | 8 | 0x4000, GameHarness.num(hero, "flags") & (2 | 8 | 0x4000));
        assertEquals(1, GameHarness.num(hero, "sizeIndex"));
        assertEquals(Boolean.TRUE, GameHarness.get("barrierActive"));
        // Slower ball, grow, homing
        catchKinds(new int[] {2, 6, 8});
        assertEquals(0, GameHarness.num("speedSteps"));
        assertEquals(2, GameHarness.num(hero, "sizeIndex"));
        assertEquals(16, GameHarness.num(hero, "flags") & 16);
        assertEquals(Boolean.TRUE, GameHarness.get(GameHarness.type("Track"), null, "homing"));
        // Big ball ends homing; fire ball
        catchKinds(new int[] {7});
        assertEquals(2304, GameHarness.num(ball, "state"));
        assertEquals(Boolean.FALSE, GameHarness.get(GameHarness.type("Track"), null, "homing"));
        catchKinds(new int[] {12});
        assertEquals(2305, GameHarness.num(ball, "state"));
        // Two more balls; the held one is released
        ((int[]) GameHarness.get("paddleWidths"))[2] = 110;
        catchKinds(new int[] {5});
        assertEquals(3, GameHarness.num("ballCount"));
        assertNull(GameHarness.field(hero, "ball"));

        // Debris of a broken block is queued, plays once and leaves the entity list
        Object[] list = (Object[]) GameHarness.get("entities");
        while (GameHarness.num("entityCount") == 0) {
            Thread.sleep(10);
        }
        Object debris = list[0];
        long end = System.currentTimeMillis() + 10000;
        boolean listed = true;
        while (listed && System.currentTimeMillis() < end) {
            listed = false;
            for (int i = 0; i < GameHarness.num("entityCount"); i++) {
                listed |= list[i] == debris;
            }
            Thread.sleep(5);
        }
        assertFalse(listed);
        assertEquals(Boolean.TRUE, GameHarness.field(debris, "done"));
    }
}
