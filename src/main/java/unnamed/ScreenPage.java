package unnamed;

import javax.microedition.lcdui.Displayable;

/**
 * Kind 4 (K-line) and kind 5 (intraday) result: the chart data arrives as a separate data packet
 * kept in layout, and the chart screen is built from it.
 */
public final class ScreenPage extends Page {

	/**
	 * The data packet. DataSeries parses its extra field.
	 */
	public DataItem layout;
	public DataSeries dataScreen;

	public ScreenPage(String pageCode, int kind) {
		super(pageCode);
		this.kind = kind;
	}

	public final Displayable createDisplayable() {
		// Kind 5 gets the intraday canvas and its refresh thread. Every other kind gets the K-line
		// screen.
		if (kind == 5) {
			StockChartCanvas chart = new StockChartCanvas(this);
			// Stored in displayable before the thread starts, as the refresh loop looks it up there.
			displayable = chart;
			(new Thread(chart)).start();
		} else {
			dataScreen = new DataSeries(this);
			displayable = dataScreen;
		}
		return displayable;
	}

	public final void release() {
		// Only the intraday canvas has a thread, and setting stopped ends it.
		if (kind == 5) {
			((StockChartCanvas) displayable).stopped = true;
		}
	}
}
