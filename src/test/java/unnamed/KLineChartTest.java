package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import main.NTG2MIDlet;

/**
 * K-line chart (kind 4 pages): the three jobs through the real MIDlet and the stand-in server, then
 * each indicator on a small series whose values were worked out by hand from the formulas in the
 * indicator classes' comments. Prices are in thousandths, as Candle holds them.
 */
public class KLineChartTest {

    private static NTG2MIDlet midlet;

    @BeforeClass
    public static void start() throws Exception {
        AppHarness.startServer();
        midlet = AppHarness.startMidlet();
    }

    // ------------------------------------------------------------------ jobs

    @Test
    public void codeBox05OpensTheKLineWithItsKnAndGoesBack() throws Exception {
        // spacing is static and shared by all tests. At 3 the page asks for KN = 20 + screenWidth
        // / 6 candles.
        DataSeries.spacing = 3;
        midlet.controller.showStart();
        midlet.controller.showScreen(midlet.client.handleRequest(new QueryUrl("h_quote?SecuCode=600000")));
        AppHarness.waitUntil("the intraday chart", () -> AppHarness.current() instanceof StockChartCanvas);
        // Typing 05 on the intraday chart opens the K-line of the same code.
        type((StockChartCanvas) AppHarness.current());

        AppHarness.waitUntil("the K-line chart", () -> AppHarness.current() instanceof DataSeries);
        DataSeries chart = (DataSeries) AppHarness.current();
        assertEquals("kline?SecuCode=600000", midlet.controller.currentScreen.url);
        // KN = 20 + screenWidth / (spacing * 2); the stand-in answers with that many candles.
        assertEquals(20 + MainMenuCanvas.screenWidth / 6, chart.count);

        // Candles and bands (red, cyan, green) in the upper half, volume bars (yellow) below it.
        Image image = Image.createImage(chart.getWidth(), chart.getHeight());
        chart.paint(image.getGraphics());
        int w = chart.getWidth(), h = chart.getHeight();
        int[] px = new int[w * h];
        image.getRGB(px, 0, w, 0, 0, w, h);
        int[] upper = {0xFF0000, 0x00FFFF, 0x00FF00}, seen = new int[3];
        int yellowBelow = 0;
        for (int i = 0; i < px.length; i++) {
            // i / w is the pixel's row, compared against half the height.
            for (int c = 0; c < 3; c++) if ((px[i] & 0xFFFFFF) == upper[c] && i / w < h / 2) seen[c]++;
            if ((px[i] & 0xFFFFFF) == 0xFFFF00 && i / w > h / 2) yellowBelow++;
        }
        for (int c = 0; c < 3; c++) assertTrue("colour " + Integer.toHexString(upper[c]), seen[c] > 20);
        assertTrue("volume bars", yellowBelow > 200);

        // The code box still holds the last 5 for its multi-tap timeout (1.5 s): a 5 typed within it
        // would cycle the last character instead of adding one, so the user looks at the chart first.
        Thread.sleep(1600);
        type(chart);
        AppHarness.waitUntil("the intraday chart again", () -> AppHarness.current() instanceof StockChartCanvas
                && "h_quote?SecuCode=600000".equals(midlet.controller.currentScreen.url));
        midlet.controller.showStart();
    }

    @Test
    public void switchIndicatorStepsThroughAllFiveAndSkipsWhatCannotCompute() throws Exception {
        DataSeries chart = openKLine();
        boolean[] shown = new boolean[5];
        for (int i = 0; i < 5; i++) {
            runMenu(chart, "切换指标");
            // Five presses from any start must visit each of the indicators 0 to 4.
            shown[indicator()] = true;
            chart.paint(Image.createImage(chart.getWidth(), chart.getHeight()).getGraphics());
        }
        assertArrayEquals(new boolean[] {true, true, true, true, true}, shown);

        // Five candles: ROC needs six (it compares with the close five days back), SAR needs five.
        DataSeries few = series(new double[][] {{10, 11, 9, 10, 1}, {10, 11, 9, 10, 1}, {10, 11, 9, 10, 1},
                {10, 11, 9, 10, 1}, {10, 11, 9, 10, 1}});
        while (indicator() != 2) few.selectCommand("切换指标");
        few.selectCommand("切换指标");
        assertEquals("ROC skipped", 4, indicator());
        few.selectCommand("切换指标");
        assertEquals(0, indicator());
        midlet.controller.showStart();
    }

