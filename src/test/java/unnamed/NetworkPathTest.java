/*
 * Checks the client's requests and answers end to end. The MIDlet, started once by app(), talks to
 * the harness quote server, while a local HttpServer, recorder, logs each request's path and
 * X-Online-Host header so a test can tell whether it went through a proxy. The recorder can delay
 * its answer and can return WAP gateway pages before a package built from the count of requests
 * seen. Tests switch the proxy address and settings, and restore puts them back after each test.
 * shown waits until the controller's current page has the url and its own screen is displayed.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Vector;

import org.junit.After;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import main.NTG2MIDlet;

/**
 * The client's network path, the real MIDlet headless against the stand-in quote server; a small
 * recording server in this test stands for the proxy, a slow line and a WAP gateway.
 */
public class NetworkPathTest {

    /**
     * Static so the MIDlet and recorder are created once and shared by every test here; app()
     * builds them on its first call.
     */
    static NTG2MIDlet m;
    static boolean heldBehindHotK;
    static HttpServer recorder;
    /**
     * A Vector because the recorder's handler threads add to it while tests read it.
     */
    static final Vector<String> seen = new Vector<>();
    /**
     * Volatile because the recorder's thread reads delay and gatewayPages and writes answered
     * while test threads read them.
     */
    static volatile int delay, gatewayPages, answered;
    static final String PROXY = "127.0.0.1:" + AppHarness.PORT;

    /** The MIDlet; the first time, the run's first request: 在线帮助 from the main menu. */
    static NTG2MIDlet app() throws Exception {
        if (m == null) {
            AppHarness.startServer();
            m = AppHarness.startMidlet();
            // Shortcuts absent before the first page and present after it mean the Help request
            // waited for HotK to load them.
            boolean before = m.controller.mainCanvas.headerLayout.items == null;
            openFromMenu(1);
            heldBehindHotK = before && m.controller.mainCanvas.headerLayout.items != null;
            recorder = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            // Each request logs its URI and proxy header, waits delay ms, then answers a gateway
            // page while gatewayPages is positive, else a _SELF form whose text is the number of
            // requests seen.
            recorder.createContext("/", ex -> {
                seen.add(ex.getRequestURI() + " via " + ex.getRequestHeaders().getFirst("X-Online-Host"));
                try {
                    Thread.sleep(delay);
                } catch (InterruptedException e) {
                    // An interrupted wait ends the exchange without an answer.
                    return;
                }
                // gatewayPages counts down once per request, so gatewayPages = 1 gives one gateway
                // page and then packages.
                byte[] b = (gatewayPages-- > 0 ? "<wml><card onevent=\"x\">gateway</card></wml>"
                    : "<package><type>1</type><pageCode>_SELF</pageCode><pageType>3</pageType><backType>1</backType>"
                        + "<formItem><itemType>0</itemType><itemText>" + seen.size() + "</itemText></formItem></package>").getBytes();
                ex.sendResponseHeaders(200, b.length);
                ex.getResponseBody().write(b);
                ex.close();
                // Counts completed answers so a test can wait for a late one.
                answered++;
            });
            recorder.start();
        }
        // Each call goes back to the main menu first.
        m.controller.showStart();
        return m;
    }

    static String recorder() {
        return "127.0.0.1:" + recorder.getAddress().getPort();
    }

    static void openFromMenu(int cell) throws Exception {
        MainMenuCanvas menu = m.controller.mainCanvas;
        // The cell is reached by pressing right, as a user would, rather than by setting
        // selectedIndex.
        m.controller.showStart();
        while (menu.selectedIndex != cell) menu.keyReleased(AppConfig.keyRight);
        menu.keyReleased(AppConfig.keyFire);
        // The expected url by cell: 1 Help, 2 info_main, 5 Msg, 6 Cancel.
        shown("cell " + cell, new String[] {null, "Help", "info_main", null, null, "Msg", "Cancel"}[cell]);
    }

    static void open(String url) {
        // handleRequest's result goes to showScreen as is; it is null when the page must come from
        // the network, as the cache test shows.
        m.controller.showScreen(m.client.handleRequest(new QueryUrl(url)));
    }

    /** Waits until the page is current and its own screen is shown. */
    static Page shown(String what, String url) throws Exception {
        AppHarness.waitUntil(what, () -> m.controller.currentScreen != null && url.equals(m.controller.currentScreen.url)
            && AppHarness.owner(AppHarness.current()) == m.controller.currentScreen);
        return m.controller.currentScreen;
    }

