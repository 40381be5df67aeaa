import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class PauseMenuTest {
    static void play() throws Exception {
        GameHarness.readBanner(5);
        GameHarness.closePanel();
        GameHarness.pressAndWait(GameHarness.SOFT_RIGHT, "menuCode", 7);
    }

    // Pause menu entries: 0 resume, 1 sound, 2 title menu, 3 quit
    @Test(timeout = 180000)
    public void pauseMenuResumesTogglesSoundSavesAndQuits() throws Exception {
        GameHarness.startFirstLevel();
        play();
        GameHarness.pressAndWait(GameHarness.KEY_DOWN, "cursor", 1);
        GameHarness.pressAndWait(GameHarness.KEY_FIRE, "soundOn", Boolean.FALSE);
        GameHarness.pressAndWait(GameHarness.KEY_UP, "cursor", 0);
        GameHarness.pressAndWait(GameHarness.KEY_FIRE, "menuCode", 5);

        // The title menu entry saves; picked with the pause key, which stays on the title menu
        GameHarness.pressAndWait(GameHarness.SOFT_RIGHT, "menuCode", 7);
        GameHarness.set("money", new Long(4321));
        GameHarness.pressAndWait(GameHarness.KEY_DOWN, "cursor", 1);
        GameHarness.pressAndWait(GameHarness.KEY_DOWN, "cursor", 2);
        GameHarness.pressAndWait(GameHarness.SOFT_RIGHT, "menuCode", 20);
        Thread.sleep(500);
        assertEquals(20, GameHarness.num("menuCode"));
        GameHarness.set("money", new Long(0));
        // Continue, the entry under the cursor, reads the save back
        GameHarness.pressAndWait(GameHarness.KEY_FIRE, "money", new Long(4321));
        GameHarness.waitFor("menuCode", 33, 30000);

        play();
        GameHarness.pressAndWait(GameHarness.KEY_UP, "cursor", 3);
        GameHarness.pressAndWait(GameHarness.KEY_FIRE, "menuCode", 40);
        GameHarness.pressAndWait(GameHarness.KEY_RIGHT, "yesSelected", Boolean.TRUE);
        // The game may end before a key release would arrive
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(GameHarness.KEY_FIRE);
        GameHarness.waitFor("menuCode", -1, 5000);
        Thread.sleep(500);
        assertNotEquals("cMIDlet", MIDletBridge.getCurrentMIDlet().getClass().getName());
    }
}