    @Test
    public void zoomChangesSpacingAndTheKnAskedFor() throws Exception {
        DataSeries chart = openKLine();
        runMenu(chart, "放大");
        // Zooming in raises spacing by one and asks again, now for 20 + screenWidth / 8 candles.
        assertEquals(4, DataSeries.spacing);
        AppHarness.waitUntil("the wider candles", () -> AppHarness.current() instanceof DataSeries
                && ((DataSeries) AppHarness.current()).count == 20 + MainMenuCanvas.screenWidth / 8);
        runMenu((DataSeries) AppHarness.current(), "缩小");
        assertEquals(3, DataSeries.spacing);
        AppHarness.waitUntil("the narrower candles", () -> AppHarness.current() instanceof DataSeries
                && ((DataSeries) AppHarness.current()).count == 20 + MainMenuCanvas.screenWidth / 6);

        DataSeries.spacing = 1;
        // chart is the page from before the zoom; the command acts on the static spacing.
        chart.selectCommand("缩小");
        assertEquals("kept at least 1", 1, DataSeries.spacing);
        DataSeries.spacing = 3;
        midlet.controller.showStart();
    }

    // ------------------------------------------------------------------ indicators

    @Test
    public void macdOnAKnownSeries() throws Exception {
        // Closes 35.100, 35.100, 38.610 (multiples of 13 * 27, so every weighted term is exact).
        DataSeries s = series(new double[][] {{35.1, 35.1, 35.1, 35.1, 1}, {35.1, 35.1, 35.1, 35.1, 1},
                {38.61, 38.61, 38.61, 38.61, 1}});
        DualSeries macd = new DualSeries();
        assertTrue(macd.loadSeries(s, s.count));
        // EMA12 = 38610*2/13 + 35100*11/13 = 35640, EMA26 = 38610*2/27 + 35100*25/27 = 35360:
        // DIF 280; DEA = 280*2/10 + 0 = 56; bar = DIF - DEA = 224.
        assertEquals(280, macd.getPrimary()[2]);
        assertEquals(56, macd.getSecondary()[2]);
        assertEquals(224, macd.differences[2]);
        // Day 1 repeats day 0, so both averages stay at 35100 and DIF, DEA and the bar are 0.
        assertEquals(0, macd.differences[1]);
        assertEquals("the last point's DIF is the largest", 280, macd.extremes[0]);
    }

    @Test
    public void kdjIncludingAFlatWindow() throws Exception {
        DataSeries s = series(new double[][] {{10, 10, 10, 10, 1}, {10, 10, 10, 10, 1}, {10, 12, 8, 11, 1},
                {11, 11, 11, 11, 1}});
        TrendSmoother kdj = new TrendSmoother();
        // Closes are in thousandths, but K, D and J come out as 0 to 100 values.
        kdj.smooth(s, s.count);
        // Day 1: the window (day 0) is flat, so RSV is 50 and K, D, J stay 50.
        assertEquals(50, kdj.getSmoothed()[1]);
        assertEquals(50, kdj.getTrend()[1]);
        assertEquals(50, kdj.getForecast()[1]);
        // Day 3: window days 0-2, high 12, low 8, close 11: RSV 75; K = (75 + 100)/3 = 58,
        // D = (58 + 100)/3 = 52, J = 3*58 - 2*52 = 70.
        assertEquals(58, kdj.getSmoothed()[3]);
        assertEquals(52, kdj.getTrend()[3]);
        assertEquals(70, kdj.getForecast()[3]);
    }

    @Test
    public void dmiOnAKnownSeries() throws Exception {
        DataSeries s = series(new double[][] {{9.5, 10, 9, 9.5, 1}, {10, 11, 9.5, 10.5, 1}, {10, 10.8, 9, 9.2, 1},
                {11.6, 12, 11.5, 11.8, 1}});
        IndicatorStats dmi = new IndicatorStats();
        dmi.compute(s, s.count);
        // TR 1000, 1500, 1800, 2800 (day 3 from the gap above the close 9.2); +DM 0, 1000, 0, 1200;
        // -DM 0, 0, 500, 0. Day 2: ATR 4300/3 = 1433, +DI 100*333/1433 = 23, -DI 100*166/1433 = 11,
        // DX = 100*12/34 = 35 (days 0 and 1 give 100), ADX = 235/3 = 78.
        assertEquals(23, dmi.plusIndex[2]);
        assertEquals(11, dmi.minusIndex[2]);
        assertEquals(78, dmi.adx[2]);
        // Day 3: ATR 1775, +DI 100*550/1775 = 30, -DI 100*125/1775 = 7, DX 100*23/37 = 62,
        // ADX 297/4 = 74, its signal (100 + 100 + 78 + 74)/4 = 88.
        assertEquals(30, dmi.plusIndex[3]);
        assertEquals(7, dmi.minusIndex[3]);
        assertEquals(74, dmi.adx[3]);
        assertEquals(88, dmi.adxSignal[3]);
    }

