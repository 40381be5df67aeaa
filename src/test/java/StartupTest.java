import static org.junit.Assert.*;

import org.junit.Test;

public class StartupTest {
    // Splash and start-up load the texts and the three fonts, then stop on the title menu.
    @Test
    public void startUpReachesTitleMenu() throws Exception {
        GameHarness.start();
        assertEquals(20, GameHarness.num("menuCode"));
        String[] texts = (String[]) GameHarness.get("texts");
        assertTrue(texts.length >= 375);
        assertNotNull(texts[130]);
        Object[] fonts = (Object[]) GameHarness.get("fonts");
        for (int i = 0; i < 3; i++) {
            assertNotNull(fonts[i]);
        }
        assertEquals("the soft key shows the select label", texts[130], GameHarness.get("rightLabel"));
    }
}
