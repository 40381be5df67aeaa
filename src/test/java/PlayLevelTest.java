import static org.junit.Assert.*;

import java.util.Random;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class PlayLevelTest {
    // Waits until the static boolean field holds true
    static void until(String field) throws Exception {
        GameHarness.waitFor(field, Boolean.TRUE, 30000);
    }

    @Test(timeout = 240000)
    public void levelPlaysWithCapsulesCollectibleLasersBarrierAndHud() throws Exception {
        GameHarness.startFirstLevel();
        String[] texts = (String[]) GameHarness.get("texts");
        assertEquals(texts[52], ((String[]) GameHarness.get("bannerLines"))[0]);
        GameHarness.readBanner(5);
        // This roll gives the challenge: at least 120 s left, worth 500 in level 0
        GameHarness.set("random", new Random(16));
        GameHarness.pressAndWait(GameHarness.KEY_FIRE, "challengeShown", Boolean.TRUE);
        GameHarness.pressAndWait(GameHarness.KEY_FIRE, "introStep", 1);
        assertEquals(1, GameHarness.num("challengeIndex"));
        assertEquals(500, GameHarness.num("challengeReward"));
        Object hero = GameHarness.get("hero");
        GameHarness.hold(GameHarness.KEY_RIGHT, 300);
        assertTrue(GameHarness.num(hero, "posX") > 64 << 8);

        // The ball rises in column 5 to a block dropping the laser capsule. The lasers, from the
        // ends of the paddle (it spans the board), reach an x2 block dropping the collectible in
        // column 0 and a block dropping the barrier capsule in column 10.
        Object board = GameHarness.get("levelScreen");
        byte[][] cells = (byte[][]) GameHarness.field(board, "cells");
        byte[][] drops = (byte[][]) GameHarness.field(board, "drops");
        drops[5][2] = 14;
        cells[0][2] = 24;
        drops[0][2] = 29;
        drops[10][2] = 10;
        int[] widths = (int[]) GameHarness.get("paddleWidths");
        widths[2] = 110;
        long money = ((Long) GameHarness.get("money")).longValue();
        GameHarness.pressAndWait(GameHarness.KEY_FIRE, "introStep", 2);
        while ((GameHarness.num(hero, "flags") & 8) == 0) {
            Thread.sleep(10);
        }
        assertTrue(((Long) GameHarness.get("money")).longValue() > money);
        while (cells[0][2] != 0) {
            GameHarness.press(GameHarness.KEY_FIRE);
        }
        assertEquals(2, GameHarness.num("bonusLevel"));
        // The x2 countdown runs
        GameHarness.waitFor("bonusTicks", 1, 10000);
        while (cells[10][2] != 0) {
            GameHarness.press(GameHarness.KEY_FIRE);
        }
        until("barrierActive");
        while (!((boolean[]) GameHarness.get("collected"))[0]) {
            Thread.sleep(10);
        }
        // The HUD shows time, money and lives
        assertTrue(((Long) GameHarness.get("timeBonus")).longValue() < 175000);
        assertEquals(GameHarness.get("lives"), GameHarness.get("lastLives"));
        while (!GameHarness.get("money").equals(GameHarness.get("lastMoney"))) {
            Thread.sleep(10);
        }
        // With a paddle of the usual width at the left wall, the barrier returns the ball once
        widths[2] = 30;
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(GameHarness.KEY_LEFT);
        GameHarness.waitFor("barrierActive", Boolean.FALSE, 30000);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(GameHarness.KEY_LEFT);
        Object ball = ((Object[]) GameHarness.get("balls"))[0];
        assertTrue(GameHarness.num(ball, "velY") < 0);
        assertEquals(5, GameHarness.num("menuCode"));
    }
}
