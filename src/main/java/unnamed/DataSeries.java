package unnamed;

import java.io.UnsupportedEncodingException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * K-line screen for one stock (kind 4 pages): a header, the candles with their Bollinger bands,
 * the volume bars with their averages, and one indicator pane, over the bottom status bar.
 */
public final class DataSeries extends Canvas {

	/**
	 * Candle width in pixels; each candle takes a slot of twice this. HttpFetcher asks for
	 * 20 + screenWidth / (spacing * 2) candles, so it must stay at least 1.
	 */
	public static int spacing = 3;
	/** Widest candle that 放大 allows. */
	private static final int maxSpacing = 8;
	/** Most candles kept; MovingAverage holds 241 values. */
	public static final int maxPoints = 241;

	/** Indicator shown in the lower pane, kept across screens: 0 MACD, 1 KDJ, 2 DMI, 3 ROC, 4 SAR. */
	private static int indicator = 0;
	/**
	 * The order must match the numbers used in loadIndicator and paint.
	 */
	private static final String[] indicatorNames = {"MACD", "KDJ", "DMI", "ROC", "SAR"};

	public ScreenPage host;
	/** Oldest first, exactly count long. */
	public Candle[] candles;
	/**
	 * This is 0 when the payload is missing or short, and paint then shows only the no-data
	 * message.
	 */
	public int count;
	/** Canvas width; TrendChart fits its points to it. */
	public int width;

	/**
	 * 0 means four-byte floats, and any other value means eight-byte doubles.
	 */
	private int dataFormat;
	private String stockCode = "";
	private String stockName = "";
	/**
	 * In thousandths, like the candle prices. drawHeader treats 0 as not sent.
	 */
	private int prevClose;

	private PriceChart priceChart = new PriceChart();
	private VolumeChart volumeChart = new VolumeChart();
	private DualSeries macd = new DualSeries();
	private TrendSmoother kdj = new TrendSmoother();
	private IndicatorStats dmi = new IndicatorStats();
	private TrendChart roc = new TrendChart();
	private IndicatorChart sar = new IndicatorChart();
	/**
	 * False when no indicator could be computed, in which case the pane and its name are not
	 * drawn.
	 */
	private boolean indicatorLoaded;

	public DataSeries(ScreenPage page) {
		if(AppConfig.useFullScreen){
			this.setFullScreenMode(true);
		}else{
			this.setFullScreenMode(false);
		}
		this.host = page;
		width = this.getWidth();
		// Parsed before the charts load, since they read candles and count.
		parseData(host.layout.extra);

		// With no candles nothing is loaded, and indicatorLoaded stays false.
		if (count > 0) {
			priceChart.load(this, count);
			volumeChart.load(this, count);
			// Keeps the last indicator shown if it can still be computed, and otherwise moves on
			// to the next one.
			chooseIndicator(indicator);
		}

		// The code box routes "05" from here to the intraday chart of this stock.
		ScreenController.getMidlet().controller.mainCanvas.headerLayout.canvas = this;
		ScreenController.getMidlet().controller.mainCanvas.headerLayout.quoteType = 2;
		ScreenController.getMidlet().controller.mainCanvas.headerLayout.stockCode = stockCode;

		// The status bar's menu and keys act on this page.
		MainMenuCanvas.statusPainter.page = host;
		MainMenuCanvas.statusPainter.deleteMode = false;
	}

	/**
	 * Runs the K-line menu entries: "切换指标" shows the next indicator that can be computed on these
	 * candles; "放大" and "缩小" widen or narrow the candles and ask for the chart again, so the
	 * number of candles asked for follows the new width.
	 */
	public final void selectCommand(String command) {
		if (command.equals("切换指标")) {
			if (count > 0) {
				// Wraps round through the modulo in chooseIndicator.
				chooseIndicator(indicator + 1);
			}
			repaint();
		} else if (command.equals("放大")) {
			if (spacing < maxSpacing) {
				spacing++;
				requestAgain();
			}
		} else if (command.equals("缩小")) {
			if (spacing > 1) {
				spacing--;
				requestAgain();
			}
		}
	}

