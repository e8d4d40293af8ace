/*
 * Computes the directional movement family from a DataSeries. For each candle it takes a true
 * range and up and down moves, averages them over 14 candles with SeriesAnalyzer.movingAverage,
 * and turns the averaged moves into plus and minus indices as percentages of the averaged range.
 * DX comes from the spread between the two indices, then ADX and a signal line are averaged from
 * it with period 6. compute runs these steps in order, since each one reads arrays the previous
 * step filled, and at the end calcBounds sets bounds for scaling the last 60 values of the four
 * public lines.
 */
package unnamed;

public final class IndicatorStats {

    public SeriesAnalyzer helper = new SeriesAnalyzer();
    /**
     * Each array starts with 120 entries and compute replaces it with a count-sized one, so
     * readers should go by its length after compute.
     */
    private int[] trueRange = new int[120];
    private int[] averageRange = new int[120];
    private int[] plusMove = new int[120];
    private int[] smoothedPlus = new int[120];
    private int[] minusMove = new int[120];
    private int[] smoothedMinus = new int[120];
    public int[] plusIndex = new int[120];
    public int[] minusIndex = new int[120];
    private int[] dx = new int[120];
    public int[] adxSignal = new int[120];
    public int[] adx = new int[120];
    /**
     * bounds[0] holds the upper scale limit and bounds[1] the lower one.
     */
    public int[] bounds = new int[2];

    public IndicatorStats() {
        trueRange = new int[120];
        averageRange = new int[120];
        plusMove = new int[120];
        smoothedPlus = new int[120];
        minusMove = new int[120];
        smoothedMinus = new int[120];
        plusIndex = new int[120];
        minusIndex = new int[120];
        dx = new int[120];
        adxSignal = new int[120];
        adx = new int[120];
        bounds = new int[2];
    }

    public final void compute(DataSeries data, int count) {
        // A zero or negative count leaves all arrays from the previous call untouched.
        if (count < 1) {
            return;
        }

        if (data.candles.length < count) {
            count = data.candles.length;
        }

        // Fresh zeroed arrays on each call mean no result from a longer earlier series is left
        // behind; the helpers size their work arrays from these lengths.
        trueRange = new int[count];
        averageRange = new int[count];
        plusMove = new int[count];
        smoothedPlus = new int[count];
        minusMove = new int[count];
        smoothedMinus = new int[count];
        plusIndex = new int[count];
        minusIndex = new int[count];
        dx = new int[count];
        adxSignal = new int[count];
        adx = new int[count];

        // Any exception in a step ends compute quietly, leaving the later arrays at zero and
        // bounds unchanged.
        try {
            computeTrueRange(data, count);
            computeDirectionalMoves(data, count);
            SeriesAnalyzer.movingAverage(trueRange, averageRange, count, 14);
            SeriesAnalyzer.movingAverage(plusMove, smoothedPlus, count, 14);
            SeriesAnalyzer.movingAverage(minusMove, smoothedMinus, count, 14);

            for (int index = 0; index < count; index++) {
                // When there is no range at all, both indices are set to 100 instead of dividing
                // by zero.
                if (averageRange[index] == 0) {
                    plusIndex[index] = minusIndex[index] = 100;
                } else {
                    // For example, a smoothed up move of 30 over an average range of 120 gives 25.
                    plusIndex[index] = 100 * smoothedPlus[index] / averageRange[index];
                    minusIndex[index] = 100 * smoothedMinus[index] / averageRange[index];
                }
                dx[index] = SeriesAnalyzer.percent(Math.abs(minusIndex[index] - plusIndex[index]),
                        Math.abs(plusIndex[index] + minusIndex[index]), 100);
            }

            // ADX is DX averaged over 6 candles, and the signal is ADX averaged over 6 again, so
            // it lags ADX.
            SeriesAnalyzer.movingAverage(dx, adx, count, 6);
            SeriesAnalyzer.movingAverage(adx, adxSignal, count, 6);
            // The returned array is the bounds field itself; compute reads only the field.
            calcBounds(60);
            return;
        } catch (Exception e) {
            return;
        }
    }

