/*
 * Drives the one running MIDlet through the quote table and watch-list screens with key events,
 * then checks the table body parser, the painted colours and the watch-list pages directly. The
 * class setup starts the server and a single MIDlet shared by every test. Before each test, auto
 * refresh is turned off, the watch list is cleared, the status menus and code box are closed, and
 * the main menu is shown again. Helpers wait for a kind 6 page to be shown and painted, build
 * tables from body strings, read private fields by reflection, sample painted pixels by table row
 * and read settings back from the record store.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import main.NTG2MIDlet;

/**
 * Quote table and watch list (kind 6 pages): the real MIDlet headless against the stand-in quote
 * server, then the rules of the table body, its colours and the watch-list pages.
 */
public class QuoteTableTest {

    private static NTG2MIDlet m;

    @BeforeClass
    public static void start() throws Exception {
        AppHarness.startServer();
        // Started once for the whole class, so each test must leave a screen that showStart can
        // replace.
        m = AppHarness.startMidlet();
    }

    @Before
    public void toMainMenu() throws Exception {
        // "0" keeps table threads from re-requesting during a test; the auto-refresh test sets "1"
        // and restores "0" in its finally block.
        Settings.putSetting("_AUTOREFRESH", "0");
        // Removes the watch list, so each test starts with no codes and the add-to-list test
        // builds its list from nothing.
        Settings.putSetting("_SA", null);
        // Both flags are closed because the tests open the menu and tabs through handleKey, and
        // they are not reset otherwise.
        MainMenuCanvas.statusPainter.menuOpen = MainMenuCanvas.statusPainter.tabsOpen = false;
        // Closes a code box that a digit or '#' key in an earlier test may have left pending.
        m.controller.mainCanvas.headerLayout.clearPending = false;
        Settings.lastUrl = null; // an answer still on its way (a cached page's refresh) is not shown
        // a request of the previous test may still land: show the menu again until it stays
        AppHarness.waitUntil("the main menu", () -> {
            if (AppHarness.current() != m.controller.mainCanvas) m.controller.showStart();
            Thread.sleep(200);
            return AppHarness.current() == m.controller.mainCanvas;
        });
    }

    // ------------------------------------------------------------------ jobs

    @Test
    public void quoteTableShowsTheServersRowsScrollsAndOpensAStock() throws Exception {
        // Cell 0 opens the quote table at URL "MSR", and the server answers with seven rows whose
        // first code is 000001.
        m.controller.mainCanvas.selectedIndex = 0;
        m.controller.mainCanvas.keyReleased(AppConfig.keyFire);
        // shownTable returns only after the first paint, because keys need rowsPerPage to be laid
        // out.
        SelectableCanvas t = shownTable("MSR");
        assertEquals("动态行情", m.controller.currentScreen.title);
        assertEquals("0001", t.marketCode);
        assertEquals("最新", ((String[]) get(t, "columnTitles"))[2]);
        assertEquals(7, rows(t).size());
        assertEquals("000001", t.getSelectedCode());

        // Down, down, up leaves the second row selected, which holds code 600000.
        t.keyReleased(AppConfig.keyDown);
        t.keyReleased(AppConfig.keyDown);
        t.keyReleased(AppConfig.keyUp);
        assertEquals("600000", t.getSelectedCode());
        // Two steps right and one back leave the columns scrolled by one.
        t.keyReleased(AppConfig.keyRight);
        t.keyReleased(AppConfig.keyRight);
        t.keyReleased(AppConfig.keyLeft);
        assertEquals(1, get(t, "scrollOffset"));

        StockCodeInput box = m.controller.mainCanvas.headerLayout;
        // A digit opens the code box bound to this table, and two right soft keys close it again.
        t.keyReleased(AppConfig.keyNum6);
        assertTrue("a digit opens the code box", box.clearPending && box.canvas == t);
        t.keyReleased(AppConfig.keySoftRight);
        t.keyReleased(AppConfig.keySoftRight);
        assertFalse(box.clearPending);
        t.keyReleased(AppConfig.keyHash);
        assertTrue("# opens the code box", box.clearPending);
        t.keyReleased(AppConfig.keySoftRight);

        // Fire on the selected row opens its chart, requested as h_quote?SecuCode=600000.
        t.keyReleased(AppConfig.keyFire);
        AppHarness.waitUntil("the chart of the row", () -> AppHarness.current() instanceof StockChartCanvas
                && "h_quote?SecuCode=600000".equals(m.controller.currentScreen.url));

        // tab 行情 from the chart
        StockChartCanvas chart = (StockChartCanvas) AppHarness.current();
        // This key sequence on the chart is expected to lead back to the table at "MSR".
        chart.keyReleased(AppConfig.keySoftRight);
        chart.keyReleased(AppConfig.keyRight);
        chart.keyReleased(AppConfig.keyFire);
        shownTable("MSR");
    }

