/*
 * Shows a paged multi-quote table on a MIDP canvas, with two fixed columns and further columns
 * that scroll sideways. The constructor feeds the raw '|'-separated string to parseData, which
 * fills the column order, titles, the static columnWidths table and a Vector of QuoteRow objects;
 * QuoteRow widens columnWidths while it parses. paint then lays out the header bar, titles,
 * selection shading, visible rows, both scroll bars, the status bar and the code box overlay,
 * while keyReleased changes page, selectedRow and scrollOffset, opens a quote request or routes
 * keys to the status painter or the code box. run counts 200 ms ticks and sets refreshDue when the
 * countdown reaches zero, and resetRefreshInterval reloads the countdown and clears the flag.
 * Because columnWidths is static, it holds only the widths of the most recently parsed table.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class SelectableCanvas extends Canvas implements Runnable{

	private TextPageResult parent;
	public String marketCode;
	private String data;
	/**
	 * Indices into columnTitles and columnWidths in display order; entries 0 and 1 are the code
	 * and name columns. The constructor reads its length, so the data must carry the column order
	 * segment.
	 */
	private int[] columnOrder;
	/**
	 * Pixel width per title index; parseData replaces it and QuoteRow widens it.
	 */
	public static int[] columnWidths;
	private String[] columnTitles;
	private Vector rows;
	private Font font;
	private int fontHeight;
	private int charWidth;
	/**
	 * Four full-width characters plus 2 pixels; the x step of fixed columns and the unit that
	 * visibleColumns is counted in.
	 */
	private int columnStep;
	private int rowHeight;
	/**
	 * Computed by paint, so it is 0 until the first paint; keyReleased relies on the value paint
	 * left.
	 */
	private int rowsPerPage;
	/**
	 * Used only for the right-scroll limit and the width of the horizontal scroll block.
	 */
	private int visibleColumns;
	/**
	 * Zero-based index of the last page, also set by paint.
	 */
	private int maxPage;
	private int page;
	/**
	 * Number of scrollable columns skipped from the left.
	 */
	private int scrollOffset;
	/**
	 * Count of columnOrder entries equal to 0 or 1; paint treats that many leading entries as
	 * fixed.
	 */
	private int fixedColumns;
	/**
	 * While true, paint draws nothing.
	 */
	public boolean parsing;
	/**
	 * Exit flag for the loop in run.
	 */
	public boolean stopped;

	/**
	 * Ticks of run left until the next refresh is due.
	 */
	private long refreshCountdown;
	public boolean refreshDue;
	/**
	 * One-based row within the current page; slot 0 on screen is the title row.
	 */
	public int selectedRow;

	public SelectableCanvas(String rawData, TextPageResult parent) {

		if (AppConfig.useFullScreen) {
			setFullScreenMode(true);
		} else {
			setFullScreenMode(false);
		}

		parsing = false;

		this.parent = parent;
		columnOrder = null;
		MainMenuCanvas.statusPainter.page = this.parent;
		data = rawData;
		// Starts with room for 10 rows and grows by 1 each time it fills.
		rows = new Vector(10,1);

		// font has to be set before parseData, which measures titles with it and lets QuoteRow
		// measure fields through getFont.
		font = AppConfig.defaultFont;

		parseData(data);
		fontHeight = font.getHeight();
		// Width of a single full-width character, used to size columnStep.
		charWidth = font.stringWidth("\u7426");
		columnStep = 4 * charWidth + 2;
		rowHeight = fontHeight + 2;
		// Example: 240 pixels wide and a 12-pixel character give columnStep 50 and visibleColumns
		// 240 / 50 = 4.
		visibleColumns = getWidth() / columnStep;

		page = 0;
		scrollOffset = 0;

		// 为了在滚动过程中保留代码和名称
		int codeColumn = 0; // 代表前2列在列名字节流中的位置，0是代码，1是名称
		fixedColumns = 0;
		// Example: columnOrder {0,1,2,3} gives fixedColumns 2; paint draws columnOrder[0] and [1]
		// as the fixed columns, so 0 and 1 are expected to come first.
		for (int i = 0; i < columnOrder.length; i++) {
			if (columnOrder[i] == codeColumn || columnOrder[i] == codeColumn + 1) {
				fixedColumns++;
			}
		}

		// Stays true until run starts and clears it.
		stopped = true;
		// The countdown is in ticks of run(), which sleeps 200 ms per tick. So 150 ticks is 30 s,
		// 300 is 60 s and 1500 is 300 s. Any other setting, including 0, uses parent.refresh * 5
		// ticks, that is parent.refresh seconds. A setting that is not an integer makes parseInt
		// throw here.
		switch (Integer.parseInt(Settings.getSetting("_AUTOREFRESH"))) {
		default:
			refreshCountdown = parent.refresh * 5;
			break;
		case 1:
			refreshCountdown = 150L;
			break;
		case 2:
			refreshCountdown = 300L;
			break;
		case 3:
			refreshCountdown = 1500L;
			break;
		}

		// Selects the first data row of page 0.
		selectedRow = 1;

		// 把叠加层交给本画布并重置其状态
		ScreenController.getMidlet().controller.mainCanvas.headerLayout.canvas = this;
		ScreenController.getMidlet().controller.mainCanvas.headerLayout.quoteType = 0;
		ScreenController.getMidlet().controller.mainCanvas.headerLayout.stockCode = "";
		
	}

	/**
	 * Draws in a fixed order so later layers cover earlier ones: background, header tiles and
	 * title, column titles, row shading, cells, scroll bars, status bar, refresh dot, and last the
	 * code box overlay.
	 */
	public final void paint(Graphics g) {
		// Table drawing happens only while parsing is false, which the constructor sets.
		if (!parsing) {

			int headerStartY = 0;
			int col = 0;
			int currentX = 0;

			// 数据区总高度 ÷ 行高，再减一留出一行给列名
			rowsPerPage = ((getHeight() - MainMenuCanvas.headerBarImage.getHeight() - MainMenuCanvas.statusPainter.barHeight - 5) / rowHeight - 1);

			// 根据总行数动态计算最大页码
			maxPage = (rows.size() - 1) / rowsPerPage;

			if (AppConfig.useFullScreen) {
				setFullScreenMode(true);
			} else {
				setFullScreenMode(false);
			}

			g.setColor(0x000000);
			// Blacks out the data area between the header bar and the status bar before anything
			// is drawn on it.
			g.fillRect(0, MainMenuCanvas.headerBarImage.getHeight(), this.getWidth(), this.getHeight() - MainMenuCanvas.headerBarImage.getHeight() - MainMenuCanvas.statusPainter.barHeight);

			// One tile more than the whole number that fits covers the leftover strip. Example:
			// 240 pixels and a 100-pixel image give 240 / 100 + 1 = 3 tiles.
			for (int i = 0; i < MainMenuCanvas.screenWidth / MainMenuCanvas.headerBarImage.getWidth() + 1; i++) {
				g.drawImage(MainMenuCanvas.headerBarImage, i * MainMenuCanvas.headerBarImage.getWidth(), 0, Graphics.TOP|Graphics.LEFT);
			}
			g.drawImage(MainMenuCanvas.titleIcon, 10, (MainMenuCanvas.headerBarImage.getHeight() - MainMenuCanvas.titleIcon.getHeight()) / 2, Graphics.TOP|Graphics.LEFT);

			g.setFont(AppConfig.defaultFont);
			g.setColor(0x00FFFFFF);
			// parent must also be a Page; its title is drawn beside the title icon.
			g.drawString(parent.title, 10 + MainMenuCanvas.titleIcon.getWidth() + 10, (MainMenuCanvas.headerBarImage.getHeight() - font.getHeight()) / 2 + 1, Graphics.TOP|Graphics.LEFT);

			// 绘制列名
			headerStartY = MainMenuCanvas.headerBarImage.getHeight();

			// 绘制不滚动的固定列（代码和名称）
			for (col = 0; col < fixedColumns; col++) {
				// Fixed titles are left-aligned one pixel right of col * columnStep, matching the
				// fixed cells below.
				g.drawString(columnTitles[columnOrder[col]], col * columnStep + 1, headerStartY, Graphics.TOP|Graphics.LEFT);
			}

			// Scrollable columns start just right of the name column, which is drawn at
			// (fixedColumns - 1) * columnStep. Each one is right-aligned at currentX + width + 4.
			// Drawing begins scrollOffset columns past the fixed ones and stops at the first
			// column that would not fit.
			currentX = (fixedColumns - 1) * columnStep + columnWidths[1] + 4;
			// 绘制可滚动的列
			for (col = fixedColumns + scrollOffset; col < columnOrder.length; col++) {
				// 如果后面的列放不下，就让它提前终止当前循环
				if (currentX + (columnWidths[columnOrder[col]] + 4) > getWidth()) {
					break;
				}
				g.drawString(columnTitles[columnOrder[col]], currentX + columnWidths[columnOrder[col]] + 4, headerStartY + 1, Graphics.TOP|Graphics.RIGHT);
				currentX += columnWidths[columnOrder[col]] + 4;
			}

			try {

				// 处理页码边界条件
				if ((this.page >= maxPage) && (this.page != maxPage || (rows.size() % rowsPerPage) != 0)) {
					// 最后一页未满：只绘制到数据末尾

					// 需要绘制选中行的阴影
					int shadowHighlightRow;
					for (int rowScan2 = this.page * rowsPerPage;
							rowScan2 < rows.size();
							rowScan2++) {
						// Screen slot of the row; slot 1 is the first data row. Shading is drawn
						// only when selectedRow matches a slot that holds data.
						shadowHighlightRow = rowScan2 % rowsPerPage + 1;
						if (shadowHighlightRow == selectedRow) {
							g.setColor(0x13234D);
							g.fillRect(0, headerStartY + shadowHighlightRow * rowHeight, this.getWidth(), rowHeight);
						}
					}

					String printString;
					// 为了在滚动过程中保留代码和名称
					// 绘制不滚动的固定列（代码和名称）
					for (int rowScan = this.page * rowsPerPage; rowScan < rows.size(); rowScan++) {
						for (col = 0; col < fixedColumns; col++) {
							switch (columnOrder[col]) {
							case 0:
								printString = ((QuoteRow) rows.elementAt(rowScan)).code;
								g.setColor(0xffcc66);
								g.drawString(printString, col * columnStep, headerStartY + (rowScan % rowsPerPage + 1) * rowHeight + 1, Graphics.TOP|Graphics.LEFT);
								break;
							case 1:
								printString = ((QuoteRow) rows.elementAt(rowScan)).name;
								g.setColor(0xffcc66);
								g.drawString(printString, col * columnStep, headerStartY + (rowScan % rowsPerPage + 1) * rowHeight + 1, Graphics.TOP|Graphics.LEFT);
								break;
							default:
								break;
							}
						}
					}

					// 绘制可滚动的列
					for (int rowScan = this.page * rowsPerPage; rowScan < rows.size(); rowScan++) {
						// currentX restarts for each row so its cells line up under the titles.
						currentX = (fixedColumns - 1) * columnStep + columnWidths[1] + 4;
						for (col = fixedColumns + scrollOffset; col < columnOrder.length; col++) {
							// 如果后面的列放不下，就让它提前终止当前循环
							if (currentX + (columnWidths[columnOrder[col]] + 4) > getWidth()) {
								break;
							}
							switch (columnOrder[col]) {
							case 0:
								printString = ((QuoteRow) rows.elementAt(rowScan)).code;
								g.setColor(0xffcc66);
								g.drawString(printString, currentX + columnWidths[columnOrder[col]] + 4, headerStartY + (rowScan % rowsPerPage + 1) * rowHeight + 1, Graphics.TOP|Graphics.RIGHT);
								break;
							case 1:
								printString = ((QuoteRow) rows.elementAt(rowScan)).name;
								g.setColor(0xffcc66);
								g.drawString(printString, currentX + columnWidths[columnOrder[col]] + 4, headerStartY + (rowScan % rowsPerPage + 1) * rowHeight + 1, Graphics.TOP|Graphics.RIGHT);
								break;
							case 2:
								printString = ((QuoteRow) rows.elementAt(rowScan)).latestPrice;
								// Red when compareVersions of the latest price and the previous
								// close returns 1, green for any other nonzero result, white for 0
								// or when neither of the first two characters is a digit.
								if (startsWithDigit(printString)) {
									if (Settings.compareVersions(((QuoteRow)rows.elementAt(rowScan)).latestPrice, ((QuoteRow)rows.elementAt(rowScan)).prevClose) == 1) {
										g.setColor(0xff0000);
									} else if (Settings.compareVersions(((QuoteRow)rows.elementAt(rowScan)).latestPrice, ((QuoteRow)rows.elementAt(rowScan)).prevClose) != 0) {
										g.setColor(0x00ff00);
									} else {
										g.setColor(0xffffff);
									}
								} else {
									g.setColor(0xffffff);
								}
								g.drawString(printString, currentX + columnWidths[columnOrder[col]] + 4, headerStartY + (rowScan % rowsPerPage + 1) * rowHeight + 1, Graphics.TOP|Graphics.RIGHT);
								break;
							case 3:
								printString = ((QuoteRow) rows.elementAt(rowScan)).prevClose;
								g.setColor(0xffffff);
								g.drawString(printString, currentX + columnWidths[columnOrder[col]] + 4, headerStartY + (rowScan % rowsPerPage + 1) * rowHeight + 1, Graphics.TOP|Graphics.RIGHT);
								break;
							case 4:
								printString = ((QuoteRow) rows.elementAt(rowScan)).changeRatio;
								if (startsWithDigit(printString)) {
									// Same rule as the latest price, but compared with "0.0".
									if (Settings.compareVersions(((QuoteRow)rows.elementAt(rowScan)).changeRatio, "0.0") == 1) {
										g.setColor(0xff0000);
									} else if (Settings.compareVersions(((QuoteRow)rows.elementAt(rowScan)).changeRatio, "0.0") != 0) {
										g.setColor(0x00ff00);
									} else {
										g.setColor(0xffffff);
									}
								} else {
									g.setColor(0xffffff);
								}
								g.drawString(printString, currentX + columnWidths[columnOrder[col]] + 4, headerStartY + (rowScan % rowsPerPage + 1) * rowHeight + 1, Graphics.TOP|Graphics.RIGHT);
								break;
							case 5:
								printString = ((QuoteRow) rows.elementAt(rowScan)).changeAmount;
								if (startsWithDigit(printString)) {
									if (Settings.compareVersions(((QuoteRow)rows.elementAt(rowScan)).changeAmount, "0.0") == 1) {
										g.setColor(0xff0000);
									} else if (Settings.compareVersions(((QuoteRow)rows.elementAt(rowScan)).changeAmount, "0.0") != 0) {
										g.setColor(0x00ff00);
									} else {
										g.setColor(0xffffff);
									}
								} else {
									g.setColor(0xffffff);
								}
								g.drawString(printString, currentX + columnWidths[columnOrder[col]] + 4, headerStartY + (rowScan % rowsPerPage + 1) * rowHeight + 1, Graphics.TOP|Graphics.RIGHT);
								break;
							case 6:
								printString = ((QuoteRow) rows.elementAt(rowScan)).volume;
								g.setColor(0xffffff);
								g.drawString(printString, currentX + columnWidths[columnOrder[col]] + 4, headerStartY + (rowScan % rowsPerPage + 1) * rowHeight + 1, Graphics.TOP|Graphics.RIGHT);
								break;
							case 7:
								printString = ((QuoteRow) rows.elementAt(rowScan)).turnover;
								g.setColor(0xffffff);
								g.drawString(printString, currentX + columnWidths[columnOrder[col]] + 4, headerStartY + (rowScan % rowsPerPage + 1) * rowHeight + 1, Graphics.TOP|Graphics.RIGHT);
								break;
							case 8:
								printString = ((QuoteRow) rows.elementAt(rowScan)).turnoverRate;
								if (startsWithDigit(printString)) {
									if (Settings.compareVersions(((QuoteRow)rows.elementAt(rowScan)).turnoverRate, "0.0") == 1) {
										g.setColor(0xff0000);
									} else if (Settings.compareVersions(((QuoteRow)rows.elementAt(rowScan)).turnoverRate, "0.0") != 0) {
										g.setColor(0x00ff00);
									} else {
										g.setColor(0xffffff);
									}
								} else {
									g.setColor(0xffffff);
								}
								g.drawString(printString, currentX + columnWidths[columnOrder[col]] + 4, headerStartY + (rowScan % rowsPerPage + 1) * rowHeight + 1, Graphics.TOP|Graphics.RIGHT);
								break;
							case 9:
								printString = ((QuoteRow) rows.elementAt(rowScan)).highPrice;
								g.setColor(0xffffff);
								g.drawString(printString, currentX + columnWidths[columnOrder[col]] + 4, headerStartY + (rowScan % rowsPerPage + 1) * rowHeight + 1, Graphics.TOP|Graphics.RIGHT);
								break;
							case 10:
								printString = ((QuoteRow) rows.elementAt(rowScan)).lowPrice;
								g.setColor(0xffcc66);
								g.drawString(printString, currentX + columnWidths[columnOrder[col]] + 4, headerStartY + (rowScan % rowsPerPage + 1) * rowHeight + 1, Graphics.TOP|Graphics.RIGHT);
								break;
							default:
								break;
							}
							// Each column takes its widest width plus 4 pixels of padding.
							currentX += columnWidths[columnOrder[col]] + 4;
						}
					}

				// 其余情况绘制整页
				} else {

					// 需要绘制选中行的阴影
					int shadowHighlightRow;
					// Full page: exactly rowsPerPage rows from page * rowsPerPage. With no rows
					// elementAt(0) throws, and the catch below ends the cell drawing.
					for (int rowScan2 = this.page * rowsPerPage;
							rowScan2 < (this.page + 1) * rowsPerPage;
							rowScan2++) {
						shadowHighlightRow = rowScan2 % rowsPerPage + 1;
						if (shadowHighlightRow == selectedRow) {
							g.setColor(0x13234D);
							g.fillRect(0, headerStartY + shadowHighlightRow * rowHeight, this.getWidth(), rowHeight);
						}
					}

					String printString;
					// 为了在滚动过程中保留代码和名称
					// 绘制不滚动的固定列（代码和名称）
					for (int rowScan = this.page * rowsPerPage; rowScan < (this.page + 1) * rowsPerPage; rowScan++) {
						for (col = 0; col < fixedColumns; col++) {
							switch (columnOrder[col]) {
							case 0:
								printString = ((QuoteRow) rows.elementAt(rowScan)).code;
								g.setColor(0xffcc66);
								g.drawString(printString, col * columnStep, headerStartY + (rowScan % rowsPerPage + 1) * rowHeight + 1, Graphics.TOP|Graphics.LEFT);
								break;
							case 1:
								printString = ((QuoteRow) rows.elementAt(rowScan)).name;
								g.setColor(0xffcc66);
								g.drawString(printString, col * columnStep, headerStartY + (rowScan % rowsPerPage + 1) * rowHeight + 1, Graphics.TOP|Graphics.LEFT);
								break;
							default:
								break;
							}
						}
					}

					// 绘制可滚动的列
					for (int rowScan = this.page * rowsPerPage; rowScan < (this.page + 1) * rowsPerPage; rowScan++) {
						currentX = (fixedColumns - 1) * columnStep + columnWidths[1] + 4;

						for (col = fixedColumns + scrollOffset; col < columnOrder.length; col++) {
							// 如果后面的列放不下，就让它提前终止当前循环
							if (currentX + (columnWidths[columnOrder[col]] + 4) > getWidth()) {
								break;
							}
							switch (columnOrder[col]) {
							case 0:
								printString = ((QuoteRow) rows.elementAt(rowScan)).code;
								g.setColor(0xffcc66);
								g.drawString(printString, currentX + columnWidths[columnOrder[col]] + 4, headerStartY + (rowScan % rowsPerPage + 1) * rowHeight + 1, Graphics.TOP|Graphics.RIGHT);
								break;
							case 1:
								printString = ((QuoteRow) rows.elementAt(rowScan)).name;
								g.setColor(0xffcc66);
								g.drawString(printString, currentX + columnWidths[columnOrder[col]] + 4, headerStartY + (rowScan % rowsPerPage + 1) * rowHeight + 1, Graphics.TOP|Graphics.RIGHT);
								break;
							case 2:
								printString = ((QuoteRow) rows.elementAt(rowScan)).latestPrice;
								if (startsWithDigit(printString)) {
									if (Settings.compareVersions(((QuoteRow)rows.elementAt(rowScan)).latestPrice, ((QuoteRow)rows.elementAt(rowScan)).prevClose) == 1) {
										g.setColor(0xff0000);
									} else if (Settings.compareVersions(((QuoteRow)rows.elementAt(rowScan)).latestPrice, ((QuoteRow)rows.elementAt(rowScan)).prevClose) != 0) {
										g.setColor(0x00ff00);
									} else {
										g.setColor(0xffffff);
									}
								} else {
									g.setColor(0xffffff);
								}
								g.drawString(printString, currentX + columnWidths[columnOrder[col]] + 4, headerStartY + (rowScan % rowsPerPage + 1) * rowHeight + 1, Graphics.TOP|Graphics.RIGHT);
								break;
							case 3:
								printString = ((QuoteRow) rows.elementAt(rowScan)).prevClose;
								g.setColor(0xffffff);
								g.drawString(printString, currentX + columnWidths[columnOrder[col]] + 4, headerStartY + (rowScan % rowsPerPage + 1) * rowHeight + 1, Graphics.TOP|Graphics.RIGHT);
								break;
							case 4:
								printString = ((QuoteRow) rows.elementAt(rowScan)).changeRatio;
								if (startsWithDigit(printString)) {
									if (Settings.compareVersions(((QuoteRow)rows.elementAt(rowScan)).changeRatio, "0.0") == 1) {
										g.setColor(0xff0000);
									} else if (Settings.compareVersions(((QuoteRow)rows.elementAt(rowScan)).changeRatio, "0.0") != 0) {
										g.setColor(0x00ff00);
									} else {
										g.setColor(0xffffff);
									}
								} else {
									g.setColor(0xffffff);
								}
								g.drawString(printString, currentX + columnWidths[columnOrder[col]] + 4, headerStartY + (rowScan % rowsPerPage + 1) * rowHeight + 1, Graphics.TOP|Graphics.RIGHT);
								break;
							case 5:
								printString = ((QuoteRow) rows.elementAt(rowScan)).changeAmount;
								if (startsWithDigit(printString)) {
									if (Settings.compareVersions(((QuoteRow)rows.elementAt(rowScan)).changeAmount, "0.0") == 1) {
										g.setColor(0xff0000);
									} else if (Settings.compareVersions(((QuoteRow)rows.elementAt(rowScan)).changeAmount, "0.0") != 0) {
										g.setColor(0x00ff00);
									} else {
										g.setColor(0xffffff);
									}
								} else {
									g.setColor(0xffffff);
								}
								g.drawString(printString, currentX + columnWidths[columnOrder[col]] + 4, headerStartY + (rowScan % rowsPerPage + 1) * rowHeight + 1, Graphics.TOP|Graphics.RIGHT);
								break;
							case 6:
								printString = ((QuoteRow) rows.elementAt(rowScan)).volume;
								g.setColor(0xffffff);
								g.drawString(printString, currentX + columnWidths[columnOrder[col]] + 4, headerStartY + (rowScan % rowsPerPage + 1) * rowHeight + 1, Graphics.TOP|Graphics.RIGHT);
								break;
							case 7:
								printString = ((QuoteRow) rows.elementAt(rowScan)).turnover;
								g.setColor(0xffffff);
								g.drawString(printString, currentX + columnWidths[columnOrder[col]] + 4, headerStartY + (rowScan % rowsPerPage + 1) * rowHeight + 1, Graphics.TOP|Graphics.RIGHT);
								break;
							case 8:
								printString = ((QuoteRow) rows.elementAt(rowScan)).turnoverRate;
								if (startsWithDigit(printString)) {
									if (Settings.compareVersions(((QuoteRow)rows.elementAt(rowScan)).turnoverRate, "0.0") == 1) {
										g.setColor(0xff0000);
									} else if (Settings.compareVersions(((QuoteRow)rows.elementAt(rowScan)).turnoverRate, "0.0") != 0) {
										g.setColor(0x00ff00);
									} else {
										g.setColor(0xffffff);
									}
								} else {
									g.setColor(0xffffff);
								}
								g.drawString(printString, currentX + columnWidths[columnOrder[col]] + 4, headerStartY + (rowScan % rowsPerPage + 1) * rowHeight + 1, Graphics.TOP|Graphics.RIGHT);
								break;
							case 9:
								printString = ((QuoteRow) rows.elementAt(rowScan)).highPrice;
								g.setColor(0xffffff);
								g.drawString(printString, currentX + columnWidths[columnOrder[col]] + 4, headerStartY + (rowScan % rowsPerPage + 1) * rowHeight + 1, Graphics.TOP|Graphics.RIGHT);
								break;
							case 10:
								printString = ((QuoteRow) rows.elementAt(rowScan)).lowPrice;
								g.setColor(0xffcc66);
								g.drawString(printString, currentX + columnWidths[columnOrder[col]] + 4, headerStartY + (rowScan % rowsPerPage + 1) * rowHeight + 1, Graphics.TOP|Graphics.RIGHT);
								break;
							default:
								break;
							}
							currentX += columnWidths[columnOrder[col]] + 4;
						}
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
				System.out.println("多股同列绘图错误");
			}

			// 绘制水平滚动条
			g.setColor(0x999999);
			// Track of the horizontal scroll bar, 5 pixels tall, just above the status bar.
			g.fillRect(0, this.getHeight()-MainMenuCanvas.statusPainter.barHeight-5, this.getWidth(), 5);

			int horizontalScrollZoneWidth = 0;
			int horizontalScrollBlockWidth = 0;
			horizontalScrollZoneWidth = this.getWidth();
			// The block width is the canvas width divided by the number of scroll positions.
			// Example: 240 pixels wide, 11 columns and 5 visible give 240 / 7 = 34 pixels per
			// position. With room for every column there is one position.
			horizontalScrollBlockWidth = horizontalScrollZoneWidth/(Math.max(columnOrder.length-visibleColumns, 0)+1);
			g.setColor(0x3366);
			// Block x is scrollOffset times the block width. Example: offset 2 with 34-pixel
			// blocks puts it at x = 68.
			g.fillRect(scrollOffset*horizontalScrollBlockWidth, this.getHeight()-MainMenuCanvas.statusPainter.barHeight-5, horizontalScrollBlockWidth, 5);

			// 绘制垂直滚动条
			// 只有在 最大页数 > 0 的情况下才显示滚动条
			if (maxPage > 0) {
				g.setColor(0x999999);
				g.fillRect(MainMenuCanvas.screenWidth - 4, MainMenuCanvas.headerBarImage.getHeight(), 4, this.getHeight()-MainMenuCanvas.statusPainter.barHeight);

				// 滚动块高度
				int vScrollBlockHeight = (this.getHeight() - MainMenuCanvas.statusPainter.barHeight - MainMenuCanvas.headerBarImage.getHeight()) / (maxPage + 1);

				// 滚动块位置，从头部背景条底部开始
				int vScrollBlockY = MainMenuCanvas.headerBarImage.getHeight() + page * vScrollBlockHeight;

				g.setColor(0x3366);
				g.fillRect(MainMenuCanvas.screenWidth - 4, vScrollBlockY, 4, vScrollBlockHeight);
			}

			// The status painter draws with this Graphics and this canvas height, so both are set
			// before its paint.
			MainMenuCanvas.statusPainter.graphics = g;
			MainMenuCanvas.statusPainter.height = getHeight();
			MainMenuCanvas.statusPainter.paint();
			// deleteMode is set after paint(), so a change takes effect on the next paint.
			if (marketCode.equals("0002")) {
				MainMenuCanvas.statusPainter.deleteMode = true;
			} else {
				MainMenuCanvas.statusPainter.deleteMode = false;
			}

			// Any auto-refresh setting above 0 shows a green dot centred near the bottom edge.
			if (Integer.parseInt(Settings.getSetting("_AUTOREFRESH")) > 0) {
				g.setColor(0x00ff00); // 绿色
				g.fillArc((getWidth() - 8) / 2, getHeight() - MainMenuCanvas.icon13.getHeight() / 2 - 4, 8, 8, 0, 360);
			}

			// The code box is drawn last so it covers the table.
			if (ScreenController.getMidlet().controller.mainCanvas.headerLayout.clearPending) {
				ScreenController.getMidlet().controller.mainCanvas.headerLayout.paint(g);
			}

		}
	}

	/**
	 * Each key does one thing: Up and Down move the selection and page, Left and Right scroll
	 * columns, the soft keys go to the status painter, Fire opens the selected quote, and digits
	 * or hash open the code box. Up, Down and Fire go to the status painter instead when its menu
	 * or tabs are open. Every key handled here ends with a repaint.
	 */
	public final void keyReleased(int key) {

		// While the code box is open, it receives every key and no repaint is requested here.
		if (ScreenController.getMidlet().controller.mainCanvas.headerLayout.clearPending) {
			ScreenController.getMidlet().controller.mainCanvas.headerLayout.keyPressed(key);
			return;
		} else {
			if (key == AppConfig.keyUp) { // 向上键
				if (MainMenuCanvas.statusPainter.menuOpen || MainMenuCanvas.statusPainter.tabsOpen) {
					MainMenuCanvas.statusPainter.handleKey(AppConfig.keyUp);
				} else {
					// At the first row of a page after page 0, Up wraps to the last row of the
					// previous page; on page 0 it stops at row 1.
					if (page > 0) {
						if (selectedRow > 1) {
							selectedRow--;
						} else {
							selectedRow = rowsPerPage;
							page--;
						}
					} else {
						if (page == 0 && selectedRow > 1) {
							selectedRow--;
						}
					}
				}
			} else {
				if (key == AppConfig.keyDown) { // 向下键
					if (MainMenuCanvas.statusPainter.menuOpen || MainMenuCanvas.statusPainter.tabsOpen) {
						MainMenuCanvas.statusPainter.handleKey(AppConfig.keyDown);
					} else {
						// Before the last page, Down wraps from the last row to row 1 of the next
						// page.
						if (page < maxPage) {
							if (selectedRow < rowsPerPage) {
								selectedRow++;
							} else {
								selectedRow = 1;
								page++;
							}
						} else if (page == maxPage) {
							if (rows.size() - page * rowsPerPage > rowsPerPage) {
								if (selectedRow < rowsPerPage) {
									selectedRow++;
								}
							} else if (rows.size() % rowsPerPage == 0) {
								if (selectedRow < rowsPerPage) {
									selectedRow++;
								}
							} else {
								if (selectedRow < rows.size() % rowsPerPage) {
									selectedRow++;
								}
							}
						}
					}
				} else {
					if (key == AppConfig.keyLeft) { // 向左键
						if (scrollOffset > 0) {
							scrollOffset--;
						}
					} else {
						if (key == AppConfig.keyRight) { // 向右键
							// Example: 11 columns with 4 visible let scrollOffset rise to 7.
							if (visibleColumns + scrollOffset < columnOrder.length) {
								scrollOffset++;
							}
						} else {
							// The soft keys go to the status painter whether or not its menu is
							// open.
							if (key == AppConfig.keySoftLeft) { // OK键
								MainMenuCanvas.statusPainter.handleKey(AppConfig.keySoftLeft);
							} else {
								if (key == AppConfig.keySoftRight) { // 右软键
									MainMenuCanvas.statusPainter.handleKey(AppConfig.keySoftRight);
								} else {
									if (key == AppConfig.keyFire) { // 查看
										if (MainMenuCanvas.statusPainter.menuOpen || MainMenuCanvas.statusPainter.tabsOpen) {
											MainMenuCanvas.statusPainter.handleKey(AppConfig.keyFire);
										} else {
											// Both loops look on the current page for the index
											// whose slot i % rowsPerPage equals selectedRow - 1,
											// request "h_quote?SecuCode=" plus that row's code and
											// show the screen returned; the second loop stops at
											// rows.size(), so a slot past the data sends nothing.
											if (rows.size() - page * rowsPerPage >= (page + 1) * rowsPerPage) {
												// 在当前页循环条目，找到光标所在行
												for (int i = page * rowsPerPage; i < (page + 1) * rowsPerPage; i++) {
													if (i % rowsPerPage == selectedRow - 1) {
														// 切换到查看页面
														ScreenController.getMidlet().controller.showScreen(ScreenController.getMidlet().client.handleRequest(new QueryUrl("h_quote?SecuCode=" + ((QuoteRow) rows.elementAt(i)).code)));
														break;
													}
												}
											} else { // 否则一直找到数据末尾
												for (int i = page * rowsPerPage; i < rows.size(); i++) {
													if (i % rowsPerPage == selectedRow - 1) {
														// 切换到查看页面
														ScreenController.getMidlet().controller.showScreen(ScreenController.getMidlet().client.handleRequest(new QueryUrl("h_quote?SecuCode=" + ((QuoteRow) rows.elementAt(i)).code)));
														break;
													}
												}
											}
										}
									} else {
										// Keys 0 to 9 each take the same path below.
										if (key == AppConfig.keyNum0) {
											if (MainMenuCanvas.statusPainter.menuOpen || MainMenuCanvas.statusPainter.tabsOpen) {
											} else {
												// Digit keys go to the code box only when the status
												// menu and its tabs are closed. The code box then
												// takes all following keys.
												ScreenController.getMidlet().controller.mainCanvas.headerLayout.handleKey(key);
												ScreenController.getMidlet().controller.mainCanvas.headerLayout.clearPending = true;
											}
										} else {
											if (key == AppConfig.keyNum1) {
												if (MainMenuCanvas.statusPainter.menuOpen || MainMenuCanvas.statusPainter.tabsOpen) {
												} else {
													ScreenController.getMidlet().controller.mainCanvas.headerLayout.handleKey(key);
													ScreenController.getMidlet().controller.mainCanvas.headerLayout.clearPending = true;
												}
											} else {
												if (key == AppConfig.keyNum2) {
													if (MainMenuCanvas.statusPainter.menuOpen || MainMenuCanvas.statusPainter.tabsOpen) {
													} else {
														ScreenController.getMidlet().controller.mainCanvas.headerLayout.handleKey(key);
														ScreenController.getMidlet().controller.mainCanvas.headerLayout.clearPending = true;
													}
												} else {
													if (key == AppConfig.keyNum3) {
														if (MainMenuCanvas.statusPainter.menuOpen || MainMenuCanvas.statusPainter.tabsOpen) {
														} else {
															ScreenController.getMidlet().controller.mainCanvas.headerLayout.handleKey(key);
															ScreenController.getMidlet().controller.mainCanvas.headerLayout.clearPending = true;
														}
													} else {
														if (key == AppConfig.keyNum4) {
															if (MainMenuCanvas.statusPainter.menuOpen || MainMenuCanvas.statusPainter.tabsOpen) {
															} else {
																ScreenController.getMidlet().controller.mainCanvas.headerLayout.handleKey(key);
																ScreenController.getMidlet().controller.mainCanvas.headerLayout.clearPending = true;
															}
														} else {
															if (key == AppConfig.keyNum5) {
																if (MainMenuCanvas.statusPainter.menuOpen || MainMenuCanvas.statusPainter.tabsOpen) {
																} else {
																	ScreenController.getMidlet().controller.mainCanvas.headerLayout.handleKey(key);
																	ScreenController.getMidlet().controller.mainCanvas.headerLayout.clearPending = true;
																}
															} else {
																if (key == AppConfig.keyNum6) {
																	if (MainMenuCanvas.statusPainter.menuOpen || MainMenuCanvas.statusPainter.tabsOpen) {
																	} else {
																		ScreenController.getMidlet().controller.mainCanvas.headerLayout.handleKey(key);
																		ScreenController.getMidlet().controller.mainCanvas.headerLayout.clearPending = true;
																	}
																} else {
																	if (key == AppConfig.keyNum7) {
																		if (MainMenuCanvas.statusPainter.menuOpen || MainMenuCanvas.statusPainter.tabsOpen) {
																		} else {
																			ScreenController.getMidlet().controller.mainCanvas.headerLayout.handleKey(key);
																			ScreenController.getMidlet().controller.mainCanvas.headerLayout.clearPending = true;
																		}
																	} else {
																		if (key == AppConfig.keyNum8) {
																			if (MainMenuCanvas.statusPainter.menuOpen || MainMenuCanvas.statusPainter.tabsOpen) {
																			} else {
																				ScreenController.getMidlet().controller.mainCanvas.headerLayout.handleKey(key);
																				ScreenController.getMidlet().controller.mainCanvas.headerLayout.clearPending = true;
																			}
																		} else {
																			if (key == AppConfig.keyNum9) {
																				if (MainMenuCanvas.statusPainter.menuOpen || MainMenuCanvas.statusPainter.tabsOpen) {
																				} else {
																					ScreenController.getMidlet().controller.mainCanvas.headerLayout.handleKey(key);
																					ScreenController.getMidlet().controller.mainCanvas.headerLayout.clearPending = true;
																				}
																			} else {
																				// Hash opens the code box without passing it the
																				// key.
																				if (key == AppConfig.keyHash) {

																					if (MainMenuCanvas.statusPainter.menuOpen || MainMenuCanvas.statusPainter.tabsOpen) {
																					} else {
																						ScreenController.getMidlet().controller.mainCanvas.headerLayout.clearPending = true;
																					}
																				}
																			}
																		}
																	}
																}
															}
														}
													}
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}
		// Runs for every key not taken by the code box, including keys that match no branch.
		repaint();
	}

	public final String getSelectedCode() {

		// Absolute index is page * rowsPerPage + selectedRow - 1. Example: page 2, 10 rows per
		// page and selectedRow 3 give row 22.
		return String.valueOf(((QuoteRow)rows.elementAt(page * rowsPerPage + selectedRow - 1)).code);
	}

	/**
	 * Expects '|'-terminated segments: the market code, one segment that is skipped, a
	 * comma-terminated list of column indices, the encoded comma-terminated titles, then one
	 * segment per QuoteRow record.
	 */
	public final void parseData(String s) {

		// Clears old rows first, so a later call replaces the table rather than adding to it.
		rows.removeAllElements();
		try {
			int i = 0;
			if (s.indexOf('|',0) != -1) {
				marketCode = s.substring(0, s.indexOf('|',0));
				i = s.indexOf('|',0);
			}
			if (s.indexOf('|',i+1) != -1) {
				i = s.indexOf('|',i+1);
			}
			// 根据列序列字节流更新列顺序数组
			if (s.indexOf('|',i+1) != -1) {
				String colOrderString = s.substring(i+1, s.indexOf('|',i+1));
				i = s.indexOf('|',i+1);
				int interval = 0;
				int columnCount = 0;
				// Counts the entries, stopping when the comma found is the last character, so the
				// list must end with a comma. Example: "0,1,2," gives 3.
				while ((colOrderString.indexOf(',', interval)) != -1) {
					columnCount++;
					interval = colOrderString.indexOf(',', interval+1);
					if (interval == colOrderString.length() - 1) {
						break;
					}
				}
				columnOrder = new int[columnCount];
				interval = -1;
				for (int count = 0; count < columnCount; count++) {
					// interval starts at -1, so the first number is read from index 0 and each
					// later one starts just after the previous comma.
					columnOrder[count] = Integer.parseInt(colOrderString.substring(interval+1, colOrderString.indexOf(',', interval+1)));
					interval = colOrderString.indexOf(',', interval+1);
				}
			}
			// 根据列名字节流更新列名数组
			if (s.indexOf('|',i+1) != -1) {
				// The title segment goes through CodecUtil.decode before it is read as UTF-8.
				// columnWidths is replaced here with one slot per title, each starting at the
				// title's pixel width. QuoteRow then widens slots 0 to 10, so at least 11 titles
				// must come before the rows.
				String titleString = new String(CodecUtil.decode(s.substring(i+1, s.indexOf('|',i+1))), "UTF-8");
				i = s.indexOf('|',i+1);
				int interval = 0;
				int titleCount = 0;
				while ((titleString.indexOf(',', interval)) != -1) {
					titleCount++;
					interval = titleString.indexOf(',', interval+1);
					if (interval == titleString.length() - 1) {
						break;
					}
				}
				columnTitles = new String[titleCount];
				columnWidths = new int[columnTitles.length];
				interval = -1;
				for (int count = 0; count < titleCount; count++) {
					columnTitles[count] = titleString.substring(interval+1, titleString.indexOf(',', interval+1));
					if (font.stringWidth(columnTitles[count]) > columnWidths[count]) {
						columnWidths[count] = font.stringWidth(columnTitles[count]);
					}
					interval = titleString.indexOf(',', interval+1);
				}
			}

			// i points at the '|' before a record, which runs up to the next '|'. Example:
			// "|R1|R2|" yields R1 and R2 and stops when i reaches the final '|'. With no record
			// after the titles, substring gets -1 and throws, and the catch below reports it with
			// rows empty.
			while ((s.indexOf('|', i)) != -1) {
				String rowString = s.substring(i+1, s.indexOf('|', i+1));
				rows.addElement(new QuoteRow(this, rowString));
				i = s.indexOf('|',i+1);
				if (i == s.length() - 1 || s.indexOf('|',i+1) < 0) {
					break;
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("多股同列解析发生错误");
			System.out.println(e.getMessage());
		}
	}

	/**
	 * Same mapping as the constructor. Example: setting 2 gives 300 ticks, 60 seconds of run.
	 * Clearing refreshDue lets the next countdown set it again.
	 */
	public final void resetRefreshInterval() {
		switch (Integer.parseInt(Settings.getSetting("_AUTOREFRESH"))) {
		default:
			refreshCountdown = parent.refresh * 5;
			break;
		case 1:
			refreshCountdown = 150L;
			break;
		case 2:
			refreshCountdown = 300L;
			break;
		case 3:
			refreshCountdown = 1500L;
			break;
		}
		refreshDue = false;
	}

	/**
	 * stopped is cleared on entry, and the loop ends only when another thread sets it true.
	 * refreshDue becomes true only on the tick where the countdown reaches exactly 0. Counting
	 * continues below zero until resetRefreshInterval reloads it. No ticks are counted while the
	 * auto-refresh setting is 0 or less.
	 */
	public final void run() {
		stopped = false;
		refreshDue = false;
		try {
			while (!stopped) {

				if (Integer.parseInt(Settings.getSetting("_AUTOREFRESH")) > 0) {
					refreshCountdown--;
					if (refreshCountdown == 0) {
						refreshDue = true;
					}
				}
				// 200 ms per tick. An interrupt or a setting parseInt cannot read throws out of
				// the loop into the catch, which ends the thread after printing a message.
				Thread.sleep(200L);
			}
		} catch (Exception exception) {
			System.out.println("CANVAS自动刷新线程出现异常");
		}
	}

	/**
	 * True when the first or the second character is a digit, so a value like "-1.5" counts. A
	 * one-character non-digit or an empty string makes charAt throw; in paint that is caught by
	 * its catch.
	 */
	private static boolean startsWithDigit(String str) {
		char intermediateChar1;

		intermediateChar1 = str.charAt(0);
		if (intermediateChar1 >= '0' && intermediateChar1 <= '9') {
			return true;
		}
		intermediateChar1 = str.charAt(1);
		if (intermediateChar1 >= '0' && intermediateChar1 <= '9') {
			return true;
		}

		return false;
	}

	// 只是为了让QuoteRow可以访问Font对象
	public static Font getFont(SelectableCanvas canvas) {
		return canvas.font;
	}

}
