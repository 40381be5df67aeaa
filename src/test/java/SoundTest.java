import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

public class SoundTest {
    // Music requests (requestMusic) and sound requests (requestSound) reach the loop thread,
    // which hands them to a MIDI player and clears them, one posted during another in turn; while
    // the host has the MIDlet paused a request waits, and after the resume it is served.
    @Test(timeout = 180000)
    public void requestsReachTheLoopThread() throws Exception {
        GameHarness.start();
        GameHarness.waitFor("currentSound", new Integer(6), 10000);
        GameHarness.pressAndWait(GameHarness.KEY_DOWN, "cursor", new Integer(2));
        GameHarness.waitFor("currentSound", new Integer(2), 10000);
        GameHarness.waitFor("soundRequest", new Integer(-1), 10000);
        assertNotNull(GameHarness.get("player"));
        assertEquals(Boolean.TRUE, GameHarness.get("playerStarted"));

        // A music request posted while the loop thread is busy with a sound is served after it.
        Thread loop = (Thread) GameHarness.get("loopThread");
        synchronized (GameHarness.game) { // the lock playSound takes
            GameHarness.call("requestSound", new Object[] {new Integer(5)});
            while (loop.getState() != Thread.State.BLOCKED) {
                Thread.sleep(1);
            }
            GameHarness.call("requestMusic", new Object[] {new Integer(0)});
        }
        GameHarness.waitFor("currentSound", new Integer(0), 10000);

        MIDletAccess host = MIDletBridge.getMIDletAccess();
        host.pauseApp();
        GameHarness.pressAndWait(GameHarness.KEY_DOWN, "cursor", new Integer(1));
        assertEquals(2, GameHarness.num("soundRequest"));
        host.startApp();
        GameHarness.waitFor("soundRequest", new Integer(-1), 10000);

        // In play, launching the ball asks for sound 4 to be loaded ahead.
        GameHarness.set("noGameStarted", Boolean.FALSE);
        GameHarness.set("currentLevel", new Integer(3));
        GameHarness.set("cursor", new Integer(1));
        GameHarness.pressAndWait(GameHarness.KEY_FIRE, "menuCode", new Integer(5));
        GameHarness.closePanel();
        GameHarness.pressAndWait(GameHarness.KEY_FIRE, "introStep", new Integer(2));
        GameHarness.waitFor("currentSound", new Integer(4), 10000);
        GameHarness.waitFor("soundRequest", new Integer(-1), 10000);
        assertEquals(Boolean.FALSE, GameHarness.get("requestIsSound"));
    }
}
