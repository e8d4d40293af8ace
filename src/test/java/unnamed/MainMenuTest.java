package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

import main.NTG2MIDlet;

/** Start and main menu: the MIDlet starts to the 3x3 grid, the keys move the frame and open cells. */
public class MainMenuTest {

    @Test
    public void startsToTheGridAndOpensTheSettingsList() throws Exception {
        // Cells are numbered 0 to 8 across the 3x3 grid, and moving left from cell 0 wraps to cell
        // 8.
        NTG2MIDlet midlet = AppHarness.startMidlet();
        MainMenuCanvas menu = midlet.controller.mainCanvas;
        assertSame(menu, AppHarness.current());

        menu.keyReleased(AppConfig.keyLeft);
        assertEquals("left from cell 0 wraps to the last cell", 8, menu.selectedIndex);
        menu.keyReleased(AppConfig.keyLeft);
        assertEquals(7, menu.selectedIndex);
        // Cell 7 opens the settings list. It arrives asynchronously, hence the wait.
        menu.keyReleased(AppConfig.keyFire);

        AppHarness.waitUntil("the settings list", () -> midlet.controller.currentScreen != null
                && "CFG_CFG".equals(midlet.controller.currentScreen.url)
                && AppHarness.current() instanceof ListCanvas);
    }
}
