/*
 * Drives the intraday price chart two ways: through the running MIDlet against the local quote
 * server, opening h_quote pages and reading the StockChartCanvas that replaces the cached screen;
 * and directly, on payloads built by payload() and turned into a canvas by chart(). Rec stands in
 * for Graphics and records each drawn string with its colour and each line with its colour, so a
 * paint can be checked as text and line counts. start() launches a fresh MIDlet before each test
 * and resets three chart settings to 0.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

import main.NTG2MIDlet;

/**
 * Intraday chart (kind 5): the real MIDlet headless against the stand-in quote server, then the
 * rules of StockChartCanvas on payloads built here, joined as RequestPoller joins them (a ScreenPage
 * holding the type-2 packet, its createDisplayable and release).
 */
public class IntradayChartTest {

    /**
     * A new MIDlet is started before each test; open() and prevClose() read its controller's
     * current screen.
     */
    private NTG2MIDlet m;

    /** Keeps what the chart draws: every string with its colour, every line with its colour. */
    static final class Rec extends Graphics {
        int color;
        Font font = Font.getDefaultFont();
        final Map<String, Integer> texts = new HashMap<>();
        final List<int[]> lines = new ArrayList<>();
        /**
         * Colour is kept as 24-bit RGB with any alpha byte masked off, so recorded colours compare
         * directly with constants such as 0xFF0000.
         */
        public void setColor(int c) { color = c & 0xFFFFFF; }
        public void setColor(int r, int g, int b) { color = (r << 16) | (g << 8) | b; }
        public int getColor() { return color; }
        public void setFont(Font f) { font = f; }
        public Font getFont() { return font; }
        /**
         * Only the text and its colour are kept; drawing the same string twice keeps the later
         * colour, and position and anchor are ignored.
         */
        public void drawString(String s, int x, int y, int a) { texts.put(s, color); }
        /**
         * Each line is stored as x1, y1, x2, y2 and then the colour in force, which count() reads
         * at index 4.
         */
        public void drawLine(int x1, int y1, int x2, int y2) { lines.add(new int[] {x1, y1, x2, y2, color}); }
        public void drawRect(int x, int y, int w, int h) { }
        public void fillRect(int x, int y, int w, int h) { }
        public void fillArc(int x, int y, int w, int h, int s, int e) { }
        public void drawImage(Image i, int x, int y, int a) { }
        public void drawRegion(Image i, int a, int b, int c, int d, int e, int f, int g, int h) { }
        public void setClip(int x, int y, int w, int h) { }
        /**
         * Counts lines of one colour, which picks out a single series such as the 0xFF54FF average
         * line.
         */
        int count(int c) { int n = 0; for (int[] l : lines) if (l[4] == c) n++; return n; }
    }

    static Rec paint(StockChartCanvas c) {
        Rec g = new Rec();
        c.paint(g);
        return g;
    }

    @Before
    public void start() throws Exception {
        AppHarness.startServer();
        m = AppHarness.startMidlet();
        // The settings are reset after the start screen is shown, so each test begins with
        // _AUTOREFRESH, _MAREA and _MZB at 0.
        m.controller.showStart();
        Settings.putSetting("_AUTOREFRESH", "0");
        Settings.putSetting("_MAREA", "0");
        Settings.putSetting("_MZB", "0");
    }

    /** Opens h_quote?SecuCode=code as the menus do and waits for the server's chart (not a cached one). */
    private StockChartCanvas open(String code) throws Exception {
        // The client may answer first with a cached page. The wait below passes over it and
        // returns only once the server's own kind 5 screen is current, is the displayable on show
        // and carries this code.
        Page cached = m.client.handleRequest(new QueryUrl("h_quote?SecuCode=" + code));
        m.controller.showScreen(cached);
        AppHarness.waitUntil("the chart of " + code, () -> m.controller.currentScreen != cached
                && m.controller.currentScreen.kind == 5 && AppHarness.current() == m.controller.currentScreen.displayable
                && code.equals(((StockChartCanvas) AppHarness.current()).stockCode));
        return (StockChartCanvas) AppHarness.current();
    }

    private static PricePoint pt(StockChartCanvas c, int i) { return (PricePoint) c.points.elementAt(i); }

    private static long cum(StockChartCanvas c, int i) { return ((Long) c.volumes.elementAt(i)).longValue(); }

