/*
 * Smooths and scans integer data series. The two accumulate methods compute a weighted running
 * average, where each output blends the newest input with the previous output through the shared
 * FixedDecimal helper. movingAverage and rootMeanSquare keep a running window sum and change it by
 * one entry per step. minIndex and maxIndex pull one candle field into an array and scan it.
 * smooth chooses between the moving average and the weighted running average. The helper is re-set
 * before every scaleBy, so one instance's accumulate calls must not overlap; the static methods
 * share no state.
 */
package unnamed;

/**
 * Computes integer transforms over data series: weighted running averages,
 * moving averages, min/max lookups and root-mean-square values.
 */
public final class SeriesAnalyzer {

    /** Reusable fraction helper for the weighted running averages. */
    public FixedDecimal helper = new FixedDecimal();

    public SeriesAnalyzer() {
        helper.precision = 4;
    }

    // ─── Weighted running averages ────────────────────────────────────

    // output[i] = close[i] * period / (window + 1) + output[i - 1] * (window + 1 - period) / (window + 1)
    public final boolean accumulateRecords(DataSeries series, int[] output, int count, int window, int period) {
        // With count below 1 nothing is written. Otherwise output[0] takes the first close
        // unweighted and seeds the recurrence.
        if (count < 1) return true;
        output[0] = (series.candles[0]).close;
        int weight = 0;
        // Each step sets the helper twice, once for the new close and once for the previous
        // output. With window 9 and period 2, closes 100 then 110 give output 100, then 110*2/10 +
        // 100*8/10 = 102 by the formula above.
        for (int index = 1; index < count; index++) {
            helper.set(period, window + 1);
            output[index] = helper.scaleBy((series.candles[index]).close);
            helper.set(window + 1 - period, window + 1);
            weight = helper.scaleBy(output[index - 1]);
            output[index] += weight;
        }
        return true;
    }

    /**
     * Applies the same recurrence as accumulateRecords to a plain int array. smooth calls it with
     * period 1, which weights the new value 1/(window+1) and the previous output
     * window/(window+1).
     */
    public final boolean accumulateValues(int[] source, int[] output, int count, int window, int period) {
        if (count < 1) return true;
        output[0] = source[0];
        for (int index = 1; index < count; index++) {
            helper.set(period, window + 1);
            output[index] = helper.scaleBy(source[index]);
            helper.set(window + 1 - period, window + 1);
            output[index] += helper.scaleBy(output[index - 1]);
        }
        return true;
    }

    // ─── Moving average ───────────────────────────────────────────────

    public static void movingAverage(int[] source, int[] output, int count, int window) {
        // Until window samples exist, each output averages all samples so far. With source 4, 8, 6
        // and window 2, the outputs are 4, 6, then (8+6)/2 = 7.
        int sum = 0;
        for (int index = 0; index < Math.min(window, count); index++) {
            sum += source[index];
            output[index] = sum / (index + 1);
        }
        // Adds the newest value and drops the one window places back, so each step costs the same
        // whatever the window. If count is at most window, this loop does not run.
        for (int index = window; index < count; index++) {
            sum += source[index] - source[index - window];
            output[index] = sum / window;
        }
    }

    // ─── Utility: percentage ratio ────────────────────────────────────

    public static int percent(int numerator, int denominator, int fallback) {
        if (denominator == 0) {
            if (numerator == 0) {
                return 100;
            }
            return fallback;
        }
        // 100 * numerator overflows int once numerator's magnitude passes about 21.4 million.
        return 100 * numerator / denominator;
    }

    // ─── Utility: min/max index ───────────────────────────────────────

