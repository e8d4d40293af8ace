/*
 * Computes a stop-and-reverse series over a DataSeries' candles and draws it as coloured circles
 * over open-high-low-close bars, with a three-line price axis. load must run before draw: it fills
 * values and colors, sets splitIndex and dataCount, and derives axisValues from the levels and the
 * candle range. All three drawing passes use axisValues to map prices to pixels. Each pass
 * recomputes scrollOffset the same way, so only the newest slots that fit the screen width are
 * shown and the circles, bars and labels stay aligned.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class IndicatorChart {

    /**
     * One level per candle, zero before splitIndex; parallel to colors.
     */
    private int[] values;
    /**
     * RGB colour per entry of values: white before the first level, red when the flag in load is 1
     * after that slot's step, green when it is 0.
     */
    private int[] colors;
    /**
     * Number of candles used to seed the first level and to find a new level on each reversal;
     * load raises it to at least 2.
     */
    public int period;
    private DataSeries series;

    /**
     * Index of the first real level, period - 1; the value range in load starts here so the
     * leading zeros do not pull the minimum down.
     */
    public int splitIndex;

    /**
     * Bottom, middle and top prices of the axis, filled by load and shared by every drawing pass.
     */
    private int[] axisValues;
    private SeriesAnalyzer calculator;
    public int dataCount;
    /**
     * Number of leading slots skipped so that the last ones fit on screen; each drawing pass sets
     * it.
     */
    public int scrollOffset;

    public IndicatorChart() {
        scrollOffset = 0;
        calculator = new SeriesAnalyzer();
        values = new int[0];
        colors = new int[0];
        period = 5;
        splitIndex = 0;
        dataCount = 0;
        axisValues = new int[3];
    }

    //-------------------------------------------------------------------------

    /*
     * Stop-and-reverse series: the acceleration grows by 20/1000 on each new
     * extreme, up to 200/1000, and the trend flips when the close crosses it.
     */
    public final boolean load(DataSeries data, int count) {

        // Kept for drawRanges, which draws this series' candles after load returns.
        this.series = data;

        dataCount = data.candles.length;

        int length = data.candles.length;
        // More than the candles held is clamped, as the other indicators do.
        if (count > length) {
            count = length;
        }
        this.values = new int[count];
        this.colors = new int[count];

        // With a period of 1 there would be no earlier candles to seed from, so 2 is the smallest
        // value used.
        if (this.period < 2) {
            this.period = 2;
        }

        // With too few candles to seed the first level, values and colors stay all zero and
        // axisValues keeps whatever it held before.
        if (length < this.period) {
            return false;
        }

        // The flag is 1 unless the first close is above the close at period - 1; for example,
        // closes of 100 and then 105 give 1, and the seed then comes from minIndex rather than
        // maxIndex.
        int uptrend = data.candles[0].close > data.candles[Math.min(length - 1, this.period - 1)].close ? 0 : 1;

        int stop;
        if (uptrend != 0) {
            stop = SeriesAnalyzer.minIndex(data.candles, 0, this.period, 3)[0];
            SeriesAnalyzer.minIndex(data.candles, 0, this.period, 3);
        } else {
            stop = SeriesAnalyzer.maxIndex(data.candles, 0, this.period, 2)[0];
            SeriesAnalyzer.maxIndex(data.candles, 0, this.period, 2);
        }

        splitIndex = this.period - 1;

        // Slots before the seed have no level, so they hold zero and are marked white.
        for (int index = 0; index < this.period - 1; index++) {
            this.values[index] = 0;
            this.colors[index] = 16777215;
        }

        this.values[this.period - 1] = stop;
        if (uptrend != 0) {
            this.colors[this.period - 1] = 16711680;
        } else {
            this.colors[this.period - 1] = 65280;
        }

        // Acceleration is kept in thousandths, so 20 means 0.02 and integer arithmetic is enough.
        int acceleration = 20;
        for (int index = this.period; index < length; index++) {
            int next;
            if (uptrend != 0) {
                if (data.candles[index].high > data.candles[index - 1].high && acceleration < 200) {
                    acceleration += 20;
                }
                // The level moves toward the previous high by acceleration/1000 of the gap: stop
                // 1000, previous high 1100 and acceleration 40 give 1000 + 100*40/1000 = 1004.
                // Integer division drops fractions, so at that rate a gap under 25 moves nothing.
                next = stop - (stop - data.candles[index - 1].high) * acceleration / 1000;
                this.colors[index] = 16711680;
                // A close at or under the level reverses the trend: maxIndex reseeds the level
                // starting period candles back, acceleration restarts at 20 and this slot turns
                // green.
                if (next >= data.candles[index].close) {
                    next = SeriesAnalyzer.maxIndex(data.candles, index - this.period, this.period, 2)[0];
                    acceleration = 20;
                    uptrend = uptrend == 0 ? 1 : 0;
                    this.colors[index] = 65280;
                }
            } else {
                if (data.candles[index].low < data.candles[index - 1].low && acceleration < 200) {
                    acceleration += 20;
                }
                next = stop - (stop - data.candles[index - 1].low) * acceleration / 1000;
                this.colors[index] = 65280;
                // Mirror case: a close at or above the level flips back, reseeding with minIndex
                // and turning the slot red.
                if (next <= data.candles[index].close) {
                    next = SeriesAnalyzer.minIndex(data.candles, index - this.period, this.period, 3)[0];
                    acceleration = 20;
                    uptrend = uptrend == 0 ? 1 : 0;
                    this.colors[index] = 16711680;
                }
            }
            this.values[index] = next;
            // Each level is built from the one before it, so the slots must be filled in index
            // order.
            stop = next;
        }

        int start = this.splitIndex;
        // max starts at 0 and min at the first real level; the candle pass below widens both, so
        // bars and circles share one scale.
        int max = 0;
        int min = this.values[start];
        for (int index = start; index < count; index++) {
            if (max < this.values[index]) {
                max = this.values[index];
            }
            if (min > this.values[index]) {
                min = this.values[index];
            }
        }

        for (int index = 0; index < count; index++) {
            if (data.candles[index].high > max) {
                max = data.candles[index].high;
            }
            if (data.candles[index].low < min) {
                min = data.candles[index].low;
            }
        }

        // A flat series is widened, so the marks stay apart and the scale never divides by zero.
        if (max - min < 2) {
            max++;
            min--;
        }

        // Three evenly spaced marks from half the range: min 100 and max 205 give a step of 52 and
        // marks 100, 152 and 204, so after integer division the top mark can sit just under max.
        for (int index = 0; index < 3; index++) {
            this.axisValues[index] = min + (max - min) / 2 * index;
        }

        return true;
    }

    //-------------------------------------------------------------------------

    public final void draw(Graphics g, int x, int y, int width, int height, int labelX) {

        // Half a slot of margin above and below keeps the circles, which reach size/2 past their
        // centre, inside the area.
        int top = y + DataSeries.spacing / 2;
        int plotHeight = height - DataSeries.spacing;

        // Circles are drawn first, then bars, then axis lines and labels, so each later pass
        // paints over the earlier ones.
        this.drawValues(g, x, top, plotHeight);
        this.drawRanges(g, x, top, plotHeight);
        this.drawAxis(g, x, top, width, plotHeight, labelX);
    }

    //-------------------------------------------------------------------------

    private void drawValues(Graphics g, int x, int y, int height) {

        int size = DataSeries.spacing;
        // Each slot is spacing*2 pixels wide; with a 240-pixel screen and spacing 4 there are 30
        // slots, so 50 values give an offset of 20 and slots 20 to 49 are drawn.
        if (this.values.length > MainMenuCanvas.screenWidth / (DataSeries.spacing * 2)) {
            this.scrollOffset = this.values.length - MainMenuCanvas.screenWidth / (DataSeries.spacing * 2);
        }

        for (int index = 0; index < this.dataCount - this.scrollOffset; index++) {
            if (index < this.dataCount) {
                g.setColor(this.colors[index + this.scrollOffset]);
                // Maps a value linearly onto the height with axisValues[0] at the bottom and
                // axisValues[2] at the top.
                g.drawArc(x + size * 2 * index,
                        y + height - height * (this.values[index + this.scrollOffset] - this.axisValues[0])
                                / (this.axisValues[2] - this.axisValues[0]) - size / 2,
                        size, size, 0, 360);
            }
        }
    }

    //-------------------------------------------------------------------------

    private void drawAxis(Graphics g, int x, int y, int width, int height, int labelX) {

        // The lines at top, middle and bottom lie half the height apart and match axisValues[2],
        // [1] and [0] from the top down, so the label index runs backwards.
        int step = height / 2;
        if (this.values.length > MainMenuCanvas.screenWidth / (DataSeries.spacing * 2)) {
            this.scrollOffset = this.values.length - MainMenuCanvas.screenWidth / (DataSeries.spacing * 2);
        }

        for (int index = 0; index < 3; index++) {
            g.setColor(8404992);
            g.drawLine(x, y + index * step, x + width, y + index * step);
            g.setColor(16777215);
            // Each label moves left by three pixels for every skipped slot.
            g.drawString(Settings.formatVersion(this.axisValues[3 - index - 1] / 10, 2),
                    labelX - this.scrollOffset * 3, y + step * index - g.getFont().getHeight() / 2, 0);
        }
    }

    //-------------------------------------------------------------------------

    private void drawRanges(Graphics g, int x, int y, int height) {

        // Candles come from the series kept by load and are offset by the same scrollOffset as the
        // circles, so each bar lines up with its level.
        Candle[] candles = this.series.candles;
        int count = this.dataCount;
        if (count > 1) {
            int size = DataSeries.spacing;
            if (this.values.length > MainMenuCanvas.screenWidth / (DataSeries.spacing * 2)) {
                this.scrollOffset = this.values.length - MainMenuCanvas.screenWidth / (DataSeries.spacing * 2);
            }

            // Drawing stops at the first candle with a zero open, high or low; the return below
            // does the same for a zero close.
            for (int index = 0; index < count - this.scrollOffset && candles[index + this.scrollOffset].open != 0
                    && candles[index + this.scrollOffset].high != 0
                    && candles[index + this.scrollOffset].low != 0; index++) {
                if (candles[index + this.scrollOffset].close == 0) {
                    return;
                }

                // Candles that rise or stay flat are red, and falling ones are cyan.
                if (candles[index + this.scrollOffset].open <= candles[index + this.scrollOffset].close) {
                    g.setColor(16711680);
                } else {
                    g.setColor(65535);
                }

                // high-low bar
                int center = x + size * 2 * index + size / 2;
                // With height 100 and marks from 100 to 204, a high of 152 lands at y + 100 -
                // 100*52/104 = y + 50.
                g.drawLine(center,
                        y + height - height * (candles[index + this.scrollOffset].high - this.axisValues[0])
                                / (this.axisValues[2] - this.axisValues[0]),
                        center,
                        y + height - height * (candles[index + this.scrollOffset].low - this.axisValues[0])
                                / (this.axisValues[2] - this.axisValues[0]));

                // open tick on the left
                int left = x + size * 2 * index;
                int openY = y + height - height * (candles[index + this.scrollOffset].open - this.axisValues[0])
                        / (this.axisValues[2] - this.axisValues[0]);
                g.drawLine(left, openY, left + size / 2, openY);

                // close tick on the right
                int right = x + size * 2 * index + size / 2;
                int closeY = y + height - height * (candles[index + this.scrollOffset].close - this.axisValues[0])
                        / (this.axisValues[2] - this.axisValues[0]);
                g.drawLine(right, closeY, right + size / 2, closeY);
            }
        }
    }

}
