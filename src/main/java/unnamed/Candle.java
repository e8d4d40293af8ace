package unnamed;

/**
 * One day of K-line data: open, high, low and close in thousandths, and that day's volume.
 */
public final class Candle {
	/**
	 * Prices are in thousandths, so 12.345 is stored as 12345.
	 */
	public int open;
	public int high;
	public int low;
	public int close;
	public int volume;
	/** Not sent by the server; stays 0. */
	public int average;

	/**
	 * Reads five big-endian numbers from offset: open, high, low, close, volume; floats when
	 * bytes is 4, doubles otherwise.
	 */
	public Candle(byte[] data, int offset, int bytes) {
		// One candle is five fields of 4 or 8 bytes, so 20 bytes for floats and 40 for doubles.
		if (bytes == 4) {
			// Four-byte mode reads floats; prices are truncated to thousandths.
			this.open = (int)(Settings.readFloat(data, offset) * 1000.0F);
			this.high = (int)(Settings.readFloat(data, offset + 4) * 1000.0F);
			this.low = (int)(Settings.readFloat(data, offset + 8) * 1000.0F);
			this.close = (int)(Settings.readFloat(data, offset + 12) * 1000.0F);
			// Volume is kept whole, and any fraction is dropped.
			this.volume = (int)Settings.readFloat(data, offset + 16);
		} else {
			// The +0.1 keeps doubles like 9.9999 from truncating one thousandth low.
			this.open = (int)(Settings.readDouble(data, offset) * 1000.0 + 0.1);
			this.high = (int)(Settings.readDouble(data, offset + 8) * 1000.0 + 0.1);
			this.low = (int)(Settings.readDouble(data, offset + 16) * 1000.0 + 0.1);
			this.close = (int)(Settings.readDouble(data, offset + 24) * 1000.0 + 0.1);
			this.volume = (int)Settings.readDouble(data, offset + 32);
		}
	}
}