    /** prevClose of the chart's payload, as the server sent it. */
    private int prevClose() { return Integer.parseInt(((ScreenPage) m.controller.currentScreen).layout.extra.split(",")[4]); }

    @Test
    public void chartShowsHeaderPriceAverageAndVolumes() throws Exception {
        StockChartCanvas c = open("000002");
        assertEquals("万科A", c.stockName);
        assertEquals("floats", 0, c.dataFormat);
        int n = c.pointCount, last = pt(c, n - 1).price, pc = prevClose();
        assertTrue(n > 1 && n <= 241);
        // volumes holds running totals, so each point's volume must equal the step between
        // neighbouring totals: totals 100 and 250 give 150.
        for (int i = 1; i < n; i++) assertEquals(cum(c, i) - cum(c, i - 1), pt(c, i).volume);
        Rec g = paint(c);
        assertTrue(g.texts.containsKey("万科A 000002"));
        long total = cum(c, n - 1);
        // Totals of 10000 or more are shown in units of 10000 with integer division, so 123456
        // appears as 量:12万.
        assertTrue(g.texts.containsKey(total >= 10000 ? "量:" + total / 10000 + "万" : "量:" + total));
        // A price above the previous close is drawn red, one below it green and an equal one
        // white; the last price and its change share that colour.
        int colour = last > pc ? 0xFF0000 : last < pc ? 0x00FF00 : 0xFFFFFF;
        assertEquals(colour, (int) g.texts.get(Settings.formatVersion(last, 3)));
        String change = last > pc ? "+" + Settings.formatVersion(last - pc, 3) : last < pc ? "-" + Settings.formatVersion(pc - last, 3) : "0.000";
        assertEquals(colour, (int) g.texts.get(change));
        // Session 0 labels the open, the midday break and the close.
        assertTrue(g.texts.keySet().toString(), g.texts.containsKey("09:30") && g.texts.containsKey("11:30") && g.texts.containsKey("15:00"));
        // The average joins n points with n - 1 segments in 0xFF54FF.
        assertEquals("running average line", n - 1, g.count(0xFF54FF));
        StockChartCanvas hk = open("00700");
        assertEquals("doubles", 1, hk.dataFormat);
        g = paint(hk);
        // The 00700 chart is expected to show 10:00, 12:00 and 16:00 instead.
        assertTrue(g.texts.keySet().toString(), g.texts.containsKey("10:00") && g.texts.containsKey("12:00") && g.texts.containsKey("16:00"));
    }

    @Test
    public void chartSettingsShowLabelsAndMacdBars() throws Exception {
        m.controller.showScreen(m.client.handleRequest(new QueryUrl("CFG_Change_Mline?Area=false&ZB=false")));
        StockChartCanvas plain = open("601318");
        Rec off = paint(plain);
        assertFalse(off.texts.containsKey("0.00%"));
        m.controller.showScreen(m.client.handleRequest(new QueryUrl("CFG_Change_Mline?Area=true")));
        m.controller.showScreen(m.client.handleRequest(new QueryUrl("CFG_Change_Mline?ZB=true")));
        // The CFG_Change_Mline requests store their choices in _MAREA and _MZB, and a new chart is
        // opened after the change.
        assertEquals("1", Settings.getSetting("_MAREA"));
        StockChartCanvas c = open("601318");
        Rec on = paint(c);
        assertTrue(on.texts.containsKey("0.00%"));
        assertEquals(0xFFFFFF, (int) on.texts.get(Settings.formatVersion(prevClose(), 3)));
        // price, average and volume lines follow the minutes (the server's clock may have moved on);
        // the MACD bars add one a minute but the last
        assertEquals(off.lines.size() + 3 * (c.pointCount - plain.pointCount) + c.pointCount - 1, on.lines.size());
    }

    @Test
    public void detailCursorStepsAndShowsTheMinute() throws Exception {
        StockChartCanvas c = open("600000");
        int n = c.pointCount;
        assertTrue(n > 25);
        // The first up press puts the detail cursor on the newest minute; each further up moves it
        // one minute back.
        c.keyReleased(AppConfig.keyUp);
        assertDetail(c, n - 1);
        c.keyReleased(AppConfig.keyUp);
        assertDetail(c, n - 2);
        // Left jumps ten minutes back, from n - 2 to n - 12, and down moves one forward. Right
        // jumps ten forward but stops at the last minute, so n - 11 goes to n - 1.
        c.keyReleased(AppConfig.keyLeft);
        assertDetail(c, n - 12);
        c.keyReleased(AppConfig.keyDown);
        assertDetail(c, n - 11);
        c.keyReleased(AppConfig.keyRight);
        assertDetail(c, n - 1);
        // Fire turns the cursor off, so no 价: line is drawn.
        c.keyReleased(AppConfig.keyFire);
        Rec g = paint(c);
        assertFalse(g.texts.keySet().stream().anyMatch(s -> s.startsWith("价:")));
    }