    @Test
    public void autoRefreshReRequestsTheTableInPlaceAndItsThreadEndsOnRelease() throws Exception {
        // Fourteen codes, each followed by a comma, as the watch list is kept; the list spans more
        // than one page.
        String sa = "600000,000002,1,2,3,4,5,6,7,8,9,10,11,12,";
        Settings.putSetting("_SA", sa);
        Settings.putSetting("_AUTOREFRESH", "1");
        try {
            // Cell 3 opens the watch list, which the URL places as _SA first and then T=1.
            m.controller.mainCanvas.selectedIndex = 3;
            m.controller.mainCanvas.keyReleased(AppConfig.keyFire);
            SelectableCanvas t = shownTable("MSR?_SA=" + sa + "&T=1");
            assertEquals(14, rows(t).size());
            // Setting "1" gives 150 ticks of 200 ms; the bound of 140 allows for ticks that pass
            // before the read.
            assertTrue("30 s are 150 ticks", (Long) get(t, "refreshCountdown") > 140);
            String[] codes = sa.split(",");
            int perPage = (Integer) get(t, "rowsPerPage");
            // perPage + 1 downs from the first row land on index perPage + 1; with perPage 5, six
            // downs select codes[6].
            for (int i = 0; i <= perPage; i++) t.keyReleased(AppConfig.keyDown);
            assertEquals("the second row of the second page", codes[perPage + 1], t.getSelectedCode());

            Object firstRow = rows(t).elementAt(0);
            set(t, "refreshCountdown", 3L);
            AppHarness.waitUntil("the refreshed rows", () -> rows(t).elementAt(0) != firstRow && !t.parsing);
            // The refresh request puts T first, then _SA, and appends RF=1, in a different order
            // from the shown URL.
            assertEquals("MSR?T=1&_SA=" + sa + "&RF=1", Settings.lastUrl);
            // The same canvas is refilled in place and keeps its selection, and refreshDue is
            // cleared.
            assertSame(t, AppHarness.current());
            assertEquals(14, rows(t).size());
            assertEquals(codes[perPage + 1], t.getSelectedCode());
            assertEquals(2, t.selectedRow);
            assertFalse(t.refreshDue);
            assertTrue("the countdown starts over", (Long) get(t, "refreshCountdown") > 140);

            // a plain body of another market is not applied to this table
            ServerResponse other = new ServerResponse("MSR?RF=1");
            // The answer carries market 0001 and one row, while this table shows market 0002.
            other.code = 200;
            other.body = "0001|0930|0,1,|" + CodecUtil.encode(TITLES.getBytes("UTF-8")) + "|600000,41,1.00,1.00,0.00,0.00,1,1,0.00,1.00,1.00,|";
            Object row = rows(t).elementAt(0);
            m.client.handleResponse(other);
            // Identity of row 0 is compared, so any reparse of this body would fail the check.
            assertSame(row, rows(t).elementAt(0));

            // The first up reaches the first row of page two, and the second turns back to index
            // perPage - 1.
            t.keyReleased(AppConfig.keyUp);
            t.keyReleased(AppConfig.keyUp);
            assertEquals("up turns back to the last row of the first page", codes[perPage - 1], t.getSelectedCode());
            // The server does not know this code, so fire yields a notice page (kind 3) and the
            // table stops.
            t.keyReleased(AppConfig.keyFire);
            AppHarness.waitUntil("the notice of the unknown code", () -> m.controller.currentScreen.kind == 3);
            assertTrue(t.stopped);
            // tableThreads finds the thread by a SelectableCanvas.run frame, so the count drops to
            // 0 only once run has returned.
            AppHarness.waitUntil("the table's thread to end", () -> tableThreads() == 0);
        } finally {
            // Restored even on failure, because the setting is static and would make later tests
            // refresh.
            Settings.putSetting("_AUTOREFRESH", "0");
        }
    }

