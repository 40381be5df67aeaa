import org.junit.Test;

public class BackKeyTest {
    // One back press leaves the world preview for the map, also when it comes while a frame is
    // drawn (the preview's frames are long); pressed once each time, never again.
    @Test(timeout = 180000)
    public void eachBackPressLeavesTheWorldPreview() throws Exception {
        GameHarness.newGame();
        for (int i = 0; i < 6; i++) {
            GameHarness.press(GameHarness.KEY_FIRE);
            GameHarness.waitFor("menuCode", new Integer(49), 5000);
            GameHarness.press(GameHarness.BACK);
            GameHarness.waitFor("menuCode", new Integer(21), 5000);
        }
    }
}
