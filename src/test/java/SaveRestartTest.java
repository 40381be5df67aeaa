/*
 * Round-trips persistent state through saveState and loadState: distinctive values are set and
 * saved, then replaced, loaded and compared one by one.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

public class SaveRestartTest {
    // Progress saved to the record store comes back unchanged after a restart (saveState, every
    // field wiped, loadState): money, lives, level, unlocked worlds, collectibles, notices, the
    // high-score table and the sound setting.
    @Test(timeout = 120000)
    public void progressSurvivesRestart() throws Exception {
        GameHarness.start();
        long[] scores = (long[]) GameHarness.get("highScores");
        boolean[] collected = (boolean[]) GameHarness.get("collected");
        boolean[] partial = (boolean[]) GameHarness.get("partialNoticeShown");
        boolean[] full = (boolean[]) GameHarness.get("fullNoticeShown");
        // Descending and distinct, so any reordering or lost entry fails assertArrayEquals.
        long[] table = {9876543L, 700000L, 65536L, 4000L, 300L, 255L, 20L, 1L, 0L, 0L};
        System.arraycopy(table, 0, scores, 0, 10);
        collected[7] = collected[49] = partial[2] = full[4] = true;
        Object[][] values = {{"money", new Long(1234567)}, {"lives", new Integer(42)},
            {"currentLevel", new Integer(37)}, {"unlockMask", new Integer(0x75)}, {"soundOn", Boolean.FALSE}};
        for (int i = 0; i < values.length; i++) {
            GameHarness.set((String) values[i][0], values[i][1]);
        }
        GameHarness.call("saveState");

        // Each wiped value differs from its saved one, so a field loadState leaves alone fails its
        // assertion below.
        Object[][] wiped = {{"money", new Long(0)}, {"lives", new Integer(0)},
            {"currentLevel", new Integer(0)}, {"unlockMask", new Integer(0)}, {"soundOn", Boolean.TRUE}};
        for (int i = 0; i < wiped.length; i++) {
            GameHarness.set((String) wiped[i][0], wiped[i][1]);
        }
        // Cleared in place through the references fetched above, which are the same ones checked
        // after loading.
        Arrays.fill(scores, 0L);
        Arrays.fill(collected, false);
        Arrays.fill(partial, false);
        Arrays.fill(full, false);
        GameHarness.call("loadState");

        for (int i = 0; i < values.length; i++) {
            assertEquals((String) values[i][0], values[i][1], GameHarness.get((String) values[i][0]));
        }
        assertArrayEquals(table, scores);
        assertTrue(collected[7] && collected[49] && partial[2] && full[4]);
        // Unset neighbours must stay false, so loading restores only the saved indices.
        assertFalse(collected[8] || partial[4] || full[2]);
        // world is never set here; 3 is what the game holds after loading this state.
        assertEquals(3, GameHarness.num("world"));
    }
}