    @Test
    public void watchListAddsFromTheQuotePageDeletesTheHighlightedCodeAndEmpties() throws Exception {
        // For each code: open its chart, then left soft and fire pick its first option, and expect
        // a success notice.
        for (String code : new String[] {"600519", "000002", "601318"}) {
            m.controller.showScreen(m.client.handleRequest(new QueryUrl("h_quote?SecuCode=" + code)));
            AppHarness.waitUntil("the chart of " + code, () -> AppHarness.current() instanceof StockChartCanvas
                    && m.controller.currentScreen.url.endsWith(code));
            StockChartCanvas chart = (StockChartCanvas) AppHarness.current();
            chart.keyReleased(AppConfig.keySoftLeft);
            chart.keyReleased(AppConfig.keyFire); // 加入自选股, the first option
            AppHarness.waitUntil("the notice", () -> m.controller.currentScreen.kind == 3);
            assertTrue(noticeText().startsWith("操作成功！"));
        }
        // Codes are appended in order, each ending in a comma, and they reach the record store
        // before any exit.
        assertEquals("600519,000002,601318,", Settings.getSetting("_SA"));
        assertEquals("600519,000002,601318,", savedSetting("_SA"));

        // tab 自选股
        MainMenuCanvas.statusPainter.handleKey(AppConfig.keySoftRight);
        MainMenuCanvas.statusPainter.handleKey(AppConfig.keyUp);
        MainMenuCanvas.statusPainter.handleKey(AppConfig.keyFire);
        // The tab opens the watch list at T=1&_SA=..., the reverse order of the main menu's cell
        // 3.
        SelectableCanvas t = shownTable("MSR?T=1&_SA=600519,000002,601318,");
        assertEquals("0002", t.marketCode);
        // Deleting waits for delete mode, then down selects 000002 and left soft plus fire picks
        // 删除.
        AppHarness.waitUntil("delete mode", () -> MainMenuCanvas.statusPainter.deleteMode);
        t.keyReleased(AppConfig.keyDown);
        t.keyReleased(AppConfig.keySoftLeft);
        t.keyReleased(AppConfig.keyFire); // 删除, the first option
        AppHarness.waitUntil("the delete notice", () -> m.controller.currentScreen.kind == 3);
        assertEquals("DelMySecu?SELECT=000002", Settings.lastUrl);
        assertEquals("删除成功！", noticeText());
        assertEquals("600519,601318,", Settings.getSetting("_SA"));
        assertEquals("600519,601318,", savedSetting("_SA"));
        // The notice's first option reopens the watch list with the shortened list.
        assertEquals("MSR?T=1&_SA=600519,601318,", m.controller.currentScreen.options[0].toUrl());

        MainMenuCanvas.statusPainter.handleKey(AppConfig.keySoftLeft);
        MainMenuCanvas.statusPainter.handleKey(AppConfig.keyFire); // 我的自选股
        t = shownTable("MSR?T=1&_SA=600519,601318,");
        assertEquals(2, rows(t).size());

        // With no list, cell 3 gives the notice 没有自选股！ instead of a table.
        Settings.putSetting("_SA", null);
        m.controller.showStart();
        m.controller.mainCanvas.selectedIndex = 3;
        m.controller.mainCanvas.keyReleased(AppConfig.keyFire);
        AppHarness.waitUntil("the empty-list notice", () -> m.controller.currentScreen.kind == 3
                && noticeText().startsWith("没有自选股！"));
    }