    @Test
    public void rocOnAKnownSeries() throws Exception {
        DataSeries s = series(new double[][] {{10, 10, 10, 10, 1}, {10, 10, 10, 10, 1}, {10, 10, 10, 10, 1},
                {10, 10, 10, 10, 1}, {10, 10, 10, 10, 1}, {11, 11, 11, 11, 1}, {9.5, 9.5, 9.5, 9.5, 1}});
        TrendChart roc = new TrendChart();
        assertTrue(roc.computeValues(s, s.count));
        // Close against the close five days back, in percent: 11/10 -> +10, 9.5/10 -> -5.
        assertArrayEquals(new int[] {10, -5}, (int[]) field(roc, "values"));
        assertFalse("five candles are too few", new TrendChart().computeValues(s, 5));
    }

    @Test
    public void sarStartAndReversal() throws Exception {
        // Five rising days, a new high, then a drop under the stop; volumes differ from every price.
        DataSeries s = series(new double[][] {{9.5, 10, 9, 9.5, 50}, {9.7, 10.2, 9.2, 9.7, 60},
                {9.9, 10.4, 9.4, 9.9, 70}, {10.1, 10.6, 9.6, 10.1, 80}, {10.3, 10.8, 9.8, 10.3, 90},
                {10.5, 11, 10.2, 10.5, 100}, {9.5, 10, 8.5, 8.8, 110}, {8.7, 9, 8.3, 8.6, 120}});
        IndicatorChart sar = new IndicatorChart();
        assertTrue(sar.load(s, s.count));
        int[] v = (int[]) field(sar, "values");
        int[] colors = (int[]) field(sar, "colors");
        // Rising (close 9.5 below 10.3): the stop starts at the lowest low of days 0-4.
        assertEquals(9000, v[4]);
        // Day 5 makes a new high: acceleration 40; 9000 + (10800 - 9000)*40/1000 = 9072.
        assertEquals(9072, v[5]);
        // Day 6: 9072 + (11000 - 9072)*40/1000 = 9149 is above the close 8.8: reversal to the
        // highest high of days 1-5, shown green.
        assertEquals(11000, v[6]);
        assertEquals(0x00FF00, colors[6]);
        // Day 7 falling, new low: 11000 - (11000 - 8500)*40/1000 = 10900.
        assertEquals(10900, v[7]);
        assertTrue("more than the candles held is clamped", new IndicatorChart().load(s, s.count + 2));
    }

    @Test
    public void bollingerBandsAndVolumeAverages() throws Exception {
        double[][] rows = new double[12][];
        for (int i = 0; i < 12; i++) rows[i] = new double[] {10, 12, 9, 10, 100 * (i + 1)};
        rows[1][3] = 10.6;
        rows[2][3] = 11.3;
        DataSeries s = series(rows);

        PriceChart price = new PriceChart();
        price.load(s, s.count);
        int[][] boll = (int[][]) field(price, "bollPoints");
        // Day 2: middle (10000 + 10600 + 11300)/3 = 10633; deviations /100: 0, 3, 6 (as day 1's
        // middle is 10300); RMS of 0, 9, 36 over 3 = 15, root 3 (rounded down), times 100; bands
        // at middle -/+ 2*300.
        assertEquals(10633, boll[1][2]);
        assertEquals(11233, boll[0][2]);
        assertEquals(10033, boll[2][2]);
        // Three of the twelve candles: two segments a band, three lines a candle, three ticks.
        IntradayChartTest.Rec g = new IntradayChartTest.Rec();
        price.load(s, 3);
        price.draw(g, 0, 0, 100, 50, 2);
        // 2 + 2 + 2 band segments, 3 candles of 3 lines and 3 ticks make 18.
        assertEquals(18, g.lines.size());

        VolumeChart volume = new VolumeChart();
        volume.load(s, s.count);
        // Volumes 100..1200: day 11 averages 5000/5, 7500/10 and, with 12 days, 7800/12.
        assertEquals(1000, ((MovingAverage) field(volume, "ma5Series")).averages[11]);
        assertEquals(750, ((MovingAverage) field(volume, "ma10Series")).averages[11]);
        assertEquals(650, ((MovingAverage) field(volume, "ma20Series")).averages[11]);
        // Three of them with fewer slots than candles on screen: all three, not scrolled away.
        DataSeries.spacing = 20;
        volume.load(s, 3);
        volume.draw(g, 0, 0, 100, 50, 2);
        DataSeries.spacing = 3;
        // The five-day average over three candles is two segments, all drawn in 0xFF54FF.
        assertEquals(2, g.count(0xFF54FF));
    }

