import static org.junit.Assert.*;

import org.junit.Test;

public class SpecialStagesTest {
    static final int FIRE = GameHarness.KEY_FIRE;
    static final Integer WON = new Integer(50), LOST = new Integer(8);

    // A new game on the map at the slot (from the title, where an earlier case is sent back to).
    static void toMap(int unlockMask, int slot) throws Exception {
        if (GameHarness.game != null) {
            GameHarness.set("menuCode", new Integer(20));
            Thread.sleep(300);
            GameHarness.set("cursor", new Integer(0)); // new game, not continue
        }
        GameHarness.newGame();
        GameHarness.set("unlockMask", new Integer(unlockMask));
        GameHarness.set("bestLevel", new Integer(40)); // level 40's fee paid
        GameHarness.set("menuSelect", new Integer(slot));
    }

    // Enters the slot's world stage as the game does, startLevel(50 + world) with specialStage set,
    // through the preview and the loading screen.
    static void enter(int slot, int unlockMask) throws Exception {
        toMap(unlockMask, slot);
        GameHarness.pressAndWait(FIRE, "menuCode", new Integer(49));
        GameHarness.set("specialStage", Boolean.TRUE);
        GameHarness.pressAndWait(FIRE, "menuCode", new Integer(13));
        GameHarness.waitFor("menuCode", new Integer(5), 30000);
    }

    static void setBall(String field, int value) throws Exception {
        Object ball = ((Object[]) GameHarness.get("balls"))[0];
        GameHarness.set(GameHarness.type("Ball"), ball, field, new Integer(value));
    }

    // Launches the held ball straight up from the paddle centre, hits set first.
    static void launch(int hits) throws Exception {
        GameHarness.waitFor("introStep", new Integer(1), 20000);
        GameHarness.set("hits", new Integer(hits));
        GameHarness.set("driftTicks", new Integer(0)); // no sideways nudge for 128 frames
        setBall("velX", 0); // held: the offset from the paddle centre
        setBall("posX", 64 << 8);
        GameHarness.pressAndWait(FIRE, "introStep", new Integer(2));
        while (GameHarness.get(GameHarness.type("Track"), GameHarness.get("hero"), "ball") != null) {
            Thread.sleep(10);
        }
    }

    // Sends the free ball straight up from (x, y) px.
    static void aim(int x, int y) throws Exception {
        setBall("posX", x << 8);
        setBall("posY", y << 8);
        setBall("velX", 0);
        setBall("velY", -1408);
    }

    // Nine contacts counted, the ball goes straight up at the boss or slot machine for the tenth.
    static void lastContact() throws Exception {
        GameHarness.set("hits", new Integer(9));
        aim(GameHarness.num("bossX") >> 8, 100);
    }

    // World 1: the walker falls on its tenth hit; the stage clear opens world 2 on the map.
    @Test(timeout = 300000)
    public void walkerStage() throws Exception {
        enter(0, 3);
        launch(9);
        GameHarness.waitFor("menuCode", WON, 30000);
        assertEquals(1, GameHarness.num("endType"));
        GameHarness.waitFor("menuCode", new Integer(27), 30000);
        GameHarness.pressAndWait(FIRE, "menuCode", new Integer(33));
        assertEquals(7, GameHarness.num("unlockMask"));
    }

    // World 2: the boss catches the ball and shoots it back; its beam on the paddle loses the
    // stage, the tenth catch wins it with four explosions.
    @Test(timeout = 300000)
    public void bossStage() throws Exception {
        enter(2, 0x7f);
        launch(0);
        GameHarness.waitFor("bossPhase", new Integer(1), 20000);
        assertEquals(1, GameHarness.num("hits"));
        GameHarness.set(GameHarness.type("Track"), GameHarness.get("hero"), "posX", GameHarness.get("bossX"));
        GameHarness.waitFor("menuCode", LOST, 20000);
        GameHarness.pressAndWait(FIRE, "menuCode", new Integer(5)); // continue
        GameHarness.waitFor("bossPhase", new Integer(-1), 20000);
        launch(0);
        GameHarness.waitFor("bossPhase", new Integer(1), 20000);
        GameHarness.waitFor("bossPhase", new Integer(0), 20000); // the ball shot back
        lastContact();
        Object[] explosions = new Object[4]; // the explosions made at the defeat, which the end drops
        while (GameHarness.num("menuCode") != 50) {
            Object[] current = (Object[]) GameHarness.get("explosions");
            for (int i = 0; i < 4; i++) {
                explosions[i] = current[i] != null ? current[i] : explosions[i];
            }
            Thread.sleep(1);
        }
        assertEquals(10, GameHarness.num("hits"));
        for (int i = 0; i < 4; i++) {
            assertEquals("explosion " + i, Boolean.TRUE, GameHarness.field(explosions[i], "queued"));
        }
    }

