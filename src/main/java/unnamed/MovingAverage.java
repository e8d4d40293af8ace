package unnamed;

/**
 * A running average over a fixed window: values are filled by the caller, count says how many
 * are valid, and computeAverage writes the averages of the first count values.
 */
public final class MovingAverage {

	private int window;
	/**
	 * Set by the caller, and must be no more than values.length.
	 */
	public int count;
	public int[] values;
	public int[] averages;

	/**
	 * For example, window 5 still gets 241 slots, while window 300 gets 300.
	 */
	public MovingAverage(int window) {
		this.window = window;
		// Sized for a full intraday session (241 minutes) whatever the window.
		int size = window > 241 ? window : 241;
		values = new int[size];
		averages = new int[size];
	}

	public final void computeAverage() {
		SeriesAnalyzer.movingAverage(values, averages, count, window);
	}
}
