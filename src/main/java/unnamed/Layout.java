/*
 * Declares a final class with two constructors, taking three or five integers.
 */
package unnamed;

public final class Layout {
	public Layout(final int lw, final int lh, final int lx) {
	}

	public Layout(final int lw, final int lh, final int lx, final int ly,
			final int lm) {
	}
}
