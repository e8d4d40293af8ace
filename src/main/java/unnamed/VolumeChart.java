package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * 表示K线副图的柱状图及均线
 */
public final class VolumeChart {
	public int scrollOffset = 0;// KLine滚动位移
	private int[] volumeValues = new int[0]; // 成交量数组
	private int[] scaleSteps = new int[2]; // 刻度显示的数值的数组
	private int itemCount = 0; // 数据点数
	private DataSeries stockData;
	private MovingAverage ma5Series = new MovingAverage(5);
	private MovingAverage ma10Series = new MovingAverage(10);
	private MovingAverage ma20Series = new MovingAverage(20);

	/**
	 * 初始化成交量指标
	 */
	public final boolean load(DataSeries kch, int clen) {
		int volumeMax = 0; // 成交量最大值
		itemCount = clen;
		// Sized by clen, the candles this chart shows.
		this.volumeValues = new int[clen];
		this.stockData = kch;
		// 计算成交量
		for (int i = 0; i < clen; i++) { // 获取成交量
			// The bar value is the volume of each candle.
			volumeValues[i] = kch.candles[i].volume;
			if (volumeMax < volumeValues[i])
				volumeMax = volumeValues[i];
		}
		// The last tick is the bar scale's divisor, so a max below 2 is raised to 2.
		if (volumeMax < 2)
			volumeMax = 2;
		// 计算成交量坐标轴上的显示刻度值
		for (int i = 0; i < scaleSteps.length; i++) {
			// Two ticks, at half the maximum and at the full maximum. Integer division first: a
			// max of 7 gives 3 and 6.
			scaleSteps[i] = volumeMax / 2 * (i + 1);
		}
		// 计算5日均线
		ma5Series.count = clen;
		// 初始化5日均线原始数据
		for (int i = 0; i < clen; i++) {
			ma5Series.values[i] = volumeValues[i];
		}
		ma5Series.computeAverage();
		// 计算10日均线
		ma10Series.count = clen;
		// 初始化10日均线原始数据
		for (int i = 0; i < clen; i++) {
			ma10Series.values[i] = volumeValues[i];
		}
		ma10Series.computeAverage();
		// 计算20日均线
		ma20Series.count = clen;
		// 初始化20日均线原始数据
		for (int i = 0; i < clen; i++) {
			ma20Series.values[i] = volumeValues[i];
		}
		ma20Series.computeAverage();
		return true;
	}

	// 绘制整个副图
	public final void draw(Graphics g, int x, int y, int w, int h, int basex) {
		drawVolumeBars(g, x, y, h);
		// 绘制均线
		drawMovingAverage(g, x, y, h, 5);
		drawMovingAverage(g, x, y, h, 10);
		drawMovingAverage(g, x, y, h, 20);

		// 绘制刻度线及刻度值
		drawAxisLabels(g, x, y, w, h, basex);
	}

	// 绘制成交量坐标线及刻度值
	private void drawAxisLabels(Graphics g, int x, int y, int w, int h, int basex) {
		int yUnit = h / 2;
		/* 绘制刻度值文字和刻度线 */
		if (volumeValues.length > MainMenuCanvas.screenWidth / (DataSeries.spacing * 2)) {
			// Only as many candles fit as the screen width divided by one 2-unit candle slot
			// allows, so the newest ones are kept.
			scrollOffset = volumeValues.length - MainMenuCanvas.screenWidth / (DataSeries.spacing * 2);
		}
		for (int i = 1; i < scaleSteps.length; i++) {
			g.setColor(0x804000);// 绘制刻度线
			g.drawLine(x, y + i * yUnit, x + w, y + i * yUnit);
			g.setColor(0xFFFFFF);// 绘制刻度值文字
			g.drawString(Settings.formatVersion(
					scaleSteps[scaleSteps.length - i - 1] / 10, 2), basex
					- scrollOffset * 3, y + yUnit * i - g.getFont().getHeight()
					/ 2, 0);
		}
	}

	// 绘制成交量柱状图
	private void drawVolumeBars(Graphics g, int x, int y, int h) {
		// 绘制成交量柱状条
		if (itemCount > 1) {
			int xUnit = DataSeries.spacing;
			if (volumeValues.length > MainMenuCanvas.screenWidth / (DataSeries.spacing * 2))
				scrollOffset = volumeValues.length - MainMenuCanvas.screenWidth / (DataSeries.spacing * 2);

			// 向屏幕（窗口）绘制副图成交量的柱状条
			for (int i = 0; i < itemCount - scrollOffset; i++) {
				// 遇到空数据时停止绘制
				if (stockData.candles[i + scrollOffset].open == 0
						|| stockData.candles[i + scrollOffset].high == 0
						|| stockData.candles[i + scrollOffset].low == 0)
					break;
				if (stockData.candles[i + scrollOffset].close == 0)
					break;
				int tx = x + xUnit * 2 * i;
				// Heights are scaled to the largest tick value, so the tallest bar fills h.
				int ty = y + h - h * volumeValues[i + scrollOffset]
						/ scaleSteps[scaleSteps.length - 1];
				int tw = xUnit;
				int th = y + h - ty;
				g.setColor(0xFFFF00);
				g.fillRect(tx, ty, tw, th);
			}
		}
	}

	// 绘制成交量移动平均线
	private void drawMovingAverage(Graphics g, int xto, int yto, int h, int days) {
		MovingAverage pMa = null;
		int xUnit = DataSeries.spacing;
		if (days == 5) {
			pMa = ma5Series;
			g.setColor(0xffffff);
		} else if (days == 10) {
			pMa = ma10Series;
			g.setColor(0xFFFF00);
		} else if (days == 20) {
			pMa = ma20Series;
			g.setColor(0xFF54FF);
		} else {
			return;
		}

		if (volumeValues.length > MainMenuCanvas.screenWidth / (DataSeries.spacing * 2)) {
			scrollOffset = volumeValues.length - MainMenuCanvas.screenWidth / (DataSeries.spacing * 2);
		}
		// 向屏幕（窗口）画均线
		for (int i = 0; i < itemCount - scrollOffset; i++) {
			// Each segment joins point i to i+1, so the final point only serves as an endpoint.
			if (i < itemCount - scrollOffset - 1) {
				int x = xto + xUnit * 2 * i;
				g.drawLine(x, yto + h - h * pMa.averages[i + scrollOffset]
						/ scaleSteps[scaleSteps.length - 1], x + xUnit * 2, yto
						+ h - h * pMa.averages[i + 1 + scrollOffset]
						/ scaleSteps[scaleSteps.length - 1]);
			}
		}
	}
}
