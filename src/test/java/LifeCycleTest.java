import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

public class LifeCycleTest {
    // The host's pause brings up the pause screen in play; its resume shows the canvas again
    // (after the host showed something else) and the pause menu goes back to play; the host's
    // destroy ends the game loop.
    @Test(timeout = 180000)
    public void pauseResumeDestroy() throws Exception {
        GameHarness.start();
        GameHarness.set("noGameStarted", Boolean.FALSE);
        GameHarness.set("currentLevel", new Integer(3));
        GameHarness.set("cursor", new Integer(1));
        GameHarness.pressAndWait(GameHarness.KEY_FIRE, "menuCode", new Integer(5));
        MIDletAccess host = MIDletBridge.getMIDletAccess();
        Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());

        host.pauseApp();
        assertEquals(7, GameHarness.num("menuCode"));
        display.setCurrent(new Form("call"));
        host.startApp();
        for (int i = 0; i < 500 && display.getCurrent() != GameHarness.screen(); i++) {
            Thread.sleep(10);
        }
        assertSame(GameHarness.screen(), display.getCurrent());
        GameHarness.pressAndWait(GameHarness.KEY_FIRE, "menuCode", new Integer(5));

        host.destroyApp(true);
        GameHarness.waitFor("menuCode", new Integer(-1), 10000);
        int frame = GameHarness.num("animCounter");
        Thread.sleep(500);
        assertEquals(frame, GameHarness.num("animCounter"));
    }
}