    static String text(Page p) {
        // Pages built by the servers in these tests carry their message text in the first item.
        return ((ItemForm) p).items[0].text;
    }

    @After
    public void restore() {
        // Puts back what tests change: the proxy address and flag, the stored _USEPROXY, _URLROOT
        // and _srv1, and the recorder's delay.
        AppConfig.proxyAddress = PROXY;
        AppConfig.useProxy = true;
        Settings.putSetting("_USEPROXY", "1");
        Settings.putSetting("_URLROOT", PROXY);
        Settings.putSetting("_srv1", PROXY);
        delay = 0;
    }

    @Test
    public void onlineHelpFromTheMainMenuShowsTheServersPage() throws Exception {
        app();
        // heldBehindHotK was taken on the run's very first request.
        assertTrue("the first request waits for HotK", heldBehindHotK);
        openFromMenu(1);
        ItemList help = (ItemList) m.controller.currentScreen;
        assertEquals("在线帮助", help.title);
        assertEquals("操作说明", help.items[0].tag);
        assertEquals("Help?ID=1", help.items[0].toUrl());
        assertTrue(AppHarness.current() instanceof ListCanvas);
        // The HotK shortcuts loaded for the code box: first 01-分时走势, second kline, last 08-动态行情.
        QueryUrl[] shortcuts = m.controller.mainCanvas.headerLayout.items;
        assertEquals("01-分时走势", shortcuts[0].tag);
        assertEquals("kline", shortcuts[1].baseUrl);
        assertEquals("08-动态行情", shortcuts[shortcuts.length - 1].tag);
    }

    @Test
    public void requestsGoThroughTheProxyOrStraightWithAkAndKn() throws Exception {
        app();
        seen.clear();
        // The recorder acts as the proxy; the X-Online-Host header names PROXY, the target
        // _URLROOT holds.
        AppConfig.proxyAddress = recorder();
        open("kline?SecuCode=600000");
        shown("kline through the proxy", "kline?SecuCode=600000");
        // kline requests get AK and KN appended; KN is 20 plus the screen width over twice
        // DataSeries.spacing, e.g. 240 / (2 * 3) = 40 gives KN=60.
        assertEquals("/N4/kline?SecuCode=600000&AK=" + Settings.getSetting("AK") + "&KN="
            + (20 + MainMenuCanvas.screenWidth / (DataSeries.spacing * 2)) + " via " + PROXY, seen.get(0));
        assertTrue(Settings.getSetting("AK").startsWith(AppConfig.appCode.substring(0, 3)));

        // CFG_CFG with onProxy=false turns the proxy off, so later requests go straight to
        // _URLROOT with no X-Online-Host header.
        open("CFG_CFG?onProxy=false");
        Settings.putSetting("_URLROOT", recorder());
        open("netTest?A=1");
        shown("straight to _URLROOT", "netTest?A=1");
        assertEquals("/N4/netTest?A=1&AK=" + Settings.getSetting("AK") + " via null", seen.get(1));

        // With no _URLROOT and _GetServerOK true, the request goes to server 1, which is then
        // stored as the new _URLROOT.
        Settings.putSetting("_URLROOT", null);
        Settings.putSetting("_GetServerOK", "true");
        Settings.putSetting("_srv1", recorder());
        open("netTest?A=2");
        shown("straight to server 1", "netTest?A=2");
        assertEquals("/N4/netTest?A=2&AK=" + Settings.getSetting("AK") + " via null", seen.get(2));
        assertEquals(recorder(), Settings.getSetting("_URLROOT"));
    }

    @Test
    public void waitingScreenAnimatesAndItsSoftKeyGoesBack() throws Exception {
        app();
        AppConfig.proxyAddress = recorder();
        // The recorder waits 1.5 s, long enough for the waiting screen to show and animate.
        delay = 1500;
        int before = answered;
        open("Slow");
        SplashCanvas splash = m.client.loader;
        AppHarness.waitUntil("the waiting screen", () -> AppHarness.current() == splash);
        Field frame = SplashCanvas.class.getDeclaredField("frame");
        frame.setAccessible(true);
        Object first = frame.get(splash);
        // frame has to change without any key, proving the screen animates while waiting.
        AppHarness.waitUntil("the next frame", () -> !first.equals(frame.get(splash)));
        // The right soft key leaves before the answer and returns to the main menu.
        splash.keyReleased(AppConfig.keySoftRight);
        AppHarness.waitUntil("back on the main menu", () -> AppHarness.current() == m.controller.mainCanvas);
        AppHarness.waitUntil("the late answer", () -> answered > before);
        // A short pause gives the late answer time to be shown had it not been dropped.
        Thread.sleep(500);
        assertSame("the late answer is dropped", m.controller.mainCanvas, AppHarness.current());
    }

