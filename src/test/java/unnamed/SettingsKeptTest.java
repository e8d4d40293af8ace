/*
 * Checks that settings whose names start with "_" survive an exit and restart through record store
 * "NTG2" while other names do not, that 系统复位 clears them, and that a watch-list change is written
 * without an exit. The @Before starts a MIDlet if none exists, or restarts if the previous test
 * ended with exiting set. restart clears exiting, has the emulator initialise a new MIDlet and
 * waits for a new instance with a screen. Key steps such as openSettings, pick, keys and option
 * come from SettingsSteps.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.SettingsSteps.*;

import java.io.DataInputStream;
import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

import main.NTG2MIDlet;

/**
 * Exit saves the "_" settings in record store "NTG2" and the next start reads them back; 系统复位 clears
 * them. Each test ends the MIDlet; the next start is a new MIDlet in the same emulator (its RMS is kept).
 */
public class SettingsKeptTest {

    @Before
    public void running() throws Exception {
        // No MIDlet on the first test of the run; exiting is set when an earlier test ended it.
        if (ScreenController.getMidlet() == null) {
            AppHarness.startMidlet();
        } else if (RequestPoller.exiting) {
            restart();
        }
    }

    /** A new start of the app: static state of the old run gone, same record store. */
    private static void restart() throws Exception {
        NTG2MIDlet old = midlet();
        // exiting is static, so it carries over into the new run unless cleared here.
        RequestPoller.exiting = false;
        ((org.microemu.app.Common) org.microemu.MIDletBridge.getMicroEmulator()).initMIDlet(true);
        // The wait needs a different instance than before and a shown screen.
        AppHarness.waitUntil("the next start", () -> midlet() != old && AppHarness.current() != null);
    }

    /** Left soft key and fire on the 确定 of the shown page, which is Exit. */
    private static void confirmExit() throws Exception {
        key(AppConfig.keySoftLeft);
        key(AppConfig.keyFire);
        // Waits until exiting is set and the client thread has ended, so saving has finished
        // before a restart.
        AppHarness.waitUntil("the end of the MIDlet", () -> RequestPoller.exiting && !midlet().client.isAlive());
    }

    @Test
    public void exitSavesUnderscoreSettingsAndTheNextStartReadsThem() throws Exception {
        // Settings 3 then choice 0 sets refresh to 30 s ("1"); settings 0 then choice 1 opens the
        // typed station code, and 0102 is entered after four lefts.
        openSettings();
        pick(3);
        pick(0);
        openSettings();
        pick(0);
        pick(1);
        keys(AppConfig.keyLeft, AppConfig.keyLeft, AppConfig.keyLeft, AppConfig.keyLeft,
                AppConfig.keyNum0, AppConfig.keyNum1, AppConfig.keyNum0, AppConfig.keyNum2);
        option(0);
        // No leading "_", so this setting must be gone after the restart.
        Settings.putSetting("NOTKEPT", "x");

        midlet().controller.showStart();
        // Cell 8 is exit, and its confirm page asks before the MIDlet ends.
        midlet().controller.mainCanvas.selectedIndex = 8;
        go(() -> midlet().controller.mainCanvas.keyReleased(AppConfig.keyFire));
        assertTrue(text().contains("您是否确定退出手机证券程序？"));
        confirmExit();

        restart();
        assertEquals("1", Settings.getSetting("_AUTOREFRESH"));
        assertEquals("0102", Settings.getSetting("_STATIONCODE"));
        assertNull(Settings.getSetting("NOTKEPT"));
        openSettings();
        pick(7);
        assertTrue(text().contains("自动刷新：30秒"));
    }

    @Test
    public void resetClearsEverySettingAndOffersOnlyExit() throws Exception {
        Settings.putSetting("_STATIONCODE", "0202");
        Settings.putSetting("_AUTOREFRESH", "3");
        openSettings();
        pick(6);
        assertTrue(text().contains("系统复位会造成您的手机证券设置和自选股丢失"));
        option(0);
        assertTrue(text().contains("系统已复位"));
        assertEquals(0, Settings.settings.size());
        // After reset, Exit is the only option and there is no back.
        assertEquals(1, page().optionCount);
        assertEquals("Exit", page().options[0].baseUrl);
        assertEquals("no 返回", 0, page().backType);
        confirmExit();

        restart();
        assertNull(Settings.getSetting("_STATIONCODE"));
        // After restart, _AUTOREFRESH reads "0" again rather than null, while _STATIONCODE is
        // absent.
        assertEquals("the default again", "0", Settings.getSetting("_AUTOREFRESH"));
    }

    @Test
    public void aWatchListChangeIsWrittenAtOnce() throws Exception {
        Settings.putSetting("NOTKEPT", "x");
        // Adding a code is enough to write the store, with no exit in between.
        midlet().controller.showScreen(midlet().client.handleRequest(new QueryUrl("CFG_MySecu?SecuCode=600036")));
        RecordStore rs = RecordStore.openRecordStore("NTG2", false);
        List<String> records = new ArrayList<>();
        // Record ids run from 1 to getNextRecordID() - 1; ids of deleted records throw and are
        // skipped.
        for (int id = 1; id < rs.getNextRecordID(); id++) {
            try {
                records.add(new DataInputStream(new ByteArrayInputStream(rs.getRecord(id))).readUTF());
            } catch (javax.microedition.rms.InvalidRecordIDException gone) {
                // deleted record
            }
        }
        rs.closeRecordStore();
        assertTrue(records.contains("_SA\t" + Settings.getSetting("_SA")));
        // Every written record has a "_" name, so NOTKEPT never reached the store.
        for (String r : records) assertTrue(r, r.startsWith("_"));
    }
}
