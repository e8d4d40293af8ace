/*
 * Computes three band lines over closing prices and draws them with price bars and a three-tick
 * price scale. load must run before draw, since it fills the band rows and the scale values every
 * drawing method divides by. Each drawing method recomputes scrollOffset so only the newest
 * candles that fit the screen are drawn.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * 表示K线主图及布林线
 */
public final class PriceChart {
	public int scrollOffset = 0;// KLine滚动位移
	private final static int pointCount = DataSeries.maxPoints;
	private SeriesAnalyzer calculator = new SeriesAnalyzer();
	private int itemCount = 0; // K线图中最大点数
	private DataSeries stockData; // K线图原始数据
	private int[][] bollPoints = new int[3][pointCount]; // 布林线的数据点
	private int[] bollScales = new int[3]; // 主图刻度显示的数值的数组

	/**
	 * 初始化K线指标
	 */
	public final boolean load(DataSeries kch, int nCount) {
		stockData = kch;
		// The first nCount candles are the points.
		itemCount = nCount;
		// Candles 0 to nCount - 1 are read, so kch.candles must hold at least nCount entries, and
		// nCount must be at least 1 for bollPoints[2][0] below.
		int[] prices = new int[itemCount];
		int[] stdDev = new int[itemCount];
		int[] deviations = new int[itemCount];
		bollPoints = new int[3][itemCount];

		// 取收盘价，计算中轨
		for (int i = 0; i < itemCount; i++) {
			prices[i] = kch.candles[i].close;
		}
		calculator.smooth(prices, bollPoints[1], itemCount, 20, 1);

		// 计算未放大的标准差
		for (int i = 0; i < itemCount; i++) {
			// Integer division truncates, so a deviation of 250 enters as 2 and any under 100 in
			// size as 0; the result is multiplied back by 100 below.
			deviations[i] = (kch.candles[i].close - bollPoints[1][i]) / 100;
		}
		calculator.rootMeanSquare(deviations, stdDev, itemCount, 20);
		// 放大标准差
		for (int i = 0; i < nCount; i++) {
			stdDev[i] *= 100;
		}
		// 计算最终的布林上下轨数据
		for (int i = 0; i < itemCount; i++) {
			bollPoints[0][i] = bollPoints[1][i] + 2 * stdDev[i];
			bollPoints[2][i] = bollPoints[1][i] - 2 * stdDev[i];
		}

		// max starts at 0 and min at the first lower value; the two loops then stretch them over
		// every band point and every candle high and low.
		int max = 0;
		int min = bollPoints[2][0];
		for (int i = 0; i < nCount; i++) {
			if (max < bollPoints[0][i])
				max = bollPoints[0][i];
			if (min > bollPoints[2][i])
				min = bollPoints[2][i];
		}
		// 刻度范围同时包含最高价和最低价
		for (int i = 0; i < nCount; i++) {
			if (kch.candles[i].high > max)
				max = kch.candles[i].high;
			if (kch.candles[i].low < min)
				min = kch.candles[i].low;
		}
		// A flat series is widened, so the ticks stay apart and the scale never divides by zero.
		if (max - min < 2) {
			max++;
			min--;
		}
		for (int i = 0; i < bollScales.length; i++) { // 计算刻度
			// Ticks sit at min, min plus the halved span and min plus twice it, rounded down: min
			// 1000 and max 1105 give 1000, 1052 and 1104.
			bollScales[i] = min + (max - min) / 2 * i;
		}
		return true;
	}

	// 绘制整个KLine界面
	public final void draw(Graphics g, int x, int y, int w, int h, int basex) {

		// Labels are drawn last so they stay visible over the bands and bars.
		drawBandLines(g, x, y, h);
		drawPriceBars(g, x, y, h);

		// 绘制刻度线及刻度值
		drawAxisLabels(g, x, y, w, h, basex);
	}

