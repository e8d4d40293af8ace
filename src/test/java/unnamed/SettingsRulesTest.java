/*
 * Checks the Settings helpers directly: putSetting removal, version formatting and comparison, and
 * URL matching. Each test starts from initLists, so values from other tests do not carry in.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The rules the settings pages rest on: the Settings helpers. */
public class SettingsRulesTest {

    @Before
    public void freshSettings() {
        Settings.initLists();
    }

    @Test
    public void putSettingRemovesOnEmpty() {
        // A second put replaces the value and an empty string removes it; null, an empty value on
        // a missing name and an empty name add nothing, so the size stays at n - 1.
        Settings.putSetting("_A", "1");
        Settings.putSetting("_A", "2");
        assertEquals("2", Settings.getSetting("_A"));
        int n = Settings.settings.size();
        Settings.putSetting("_A", "");
        assertNull(Settings.getSetting("_A"));
        assertEquals(n - 1, Settings.settings.size());
        Settings.putSetting("_B", "1");
        Settings.putSetting("_B", null);
        Settings.putSetting("_C", "");
        Settings.putSetting("", "x");
        assertEquals(n - 1, Settings.settings.size());
    }

    @Test
    public void formatVersion() {
        // The count places the point before that many trailing digits; 10203 with 4 gives 1.0203,
        // and 5, more than the four digits of 1234, gives null.
        assertEquals("1234", Settings.formatVersion(1234, 0));
        assertEquals("123.4", Settings.formatVersion(1234, 1));
        assertEquals("12.34", Settings.formatVersion(1234, 2));
        assertEquals("1.234", Settings.formatVersion(1234, 3));
        assertEquals("1.0203", Settings.formatVersion(10203, 4));
        assertNull(Settings.formatVersion(1234, 5));
    }

    @Test
    public void compareVersions() {
        // Compared as numbers, not as text: "2.5" equals "2.50", "1.5" is above "1.25" and signs
        // count.
        assertEquals(0, Settings.compareVersions("2.5", "2.50"));
        assertEquals(1, Settings.compareVersions("1.5", "1.25"));
        assertEquals(-1, Settings.compareVersions("1.05", "1.5"));
        assertEquals(1, Settings.compareVersions("10.0", "9.9"));
        assertEquals(1, Settings.compareVersions("1.0", "-1.0"));
        assertEquals(-1, Settings.compareVersions("-1.5", "-1.25"));
        assertEquals(0, Settings.compareVersions("10", "10"));
        assertEquals(-1, Settings.compareVersions("0", "0.5"));
    }

    @Test
    public void urlsMatch() {
        // The same base and the same parameters match in any order; a value must match in full, so
        // T=1 does not match T=12, and null matches nothing.
        assertTrue(Settings.urlsMatch("MSR?T=1&_SA=600000,", "MSR?_SA=600000,&T=1"));
        assertTrue(Settings.urlsMatch("CFG_CFG", "CFG_CFG"));
        assertFalse(Settings.urlsMatch("MSR?T=1", "MSR?T=2"));
        assertFalse(Settings.urlsMatch("MSR?T=1", "MSR?T=12"));
        assertFalse(Settings.urlsMatch("ABC?T=1", "ABD?T=1"));
        assertFalse(Settings.urlsMatch(null, "Help"));
    }
}
