/*
 * Splits one comma-separated quote record into eleven string fields in a fixed order, and at the
 * same time widens the static column width table in SelectableCanvas so that each slot holds the
 * widest pixel width, in the canvas font, seen for that field. The field at position k updates
 * columnWidths[k], so the table must already have at least eleven slots before any row is built.
 * Each field, the last included, must be followed by a comma, or indexOf returns -1 and substring
 * throws out of the constructor.
 */
package unnamed;

import java.io.UnsupportedEncodingException;

public final class QuoteRow {

	public String code;				// 代码
	public String name;				// 名称
	public String latestPrice;		// 最新价
	public String prevClose;		// 昨收
	public String changeRatio;		// 涨跌幅
	public String changeAmount;		// 涨跌额
	public String volume;			// 成交量
	public String turnover;			// 成交额
	public String turnoverRate;		// 换手率
	public String highPrice;		// 最高价
	public String lowPrice;			// 最低价

	/**
	 * The cursor i holds the index of the comma that ends the previous field, so each field is the
	 * text from i+1 up to the next comma. Example: for a record starting "600000,", code is
	 * "600000", i becomes 6 and the name starts at index 7.
	 */
	public QuoteRow(SelectableCanvas canvas, String s) throws UnsupportedEncodingException {

		int i = 0;
		code = s.substring(0, s.indexOf(',', 0));
		// Widths only grow; the table is shared by every row, so one long value widens its column
		// for the whole table.
		if (SelectableCanvas.getFont(canvas).stringWidth(code) > SelectableCanvas.columnWidths[0]) {
			SelectableCanvas.columnWidths[0] = SelectableCanvas.getFont(canvas).stringWidth(code);
		}
		i = s.indexOf(',', 0);
		// Only the name goes through CodecUtil.decode and UTF-8 decoding; the other fields are
		// kept as given.
		name = new String(CodecUtil.decode(s.substring(i+1, s.indexOf(',', i+1))), "UTF-8");
		if (SelectableCanvas.getFont(canvas).stringWidth(name) > SelectableCanvas.columnWidths[1]) {
			SelectableCanvas.columnWidths[1] = SelectableCanvas.getFont(canvas).stringWidth(name);
		}
		i = s.indexOf(',', i+1);
		latestPrice = s.substring(i+1, s.indexOf(',', i+1));
		if (SelectableCanvas.getFont(canvas).stringWidth(latestPrice) > SelectableCanvas.columnWidths[2]) {
			SelectableCanvas.columnWidths[2] = SelectableCanvas.getFont(canvas).stringWidth(latestPrice);
		}
		i = s.indexOf(',', i+1);
		prevClose = s.substring(i+1, s.indexOf(',', i+1));
		if (SelectableCanvas.getFont(canvas).stringWidth(prevClose) > SelectableCanvas.columnWidths[3]) {
			SelectableCanvas.columnWidths[3] = SelectableCanvas.getFont(canvas).stringWidth(prevClose);
		}
		i = s.indexOf(',', i+1);
		changeRatio = s.substring(i+1, s.indexOf(',', i+1));
		if (SelectableCanvas.getFont(canvas).stringWidth(changeRatio) > SelectableCanvas.columnWidths[4]) {
			SelectableCanvas.columnWidths[4] = SelectableCanvas.getFont(canvas).stringWidth(changeRatio);
		}
		i = s.indexOf(',', i+1);
		changeAmount = s.substring(i+1, s.indexOf(',', i+1));
		if (SelectableCanvas.getFont(canvas).stringWidth(changeAmount) > SelectableCanvas.columnWidths[5]) {
			SelectableCanvas.columnWidths[5] = SelectableCanvas.getFont(canvas).stringWidth(changeAmount);
		}
		i = s.indexOf(',', i+1);
		volume = s.substring(i+1, s.indexOf(',', i+1));
		if (SelectableCanvas.getFont(canvas).stringWidth(volume) > SelectableCanvas.columnWidths[6]) {
			SelectableCanvas.columnWidths[6] = SelectableCanvas.getFont(canvas).stringWidth(volume);
		}
		i = s.indexOf(',', i+1);
		turnover = s.substring(i+1, s.indexOf(',', i+1));
		if (SelectableCanvas.getFont(canvas).stringWidth(turnover) > SelectableCanvas.columnWidths[7]) {
			SelectableCanvas.columnWidths[7] = SelectableCanvas.getFont(canvas).stringWidth(turnover);
		}
		i = s.indexOf(',', i+1);
		turnoverRate = s.substring(i+1, s.indexOf(',', i+1));
		if (SelectableCanvas.getFont(canvas).stringWidth(turnoverRate) > SelectableCanvas.columnWidths[8]) {
			SelectableCanvas.columnWidths[8] = SelectableCanvas.getFont(canvas).stringWidth(turnoverRate);
		}
		i = s.indexOf(',', i+1);
		highPrice = s.substring(i+1, s.indexOf(',', i+1));
		if (SelectableCanvas.getFont(canvas).stringWidth(highPrice) > SelectableCanvas.columnWidths[9]) {
			SelectableCanvas.columnWidths[9] = SelectableCanvas.getFont(canvas).stringWidth(highPrice);
		}
		i = s.indexOf(',', i+1);
		// Text after the comma that ends lowPrice is ignored.
		lowPrice = s.substring(i+1, s.indexOf(',', i+1));
		if (SelectableCanvas.getFont(canvas).stringWidth(lowPrice) > SelectableCanvas.columnWidths[10]) {
			SelectableCanvas.columnWidths[10] = SelectableCanvas.getFont(canvas).stringWidth(lowPrice);
		}
	}

}