    @Test
    public void flatPricesAndNoVolumeStillDraw() throws Exception {
        double[][] rows = new double[7][];
        for (int i = 0; i < 7; i++) rows[i] = new double[] {10, 10, 10, 10, 0};
        DataSeries s = series(rows);
        PriceChart price = new PriceChart();
        price.load(s, s.count);
        IntradayChartTest.Rec g = new IntradayChartTest.Rec();
        price.draw(g, 0, 0, 100, 50, 2);
        assertEquals("3 bands of 6 segments, 7 candles of 3 lines, 3 ticks", 42, g.lines.size());
        VolumeChart volume = new VolumeChart();
        volume.load(s, s.count);
        volume.draw(g = new IntradayChartTest.Rec(), 0, 0, 100, 50, 2);
        assertEquals("3 averages of 6 segments, 1 tick", 19, g.lines.size());
        TrendChart roc = new TrendChart();
        assertTrue(roc.computeValues(s, s.count));
        roc.draw(g = new IntradayChartTest.Rec(), 0, 0, 100, 50, 2);
        // With flat closes ROC is 0, drawn at y = 25, halfway down the 50-pixel pane.
        assertArrayEquals("ROC 0 at mid-pane", new int[] {25, 25}, new int[] {g.lines.get(0)[1], g.lines.get(0)[3]});
        IndicatorChart sar = new IndicatorChart();
        assertTrue(sar.load(s, s.count));
        // SAR on flat prices only has to draw without throwing.
        sar.draw(Image.createImage(100, 50).getGraphics(), 0, 0, 100, 50, 2);
    }

    // ------------------------------------------------------------------ helpers

    /** Types 0, 5 and fire on a chart: the first digit opens the code box, which takes the rest. */
    private static void type(javax.microedition.lcdui.Canvas chart) throws Exception {
        // Reflection lets one helper press keys on either chart class; getMethod finds keyReleased
        // only where it is public.
        java.lang.reflect.Method key = chart.getClass().getMethod("keyReleased", int.class);
        key.invoke(chart, AppConfig.keyNum0);
        key.invoke(chart, AppConfig.keyNum5);
        key.invoke(chart, AppConfig.keyFire);
    }

    private static DataSeries openKLine() throws Exception {
        DataSeries.spacing = 3;
        midlet.controller.showStart();
        // Forget a page cached by an earlier test, which would show first and then be replaced by
        // the server's answer (closing a menu opened on it).
        Settings.links.removeElement(Settings.findCachedLink("kline?SecuCode=600000"));
        midlet.controller.showScreen(midlet.client.handleRequest(new QueryUrl("kline?SecuCode=600000")));
        AppHarness.waitUntil("the K-line chart", () -> AppHarness.current() instanceof DataSeries
                && ((DataSeries) AppHarness.current()).count == 20 + MainMenuCanvas.screenWidth / 6);
        return (DataSeries) AppHarness.current();
    }

    /**
     * Opens the bottom-bar menu and runs the entry with this label: the page's options come first
     * (the text after '-'), then the three the menu adds on kind 4 pages.
     */
    private static void runMenu(DataSeries chart, String label) {
        Page page = midlet.controller.currentScreen;
        // By default the entry comes after the page's options, at the label's place among the
        // three added ones. A page option with the same label wins, and the downward loop leaves
        // the lowest such index.
        int index = page.optionCount + java.util.Arrays.asList("切换指标", "放大", "缩小").indexOf(label);
        for (int i = page.optionCount - 1; i >= 0; i--) {
            String tag = page.options[i].tag;
            if (tag.substring(tag.indexOf('-') + 1).equals(label)) index = i;
        }
        // Soft-left opens the menu, Down moves to the entry, and Fire runs it.
        chart.keyReleased(AppConfig.keySoftLeft);
        for (int i = 0; i < index; i++) chart.keyReleased(AppConfig.keyDown);
        chart.keyReleased(AppConfig.keyFire);
    }

    private static int indicator() throws Exception {
        Field f = DataSeries.class.getDeclaredField("indicator");
        f.setAccessible(true);
        // indicator is a static field, hence the null owner.
        return f.getInt(null);
    }

    private static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** A kind 4 page built as RequestPoller builds it, from a format 1 (doubles) payload of these days. */
    private static DataSeries series(double[][] days) {
        StringBuilder hex = new StringBuilder();
        for (double[] day : days)
            for (double v : day) hex.append(String.format("%016X", Double.doubleToLongBits(v)));
        ScreenPage page = new ScreenPage("kline", 4);
        page.layout = new DataItem("kline");
        page.layout.value = "0";
        // prevClose is the first close in thousandths, e.g. 10 gives 10000; the name field is
        // empty.
        page.layout.extra = "1,0,TST,," + (int) (days[0][3] * 1000) + "," + hex;
        DataSeries s = (DataSeries) page.createDisplayable();
        assertEquals(days.length, s.count);
        return s;
    }
}
