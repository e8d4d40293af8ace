package unnamed;

/**
 * A fraction num/den that scales integers: scaleBy(x) gives x*num/den, computed in long so the
 * product does not overflow, and truncated like integer division.
 */
public final class FixedDecimal {

	/** Decimal places asked for; the long arithmetic below is exact to the unit whatever it is. */
	public int precision = 4;
	private int num;
	private int den;

	/**
	 * den must not be 0, or scaleBy throws ArithmeticException.
	 */
	public final void set(int num, int den) {
		this.num = num;
		this.den = den;
	}

	public final int scaleBy(int x) {
		// For example, num 3 and den 4 make scaleBy(10) return 7.
		return (int) ((long) x * num / den);
	}
}
