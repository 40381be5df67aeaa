/*
 * Drives the options screen through GameHarness: fields are set by reflection, a key is pressed,
 * and each step waits until a field reaches the named value. The sound test shows the setting is
 * saved on leaving; the reset test shows no keeps progress and yes rewrites the saved record.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

public class OptionsTest {
    /**
     * Short form of pressAndWait: press the key, then block until the field equals value.
     */
    static void go(int key, String field, Object value) throws Exception {
        GameHarness.pressAndWait(key, field, value);
    }

    // Sound off silences the menu sounds, sound on brings them back; the choice is saved when
    // the options are left.
    @Test(timeout = 180000)
    public void soundOnAndOff() throws Exception {
        GameHarness.start();
        // Cursor 2 on the title menu leads to menu code 47, the options.
        GameHarness.set("cursor", new Integer(2));
        go(GameHarness.KEY_FIRE, "menuCode", 47);
        go(GameHarness.KEY_FIRE, "soundOn", Boolean.FALSE);
        GameHarness.waitFor("soundRequest", new Integer(-1), 10000);
        // Set to -1 so a sound played on the next cursor move shows as a change; with sound off it
        // must stay -1.
        GameHarness.set("currentSound", new Integer(-1));
        go(GameHarness.KEY_DOWN, "cursor", 1);
        assertEquals(-1, GameHarness.num("currentSound"));
        go(GameHarness.KEY_UP, "cursor", 0);
        go(GameHarness.KEY_FIRE, "soundOn", Boolean.TRUE);
        go(GameHarness.KEY_DOWN, "cursor", 1);
        GameHarness.waitFor("currentSound", new Integer(2), 10000);
        go(GameHarness.KEY_UP, "cursor", 0);
        go(GameHarness.KEY_FIRE, "soundOn", Boolean.FALSE);
        go(GameHarness.BACK, "menuCode", 20);
        // Forced back to true first, so loadState returning false proves that leaving with back
        // saved it.
        GameHarness.set("soundOn", Boolean.TRUE);
        GameHarness.call("loadState");
        assertEquals(Boolean.FALSE, GameHarness.get("soundOn"));
    }

    // Reset asks first: no keeps the progress, yes resets it (also in the saved record) and
    // comes back to the options after the message.
    @Test(timeout = 180000)
    public void resetProgressWithConfirmation() throws Exception {
        GameHarness.start();
        GameHarness.set("money", new Long(5000));
        GameHarness.set("unlockMask", new Integer(255));
        GameHarness.set("lives", new Integer(3));
        boolean[] collected = (boolean[]) GameHarness.get("collected");
        Arrays.fill(collected, true);
        GameHarness.set("cursor", new Integer(2));
        go(GameHarness.KEY_FIRE, "menuCode", 47);
        go(GameHarness.KEY_DOWN, "cursor", 1);
        go(GameHarness.KEY_FIRE, "menuCode", 40);
        // The confirmation opens on no, so fire answers no and returns to the options with money
        // kept.
        assertEquals(Boolean.FALSE, GameHarness.get("yesSelected"));
        go(GameHarness.KEY_FIRE, "menuCode", 47);
        assertEquals(5000, GameHarness.num("money"));
        go(GameHarness.KEY_FIRE, "menuCode", 40);
        go(GameHarness.KEY_RIGHT, "yesSelected", Boolean.TRUE);
        go(GameHarness.KEY_FIRE, "menuCode", 38);
        go(GameHarness.KEY_FIRE, "menuCode", 47);
        // Set to 1 so that only the reset record explains 100 after loadState.
        GameHarness.set("money", new Long(1));
        GameHarness.call("loadState");
        assertEquals(100, GameHarness.num("money"));
        assertEquals(3, GameHarness.num("unlockMask"));
        assertEquals(10, GameHarness.num("lives"));
        assertFalse(collected[0] || collected[49]);
        go(GameHarness.BACK, "menuCode", 20);
    }
}
