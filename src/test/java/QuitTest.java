import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class QuitTest {
    // Quit is the last title entry; back answers no and keeps it selected, and confirming it ends
    // the game loop and destroys the MIDlet.
    @Test
    public void quitWithConfirmationDestroysMidlet() throws Exception {
        GameHarness.start();
        GameHarness.set("cursor", new Integer(0));
        GameHarness.press(GameHarness.KEY_UP);
        assertEquals(6, GameHarness.num("cursor"));
        GameHarness.press(GameHarness.KEY_FIRE);
        assertEquals(40, GameHarness.num("menuCode"));
        GameHarness.press(GameHarness.BACK); // answers no, back on the quit entry
        assertEquals(20, GameHarness.num("menuCode"));
        assertEquals(6, GameHarness.num("cursor"));
        GameHarness.press(GameHarness.KEY_FIRE);
        assertEquals(40, GameHarness.num("menuCode"));
        GameHarness.press(GameHarness.KEY_RIGHT);
        assertEquals(Boolean.TRUE, GameHarness.get("yesSelected"));
        // The game quits while the key is still down, so no release follows.
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(GameHarness.KEY_FIRE);
        GameHarness.waitFor("menuCode", new Integer(-1), 10000);
        Thread.sleep(1000);
        assertFalse(MIDletBridge.getCurrentMIDlet().getClass().getName().equals("cMIDlet"));
    }
}