	/**
	 * Repaints first and then shows what the same URL returns. The new spacing changes how many
	 * candles are asked for.
	 */
	private void requestAgain() {
		repaint();
		ScreenController.getMidlet().controller.showScreen(
				ScreenController.getMidlet().client.handleRequest(new QueryUrl(host.url)));
	}

	/** Loads the first indicator from first on that can be computed; the others are skipped. */
	private void chooseIndicator(int first) {
		for (int i = 0; i < indicatorNames.length; i++) {
			// For example, first = 4 tries 4, 0, 1, 2 and 3 in that order.
			int which = (first + i) % indicatorNames.length;
			if (loadIndicator(which)) {
				indicator = which;
				indicatorLoaded = true;
				return;
			}
		}
		indicatorLoaded = false;
	}

	private boolean loadIndicator(int which) {
		try {
			switch (which) {
				case 0: return macd.loadSeries(this, count);
				// KDJ and DMI compute without reporting success, so one candle is taken as enough.
				case 1: kdj.smooth(this, count); return count >= 1;
				case 2: dmi.compute(this, count); return count >= 1;
				case 3: return roc.computeValues(this, count);
				case 4: return sar.load(this, count);
			}
		} catch (Exception e) {
			// too few candles for this indicator
		}
		// Also reached for any number outside 0 to 4.
		return false;
	}

	public final void paint(Graphics g) {
		if(AppConfig.useFullScreen){
			this.setFullScreenMode(true);
		}else{
			this.setFullScreenMode(false);
		}
		// Read again on each paint, because full-screen mode can change the canvas size.
		width = this.getWidth();
		int lineHeight = AppConfig.defaultFont.getHeight();
		g.setFont(AppConfig.defaultFont);
		g.setColor(0x000000);
		// Clears everything but the status bar, which paints itself last.
		g.fillRect(0, 0, this.getWidth(), this.getHeight() - MainMenuCanvas.statusPainter.barHeight);

		if (count == 0) {
			g.setColor(0xFFFF00);
			g.drawString("暂无数据请稍候再试！", 2, 0, Graphics.TOP | Graphics.LEFT);
		} else {
			drawHeader(g, lineHeight);

			// Three panes under the two header lines, each with half a line above and below for
			// its axis labels: prices 5/10, volume 2/10, indicator 3/10.
			int space = this.getHeight() - MainMenuCanvas.statusPainter.barHeight - 2 * lineHeight - 3 * lineHeight;
			int priceHeight = space * 5 / 10;
			int volumeHeight = space * 2 / 10;
			// Takes the rounding remainder, so the three panes fill the space exactly.
			int indicatorHeight = space - priceHeight - volumeHeight;
			int priceTop = 2 * lineHeight + lineHeight / 2;
			int volumeTop = priceTop + priceHeight + lineHeight;
			int indicatorTop = volumeTop + volumeHeight + lineHeight;

			// The charts draw their labels scrollOffset * 3 left of the x given, so that is added
			// back to keep them on screen.
			int labelX = 2 + firstVisible(count) * 3;

			try {
				priceChart.draw(g, 0, priceTop, width, priceHeight, labelX);
			} catch (Exception e) {
				// a fault in one pane; the rest of the screen is still drawn
			}
			try {
				volumeChart.draw(g, 0, volumeTop, width, volumeHeight, labelX);
			} catch (Exception e) {
				// a fault in one pane; the rest of the screen is still drawn
			}
			if (indicatorLoaded) {
				try {
					switch (indicator) {
						case 0: drawMacd(g, indicatorTop, indicatorHeight); break;
						case 1: drawKdj(g, indicatorTop, indicatorHeight); break;
						case 2: drawDmi(g, indicatorTop, indicatorHeight); break;
						case 3: roc.draw(g, 0, indicatorTop, width, indicatorHeight, 2); break;
						case 4: sar.draw(g, 0, indicatorTop, width, indicatorHeight, labelX); break;
					}
				} catch (Exception e) {
					// a fault in one pane; the rest of the screen is still drawn
				}
			}
		}
		// While the code box is open, it is drawn over the chart.
		if(ScreenController.getMidlet().controller.mainCanvas.headerLayout.clearPending){
			ScreenController.getMidlet().controller.mainCanvas.headerLayout.paint(g);
		}

		// The status bar is painted last so that it stays on top.
		MainMenuCanvas.statusPainter.graphics = g;
		MainMenuCanvas.statusPainter.height = this.getHeight();
		MainMenuCanvas.statusPainter.paint();
	}