    private void assertDetail(StockChartCanvas c, int i) {
        Rec g = paint(c);
        // Minute index to clock time: indexes 0 to 120 count from 570 (09:30) and later ones from
        // 780 (13:00). Index 121 gives 781, shown as 13:01, and index 240 gives 900, shown as
        // 15:00.
        int t = i <= 120 ? 570 + i : 780 + i - 120; // session 0: 09:30, 13:00
        int price = pt(c, i).price, pc = prevClose();
        assertTrue(g.texts.keySet().toString(), g.texts.containsKey("价:" + Settings.formatVersion(price, 3)));
        assertTrue(g.texts.containsKey("量:" + pt(c, i).volume));
        // The hour is not zero-padded, so the first minute reads 时:9:30.
        assertTrue(g.texts.containsKey("时:" + t / 60 + ":" + String.format("%02d", t % 60)));
        // Unlike the header, which shows 0.000, an unchanged price is shown here as plain 0.
        String change = price > pc ? "+" + Settings.formatVersion(price - pc, 3) : price < pc ? "-" + Settings.formatVersion(pc - price, 3) : "0";
        assertTrue(g.texts.containsKey("涨跌" + change));
    }

    @Test
    public void autoRefreshAppendsTheNewMinutes() throws Exception {
        m.controller.showScreen(m.client.handleRequest(new QueryUrl("CFG_Change_ReFresh?ReFresh=1")));
        StockChartCanvas c = open("600519");
        int n = c.pointCount;
        // 30 s countdown; the server lets out a minute every 10 s
        for (int i = 0;; i++) {
            try {
                AppHarness.waitUntil("new minutes", () -> c.pointCount > n);
                break;
            } catch (AssertionError e) {
                if (i == 4) throw e;
            }
        }
        assertFalse(c.paused);
        // 241 is the most a day holds: 121 morning minutes (indexes 0 to 120) plus 120 afternoon
        // ones.
        assertTrue(c.pointCount <= 241 && c.points.size() == c.pointCount && c.volumes.size() == c.pointCount);
        // Only the appended minutes are checked here; their volumes continue from the last total
        // held before the refresh.
        for (int i = n; i < c.pointCount; i++) assertEquals(cum(c, i) - cum(c, i - 1), pt(c, i).volume);
        // MN was the count held: the appended minutes are the day's next ones, as a fresh load has them
        StockChartCanvas fresh = open("600519");
        // Only the minutes the refreshed chart holds are compared, since the fresh load may hold
        // more if the server moved on in the meantime.
        for (int i = 0; i < c.pointCount; i++) {
            assertEquals(pt(fresh, i).price, pt(c, i).price);
            assertEquals(cum(fresh, i), cum(c, i));
        }
    }

    // ---------------------------------------------------------------- rules

    static String hex(byte[] b) {
        // Masking with 255 turns a signed byte into 0 to 255 before formatting, so -1 becomes FF
        // rather than a sign-extended value.
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02X", x & 255));
        return s.toString();
    }

    /** format,session,code,hexName,prevClose,hexData with price/cumulative-volume pairs. */
    static String payload(int format, int session, int prevClose, double... values) {
        // Values alternate price and cumulative volume: 4 bytes each as floats for format 0 and 8
        // bytes each as doubles otherwise, in ByteBuffer's default big-endian order. The code is
        // fixed at 999999 and the name is the UTF-8 hex of 测试.
        ByteBuffer b = ByteBuffer.allocate(values.length * (format == 0 ? 4 : 8));
        for (double v : values) if (format == 0) b.putFloat((float) v); else b.putDouble(v);
        return format + "," + session + ",999999," + hex("测试".getBytes(StandardCharsets.UTF_8)) + "," + prevClose + "," + hex(b.array());
    }

