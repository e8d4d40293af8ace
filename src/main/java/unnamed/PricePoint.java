/*
 * Decodes one price/volume record from a byte buffer, read as two floats or two doubles, keeping
 * price in thousandths and volume truncated.
 */
package unnamed;

public final class PricePoint {
	public int price;
	public long volume;
	
	public PricePoint(StockChartCanvas canvas,byte[] data,int offset,int bytes){
		if(bytes == 4){
			// Example: a float of 12.345 becomes price 12345.
			this.price = (int)(Settings.readFloat(data, offset)*1000.0F);
			this.volume = (long)Settings.readFloat(data, offset+4);	
		}else{
			this.price = (int)(Settings.readDouble(data, offset)*1000.0 + 0.1);
			this.volume = (long)Settings.readDouble(data, offset+8);
		}
	}
}