    // ------------------------------------------------------------------ rules

    private static final String TITLES = "代码,名称,最新,昨收,涨幅%,涨跌,成交量,金额万,换手%,最高,最低,";

    @Test
    public void tableBodyParsesOrderTitlesAndRowsAndDropsARowWithoutItsBar() throws Exception {
        // Head fields, each closed by '|': market code, 0930, the column order list and the
        // encoded titles; each row must also end in '|'.
        String head = "0002|0930|0,1,4,2,|" + CodecUtil.encode(TITLES.getBytes("UTF-8")) + "|";
        String a = "600000," + CodecUtil.encode("浦发银行".getBytes("UTF-8")) + ",10.31,10.23,0.78,0.08,1250000,128000,0.43,10.40,10.18,";
        String b = "000002,41,8.70,8.75,-0.57,-0.05,--,--,--,8.80,8.65,";
        SelectableCanvas t = table(head + a + "|" + b + "|");
        assertEquals("0002", t.marketCode);
        assertArrayEquals(new int[] {0, 1, 4, 2}, (int[]) get(t, "columnOrder"));
        assertArrayEquals(TITLES.split(","), (String[]) get(t, "columnTitles"));
        assertEquals(2, get(t, "fixedColumns"));
        assertEquals(2, rows(t).size());
        QuoteRow r = (QuoteRow) rows(t).elementAt(0);
        assertEquals("600000 浦发银行 10.31 10.23 0.78 0.08 1250000 128000 0.43 10.40 10.18",
                String.join(" ", r.code, r.name, r.latestPrice, r.prevClose, r.changeRatio, r.changeAmount,
                        r.volume, r.turnover, r.turnoverRate, r.highPrice, r.lowPrice));
        assertEquals("A", ((QuoteRow) rows(t).elementAt(1)).name);

        // A row counts only when its closing '|' is present, and a row with too few fields stops
        // parsing there, so later rows are lost too.
        assertEquals("the last row without its '|' is dropped", 1, rows(table(head + a + "|" + b)).size());
        assertEquals("a row short of fields ends the rows", 1, rows(table(head + a + "|000003,41,1.00,|" + b + "|")).size());
        assertEquals("a lone row without its '|' gives none", 0, rows(table(head + a)).size());

        // the countdown of each refresh setting, in 200 ms ticks; other values use the page's refresh
        long[] ticks = {20, 150, 300, 1500};
        for (int s = 0; s < 4; s++) {
            Settings.putSetting("_AUTOREFRESH", String.valueOf(s));
            assertEquals(ticks[s], get(table(head + a + "|"), "refreshCountdown"));
        }
    }