    //-------------------------------------------------------------------------

    // largest of high-low, high-previous close and low-previous close
    private void computeTrueRange(DataSeries data, int count) {
        int[] ranges = new int[trueRange.length];
        // The first candle has no previous close, so only its own span counts.
        ranges[0] = data.candles[0].high - data.candles[0].low;

        for (int index = 1; index < count; index++) {
            int span = Math.abs(data.candles[index].high - data.candles[index].low);
            int upGap = Math.abs(data.candles[index].high - data.candles[index - 1].close);
            int downGap = Math.abs(data.candles[index].low - data.candles[index - 1].close);
            // Example: high 110, low 100 and previous close 120 give 10, 10 and 20, so the true
            // range is 20.
            ranges[index] = Math.max(Math.max(span, upGap), downGap);
        }

        trueRange = ranges;
    }

    //-------------------------------------------------------------------------

    private void computeDirectionalMoves(DataSeries data, int count) {
        int[] plus = new int[plusMove.length];
        int[] minus = new int[minusMove.length];
        minus[0] = 0;
        plus[0] = 0;

        for (int index = 1; index < count; index++) {
            minus[index] = 0;
            plus[index] = 0;

            int up = data.candles[index].high - data.candles[index - 1].high;
            int down = data.candles[index - 1].low - data.candles[index].low;

            // Only the larger of the two moves counts, and only when it is positive: up 8 and down
            // 3 give plus 8 and minus 0, while equal moves of 5 give 0 for both.
            if (up > 0 && up > down) {
                plus[index] = up;
            } else {
                plus[index] = 0;
            }

            if (down > 0 && down > up) {
                minus[index] = down;
            } else {
                minus[index] = 0;
            }
        }

        plusMove = plus;
        minusMove = minus;
    }

    //-------------------------------------------------------------------------

    // maximum + 5 and minimum - 5 over the last values of all four lines
    private int[] calcBounds(int window) {
        if (plusIndex != null && minusIndex != null && adx != null && adxSignal != null) {
            int length = plusIndex.length;
            // Start of the window: 100 values with a window of 60 start at 40, and fewer than 60
            // values start at 0.
            int index = length - window > 0 ? length - window : 0;

            // Each extreme is seeded from the window's first value, so no sentinel number is
            // needed.
            int plusMax = plusIndex[index];
            int plusMin = plusIndex[index];
            int minusMax = minusIndex[index];
            int minusMin = minusIndex[index];
            int adxMax = adx[index];
            int adxMin = adx[index];
            int signalMax = adxSignal[index];
            int signalMin = adxSignal[index];

            for (; index < length; index++) {
                if (plusMax <= plusIndex[index]) {
                    plusMax = plusIndex[index];
                }
                if (plusMin >= plusIndex[index]) {
                    plusMin = plusIndex[index];
                }
                if (minusMax <= minusIndex[index]) {
                    minusMax = minusIndex[index];
                }
                if (minusMin >= minusIndex[index]) {
                    minusMin = minusIndex[index];
                }
                if (adxMax <= adx[index]) {
                    adxMax = adx[index];
                }
                if (adxMin >= adx[index]) {
                    adxMin = adx[index];
                }
                if (signalMax <= adxSignal[index]) {
                    signalMax = adxSignal[index];
                }
                if (signalMin >= adxSignal[index]) {
                    signalMin = adxSignal[index];
                }
            }

            // Five points of margin on each side keep the highest and lowest lines off the edges:
            // a maximum of 62 and a minimum of 8 give bounds of 67 and 3.
            bounds[0] = Math.max(plusMax, Math.max(minusMax, Math.max(adxMax, signalMax))) + 5;
            bounds[1] = Math.min(plusMin, Math.min(minusMin, Math.min(adxMin, signalMin))) - 5;
            return bounds;
        }
        return null;
    }
}