    public static int[] minIndex(Candle[] candles, int startIndex, int count, int field) {
        // A span that runs past the end of the array returns null.
        if (startIndex + count > candles.length) {
            return null;
        }
        int[] result = new int[2];
        int[] values = new int[count];
        int minValue = 0;
        int minIndex = 0;
        // The field codes are 1 open, 2 high, 3 low, 4 volume, 5 close and 6 average truncated to
        // int. Any other code returns null.
        switch (field) {
            case 1: for (int i = 0; i < count; i++) values[i] = candles[i + startIndex].open; break;
            case 2: for (int i = 0; i < count; i++) values[i] = candles[i + startIndex].high; break;
            case 3: for (int i = 0; i < count; i++) values[i] = candles[i + startIndex].low; break;
            case 4: for (int i = 0; i < count; i++) values[i] = candles[i + startIndex].volume; break;
            case 5: for (int i = 0; i < count; i++) values[i] = candles[i + startIndex].close; break;
            case 6: for (int i = 0; i < count; i++) values[i] = (int) candles[i + startIndex].average; break;
            default: return null;
        }
        // With count 0 there is no value to compare, so null is returned.
        if (count < 1) return null;
        minValue = values[0];
        // Strict < keeps the earliest position on ties. The returned index is relative to
        // startIndex: a minimum at candles[7] with startIndex 5 reports 2, as {value, 2}.
        for (int i = 1; i < count; i++) {
            if (values[i] < minValue) {
                minValue = values[i];
                minIndex = i;
            }
        }
        result[0] = minValue;
        result[1] = minIndex;
        return result;
    }

    /**
     * Mirrors minIndex with > in place of <. It returns {maxValue, offset from startIndex} and
     * keeps the first of equal maxima.
     */
    public static int[] maxIndex(Candle[] candles, int startIndex, int count, int field) {
        if (startIndex + count > candles.length) {
            return null;
        }
        int[] result = new int[2];
        int[] values = new int[count];
        int maxValue = 0;
        int maxIndex = 0;
        switch (field) {
            case 1: for (int i = 0; i < count; i++) values[i] = candles[i + startIndex].open; break;
            case 2: for (int i = 0; i < count; i++) values[i] = candles[i + startIndex].high; break;
            case 3: for (int i = 0; i < count; i++) values[i] = candles[i + startIndex].low; break;
            case 4: for (int i = 0; i < count; i++) values[i] = candles[i + startIndex].volume; break;
            case 5: for (int i = 0; i < count; i++) values[i] = candles[i + startIndex].close; break;
            case 6: for (int i = 0; i < count; i++) values[i] = (int) candles[i + startIndex].average; break;
            default: return null;
        }
        if (count < 1) return null;
        maxValue = values[0];
        for (int i = 1; i < count; i++) {
            if (values[i] > maxValue) {
                maxValue = values[i];
                maxIndex = i;
            }
        }
        result[0] = maxValue;
        result[1] = maxIndex;
        return result;
    }

    // ─── Helper: root-mean-square ─────────────────────────────────────

    public final boolean rootMeanSquare(int[] source, int[] output, int count, int window) {
        // Uses the same running-window scheme as movingAverage but sums squares and takes isqrt of
        // their mean. Source 3, 4 with window 2 gives isqrt(9) = 3, then isqrt(25/2 = 12) = 3.
        int sumSquares = 0;
        // A window below 1 becomes 1, making each output the absolute value of its source.
        if (window < 1) {
            window = 1;
        }
        for (int i = 0; i < Math.min(window, count); ++i) {
            // Squares overflow int for values of magnitude above 46340.
            sumSquares += source[i] * source[i];
            output[i] = isqrt(sumSquares / (i + 1));
        }
        for (int i = window; i < count; ++i) {
            sumSquares += source[i] * source[i] - source[i - window] * source[i - window];
            output[i] = isqrt(sumSquares / window);
        }
        return true;
    }

    // Returns the largest value whose square does not exceed n
    private static int isqrt(int n) {
        // Linear search, so its cost grows with the square root of n. A negative n skips the loop
        // and returns -1.
        int i = 0;
        // Counts up until i*i exceeds n, so the floor square root is one below, e.g. n=9 gives 3.
        while (i * i - n <= 0) {
            ++i;
        }
        return i - 1;
    }

    // ─── Helper: dispatch smooth by type ──────────────────────────────

    public final boolean smooth(int[] source, int[] output, int count, int window, int type) {
        // Type 1 selects the plain moving average. Every other type uses accumulateValues with
        // period 1. Both branches return true.
        switch (type) {
            case 1:
                movingAverage(source, output, count, window);
                return true;
            default:
                return accumulateValues(source, output, count, window, 1);
        }
    }
}