	// 绘制坐标线及刻度值
	private void drawAxisLabels(Graphics g, int x, int y, int w, int h, int basex) {
		int i;
		g.setColor(0xFF0000);// 设置字体颜色
		int yUnit = h / 2;
		/* 绘制刻度值文字和刻度线 */
		if (itemCount > MainMenuCanvas.screenWidth / (DataSeries.spacing * 2)) {
			// The screen holds screenWidth / (2 * spacing) candles: width 240 and spacing 3 give
			// 40, so 55 candles give offset 15 and candles 15 to 54 are drawn.
			scrollOffset = itemCount - MainMenuCanvas.screenWidth / (DataSeries.spacing * 2);
		}
		for (i = 0; i < bollScales.length; i++) {
			g.setColor(0x804000);// 绘制刻度线
			g.drawLine(x, y + i * yUnit, x + w, y + i * yUnit);
			g.setColor(0xFFFFFF);// 绘制刻度值文字
			// Labels run in reverse, so the top line shows bollScales[2]; the value is divided by
			// 10 first, and the x position moves 3 pixels left per candle scrolled off.
			g.drawString(Settings.formatVersion(
					bollScales[bollScales.length - i - 1] / 10, 2), basex
					- scrollOffset * 3, y + yUnit * i - g.getFont().getHeight()
					/ 2, 0);
		}
	}

	// 绘制三根布林线
	private void drawBandLines(Graphics g, int x, int y, int h) {
		int j;
		int xUnit = DataSeries.spacing;
		for (int i = 0; i < bollPoints.length; i++) {
			if (i == 0) {
				g.setColor(0xff0000);
			}
			if (i == 1) {
				g.setColor(0x00ffff);
			}
			if (i == 2) {
				g.setColor(0x00ff00);
			}
			// 向屏幕（窗口）绘制布林线
			if (itemCount > MainMenuCanvas.screenWidth / (DataSeries.spacing * 2)) {
				scrollOffset = itemCount - MainMenuCanvas.screenWidth / (DataSeries.spacing * 2);
			}
			for (j = 0; j < itemCount - scrollOffset; j++) {
				// Each segment joins point j to j + 1 one 2*spacing slot apart, so the last
				// visible point only ends a segment.
				if (j < itemCount - scrollOffset - 1) {
					int tx = x + xUnit * 2 * j;
					// Values map linearly between bollScales[0] at the bottom and bollScales[2] at
					// the top.
					g.drawLine(tx, y + h
							- h
							* (bollPoints[i][j + scrollOffset] - bollScales[0])
							/ (bollScales[2] - bollScales[0]), tx + xUnit * 2,
							y + h
									- h
									* (bollPoints[i][j + 1 + scrollOffset] - bollScales[0])
									/ (bollScales[2] - bollScales[0]));
				}
			}
		}
	}

	// 绘制价格走势图柱
	private void drawPriceBars(Graphics g, int x, int y, int h) {
		int clen = 0;
		Candle[] kArray = stockData.candles;
		clen = itemCount;
		if (clen > 1) {
			int xUnit = DataSeries.spacing;
			if (itemCount > MainMenuCanvas.screenWidth / (DataSeries.spacing * 2))
				scrollOffset = itemCount - MainMenuCanvas.screenWidth / (DataSeries.spacing * 2);
			for (int i = 0; i < clen - scrollOffset; i++) {
				// 遇到空数据时停止绘制
				if (kArray[i + scrollOffset].open == 0
						|| kArray[i + scrollOffset].high == 0
						|| kArray[i + scrollOffset].low == 0)
					break;
				// With the check above, the first zero open, high, low or close ends the loop, so
				// no later candle is drawn.
				if (kArray[i + scrollOffset].close == 0)
					break;
				if (kArray[i + scrollOffset].open <= kArray[i + scrollOffset].close)
					g.setColor(0xFF0000);
				else
					g.setColor(0x00FFFF);

				// With spacing 4 the high-low line sits 2 pixels into the slot, the open tick
				// spans +0 to +2 and the close tick +2 to +4.
				int tx = x + xUnit * 2 * i + xUnit / 2;
				int ty = y
						+ h
						- h
						* (kArray[i + scrollOffset].high - bollScales[0])
						/ (bollScales[2] - bollScales[0]);
				int tx1 = tx;
				int ty1 = y
						+ h
						- h
						* (kArray[i + scrollOffset].low - bollScales[0])
						/ (bollScales[2] - bollScales[0]);
				g.drawLine(tx, ty, tx1, ty1); // 画K线
				tx = x + xUnit * 2 * i;
				ty = y
						+ h
						- h
						* (kArray[i + scrollOffset].open - bollScales[0])
						/ (bollScales[2] - bollScales[0]);
				g.drawLine(tx, ty, tx + xUnit / 2, ty);
				tx = x + xUnit * 2 * i + xUnit / 2;
				ty = y
						+ h
						- h
						* (kArray[i + scrollOffset].close - bollScales[0])
						/ (bollScales[2] - bollScales[0]);
				g.drawLine(tx, ty, tx + xUnit / 2, ty);
			}
		}
	}
}
