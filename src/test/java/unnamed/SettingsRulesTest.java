package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The rules the settings pages rest on: PageBuilder's branches and the Settings helpers. */
public class SettingsRulesTest {

    @Before
    public void freshSettings() {
        Settings.initLists();
        Settings.putSetting("_USEPROXY", "1");
        AppConfig.showHeader = true;
    }

    private static Page build(String url) {
        return PageBuilder.buildPage(new QueryUrl(url));
    }

    private static String firstText(Page p) {
        return ((ItemForm) p).items[0].text;
    }

    @Test
    public void proxyToggleBothWays() {
        ItemList list = (ItemList) build("CFG_CFG?onProxy=false");
        assertFalse(AppConfig.showHeader);
        assertEquals("0", Settings.getSetting("_USEPROXY"));
        assertEquals("打开代理服务器", list.items[2].tag);
        assertEquals("CFG_CFG?onProxy=true", list.items[2].toUrl());
        list = (ItemList) PageBuilder.buildPage(list.items[2]);
        assertTrue(AppConfig.showHeader);
        assertEquals("1", Settings.getSetting("_USEPROXY"));
        assertEquals("CFG_CFG?onProxy=false", list.items[2].toUrl());

        assertTrue(firstText(build("CFG_Change_Proxy?onProxy=false")).endsWith("您选择的是关闭代理服务器"));
        assertFalse(AppConfig.showHeader);
        assertTrue(firstText(build("CFG_Change_Proxy?onProxy=true")).endsWith("您选择的是打开代理服务器"));
        assertTrue(AppConfig.showHeader);
        assertNull("no choice, no page", build("CFG_Change_Proxy"));
    }

    @Test
    public void eachRefreshChoice() {
        String[] names = {"不自动刷新", "30秒", "1分钟", "5分钟"};
        for (int i = 0; i < 4; i++) {
            Page p = build("CFG_Change_ReFresh?ReFresh=" + i);
            assertTrue(firstText(p).endsWith("您选择的刷新设置是:" + names[i]));
            assertEquals(String.valueOf(i), Settings.getSetting("_AUTOREFRESH"));
            assertEquals("CFG_CFG", p.options[0].baseUrl);
        }
        build("CFG_Change_ReFresh?ReFresh=7");
        assertEquals("other values leave the setting", "3", Settings.getSetting("_AUTOREFRESH"));
        ItemList menu = (ItemList) build("CFG_Change_ReFresh");
        assertEquals(4, menu.itemCount);
        assertEquals("CFG_Change_ReFresh?ReFresh=0", menu.items[3].toUrl());
    }

    @Test
    public void serverChoiceOneTwoAndCustom() {
        AppConfig.defaultUrl = "127.0.0.1:1001";
        AppConfig.defaultParams = "127.0.0.1:1002";
        assertTrue(firstText(build("CFG_Change_Svr?Svr=1")).endsWith("北京服务器"));
        assertEquals("127.0.0.1:1001", Settings.getSetting("_URLROOT"));
        assertTrue(firstText(build("CFG_Change_Svr?Svr=2")).endsWith("上海服务器"));
        assertEquals("127.0.0.1:1002", Settings.getSetting("_URLROOT"));
        assertTrue(firstText(build("CFG_ChangeDIY_Svr?DIYSvr=127.0.0.1:1003")).endsWith("127.0.0.1:1003"));
        assertEquals("127.0.0.1:1003", Settings.getSetting("_URLROOT"));
        // a server 2 never known (no Server-2) leaves no root, so the requests fall back to server 1
        AppConfig.defaultParams = null;
        build("CFG_Change_Svr?Svr=2");
        assertNull(Settings.getSetting("_URLROOT"));
    }

    @Test
    public void accountBindingClearsThePageCache() {
        Settings.links.addElement(new ItemForm("cached"));
        build("CFG_Acount1?_ACOUNT1=778899");
        assertEquals("778899", Settings.getSetting("_ACOUNT1"));
        assertEquals(0, Settings.links.size());
    }

    @Test
    public void chartToggles() {
        Settings.putSetting("_MAREA", "0");
        Settings.putSetting("_MZB", "1");
        ItemList list = (ItemList) build("CFG_Change_Mline?Area=true&ZB=false");
        assertEquals("1", Settings.getSetting("_MAREA"));
        assertEquals("0", Settings.getSetting("_MZB"));
        assertEquals("CFG_Change_Mline?Area=false", list.items[0].toUrl());
        assertEquals("CFG_Change_Mline?ZB=true", list.items[1].toUrl());
        build("CFG_Change_Mline?Area=yes");
        assertEquals("1", Settings.getSetting("_MAREA"));
    }

    @Test
    public void resetClearsEverySetting() {
        Settings.putSetting("_SA", "600000,");
        Page ask = build("CFG_ClearSysMsg");
        assertEquals("CFG_ClearSysVar", ask.options[0].baseUrl);
        assertEquals("CFG_CFG", ask.options[1].baseUrl);
        Page done = build("CFG_ClearSysVar");
        assertEquals(0, Settings.settings.size());
        assertEquals(1, done.optionCount);
        assertEquals("Exit", done.options[0].baseUrl);
        assertEquals(0, done.height);
    }

    @Test
    public void systemInfoLines() {
        Settings.putSetting("_AUTOREFRESH", "2");
        Settings.putSetting("_URLROOT", "127.0.0.1:8180");
        String info = firstText(build("CFG_SYSINFO"));
        assertTrue(info.contains("使用中服务器地址：1:8180\n代理状态：打开\n自动刷新：1分钟\n缓存大小：0\n历史大小：0"));
        assertFalse(info.contains("成功获取地址"));
        Settings.putSetting("_GetServerOK", "true");
        assertTrue(firstText(build("CFG_SYSINFO")).endsWith("\n成功获取地址"));
    }

    @Test
    public void putSettingRemovesOnEmpty() {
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
        assertEquals("1234", Settings.formatVersion(1234, 0));
        assertEquals("123.4", Settings.formatVersion(1234, 1));
        assertEquals("12.34", Settings.formatVersion(1234, 2));
        assertEquals("1.234", Settings.formatVersion(1234, 3));
        assertEquals("1.0203", Settings.formatVersion(10203, 4));
        assertNull(Settings.formatVersion(1234, 5));
    }

    @Test
    public void compareVersions() {
        assertEquals(0, Settings.compareVersions("2.5", "2.50"));
        assertEquals(1, Settings.compareVersions("1.5", "1.25"));
        assertEquals(-1, Settings.compareVersions("1.05", "1.5"));
        assertEquals(1, Settings.compareVersions("10.0", "9.9"));
        assertEquals(1, Settings.compareVersions("1.0", "-1.0"));
        assertEquals(-1, Settings.compareVersions("-1.5", "-1.25"));
    }

    @Test
    public void urlsMatch() {
        assertTrue(Settings.urlsMatch("MSR?T=1&_SA=600000,", "MSR?_SA=600000,&T=1"));
        assertTrue(Settings.urlsMatch("CFG_CFG", "CFG_CFG"));
        assertFalse(Settings.urlsMatch("MSR?T=1", "MSR?T=2"));
        assertFalse(Settings.urlsMatch("MSR?T=1", "MSR?T=12"));
        assertFalse(Settings.urlsMatch("ABC?T=1", "ABD?T=1"));
        assertFalse(Settings.urlsMatch(null, "Help"));
    }
}