    @Test
    public void latestIsColouredAgainstPrevCloseAndChangesAgainstZero() throws Exception {
        String name = "," + CodecUtil.encode("浦发银行".getBytes("UTF-8")) + ",";
        // Column order 0,1,2,4 shows the latest price and change ratio after the two fixed
        // columns; the rows are coded 1 to 5.
        SelectableCanvas t = table("0001|0930|0,1,2,4,|" + CodecUtil.encode(TITLES.getBytes("UTF-8")) + "|"
                + "1" + name + "1.10,1.00,10.00,0.10,1,1,0.10,1.10,1.00,|"      // rise
                + "2" + name + "0.90,1.00,-10.00,-0.10,1,1,0.10,1.00,0.90,|"    // fall
                + "3" + name + "1.00,1.00,0.00,0.00,1,1,0.10,1.00,1.00,|"       // flat
                + "4" + name + "--,1.00,--,--,--,--,--,--,--,|"                 // no trade
                + "5" + name + "10.50,9.80,7.14,0.70,1,1,0.10,10.50,9.80,|");   // longer integer part
        Image img = Image.createImage(t.getWidth(), t.getHeight());
        t.paint(img.getGraphics());
        // Expected: red where latest is above previous close (rows 1 and 5), green for the fall
        // (row 2), no colour for flat or "--".
        int[] red = {1, 0, 0, 0, 1}, green = {0, 1, 0, 0, 0};
        for (int row = 0; row < 5; row++) {
            assertEquals("red in row " + (row + 1), red[row] == 1, hasColour(img, row, 0xff0000));
            assertEquals("green in row " + (row + 1), green[row] == 1, hasColour(img, row, 0x00ff00));
        }
        // nameEnd is the right edge of the name column; no red may appear from x = 0 through
        // nameEnd, even in the rising row.
        int nameEnd = (Integer) get(t, "columnStep") + SelectableCanvas.columnWidths[1];
        for (int x = 0; x <= nameEnd; x++) assertFalse("the fixed name column stays clear", hasColourAt(img, 0, x, 0xff0000));
    }

    @Test
    public void watchListPagesKeepTheCommaTerminatedListAndGiveTheirNotices() throws Exception {
        // A missing or empty SecuCode gives the error notice and adds nothing.
        assertEquals("股票代码有误", noticeText(PageBuilder.buildPage(new QueryUrl("CFG_MySecu"))));
        assertEquals("股票代码有误", noticeText(PageBuilder.buildPage(new QueryUrl("CFG_MySecu?SecuCode="))));
        PageBuilder.buildPage(new QueryUrl("CFG_MySecu?SecuCode=600000"));
        assertEquals("600000,", Settings.getSetting("_SA"));
        // Adding the same code again gives a notice and leaves the list at "600000,".
        assertTrue(noticeText(PageBuilder.buildPage(new QueryUrl("CFG_MySecu?SecuCode=600000"))).contains("已经在您的自选股中"));
        // "60000" is a prefix of "600000" but is still added, because matching is on whole
        // comma-separated codes.
        PageBuilder.buildPage(new QueryUrl("CFG_MySecu?SecuCode=60000"));
        assertEquals("a code inside another is still added", "600000,60000,", Settings.getSetting("_SA"));
        assertEquals("600000,60000,", savedSetting("_SA"));
        // Deleting "60000" leaves "600000" in place, so deletion too matches whole codes only.
        PageFactory.createPage(new QueryUrl("DelMySecu?SELECT=60000"));
        assertEquals("only the whole code is deleted", "600000,", Settings.getSetting("_SA"));

        // DelMySecu without SELECT builds no page at all.
        assertNull(PageFactory.createPage(new QueryUrl("DelMySecu")));
        Settings.putSetting("_SA", "A,B,");
        // A code that is not in the list gives the notice and leaves "A,B," unchanged.
        assertEquals("选择有误，请重新检查后删除！", noticeText(PageFactory.createPage(new QueryUrl("DelMySecu?SELECT=X"))));
        assertEquals("A,B,", Settings.getSetting("_SA"));
        Settings.putSetting("_SA", null);
        // With no list, the delete page is the empty-list notice, and its first option leads to
        // START.
        Page empty = PageFactory.createPage(new QueryUrl("DelMySecu?SELECT=A"));
        assertEquals("没有自选股！", noticeText(empty));
        assertEquals("START", empty.options[0].baseUrl);
    }

    // ------------------------------------------------------------------ helpers

