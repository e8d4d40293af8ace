package unnamed;

/** Computes the K, D and J lines of a stochastic oscillator over a price series. */
public final class TrendSmoother
{
    // 0: K, 1: D, 2: J
    private int[][]      history        = new int[3][120];

    // [0]is max [1] is min
    public int[]         bounds         = new int[2];

    // scales the raw stochastic value to a percentage
    private FixedDecimal scaler;

    public TrendSmoother()
    {
        scaler = new FixedDecimal();
        scaler.precision = 4;
    }

    /**
     * Computes the K, D and J lines for the first points of
     * the series over a 9 point window, then updates bounds.
     * 
     * @param curves Points to compute the lines from
     * @param pointsMax How many points to use
     */
    public final void smooth(DataSeries curves, int pointsMax)
    {
        int close;
        int high;
        int low;
        if (pointsMax < 1)
        {
            return;
        }
        // Clamped to the series length, so a short series is processed in full.
        if (curves.candles.length < pointsMax)
        {
            pointsMax = curves.candles.length;
        }
        int[] raw = new int[pointsMax];
        // The arrays are replaced with length pointsMax. The getters return these new arrays, so
        // earlier results are not altered by later calls.
        history = new int[3][pointsMax];

        history[0][0] = 50;
        history[1][0] = 50;
        history[2][0] = 50;
        raw[0] = 50;
        for (int i1 = 1; i1 < pointsMax; i1++)
        {
            close = curves.candles[i1].close;
            high = maxOver(curves, i1, 9);
            low = minOver(curves, i1, 9);
            if (high == low)
            {
                raw[i1] = 50;
            }
            else
            {
                scaler.set(close - low, high - low);
                raw[i1] = scaler.scaleBy(100);
            }
            // The D line smooths the K line, and J is 3K - 2D, all in integer division.
            // Example: a raw value of 80 with previous K and D both 50 gives K = (80+100)/3 =
            // 60, D = (60+100)/3 = 53 and J = 180 - 106 = 74.
            history[0][i1] = (raw[i1] + 2 * history[0][i1 - 1]) / 3;
            history[1][i1] = (history[0][i1] + 2 * history[1][i1 - 1]) / 3;
            history[2][i1] = 3 * history[0][i1] - 2 * history[1][i1];
        }
        // bounds is rewritten on every call that passes the pointsMax check.
        computeBounds(pointsMax);
    }

    // Highest high over the points before firstPoint
    private static int maxOver(DataSeries curves, int firstPoint, int dist)
    {
        // The window is indices [max(0, firstPoint - dist), firstPoint), which excludes firstPoint
        // itself. Example: firstPoint 3 and dist 9 scan indices 0 to 2. Starting from the window's
        // first point keeps the result defined for firstPoint >= 1.
        int i = 0;
        int noDayStart = firstPoint - dist < i ? i : firstPoint - dist;
        int max = curves.candles[noDayStart].high;
        for (i = noDayStart; i < firstPoint; i++)
        {
            if (max <= curves.candles[i].high)
            {
                max = curves.candles[i].high;
            }
        }
        return max;
    }

    // Lowest low over the points before firstDay
    private static int minOver(DataSeries curves, int firstDay, int dist)
    {
        // The window rule matches maxOver: [max(0, firstDay - dist), firstDay).
        int i = 0;
        int noDayStart = firstDay - dist < i ? i : firstDay - dist;
        int min = curves.candles[noDayStart].low;
        for (i = noDayStart; i < firstDay; i++)
        {
            if (min >= curves.candles[i].low)
            {
                min = curves.candles[i].low;
            }
        }
        return min;
    }

    /** Get the K line */
    public final int[] getSmoothed() { return history[0]; }

    /** Get the D line */
    public final int[] getTrend() { return history[1]; }

    /** Get the J line */
    public final int[] getForecast() { return history[2]; }

    /** Compute the maximum and minimum of all three lines over the last points, with a margin of 5 */
    private int[] computeBounds(int pointsMax)
    {
        int j = 0;
        int k = 0;
        int i1 = 0;
        int j1 = 0;
        int k2 = 0;
        int l2 = 0;
        if (history[0] == null || history[1] == null || history[2] == null)
        {
            return null;
        }
        int l1 = 0;
        int i2 = history[0].length;
        int j2;
        // After smooth, history length equals pointsMax, so the start stays 0 and every point is
        // scanned.
        if ((j2 = i2 - pointsMax) > 0)
        {
            l1 = j2;
        }
        j = history[0][l1];
        k = history[0][l1];
        i1 = history[1][l1];
        j1 = history[1][l1];
        k2 = history[2][l1];
        l2 = history[2][l1];
        for (; l1 < i2; l1++)
        {
            if (j <= history[0][l1])
            {
                j = history[0][l1];
            }
            if (k >= history[0][l1])
            {
                k = history[0][l1];
            }
            if (i1 <= history[1][l1])
            {
                i1 = history[1][l1];
            }
            if (j1 >= history[1][l1])
            {
                j1 = history[1][l1];
            }
            if (k2 <= history[2][l1])
            {
                k2 = history[2][l1];
            }
            if (l2 >= history[2][l1])
            {
                l2 = history[2][l1];
            }
        }
        // Example: line maxima 90, 70 and 110 with minima 10, 20 and -15 give bounds of 115 and
        // -20.
        bounds[0] = Math.max(j, Math.max(i1, k2)) + 5;
        bounds[1] = Math.min(k, Math.min(j1, l2)) - 5;
        return bounds;
    }
}