    // World 3: rows come down from the top; the stage is lost when they reach the paddle line.
    @Test(timeout = 300000)
    public void risingRowsStageIsLostAtThePaddleLine() throws Exception {
        enter(4, 0x7f);
        GameHarness.waitFor("hits", new Integer(1), 20000); // the first row
        while (GameHarness.num("frameCounter") < 5) {
            Thread.sleep(10); // until it is in
        }
        Object board = GameHarness.get("levelScreen");
        byte[][] cells = (byte[][]) GameHarness.get(board.getClass(), board, "cells");
        int rows = cells[0].length;
        for (int r = 1; r < rows - 3; r++) {
            cells[0][r] = 4; // as if pushed in before
        }
        launch(1);
        GameHarness.waitFor("menuCode", LOST, 30000);
        assertEquals("one row more", 2, GameHarness.num("hits"));
        assertTrue(cells[0][rows - 3] != 0);
        assertEquals("the ball still in play", 1, GameHarness.num("ballCount"));
    }

    // World 3: fire pressed as the stage opens launches on its first rows frame and the stage
    // plays on; after the launch each pushed row brings the next one 3 frames sooner.
    @Test(timeout = 300000)
    public void risingRowsComeFaster() throws Exception {
        enter(4, 0x7f);
        while (GameHarness.num("introStep") != 1) {
            Thread.sleep(1); // frame 1 is done
        }
        GameHarness.press(FIRE); // read on frame 2, where the first row is due
        GameHarness.waitFor("hits", new Integer(1), 20000);
        int[] widths = (int[]) GameHarness.get("paddleWidths");
        int width = widths[2];
        widths[2] = 110; // the ball always comes back
        GameHarness.nextFrame();
        int period = GameHarness.num("specialCounter");
        GameHarness.waitFor("hits", new Integer(2), 60000);
        GameHarness.nextFrame();
        GameHarness.nextFrame();
        widths[2] = width;
        assertEquals("the first row took 3 off", 117, period);
        assertEquals(114, GameHarness.num("specialCounter"));
    }

    // World 4: a contact pulls the slot machine's lever and pays three capsules; ten contacts win.
    @Test(timeout = 300000)
    public void slotMachineStage() throws Exception {
        enter(5, 0x7f);
        launch(0);
        for (int i = 0; i < 300 && GameHarness.num("bulletCount") < 3; i++) {
            Thread.sleep(50);
        }
        assertEquals("capsules of a prize", 3, GameHarness.num("bulletCount"));
        assertTrue("the machine still stands", GameHarness.num("hits") < 10);
        GameHarness.waitFor("bossPhase", new Integer(0), 20000);
        lastContact();
        GameHarness.waitFor("menuCode", WON, 30000);
        assertEquals(1, GameHarness.num("endType"));
    }

    // World 5 (slot 6): five balls past the top paddle win the duel.
    @Test(timeout = 300000)
    public void duelStage() throws Exception {
        enter(6, 0x7f);
        launch(4);
        aim(20, 30); // far from the top paddle
        GameHarness.waitFor("menuCode", WON, 20000);
        assertEquals(5, GameHarness.num("hits"));
        assertEquals(Boolean.TRUE, GameHarness.get("levelCompleted"));
    }

    // Map slot 3 opens the practice duels once every collection is complete; a won duel pays its
    // prize and the next one follows.
    @Test(timeout = 300000)
    public void practiceDuels() throws Exception {
        toMap(0xff, 3);
        boolean[] full = (boolean[]) GameHarness.get("fullNoticeShown");
        for (int i = 0; i < 5; i++) {
            full[i] = true;
        }
        GameHarness.pressAndWait(FIRE, "menuCode", new Integer(45));
        GameHarness.pressAndWait(FIRE, "menuCode", new Integer(13));
        GameHarness.waitFor("menuCode", new Integer(5), 30000);
        assertEquals(5, GameHarness.num("world"));
        long money = ((Long) GameHarness.get("money")).longValue();
        GameHarness.closePanel(); // the prize panel
        launch(4);
        aim(20, 30);
        GameHarness.waitFor("money", new Long(money + 10000), 20000);
        assertEquals(6, GameHarness.num("world"));
        assertEquals(1, GameHarness.num("difficulty"));
    }
}