    private static SelectableCanvas shownTable(String url) throws Exception {
        // A table is shown when the screen is a SelectableCanvas, the page is kind 6 with exactly
        // this URL, the page's displayable is current, and rowsPerPage is above 0.
        AppHarness.waitUntil("the table " + url, () -> AppHarness.current() instanceof SelectableCanvas
                && m.controller.currentScreen.kind == 6 && url.equals(m.controller.currentScreen.url)
                && m.controller.currentScreen.displayable == AppHarness.current()
                && (Integer) get(AppHarness.current(), "rowsPerPage") > 0); // painted once, as the keys need
        return (SelectableCanvas) AppHarness.current();
    }

    /** A table built as the program builds one from a kind 6 page, painted once to lay it out. */
    private static SelectableCanvas table(String body) throws Exception {
        // refresh 4 is what the setting 0 countdown of 20 ticks comes from in the rules test.
        TextPageResult page = new TextPageResult("MSR");
        page.title = "T";
        page.refresh = 4;
        SelectableCanvas t = new SelectableCanvas(body, page);
        // One paint into an off-screen image sets rowsPerPage and the column layout that keys and
        // pixel checks need.
        t.paint(Image.createImage(t.getWidth(), t.getHeight()).getGraphics());
        return t;
    }

    /**
     * Scans every pixel column of the row across the full image width.
     */
    private static boolean hasColour(Image img, int row, int colour) {
        for (int x = 0; x < img.getWidth(); x++) if (hasColourAt(img, row, x, colour)) return true;
        return false;
    }

    /** Whether the pixel column x of the table row (0 the first under the titles) shows the colour. */
    private static boolean hasColourAt(Image img, int row, int x, int colour) {
        // Each row is font height + 2 tall; row 0 starts one row below the header bar image,
        // because the title row comes first.
        int h = AppConfig.defaultFont.getHeight() + 2;
        int[] px = new int[h];
        // Reads a single pixel column, h pixels tall, at x.
        img.getRGB(px, 0, 1, x, MainMenuCanvas.headerBarImage.getHeight() + (row + 1) * h, 1, h);
        // The mask drops the alpha byte, so only the RGB value is compared.
        for (int p : px) if ((p & 0xffffff) == colour) return true;
        return false;
    }

    private static Vector rows(SelectableCanvas t) throws Exception {
        return (Vector) get(t, "rows");
    }

    /**
     * getDeclaredField looks only at the runtime class, so a field declared in a superclass throws
     * NoSuchFieldException.
     */
    private static Object get(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    private static void set(Object o, String name, Object value) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(o, value);
    }

    private static String noticeText() {
        return noticeText(m.controller.currentScreen);
    }

    /**
     * Assumes the page is an ItemForm whose first item holds the notice text; any other page
     * throws ClassCastException.
     */
    private static String noticeText(Page p) {
        return ((ItemForm) p).items[0].text;
    }

    /**
     * Counts live threads whose stack has a frame containing "SelectableCanvas.run", across every
     * thread in the JVM.
     */
    private static long tableThreads() {
        return Thread.getAllStackTraces().entrySet().stream().filter(e -> e.getKey().isAlive()
                && java.util.Arrays.stream(e.getValue()).anyMatch(s -> s.toString().contains("SelectableCanvas.run"))).count();
    }

    /** The value the record store "NTG2" holds for a setting, or null. */
    private static String savedSetting(String name) throws Exception {
        // Opens the store, creating it if missing; each record is a UTF string "name\tvalue", and
        // the value of the first match is returned.
        RecordStore store = RecordStore.openRecordStore("NTG2", true);
        try {
            RecordEnumeration e = store.enumerateRecords(null, null, false);
            while (e.hasNextElement()) {
                String text = new DataInputStream(new ByteArrayInputStream(store.getRecord(e.nextRecordId()))).readUTF();
                if (text.startsWith(name + "\t")) return text.substring(name.length() + 1);
            }
            return null;
        } finally {
            // Closed in finally so that a failed read does not leave the store open.
            store.closeRecordStore();
        }
    }
}
