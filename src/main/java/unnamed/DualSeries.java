/*
 * Builds a two-line oscillator from a series and the gap between the two lines. The filter fills
 * row 0 and row 1 with its results for windows 12 and 26, row 0 becomes their difference, and a
 * window-9 pass over that difference overwrites row 1; differences then holds row 0 minus row 1.
 * loadSeries sizes every array to the count it uses and records one shared maximum and minimum in
 * extremes. computeFromArray writes into whatever arrays are already held (241 long after
 * construction) and leaves extremes alone.
 */
package unnamed;

public final class DualSeries {
   public SeriesAnalyzer filter;
   /**
    * Row 0 ends as the difference line and row 1 as its smoothed line; getPrimary and getSecondary
    * hand these arrays out directly.
    */
   private int x_CurveData[][];
   public int[] differences;
   public int[] extremes;

   /**
    * 构造方法
    */
   public DualSeries() {
      filter = new SeriesAnalyzer();
      x_CurveData = new int[2][241]; // 计算所需的两条均线数据,依次为DIF,DEA
      differences = new int[241]; // 最终结果(DIF-DEA)
      extremes = new int[2]; // 极值信息
   }

   /**
    * Returns false for a count below 1 without touching any state; otherwise num is capped at the
    * candle count, so num 300 with 120 candles uses 120.
    */
   public final boolean loadSeries(DataSeries dataseries, int num) {
      System.out.println(num);
      if (num < 1) {
         return false;
      }
      if (dataseries.candles.length < num) {
         num = dataseries.candles.length; // 数据不足时使用实际数目
      }
      // Fresh arrays of exactly num entries let computeExtremes start its scan at index 0, but any
      // array obtained earlier from getPrimary or getSecondary no longer reflects later results.
      x_CurveData = new int[2][num];
      differences = new int[num];
      filter.accumulateRecords(dataseries, x_CurveData[0], num, 12, 2); // 短期EMA(12)
      filter.accumulateRecords(dataseries, x_CurveData[1], num, 26, 2); // 长期EMA(26)
      // Row 1 still holds the window-26 result at this point; the subtraction must run before the
      // next call overwrites it.
      for (int i = 0; i < num; i++)
         x_CurveData[0][i] -= x_CurveData[1][i]; // MACD之EMA(9)前的數值
      // Reads the difference in row 0 and writes row 1, replacing the window-26 values.
      filter.accumulateValues(x_CurveData[0], x_CurveData[1], num, 9, 2);
      for (int j = 0; j < num; j++)
         differences[j] = x_CurveData[0][j] - x_CurveData[1][j];
      computeExtremes(num); // 計算数据极值
      return true;
   }

   /**
    * Neither reallocates nor computes extremes, so num must not exceed the length of closes or of
    * the held arrays.
    */
   public final boolean computeFromArray(int[] closes, int num) {
      filter.accumulateValues(closes, x_CurveData[0], num, 12, 2); // 短期EMA(12)
      filter.accumulateValues(closes, x_CurveData[1], num, 26, 2); // 长期EMA(26)
      for (int i = 0; i < num; i++)
         x_CurveData[0][i] -= x_CurveData[1][i]; // MACD之EMA(9)前的數值
      filter.accumulateValues(x_CurveData[0], x_CurveData[1], num, 9, 2);
      for (int j = 0; j < num; j++)
         differences[j] = x_CurveData[0][j] - x_CurveData[1][j];
      return true;
   }

   public final int[] getPrimary() {
      return x_CurveData[0]; // DIF数据
   }

   public final int[] getSecondary() {
      return x_CurveData[1]; // 均线数据
   }

   // 用于確定極值.得到极值数据结果
   private int[] computeExtremes(int countMax) {
      if (differences == null || x_CurveData[0] == null || x_CurveData[1] == null)
         return null;
      int i = differences.length;
      // With length 241 and countMax 100 the scan starts at 141; a countMax at or above the length
      // starts at 0.
      int j = i - countMax > 0 ? i - countMax : 0; // 起始位置不小于0
      int k = differences[j];
      int l = differences[j];

      int i1 = x_CurveData[0][j];
      int j1 = x_CurveData[0][j];

      int k1 = x_CurveData[1][j];
      int l1 = x_CurveData[1][j];

      // 在可用范围內取得数据中的极值
      for (; j < i; j++) {
         if (k <= differences[j])
            k = differences[j];
         if (l >= differences[j])
            l = differences[j];

         if (i1 <= x_CurveData[0][j])
            i1 = x_CurveData[0][j];
         if (j1 >= x_CurveData[0][j])
            j1 = x_CurveData[0][j];

         if (k1 <= x_CurveData[1][j])
            k1 = x_CurveData[1][j];
         if (l1 >= x_CurveData[1][j])
            l1 = x_CurveData[1][j];
      }

      // One range covers all three series, so a shared scale fits every line.
      extremes[0] = Math.max(k, Math.max(i1, k1)); // 三组数据中的最大值
      extremes[1] = Math.min(l, Math.min(j1, l1)); // 三组数据中的最小值
      return extremes;
   }

}
