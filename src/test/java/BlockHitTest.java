import static org.junit.Assert.*;

import org.junit.Test;

public class BlockHitTest {
    static Class level;

    // A game ball at (x, y) moving (vx, vy), sent into the board through Level.collide
    static Object collide(int x, int y, int vx, int vy) throws Exception {
        Object ball = GameHarness.type("Ball").getConstructor(int.class, int.class, int.class, int.class)
                .newInstance(new Object[] {x, y, vx, vy});
        Object board = GameHarness.get("levelScreen");
        board.getClass().getMethod("collide", ball.getClass()).invoke(board, new Object[] {ball});
        return ball;
    }

    // Level 0 holds blocks in grid rows 3-5 (y 29-43 px), 10 px columns from x 9. The balls are
    // sent while the game is paused; then the level is played to its end.
    @Test(timeout = 240000)
    public void ballBreaksBlockAndClearedLevelLeadsToNext() throws Exception {
        GameHarness.startFirstLevel();
        level = GameHarness.type("Level");
        GameHarness.readBanner(5);
        GameHarness.closePanel();
        GameHarness.set("challengeActive", Boolean.FALSE);
        GameHarness.pressAndWait(GameHarness.SOFT_RIGHT, "menuCode", 7);
        byte[][] cells = (byte[][]) GameHarness.field(GameHarness.get("levelScreen"), "cells");
        long money = ((Long) GameHarness.get("money")).longValue();

        // Up into the bottom of block (5, 5): the vertical speed turns, the horizontal one stays
        Object ball = collide(64 << 8, 46 << 8, 256, -1024);
        assertTrue(GameHarness.num(ball, "velY") > 0 && GameHarness.num(ball, "velX") > 0);
        assertEquals(0, cells[5][2]);
        // Right and down, the top right corner in block (6, 5): the horizontal speed turns
        ball = collide(17024, 43 << 8, 1024, 256);
        assertTrue(GameHarness.num(ball, "velX") < 0 && GameHarness.num(ball, "velY") > 0);
        assertEquals(0, cells[6][2]);
        assertEquals(2, ((Integer) GameHarness.get(level, null, "score")).intValue());
        assertTrue(((Long) GameHarness.get("money")).longValue() > money);

        // The ball clears the one block left above the paddle
        GameHarness.leaveBlock(5, 1);
        GameHarness.pressAndWait(GameHarness.SOFT_RIGHT, "menuCode", 5);
        GameHarness.pressAndWait(GameHarness.KEY_FIRE, "introStep", 2);
        GameHarness.waitFor("menuCode", 50, 60000);
        GameHarness.waitFor("menuCode", 14, 30000);
        money = ((Long) GameHarness.get("money")).longValue();
        GameHarness.waitFor("timeBonus", 0, 30000);
        assertTrue(((Long) GameHarness.get("money")).longValue() > money);
        // The key loads the next level's board (4 rows)
        GameHarness.pressAndWait(GameHarness.KEY_FIRE, "currentLevel", 1);
        GameHarness.waitFor("menuCode", 5, 30000);
        assertEquals(4, GameHarness.get(level, null, "rows"));
    }
}