	public final void keyReleased(int keyCode) {
		// The code box, when open, takes every key.
		if(ScreenController.getMidlet().controller.mainCanvas.headerLayout.clearPending){
			ScreenController.getMidlet().controller.mainCanvas.headerLayout.keyPressed(keyCode);
			return;
		}
		if(keyCode == AppConfig.keySoftLeft || keyCode == AppConfig.keySoftRight){
			MainMenuCanvas.statusPainter.handleKey(keyCode);
		}else if(keyCode == AppConfig.keyUp || keyCode == AppConfig.keyDown || keyCode == AppConfig.keyLeft
				|| keyCode == AppConfig.keyRight || keyCode == AppConfig.keyFire){
			// The arrows and fire only move and run the open menu or tabs.
			if(MainMenuCanvas.statusPainter.tabsOpen || MainMenuCanvas.statusPainter.menuOpen){
				MainMenuCanvas.statusPainter.handleKey(keyCode);
			}
		}else if(keyCode == AppConfig.keyNum0 || keyCode == AppConfig.keyNum1 || keyCode == AppConfig.keyNum2 || keyCode == AppConfig.keyNum3
				|| keyCode == AppConfig.keyNum4 || keyCode == AppConfig.keyNum5 || keyCode == AppConfig.keyNum6 || keyCode == AppConfig.keyNum7
				|| keyCode == AppConfig.keyNum8 || keyCode == AppConfig.keyNum9 || keyCode == AppConfig.keyStar){
			// Digit and star keys open the code box unless the tabs or the menu are open.
			if(!(MainMenuCanvas.statusPainter.tabsOpen || MainMenuCanvas.statusPainter.menuOpen)){
				ScreenController.getMidlet().controller.mainCanvas.headerLayout.handleKey(keyCode);
				ScreenController.getMidlet().controller.mainCanvas.headerLayout.clearPending = true;
			}
		}
		// Every key release repaints, including keys that did nothing.
		repaint();
	}

	// 格式: 数据格式,时段类型,代码,名称,昨收,数据 (数据: 每日开高低收量五个数)
	private void parseData(String s) {
		// Reset first, so that an early return leaves an empty screen that can still be drawn.
		candles = new Candle[0];
		count = 0;
		if (s == null) return;
		int index = 0;
		int start = 0;
		index = s.indexOf(',');
		if (index != -1) {
			// A non-numeric format throws NumberFormatException out of the constructor.
			dataFormat = Integer.parseInt(s.substring(start, index));
		}
		// the session type is not used by the K-line
		start = ++index;
		index = s.indexOf(',', index);
		// Skips the session field without reading it.
		start = ++index;
		index = s.indexOf(',', index);
		if (index != -1) {
			stockCode = s.substring(start, index);
		}
		start = ++index;
		index = s.indexOf(',', index);
		if (index != -1) {
			try {
				// The name arrives as "~"-coded UTF-8.
				stockName = new String(CodecUtil.decode(s.substring(start, index)), "UTF-8");
			} catch (UnsupportedEncodingException e) {
				System.out.println("股票名称解析出错");
			}
		}
		start = ++index;
		index = s.indexOf(',', index);
		// Without a comma after the previous close there is no data, and count stays 0.
		if (index == -1) return;
		prevClose = Integer.parseInt(s.substring(start, index));

		byte[] data = CodecUtil.decode(s.substring(index + 1));
		// Format 0 packs each day as five 4-byte floats, format 1 as five 8-byte doubles.
		int bytes = dataFormat == 0 ? 4 : 8;
		// For example, 400 bytes in format 0 make 20 candles. A trailing partial day is dropped.
		int total = data.length / (bytes * 5);
		// Only the newest maxPoints days are kept.
		int first = total > maxPoints ? total - maxPoints : 0;
		count = total - first;
		candles = new Candle[count];
		for (int i = 0; i < count; i++) {
			// In format 0, day first + i starts at (first + i) * 20 bytes.
			candles[i] = new Candle(data, (first + i) * bytes * 5, bytes);
		}
	}

