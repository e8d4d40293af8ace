/*
 * Opens 系统设置 and each of its pages with keys in the running MIDlet, checking page titles, option
 * labels, notices and the setting each choice stores. The class setup starts the server and a
 * MIDlet and makes one netTest request, so the station list page has the server's list. Tests move
 * through the pages with openSettings, pick, keys and option from SettingsSteps, and they leave
 * the settings they change in static Settings, so a later test can see earlier choices.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.SettingsSteps.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** 系统设置 (main menu cell 7) and each of its pages, driven by keys in the real MIDlet. */
public class SettingsPagesTest {

    private static final int LEFT = AppConfig.keyLeft;

    @BeforeClass
    public static void start() throws Exception {
        AppHarness.startServer();
        AppHarness.startMidlet();
        // The first request of a run gets the server addresses (ServerFetcher), as a user's first page does.
        go(() -> midlet().client.handleRequest(new QueryUrl("netTest")));
    }

    @Test
    public void stationFromTheServersList() throws Exception {
        openSettings();
        pick(0);
        assertEquals("营业部设置", page().title);
        pick(0);
        assertEquals("SetStation", page().pageCode);
        // The station list's third label starts with 0201; picking it stores the code and clears
        // the page cache.
        assertTrue(label(2).startsWith("0201"));
        pick(2);
        assertTrue(text().contains("您的营业部代码已经设置为：0201"));
        assertEquals("0201", Settings.getSetting("_STATIONCODE"));
        assertEquals("page cache cleared", 0, Settings.links.size());
    }

    @Test
    public void stationTyped() throws Exception {
        openSettings();
        pick(0);
        pick(1);
        assertTrue(text().contains("请输入营业部代码："));
        // The typed box opens with the current station code.
        assertEquals(Settings.getSetting("_STATIONCODE"), typed());
        // Six lefts come before the new code 0301 is typed.
        keys(LEFT, LEFT, LEFT, LEFT, LEFT, LEFT, AppConfig.keyNum0, AppConfig.keyNum3, AppConfig.keyNum0, AppConfig.keyNum1);
        option(0);
        assertTrue(text().contains("您的营业部代码已经设置为：0301"));
        assertEquals("0301", Settings.getSetting("_STATIONCODE"));
    }

    @Test
    public void accountBinding() throws Exception {
        openSettings();
        pick(1);
        assertTrue(text().contains("请输入资金帐号："));
        keys(AppConfig.keyNum1, AppConfig.keyNum2, AppConfig.keyNum3, AppConfig.keyNum4, AppConfig.keyNum5);
        option(0);
        assertTrue(text().contains("您的资金帐号已经绑定为：12345"));
        assertEquals("12345", Settings.getSetting("_ACOUNT1"));
        assertEquals("page cache cleared", 0, Settings.links.size());
    }

    @Test
    public void proxyToggleOffersTheOppositeState() throws Exception {
        openSettings();
        boolean on = AppConfig.useProxy;
        // The label offers the opposite of the current state; each pick flips useProxy and stores
        // "1" for on or "0" for off.
        assertEquals(on ? "关闭代理服务器" : "打开代理服务器", label(2));
        pick(2);
        assertEquals(!on, AppConfig.useProxy);
        assertEquals(on ? "0" : "1", Settings.getSetting("_USEPROXY"));
        assertEquals(on ? "打开代理服务器" : "关闭代理服务器", label(2));
        pick(2);
        assertEquals(on, AppConfig.useProxy);
    }

    @Test
    public void refreshChoiceIsConfirmedAndShownInSystemInfo() throws Exception {
        openSettings();
        pick(3);
        // Choice 0 is 30 s and stores "1"; choice 3 turns auto refresh off.
        assertEquals("30秒刷新一次", label(0));
        assertEquals("不自动刷新", label(3));
        pick(0);
        assertTrue(text().contains("您选择的刷新设置是:30秒"));
        assertEquals("1", Settings.getSetting("_AUTOREFRESH"));
        openSettings();
        pick(7);
        assertTrue(text().contains("自动刷新：30秒"));
    }

    @Test
    public void serverChoices() throws Exception {
        openSettings();
        pick(4);
        // Choices: 0 stores server1 (北京), 1 stores server2 (上海), 2 asks for an address.
        assertEquals("自定义服务器", label(2));
        pick(1);
        assertTrue(text().contains("您选择的是上海服务器"));
        assertNotEquals("", AppConfig.server2);
        assertEquals(AppConfig.server2, Settings.getSetting("_URLROOT"));

        openSettings();
        pick(4);
        pick(2);
        assertTrue(text().contains("请输入自定义服务器地址："));
        assertEquals("输入IP和端口", typed());
        // Seven lefts come before typing; the box starts with the text 输入IP和端口.
        keys(LEFT, LEFT, LEFT, LEFT, LEFT, LEFT, LEFT);
        // "127.0.0.1:8190": * gives '.', a second * turns it into ':'
        keys(AppConfig.keyNum1, AppConfig.keyNum2, AppConfig.keyNum7, AppConfig.keyStar, AppConfig.keyNum0, AppConfig.keyStar,
                AppConfig.keyNum0, AppConfig.keyStar, AppConfig.keyNum1, AppConfig.keyStar, AppConfig.keyStar,
                AppConfig.keyNum8, AppConfig.keyNum1, AppConfig.keyNum9, AppConfig.keyNum0);
        assertEquals("127.0.0.1:8190", typed());
        option(0);
        assertTrue(text().contains("您的服务器地址已经设置为：127.0.0.1:8190"));
        assertEquals("127.0.0.1:8190", Settings.getSetting("_URLROOT"));

        openSettings();
        pick(4);
        pick(0);
        assertTrue(text().contains("您选择的是北京服务器"));
        assertEquals(AppConfig.server1, Settings.getSetting("_URLROOT"));
    }

    @Test
    public void chartSettingsToggle() throws Exception {
        openSettings();
        pick(5);
        // Each label offers the opposite of the stored state, and each pick writes the other value
        // of "0" or "1".
        boolean area = Settings.getSetting("_MAREA").equals("0"), zb = Settings.getSetting("_MZB").equals("0");
        assertEquals(area ? "打开刻度" : "关闭刻度", label(0));
        pick(0);
        assertEquals(area ? "1" : "0", Settings.getSetting("_MAREA"));
        assertEquals(area ? "关闭刻度" : "打开刻度", label(0));
        assertEquals(zb ? "打开指标" : "关闭指标", label(1));
        pick(1);
        assertEquals(zb ? "1" : "0", Settings.getSetting("_MZB"));
        assertEquals(zb ? "关闭指标" : "打开指标", label(1));
    }

    @Test
    public void systemInfoAndItsNetworkTest() throws Exception {
        openSettings();
        pick(7);
        assertEquals("系统信息", page().title);
        String info = text();
        assertTrue(info.contains("屏幕显示宽度：" + Settings.getSetting("DISW")));
        assertTrue(info.contains("当前字体高度：" + Settings.getSetting("FONTH")));
        assertTrue(info.contains("代理状态：" + (AppConfig.useProxy ? "打开" : "关闭")));
        assertTrue(info.contains("缓存大小：" + Settings.links.size()));
        String root = Settings.getSetting("_URLROOT");
        assertTrue("only the text after the last '.'", info.contains("使用中服务器地址：" + root.substring(root.lastIndexOf('.') + 1) + "\n"));
        assertTrue(info.contains("成功获取地址"));
        // Option 0 of the info page runs netTest and shows the connection notice.
        option(0);
        assertTrue(page().url.startsWith("netTest"));
        assertTrue(text().contains("网络连接正常"));
    }
}