    @Test
    public void retryPageOnA404AndOnARefusedConnectionAndRetryRepeats() throws Exception {
        app();
        // The harness server answers an unknown page with 404, which the client turns into a retry
        // page with four options.
        open("NoSuchPage");
        Page retry = shown("the 404 retry page", "NoSuchPage");
        assertTrue(text(retry).contains("错误代码！404"));
        String[] tags = {"重试", "关闭代理服务器", "网络测试", "选择服务器"};
        for (int i = 0; i < tags.length; i++) assertEquals(tags[i], retry.options[i].tag);

        // A port just freed by closing its socket refuses the connection, giving error -100.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        AppConfig.proxyAddress = "127.0.0.1:" + closed.getLocalPort();
        open("netTest");
        Page refused = shown("the refused retry page", "netTest");
        assertTrue(text(refused).contains("错误代码！-100"));
        assertEquals("重试", refused.options[0].tag);

        // With the proxy restored, 重试 from the menu resends netTest, and the server's page reports
        // it came via the proxy.
        AppConfig.proxyAddress = PROXY;
        FormScreen screen = (FormScreen) AppHarness.current();
        screen.keyReleased(AppConfig.keySoftLeft);
        screen.keyReleased(AppConfig.keyFire);
        AppHarness.waitUntil("the server's netTest page", () -> "网络测试".equals(m.controller.currentScreen.title));
        assertTrue(text(m.controller.currentScreen).contains("经由代理"));
    }

    @Test
    public void aWapGatewayPageIsRetriedOnce() throws Exception {
        app();
        AppConfig.proxyAddress = recorder();
        seen.clear();
        // One gateway page: the client retries once and shows the package, whose text "2" is the
        // count of requests seen.
        gatewayPages = 1;
        open("Gateway");
        Page page = shown("the page after the gateway", "Gateway");
        assertEquals(2, seen.size());
        assertEquals("2", text(page));
    }

    @Test
    public void pagesAreCachedByBufferTypeAndANewVersionGoesToTheNetwork() throws Exception {
        app();
        open("Help");
        Page help = shown("Help", "Help");
        // A bufferType 0 page comes back from the cache as the same object.
        assertSame("bufferType 0 is served from the cache", help, m.client.handleRequest(new QueryUrl("Help")));

        open("Msg");
        Page msg = shown("Msg", "Msg");
        open("Msg");
        // Msg is shown from the cache at once and then replaced by a fresh copy from the server.
        AppHarness.waitUntil("Msg shown from the cache, then refreshed", () -> m.controller.currentScreen != msg
            && "Msg".equals(m.controller.currentScreen.url));

        // Fed straight to handleResponse: a Stored page in short names, then CheckVersion data in
        // full and short names raising the versions of Help and info_main.
        ServerResponse answer = new ServerResponse("Stored");
        answer.code = 200;
        answer.body = "<package><type>1</type><c>Stored</c><e>3</e><g>2</g></package>\r\n"
            + "<package><type>3</type><dataCode>CheckVersion</dataCode><data>Help,7;</data></package>"
            + "<package><type>3</type><a5>CheckVersion</a5><a9>info_main,9;</a9></package>";
        m.client.handleResponse(answer);
        assertEquals("Stored", m.client.handleRequest(new QueryUrl("Stored")).pageCode);
        // Version 1 marks that the server has a newer page than the cached one.
        assertEquals(1, Settings.getVersion("Help"));
        assertEquals(1, Settings.getVersion("info_main"));
        // For a newer version handleRequest returns null and fetches from the network, which then
        // shows a new Help page.
        assertNull("a newer version is not taken from the cache", m.client.handleRequest(new QueryUrl("Help")));
        Page fresh = shown("Help from the server", "Help");
        assertNotSame(help, fresh);
    }
}