	/**
	 * Name, code and the last day's volume on the first line; the last close, its change from the
	 * previous close and the indicator's name on the second.
	 */
	private void drawHeader(Graphics g, int lineHeight) {
		// Only called when count > 0, so the last candle exists.
		Candle last = candles[count - 1];
		int x = 0;
		g.setColor(0xFFFF00);
		String s = stockName + " " + stockCode;
		g.drawString(s, x, 0, Graphics.TOP | Graphics.LEFT);
		x += g.getFont().stringWidth(s) + 4;
		// The volume is truncated to whole 万 or 亿, so 123456 shows as 12万.
		if (last.volume >= 10000 && last.volume < 100000000) {
			s = "量:" + String.valueOf(last.volume / 10000) + "万";
		} else if (last.volume >= 100000000) {
			s = "量:" + String.valueOf(last.volume / 100000000) + "亿";
		} else {
			s = "量:" + String.valueOf(last.volume);
		}
		g.drawString(s, x, 0, Graphics.TOP | Graphics.LEFT);

		// Without a previous close in the payload the day before the last one stands in.
		int base = prevClose;
		if (base == 0 && count > 1) {
			base = candles[count - 2].close;
		}
		int change = last.close - base;
		if (change > 0) {
			g.setColor(0xFF0000);
		} else if (change == 0) {
			g.setColor(0xFFFFFF);
		} else {
			g.setColor(0x00FF00);
		}
		x = 0;
		s = Settings.formatVersion(last.close, 3);
		g.drawString(s, x, lineHeight, Graphics.TOP | Graphics.LEFT);
		x += g.getFont().stringWidth(s) + 8;
		// The sign is written separately because formatVersion is given the absolute value.
		s = (change > 0 ? "+" : change < 0 ? "-" : "") + Settings.formatVersion(Math.abs(change), 3);
		g.drawString(s, x, lineHeight, Graphics.TOP | Graphics.LEFT);
		x += g.getFont().stringWidth(s) + 8;
		if (base != 0) {
			// Hundredths of a percent: 10.500 over 10.000 gives 500, shown as 5.00%.
			int percent = (int) ((long) Math.abs(change) * 10000 / base);
			s = (change > 0 ? "+" : change < 0 ? "-" : "") + Settings.formatVersion(percent, 2) + "%";
			g.drawString(s, x, lineHeight, Graphics.TOP | Graphics.LEFT);
		}
		if (indicatorLoaded) {
			g.setColor(0xFFFFFF);
			s = indicatorNames[indicator];
			// Right-aligned with a 2-pixel margin.
			g.drawString(s, width - g.getFont().stringWidth(s) - 2, lineHeight, Graphics.TOP | Graphics.LEFT);
		}
	}

	// MACD: DIF-DEA bars around zero, with the DIF and DEA lines.
	private void drawMacd(Graphics g, int y, int h) {
		int max = macd.extremes[0];
		int min = macd.extremes[1];
		// The range always includes zero, so the zero line of the bars lies inside the pane.
		if (max < 0) max = 0;
		if (min > 0) min = 0;
		drawFrame(g, y, h, signedLabel(max), signedLabel(min));
		int[] bars = macd.differences;
		int zero = scale(0, y, h, max, min);
		int first = firstVisible(bars.length);
		for (int i = first; i < bars.length; i++) {
			// Each slot is spacing * 2 wide, and the bar sits spacing / 2 in. With spacing 3 the
			// bars fall at x = 1, 7, 13 and so on.
			int x = spacing * 2 * (i - first) + spacing / 2;
			// A zero bar counts as negative and is drawn green.
			g.setColor(bars[i] > 0 ? 0xFF0000 : 0x00FF00);
			g.drawLine(x, zero, x, scale(bars[i], y, h, max, min));
		}
		drawLine(g, macd.getPrimary(), y, h, max, min, 0xFFFFFF);
		drawLine(g, macd.getSecondary(), y, h, max, min, 0xFFFF00);
	}

