package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Renders a trend chart from percentage-based price data.
 */
public final class TrendChart {

    public int scrollOffset = 0;
    private static final int bufferSize = DataSeries.maxPoints;
    private SeriesAnalyzer analyzer = new SeriesAnalyzer();
    private int[] values = new int[bufferSize];
    private int startIndex = 5;
    public int lastIndex = 0;
    private int[] range = new int[2];        // [min, max] of percentage values
    private DataSeries series;

    /**
     * Computes percentage-based trend values from OHLCV data.
     * Each point = close price as percentage change from the close startIndex records earlier.
     */
    public final boolean computeValues(DataSeries series, int recordCount) {
        // At least startIndex+1 records are needed, because each point compares against the close
        // startIndex records earlier.
        if (recordCount - startIndex <= 0) {
            return false;
        }
        this.series = series;
        int max = 0;
        int min = 0;

        values = new int[recordCount - startIndex];
        for (int i = startIndex; i < recordCount; i++) {
            // percent gives 100 for an unchanged close, so subtracting 100 leaves the signed
            // change; e.g. 110 against 100 gives 10. A zero earlier close falls back to 100, which
            // reads as 0 change.
            values[i - startIndex] = SeriesAnalyzer.percent(
                (series.candles[i]).close,
                (series.candles[i - startIndex]).close, 100) - 100;

            // The first point seeds both extremes so that negative-only and positive-only series
            // get a correct range.
            if (i == startIndex) {
                max = values[i - startIndex];
                min = values[i - startIndex];
            } else {
                if (max < values[i - startIndex]) {
                    max = values[i - startIndex];
                }
                if (min > values[i - startIndex]) {
                    min = values[i - startIndex];
                }
            }
        }
        // A flat series gets one either side, so its line sits mid-pane and the scale never
        // divides by zero.
        if (max == min) {
            max++;
            min--;
        }
        range[0] = min;
        range[1] = max;
        return true;
    }

    /**
     * Renders the chart area.
     * @param g Graphics context
     * @param x left edge of chart area
     * @param y top edge of chart area
     * @param width width of the border lines
     * @param height height of chart area
     * @param labelX x coordinate of the midpoint label
     */
    public final void draw(Graphics g, int x, int y, int width, int height, int labelX) {
        drawCurve(g, x, y, height);
        drawMidLabel(g, x, y, width, height, labelX);
    }

    private void drawMidLabel(Graphics g, int x, int y, int w, int h, int labelX) {
        int midLines = 1;

        // Top and bottom border lines
        for (int i = 0; i < midLines + 1; i++) {
            g.setColor(8404992);
            g.drawLine(x, y + i * (h / midLines), x + w, y + i * (h / midLines));
            g.setColor(16777215);
            // range[1] is read on the first pass and range[0] on the second, matching the top and
            // bottom lines.
            String.valueOf(range[2 - i - 1]);
            g.getFont().getHeight();
        }

        // Midpoint label
        int midValue = (range[0] + range[1]) / 2;
        String midLabel = midValue + "";
        g.drawString(midLabel, labelX, y + 1 + h / 2 - g.getFont().getHeight() / 2, 0);
    }

    private void drawCurve(Graphics g, int x, int y, int h) {
        int pointSpacing = DataSeries.spacing;
        g.setColor(16776960);

        // Auto-scroll to latest data when it no longer fits the width
        if (values.length > series.width / (DataSeries.spacing * 2)) {
            scrollOffset = values.length - series.width / (DataSeries.spacing * 2);
        }

        for (int i = 0; i < values.length - scrollOffset; i++) {
            if (i < values.length - scrollOffset - 1) {
                int x1 = x + pointSpacing * 2 * i;
                // Values are scaled so range[0] sits at the bottom and range[1] at the top.
                int y1 = y + h - h * (values[i + scrollOffset] - range[0]) / (range[1] - range[0]);
                int x2 = x1 + pointSpacing * 2;
                int y2 = y + h - h * (values[i + scrollOffset + 1] - range[0]) / (range[1] - range[0]);
                g.drawLine(x1, y1, x2, y2);
            }
        }
    }
}