    /** The chart as RequestPoller builds it from an h_quote packet. */
    static StockChartCanvas chart(String payload) {
        // Built without the server: a kind 5 ScreenPage whose layout carries the payload in extra,
        // which createDisplayable turns into the canvas.
        ScreenPage p = new ScreenPage("h_quote", 5);
        p.layout = new DataItem("h_quote");
        p.layout.value = "1";
        p.layout.extra = payload;
        return (StockChartCanvas) p.createDisplayable();
    }

    @Test
    public void volumesTurnPerMinuteOnLoadAndOnAppend() {
        // Totals 100, 250 and 600 become per-minute volumes 100, 150 and 350.
        StockChartCanvas c = chart(payload(1, 0, 10000, 10.0, 100, 10.1, 250, 10.2, 600));
        assertEquals(100, pt(c, 0).volume);
        assertEquals(150, pt(c, 1).volume);
        assertEquals(350, pt(c, 2).volume);
        // Appended totals 700 and 1000 follow the held total 600, giving volumes 100 and 300,
        // while the stored total stays cumulative at 1000.
        c.appendData(payload(1, 0, 10000, 10.3, 700, 10.2, 1000));
        assertEquals(5, c.pointCount);
        assertEquals(350, pt(c, 2).volume);
        assertEquals(100, pt(c, 3).volume);
        assertEquals(300, pt(c, 4).volume);
        assertEquals(1000L, cum(c, 4));
        c.appendData(payload(1, 0, 10000));
        assertEquals("an answer without new minutes adds none", 5, c.pointCount);
        // The header still shows the total over all minutes.
        assertTrue(paint(c).texts.containsKey("量:1000"));
        // an empty first answer, then minutes
        c = chart(payload(1, 0, 10000));
        // With no earlier total, the first appended minute keeps its whole total of 100 as its
        // volume.
        c.appendData(payload(1, 0, 10000, 10.0, 100, 10.1, 250));
        assertEquals(2, c.pointCount);
        assertEquals(100, pt(c, 0).volume);
        assertEquals(150, pt(c, 1).volume);
    }

    @Test
    public void flatPricesWithTheIndicatorOnStillDrawTheHeader() {
        Settings.putSetting("_MZB", "1");
        // Three equal prices give a zero price range, and the header must still be drawn with _MZB
        // on.
        Rec g = paint(chart(payload(1, 0, 10000, 10.5, 10, 10.5, 20, 10.5, 30)));
        assertTrue(g.texts.keySet().toString(), g.texts.containsKey("测试 999999"));
    }

    @Test
    public void gridIsScaledAroundThePreviousClose() {
        Settings.putSetting("_MAREA", "1");
        // the larger rise (5%) sets the scale on both sides
        Rec g = paint(chart(payload(0, 0, 10000, 10.5, 10, 9.8, 20)));
        // Previous close 10000 and a high of 10.5 give a span of plus or minus 500, so there are
        // five price labels 250 apart and percentages of 5.00% and 2.50%.
        for (String s : new String[] {"10.500", "10.250", "10.000", "9.750", "9.500", "5.00%", "2.50%", "0.00%"})
            assertTrue(s + " in " + g.texts.keySet(), g.texts.containsKey(s));
        // Labels above the previous close are red, those below it green, and the one at it white.
        assertEquals(0xFF0000, (int) g.texts.get("10.500"));
        assertEquals(0x00FF00, (int) g.texts.get("9.500"));
        assertEquals(0xFFFFFF, (int) g.texts.get("10.000"));
        // the larger fall (4%) sets it the other way
        g = paint(chart(payload(1, 0, 10000, 9.6, 10, 10.1, 20)));
        // Here 9.6 is 4% down, so the span is plus or minus 400 and the labels step by 200.
        for (String s : new String[] {"10.400", "10.200", "9.800", "9.600", "4.00%", "2.00%"})
            assertTrue(s + " in " + g.texts.keySet(), g.texts.containsKey(s));
    }

    @Test
    public void allZeroDataShowsTheNoDataNotice() {
        StockChartCanvas c = chart(payload(0, 0, 10000, 0, 0, 0, 0));
        // All-zero prices and volumes leave no points: pointCount is 0 and points is null.
        assertEquals(0, c.pointCount);
        assertNull(c.points);
        // A cursor key on an empty chart must not fail, and the paint that follows shows only the
        // notice, without the header.
        c.keyReleased(AppConfig.keyUp);
        Rec g = paint(c);
        assertTrue(g.texts.containsKey("暂无数据请稍候再试！"));
        assertFalse(g.texts.containsKey("测试 999999"));
    }
}