	// KDJ: the K, D and J lines.
	private void drawKdj(Graphics g, int y, int h) {
		int max = kdj.bounds[0];
		int min = kdj.bounds[1];
		drawFrame(g, y, h, String.valueOf(max), String.valueOf(min));
		drawLine(g, kdj.getSmoothed(), y, h, max, min, 0xFFFFFF);
		drawLine(g, kdj.getTrend(), y, h, max, min, 0xFFFF00);
		drawLine(g, kdj.getForecast(), y, h, max, min, 0xFF54FF);
	}

	// DMI: +DI, -DI, ADX and its signal line.
	private void drawDmi(Graphics g, int y, int h) {
		int max = dmi.bounds[0];
		int min = dmi.bounds[1];
		drawFrame(g, y, h, String.valueOf(max), String.valueOf(min));
		drawLine(g, dmi.plusIndex, y, h, max, min, 0xFFFFFF);
		drawLine(g, dmi.minusIndex, y, h, max, min, 0xFFFF00);
		drawLine(g, dmi.adx, y, h, max, min, 0xFF54FF);
		drawLine(g, dmi.adxSignal, y, h, max, min, 0x00FF00);
	}

	// Top and bottom lines of a pane with the values they stand for.
	private void drawFrame(Graphics g, int y, int h, String top, String bottom) {
		// Lifting each label by half a font height centres it on its line.
		int half = g.getFont().getHeight() / 2;
		g.setColor(0x804000);
		g.drawLine(0, y, width, y);
		g.drawLine(0, y + h, width, y + h);
		g.setColor(0xFFFFFF);
		g.drawString(top, 2, y - half, Graphics.TOP | Graphics.LEFT);
		g.drawString(bottom, 2, y + h - half, Graphics.TOP | Graphics.LEFT);
	}

	// Joins the visible values, one per candle slot, like the bands of PriceChart.
	private void drawLine(Graphics g, int[] values, int y, int h, int max, int min, int color) {
		g.setColor(color);
		int first = firstVisible(values.length);
		// Stops one value early, because each step joins a value to the next one.
		for (int i = first; i < values.length - 1; i++) {
			int x = spacing * 2 * (i - first) + spacing / 2;
			g.drawLine(x, scale(values[i], y, h, max, min), x + spacing * 2, scale(values[i + 1], y, h, max, min));
		}
	}

	// Same window as the charts: the newest screenWidth / (spacing * 2) values.
	private int firstVisible(int length) {
		// For example, width 240 and spacing 3 show 40 values.
		int visible = MainMenuCanvas.screenWidth / (spacing * 2);
		return length > visible ? length - visible : 0;
	}

	// Maps value onto the pane, max at y and min at y + h, kept inside the pane.
	private static int scale(int value, int y, int h, int max, int min) {
		// A flat or inverted range puts every value at mid-pane, which also avoids dividing by
		// zero.
		if (max <= min) return y + h / 2;
		// The long keeps h * (value - min) from overflowing. For example, h 100, range 0 to 2000
		// and value 500 give y + 75.
		int p = y + h - (int) ((long) h * (value - min) / (max - min));
		// Values outside the range are pinned to the pane's edges.
		if (p < y) p = y;
		if (p > y + h) p = y + h;
		return p;
	}

	// Thousandths with a sign, e.g. -1234 gives "-1.234".
	private static String signedLabel(int value) {
		return (value < 0 ? "-" : "") + Settings.formatVersion(Math.abs(value), 3);
	}
}
