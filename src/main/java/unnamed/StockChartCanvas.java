/*
 * Draws an intraday chart on a MIDP Canvas. The chart has a price area split above and below the
 * previous close, an optional bar indicator, a price line with an average line, and a volume area,
 * plus header and time labels. The constructor and appendData both go through parseData, then turn
 * the decoded bytes into PricePoint objects whose cumulative volumes become per-point volumes.
 * paint runs computeScale first to fill the grid arrays and averages the draw methods read, and
 * drawSeries must precede drawTimeAxis because it sets cursorX. keyReleased moves a selected point
 * in detail mode, and run counts 200 ms ticks to raise refreshDue.
 */
package unnamed;

import java.io.UnsupportedEncodingException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class StockChartCanvas extends Canvas implements Runnable{

	public ScreenPage host;
	public DataItem session;
	
	/**
	 * Number of x slots across the plot; points are placed by slot index, so a partly filled day
	 * leaves the right side empty, and drawTimeAxis maps indices 0 to 240 onto clock times.
	 */
	public static int capacity = 241;
	/**
	 * Grid bands per area; every grid array holds bandCount+1 entries.
	 */
	public static int bandCount = 2;
	
	public int pointCount;
	
	private int originX;
	private int originY;
	private int canvasWidth;
	private int plotLeft;
	private int plotTop;
	private int plotWidth;
	private int plotHeight;
	private int plotBottom;
	private boolean detailMode;
	private int selectedIndex;
	private int cursorX;
	private int upperLines;//上半分行数
	private int lowerLines;//下半分行数
	private int volumeLines;//成交量区分行数
	private int tickCount;//绘图区x轴分段刻度
	/**
	 * Index 0 is the highest price, at the top edge; higher indices move toward the previous
	 * close.
	 */
	private int[] upperGridPrices = new int[bandCount+1];
	/**
	 * Index 0 is the first line below the previous close; the last index is the lowest price, at
	 * the bottom of the price area.
	 */
	private int[] lowerGridPrices = new int[bandCount+1];
	
	private int[] upperGridPercents = new int[bandCount + 1];//用作绘图区涨幅百分比值
	private int[] lowerGridPercents = new int[bandCount + 1];//跌幅
	private int centerPrice;
	/**
	 * Volume grid values; the entry at volumeLines-1 is the top of the volume area and the divisor
	 * for bar heights.
	 */
	private long[] volumeGrid = new long[bandCount + 1];
	private String[] timeLabels = new String[3];
	/**
	 * computeScale copies prices into values and calls computeAverage; drawSeries reads averages
	 * for the second line.
	 */
	private MovingAverage chartData = new MovingAverage(241);
	/**
	 * Fed the price series by drawIndicator; its differences array becomes indicatorValues.
	 */
	private DualSeries indicator = new DualSeries();
	public int[] indicatorValues = new int[capacity];
	public int[] priceBuffer = new int[capacity];
	/**
	 * PricePoint objects in arrival order; after loading, each volume is that point's own volume,
	 * except point 0, which keeps its cumulative value.
	 */
	public Vector points;
	/**
	 * Cumulative volume of each point as received, as Long; kept so later payloads can be
	 * differenced against the last old entry.
	 */
	public Vector volumes;
	
	public int sessionType;
	public String stockCode;
	public String stockName;
	public byte[] initialData;
	public byte[] updateData;
	
	public int dataFormat;
	/**
	 * Compared directly with PricePoint.price and formatted with three places like it, so it is in
	 * the same thousandths unit.
	 */
	private int prevClose;
	
	//控制价格标尺显示
	private boolean showPriceLabels;
	//控制百分比标尺显示
	private boolean showPercentLabels;
	
	private boolean showIndicator;
	private long maxVolume;
	/**
	 * Last cumulative volume received, shown in the header.
	 */
	private long totalVolume;
	
	public boolean stopped;
	/**
	 * Counted in 200 ms ticks by run, so a setting in seconds is multiplied by 5.
	 */
	private long refreshCountdown;
	public boolean refreshDue;

	/**
	 * Set when a payload decodes to nothing but zero bytes.
	 */
	private boolean noData;
	//可能会因为字体大小而变化的量
	private int lineHeight;
	private int priceLabelFlag;
	private int indicatorFlag;
	private FixedDecimal layout;
	public boolean paused;
	
	private int frameColor;
	private int gridColor;
	private int titleColor;
	private int upColor;
	private int flatColor;
	private int downColor;
	
	private int labelColor;
	private int indicatorUpColor;
	private int indicatorDownColor;
	private int volumeFlatColor;
	private int volumeUpColor;
	private int volumeDownColor;
	private int priceLineColor;
	private int averageLineColor;
	
	{
		// Colors are 0xRRGGBB; rises are drawn in red and falls in green.
		frameColor = 0xFF0000;
		gridColor = 0x804000;
		titleColor = 0xFFFF00;
		upColor = 0xFF0000;
		flatColor = 0xFFFFFF;
		downColor = 0x00FF00;
		
		labelColor = 0xFFFF00;
		indicatorUpColor = 0xFF0000;
		indicatorDownColor = 0x00FF00;
		volumeFlatColor = 0xFFFFFF;
		volumeUpColor = 0xFFFF00;
		volumeDownColor = 0x00FFFF;
		priceLineColor = 0xFFFFFF;
		averageLineColor = 0xFF54FF;
		
	}
	
	public StockChartCanvas(ScreenPage page) {
		if(AppConfig.useFullScreen){
			this.setFullScreenMode(true);
		}else{
			this.setFullScreenMode(false);
		}
		// A value of 0 hides both the price and percent scales; any other number shows both.
		priceLabelFlag = Integer.parseInt(Settings.getSetting("_MAREA"));
		if(priceLabelFlag == 0){
			showPriceLabels = false;
			showPercentLabels = false;
		}else{
			showPriceLabels = true;
			showPercentLabels = true;
		}
		indicatorFlag = Integer.parseInt(Settings.getSetting("_MZB"));
		if(indicatorFlag == 0){
			showIndicator = false;
		}else{
			showIndicator = true;
		}
		this.host = page;
		session = this.host.layout;
		// Fills dataFormat, sessionType, stockCode, stockName, prevClose and initialData.
		parseData(session.extra,true);
		
		// Stays true until run starts the refresh loop.
		stopped = true;
		detailMode = false;
		paused = false;
		noData = false;
		
		// noData is set only when every byte is zero; an empty array skips the loop and yields
		// pointCount 0 below.
		for(int i=0;i<initialData.length;i++){
			if(initialData[i]!=0) break;
			if(i == initialData.length-1){
				pointCount = 0;
				noData = true;
			}
		}
		if(!noData){
			if(dataFormat==0){
				// Each record is 8 bytes (two floats); trailing bytes short of a record are
				// ignored.
				pointCount = initialData.length / 8;
				if(pointCount != 0){
					points = new Vector(pointCount,1);
					volumes = new Vector(pointCount,1);
					
					for(int i=0;i<pointCount;i++){
						points.addElement(new PricePoint(this, initialData, i*8, 4));
						volumes.addElement(new Long(((PricePoint)points.elementAt(i)).volume));
					}
					// The last cumulative value is the day's total.
					totalVolume = ((Long)volumes.elementAt(pointCount-1)).longValue();
					// Walks backward so every subtraction reads still-cumulative values from
					// volumes. Example: 100, 250, 400 become 100, 150, 150.
					for(int i=pointCount-1;i>=1;i--){
						((PricePoint)points.elementAt(i)).volume = ((Long)volumes.elementAt(i)).
							longValue() -((Long)volumes.elementAt(i-1)).longValue();
					}
				}
			}else if(dataFormat==1){
				pointCount = initialData.length / 16;
				if(pointCount != 0){
					points = new Vector(pointCount,1);
					volumes = new Vector(pointCount,1);
					
					for(int i=0;i<pointCount;i++){
						points.addElement(new PricePoint(this, initialData, i*16, 8));
						volumes.addElement(new Long(((PricePoint)points.elementAt(i)).volume));
					}
					totalVolume = ((Long)volumes.elementAt(pointCount-1)).longValue();
					for(int i=pointCount-1;i>=1;i--){
						((PricePoint)points.elementAt(i)).volume = ((Long)volumes.elementAt(i)).
							longValue() -((Long)volumes.elementAt(i-1)).longValue();
					}
				}
			}
			
			lineHeight = AppConfig.defaultFont.getHeight();
			originY = 0;
			originX = 0;
			plotLeft = 0;
			// The plot takes the full width and starts two text lines down, under the two header
			// rows.
			plotWidth = canvasWidth = this.getWidth();
			plotTop = originY + 2 * lineHeight;
			// Detail mode starts on the newest point.
			selectedIndex = pointCount-1;
			cursorX = 0;
			upperLines = bandCount;
			lowerLines = bandCount;
			volumeLines = bandCount;
			tickCount = 5;
			
			if(sessionType==0){
				timeLabels[0] = "09:30";
				timeLabels[1] = "11:30";
				timeLabels[2] = "15:00";
			}else{
				timeLabels[0] = "10:00";
				timeLabels[1] = "12:00";
				timeLabels[2] = "16:00";
			}
			
			// Example: setting 1 gives 30*5 = 150 ticks, about 30 seconds at run's 200 ms step; 0
			// and unknown values use the page's refresh value.
			switch(Integer.parseInt(Settings.getSetting("_AUTOREFRESH"))){
				case 0:refreshCountdown = this.host.refresh*5;break;
				case 1:refreshCountdown = 30*5;break;
				case 2:refreshCountdown = 60*5;break;
				case 3:refreshCountdown = 300*5;break;
				default:refreshCountdown = this.host.refresh*5;
			}
			
			layout = new FixedDecimal();
		}
		
		// Hands this canvas and its code to the shared header layout that owns the code box drawn
		// over the chart.
		ScreenController.getMidlet().controller.mainCanvas.headerLayout.canvas = this;
		ScreenController.getMidlet().controller.mainCanvas.headerLayout.quoteType = 1;
		ScreenController.getMidlet().controller.mainCanvas.headerLayout.pendingType = 1;
		ScreenController.getMidlet().controller.mainCanvas.headerLayout.stockCode = stockCode;
		
		MainMenuCanvas.statusPainter.page = host;
		MainMenuCanvas.statusPainter.deleteMode = false;
	}

	/**
	 * Adds an update payload; the header fields are reread too, so dataFormat, code, name and
	 * previous close follow the latest payload.
	 */
	public final void appendData(String string) {
		parseData(string,false);
		
		noData = false;
		for(int i=0;i<updateData.length;i++){
			if(updateData[i]!=0) break;
			if(i == updateData.length-1){
				noData = true;
			}
		}
		// An all-zero update adds nothing and leaves noData set.
		if(noData) return;
		// An empty first payload created no vectors.
		if(points == null){
			points = new Vector();
			volumes = new Vector();
		}
		
		if(dataFormat == 0){
			// pointCount grows before the cnt check; with cnt 0 it gains nothing.
			int cnt = updateData.length / 8;
			pointCount += cnt;
			//cnt == 0时说明没有新增数据
			if(cnt == 0) return;
			for(int i=0;i<cnt;i++){
				points.addElement(new PricePoint(this, updateData, i*8, 4));
				// pointCount-cnt+i is the index of the point just added.
				volumes.addElement(new Long(((PricePoint)points.elementAt(pointCount-cnt+i)).volume));
			}
			totalVolume = ((Long)volumes.elementAt(pointCount-1)).longValue();
			// Reaches back to index pointCount-cnt, whose predecessor is the last old cumulative
			// value; point 0 keeps its cumulative value, as on load.
			for(int i=pointCount-1;i>pointCount-cnt-1 && i>=1;i--){
				((PricePoint)points.elementAt(i)).volume = ((Long)volumes.elementAt(i)).
					longValue() -((Long)volumes.elementAt(i-1)).longValue();
			}	
		}else if(dataFormat == 1){
			// Double records are 16 bytes; otherwise the same as the float branch.
			int cnt = updateData.length / 16;
			pointCount += cnt;
			//cnt == 0时说明没有新增数据
			if(cnt == 0) return;
			for(int i=0;i<cnt;i++){
				points.addElement(new PricePoint(this, updateData, i*16, 8));
				volumes.addElement(new Long(((PricePoint)points.elementAt(pointCount-cnt+i)).volume));
			}
			totalVolume = ((Long)volumes.elementAt(pointCount-1)).longValue();
			for(int i=pointCount-1;i>pointCount-cnt-1 && i>=1;i--){
				((PricePoint)points.elementAt(i)).volume = ((Long)volumes.elementAt(i)).
					longValue() -((Long)volumes.elementAt(i-1)).longValue();
			}
		}
	}
	/**
	 * Layout depends on detailMode, so plotHeight and plotBottom are recomputed every paint.
	 */
	public final void paint(Graphics graphics) {
		if(paused) return;
		
		if(AppConfig.useFullScreen){
			this.setFullScreenMode(true);
		}else{
			this.setFullScreenMode(false);
		}
		
		// Detail mode reserves two text rows under the plot for the selected point; otherwise one
		// row holds the time labels. The two header rows and the status bar are subtracted in both
		// cases.
		if(detailMode)
			plotHeight = this.getHeight() - lineHeight * 4 - MainMenuCanvas.statusPainter.barHeight;
		else
			plotHeight = this.getHeight() - lineHeight * 3 - MainMenuCanvas.statusPainter.barHeight;
		
		plotBottom = plotTop + plotHeight;
		// With no points, only a notice and any open code box are drawn.
		if(pointCount == 0){
			graphics.setColor(0x000000);
			graphics.fillRect(0,0,this.getWidth(),this.getHeight() - MainMenuCanvas.statusPainter.barHeight);
			graphics.setColor(0xFFFF00);
			graphics.drawString("暂无数据请稍候再试！",originX + 2, originY,Graphics.TOP | Graphics.LEFT);
			if(ScreenController.getMidlet().controller.mainCanvas.headerLayout.clearPending){
    			ScreenController.getMidlet().controller.mainCanvas.headerLayout.paint(graphics);
    		}
		}else{
			// drawGrid clears the screen, so it goes right after computeScale; drawSeries sets
			// cursorX before drawTimeAxis draws the cursor.
			computeScale();
			drawGrid(graphics);
			drawIndicator(graphics,40);
			drawSeries(graphics);
			drawAxisLabels(graphics);
			drawTimeAxis(graphics);
			drawHeader(graphics);
			if(ScreenController.getMidlet().controller.mainCanvas.headerLayout.clearPending){
    			ScreenController.getMidlet().controller.mainCanvas.headerLayout.paint(graphics);
    		}
		}
		
		// The status bar is drawn last so it stays on top of the chart.
		MainMenuCanvas.statusPainter.graphics = graphics;
		MainMenuCanvas.statusPainter.height = this.getHeight();
		MainMenuCanvas.statusPainter.paint();
		
		// A green dot centered above the bottom edge shows that auto refresh is on.
		if(Integer.parseInt(Settings.getSetting("_AUTOREFRESH")) >0){
			graphics.setColor(0x00FF00);
			graphics.fillArc((canvasWidth - 8) /2,
					this.getHeight() - MainMenuCanvas.icon13.getHeight()/2 - 4,
					8, 8, 0, 360);
		}
	}
	
	/**
	 * Keys act on release. While the code box is open, it gets every key.
	 */
	public final void keyReleased(int keyCode) {
		//处理浮在上面的loading的键滑操作
		if(ScreenController.getMidlet().controller.mainCanvas.headerLayout.clearPending){
			ScreenController.getMidlet().controller.mainCanvas.headerLayout.keyPressed(keyCode);
			return;
		}
		// The first arrow press only enters detail mode on the newest point; later presses move
		// the selection. Up moves one point earlier and stops at 0.
		if (keyCode == AppConfig.keyUp) {
			if (detailMode == false) {
				detailMode = true;
				selectedIndex = pointCount-1;
			}else if(selectedIndex > 0 && selectedIndex <= pointCount-1){
				selectedIndex--;
			}
		}
		
		else if (keyCode == AppConfig.keyDown) {
			if (detailMode == false) {
				detailMode = true;
				selectedIndex = pointCount-1;
			}else if(selectedIndex >= 0 && selectedIndex < pointCount-1){
				selectedIndex++;
			}
		}
		else if (keyCode == AppConfig.keyLeft) {
			if(!(MainMenuCanvas.statusPainter.tabsOpen || MainMenuCanvas.statusPainter.menuOpen)){
				if (detailMode == false) {
					detailMode = true;
					selectedIndex = pointCount-1;
				}else if(selectedIndex - 10 > 0 && selectedIndex <= pointCount-1){
					selectedIndex-=10;
				}else if(selectedIndex <= 10){
					selectedIndex = 0;
				}
			}else{
				MainMenuCanvas.statusPainter.handleKey(keyCode);
			}
		}
		
		else if (keyCode == AppConfig.keyRight) {
			if(!(MainMenuCanvas.statusPainter.tabsOpen || MainMenuCanvas.statusPainter.menuOpen)){
			if (detailMode == false) {
				detailMode = true;
				selectedIndex = pointCount-1;
			}else if(selectedIndex >= 0 && selectedIndex < pointCount-11){
				selectedIndex+=10;
			}else if(selectedIndex >= pointCount-11){
				selectedIndex = pointCount-1;
			}
			}else{
				MainMenuCanvas.statusPainter.handleKey(keyCode);
			}
		}else if (keyCode == AppConfig.keyFire) {
			//放大后按中间键恢复缩小
			if(!(MainMenuCanvas.statusPainter.tabsOpen || MainMenuCanvas.statusPainter.menuOpen)){
				// Fire leaves detail mode but keeps selectedIndex.
				detailMode = false;
			}else{
				MainMenuCanvas.statusPainter.handleKey(keyCode);
			}
		}else if(keyCode == AppConfig.keySoftLeft){
			MainMenuCanvas.statusPainter.handleKey(keyCode);
		}else if(keyCode == AppConfig.keySoftRight){
			MainMenuCanvas.statusPainter.handleKey(keyCode);
		}else if(keyCode == AppConfig.keyNum0||keyCode == AppConfig.keyNum1 || keyCode == AppConfig.keyNum2 || keyCode == AppConfig.keyNum3
				|| keyCode == AppConfig.keyNum4 ||keyCode == AppConfig.keyNum5 || keyCode == AppConfig.keyNum6 || keyCode == AppConfig.keyNum7
				|| keyCode == AppConfig.keyNum8 || keyCode == AppConfig.keyNum9 || keyCode == AppConfig.keyStar){
			// Digit and star keys open the code box for code entry unless a tab bar or menu
			// is open.
			if(!(MainMenuCanvas.statusPainter.tabsOpen || MainMenuCanvas.statusPainter.menuOpen)){
				ScreenController.getMidlet().controller.mainCanvas.headerLayout.handleKey(keyCode);
				ScreenController.getMidlet().controller.mainCanvas.headerLayout.clearPending = true;
			}
		}
		repaint();
	}
	/**
	 * Builds the vertical scale symmetric around the previous close. Percentages are in hundredths
	 * of a percent (hundredPercent 10000 = 100%). Example: close 10000, high 10500, low 9800 gives
	 * plotRange 10000*500/10000 = 500 (5.00%); with 2 bands the top grid percent is 500 and the
	 * next 250.
	 */
	private void computeScale() {
		int lower = 0;
		int upper = 0;
		long plotRange;
		maxVolume = 0;
		long hundredPercent = 10000;
		
		// Without a previous close no percentage can be formed, so the grid arrays keep their
		// earlier values.
		if (prevClose == 0)
			return;
		
		// Starting both bounds at the close keeps the close inside the range; the same pass finds
		// the largest per-point volume.
		lower = prevClose;
		upper = prevClose;
		for(int i=0;i<pointCount;i++){
			if(((PricePoint)points.elementAt(i)).price > upper){
				upper = ((PricePoint)points.elementAt(i)).price;
			}
			if(((PricePoint)points.elementAt(i)).price < lower){
				lower = ((PricePoint)points.elementAt(i)).price;
			}
			if(((PricePoint)points.elementAt(i)).volume > maxVolume){
				maxVolume = ((PricePoint)points.elementAt(i)).volume;
			}
		}
		
		// The larger distance from the close sets both halves, so the close stays on the middle
		// line.
		if (upper - prevClose > prevClose-lower){
			plotRange = hundredPercent * (upper - prevClose) / prevClose;
		}
			
		else{
			plotRange = hundredPercent * (prevClose-lower) / prevClose;
		}
		// Prices that keep to the previous close get a 1% scale, so the lines have a span.
		if (plotRange == 0)
			plotRange = 100;
			
		int i = 1;
		while (i <= upperLines) {
			upperGridPercents[upperLines-i] = (int) (plotRange * i / upperLines);
			i++;
		}
		
		for (i = 0; i < lowerLines; i++) {
			lowerGridPercents[i] = upperGridPercents[upperLines-i-1];
			// Example with close 10000 and plotRange 500: lower prices are 9750 and 9500, and
			// upper prices (next loop) are 10500 and 10250.
			lowerGridPrices[i] = (int) (prevClose * (hundredPercent - lowerGridPercents[i]) / 
							hundredPercent);
		}

		for (i = 0; i < upperLines; i++) {
			upperGridPrices[i] = (int) (prevClose * (hundredPercent + upperGridPercents[i]) / 
									hundredPercent);
		}

		centerPrice = prevClose;
		// The extra 100 keeps the top volume grid value above zero when all volumes are 0;
		// drawSeries divides by it. Example: largest 1001 becomes 1101, giving grid 550 and 1100.
		maxVolume += 100;
		for (i = 0; i < volumeLines; i++) {
			volumeGrid[i] = maxVolume / volumeLines * (i + 1);
		}
		
		// Averages are rebuilt from all prices on every paint.
		chartData.count = pointCount;
		for(i=0;i<pointCount;i++){
			chartData.values[i] = ((PricePoint)points.elementAt(i)).price;
		}
		chartData.computeAverage();
	}


	/**
	 * First row: name, code and total volume; second row: last price, change and percent change
	 * against the previous close.
	 */
	private void drawHeader(Graphics graphics){
		int tempX = originX;
		int tempY = originY;
		graphics.setFont(AppConfig.defaultFont);
		graphics.setColor(titleColor);
		graphics.drawString(stockName+" "+stockCode,tempX,tempY,Graphics.TOP | Graphics.LEFT);
		tempX += graphics.getFont().stringWidth(stockName+" "+stockCode)+4;
		String str = "";
		// Volume is cut to whole ten-thousands or hundred-millions. Example: 2,345,678 shows as
		// "量:234万".
		if(totalVolume>=10000 && totalVolume<100000000){
			str =  "量:"+String.valueOf(totalVolume/10000)+"万";
		}else if(totalVolume>=100000000){
			str =  "量:"+String.valueOf(totalVolume/100000000)+"亿";
		}else{
			str =  "量:"+String.valueOf(totalVolume);
		}
		graphics.drawString(str,tempX,tempY,Graphics.TOP | Graphics.LEFT);
		tempY += lineHeight;
		tempX = originX;
		
		if (((PricePoint)points.elementAt(pointCount-1)).price > prevClose)
			graphics.setColor(upColor);
		else if (((PricePoint)points.elementAt(pointCount-1)).price == prevClose)
			graphics.setColor(flatColor);
		else
			graphics.setColor(downColor);
		
		String s = "";
		if(pointCount<2){
			s = Settings.formatVersion(((PricePoint)points.elementAt(0)).price,3);
		}else{
			s = Settings.formatVersion(((PricePoint)points.elementAt(points.size()-1)).price,3);
		}
		graphics.drawString(s,tempX,tempY,Graphics.TOP | Graphics.LEFT);
		tempX += graphics.getFont().stringWidth(s)+8;
		
		if (((PricePoint)points.elementAt(pointCount-1)).price > prevClose){
			graphics.setColor(upColor);
			if(pointCount<2){
				s = Settings.formatVersion(((PricePoint)points.elementAt(0)).price-prevClose,3);
			}else{
				s = Settings.formatVersion(((PricePoint)points.elementAt(points.size()-1)).price-prevClose,3);
			}
			s = "+"+s;
		}else if (((PricePoint)points.elementAt(pointCount-1)).price == prevClose){
			graphics.setColor(flatColor);
			if(pointCount<2){
				s = Settings.formatVersion(((PricePoint)points.elementAt(0)).price-prevClose,3);
			}else{
				s = Settings.formatVersion(((PricePoint)points.elementAt(points.size()-1)).price-prevClose,3);
			}
		}else{
			graphics.setColor(downColor);
			if(pointCount<2){
				s = Settings.formatVersion(prevClose-((PricePoint)points.elementAt(0)).price,3);
			}else{
				s = Settings.formatVersion(prevClose-((PricePoint)points.elementAt(points.size()-1)).price,3);
			}
			s = "-"+s;
		}
		graphics.drawString(s,tempX,tempY,Graphics.TOP | Graphics.LEFT);
		tempX += graphics.getFont().stringWidth(s)+8;
		
		if (((PricePoint)points.elementAt(pointCount-1)).price > prevClose){
			graphics.setColor(upColor);
			double temp = 0;
			if(pointCount<2){
				// temp is the ratio of change to close. Times 100000 it is thousandths of a
				// percent (0.05 becomes 5000), formatted with three places; the last character is
				// then dropped to keep two.
				temp = (((PricePoint)points.elementAt(0)).price-prevClose)/1000.0/(prevClose/1000.0);
			}else{
				temp = (((PricePoint)points.elementAt(points.size()-1)).price-prevClose)/1000.0/(prevClose/1000.0);
			}
			s = Settings.formatVersion((int)(temp*100000), 3);
			s = s.substring(0,s.length()-1);
			s = "+"+s+"%";
		}else if (((PricePoint)points.elementAt(pointCount-1)).price == prevClose){
			graphics.setColor(flatColor);
			s = " 0.00%";
		}else{
			graphics.setColor(downColor);
			double temp = 0;
			if(pointCount<2){
				temp = (prevClose-((PricePoint)points.elementAt(0)).price)/1000.0/(prevClose/1000.0);
			}else{
				temp = (prevClose-((PricePoint)points.elementAt(points.size()-1)).price)/1000.0/(prevClose/1000.0);
			}
			s = Settings.formatVersion((int)(temp*100000), 3);
			s = s.substring(0,s.length()-1);
			s = "-"+s+"%";
		}
		graphics.drawString(s,tempX,tempY,Graphics.TOP | Graphics.LEFT);
	}
	
	//绘制x轴的时间标示
	private void drawTimeAxis(Graphics g) {
		g.setFont(AppConfig.defaultFont);
		if(detailMode){
			int tempY = 0;
			g.setColor(0xFFFFFF);
			g.drawLine(cursorX,plotTop,cursorX,plotBottom);
			g.setColor(frameColor);
			// plotHeight/6*4 is the divider between the price and volume areas with six bands.
			// Here the labels sit just under it, freeing the rows below the plot.
			tempY = plotTop + plotHeight/6*4 + 4;
			g.drawString(timeLabels[0],plotLeft,tempY,Graphics.TOP | Graphics.LEFT);
			g.drawString(timeLabels[1],plotLeft + plotWidth / 2 - g.getFont().stringWidth(timeLabels[1])/ 2,tempY,Graphics.TOP | Graphics.LEFT);
			g.drawString(timeLabels[2],plotLeft + plotWidth - g.getFont().stringWidth(timeLabels[2]),tempY,Graphics.TOP | Graphics.LEFT);
			
			int tempX = 0;
			int changeColor;
			String s = null;
			if (((PricePoint)points.elementAt(selectedIndex)).price > prevClose){
				g.setColor(upColor);
				changeColor = upColor;
				s = "+"+Settings.formatVersion(((PricePoint)points.elementAt(selectedIndex)).price-prevClose,3);
			}else if (((PricePoint)points.elementAt(selectedIndex)).price == prevClose){
				g.setColor(flatColor);
				changeColor = flatColor;
				s = "0";
			}else{
				g.setColor(downColor);
				changeColor = downColor;
				s = "-"+Settings.formatVersion(prevClose-((PricePoint)points.elementAt(selectedIndex)).price,3);
			}
			g.drawString("价:" + Settings.formatVersion(((PricePoint)points.elementAt(selectedIndex)).price,3),originX,plotBottom ,Graphics.TOP | Graphics.LEFT);
			g.setColor(labelColor);
			tempX += g.getFont().stringWidth("价:" + Settings.formatVersion(((PricePoint)points.elementAt(selectedIndex)).price,3))+2;
			g.drawString("量:" + ((PricePoint)points.elementAt(selectedIndex)).volume,tempX,plotBottom,Graphics.TOP | Graphics.LEFT);
			
			String time = null;
			// Maps a point index to a clock time as a number. Example: index 45 is 1000+15 = 1015;
			// index 150 is 1300+30 = 1330.
			if(sessionType == 0){
				if(selectedIndex<30)
					time = String.valueOf(930+selectedIndex);
				else if(selectedIndex<90)
					time = String.valueOf(1000+selectedIndex-30);
				else if(selectedIndex<=120)
					time = String.valueOf(1100+selectedIndex-90);
				else if(selectedIndex<180)
					time = String.valueOf(1300+selectedIndex-120);
				else if(selectedIndex<240)
					time = String.valueOf(1400+selectedIndex-180);
				else if(selectedIndex==240)
					time = String.valueOf(1500);
			}else{
				if(selectedIndex<60)
					time = String.valueOf(1000+selectedIndex);
				else if(selectedIndex<120)
					time = String.valueOf(1100+selectedIndex-60);
				else if(selectedIndex<=150)
					time = String.valueOf(1200+selectedIndex-120);
				else if(selectedIndex<180)
					time = String.valueOf(1430+selectedIndex-150);
				else if(selectedIndex<240)
					time = String.valueOf(1500+selectedIndex-180);
				else if(selectedIndex==240)
					time = String.valueOf(1600);
			}
			// Puts a colon before the last two digits, so "930" becomes "9:30".
			time = time.substring(0,time.length()-2)+":"+time.substring(time.length()-2);
			g.drawString("时:"+time,0,plotBottom + lineHeight,Graphics.TOP | Graphics.LEFT);
			tempX = 0;
			 tempX += g.getFont().stringWidth("时:"+time)+2;
			g.setColor(changeColor);
			g.drawString("涨跌"+s,tempX,plotBottom + lineHeight,Graphics.TOP | Graphics.LEFT);
		}else{
			g.setColor(labelColor);
			int tempY = plotTop + plotHeight;
			g.drawString(timeLabels[0],plotLeft,tempY,Graphics.TOP | Graphics.LEFT);
			g.drawString(timeLabels[1],plotLeft + plotWidth / 2 - g.getFont().stringWidth(timeLabels[1])/ 2,tempY,Graphics.TOP | Graphics.LEFT);
			g.drawString(timeLabels[2],plotLeft + plotWidth - g.getFont().stringWidth(timeLabels[2]),tempY,Graphics.TOP | Graphics.LEFT);
		}
	}
	
	/**
	 * Draws one vertical bar per point from the line between the upper and lower halves, scaled so
	 * the largest absolute value spans indicatorHeight pixels. With every value 0 there is no bar.
	 */
	private void drawIndicator(Graphics graphics, int indicatorHeight){
		if(showIndicator){
			// The indicator works on a plain int array, so prices are copied into priceBuffer
			// first.
			for(int i=0;i<pointCount;i++)
				priceBuffer[i] = ((PricePoint)points.elementAt(i)).price;
			
			indicator.computeFromArray(priceBuffer,pointCount);
			indicatorValues = indicator.differences;
			
			if (pointCount <= 1)
				return;
			
			int maxRange = Math.abs(indicatorValues[0]);
			for (int i = 0; i < pointCount; ++i){
				if (maxRange < Math.abs(indicatorValues[i]))
					maxRange = Math.abs(indicatorValues[i]);
			}
			if (maxRange == 0)
				return;
			
			// start is the line between the upper and lower halves, the previous-close line.
			layout.set(plotHeight,upperLines + lowerLines + volumeLines);
			int start = plotTop + layout.scaleBy(upperLines);
			
			layout.set(plotWidth,capacity);
			// Positive values rise above the line. Example: maxRange 50, value 25, height 40 gives
			// a 20 px bar; x1 equals x2, so each bar is vertical at slot i+1.
			for(int i=0;i<pointCount-1;++i){
				int x1 = plotLeft + layout.scaleBy(i + 1);
				int x2 = plotLeft + layout.scaleBy(i + 1);
				int y1 = start;
				int y2;
				int tempIndicatorValue = indicatorValues[i];
				if(tempIndicatorValue>0){
					graphics.setColor(indicatorUpColor);
					y2 = start - tempIndicatorValue*indicatorHeight/maxRange;
				}else{
					graphics.setColor(indicatorDownColor);
					y2 = start - tempIndicatorValue*indicatorHeight/maxRange;
				}
				graphics.drawLine(x1, y1, x2, y2);
			}
		}
	}
	
	private void drawSeries(Graphics graphics) {
		try {
			int left = plotLeft + 1;
			// baseY is the top of the volume area. Prices map linearly from the lowest grid price
			// at baseY to the highest at plotTop.
			int baseY = plotTop + (upperLines + lowerLines) * plotHeight / (upperLines + lowerLines + volumeLines);
			int x1, x2, y1, y2;
			layout.set(plotWidth,capacity);
			graphics.setColor(priceLineColor);
			if(pointCount>=1){
				for (int i=0; i<pointCount-1; ++i) {
					
					if(((PricePoint)points.elementAt(i)).price<=0)
						((PricePoint)points.elementAt(i)).price = 0;
					
					x1 = left + layout.scaleBy(i);
					// Example: plotTop 40, baseY 200, grid from 9500 to 10500; price 10000 gives
					// 200-160*500/1000 = 120, halfway up.
					y1 = baseY - (baseY - plotTop) * (((PricePoint)points.elementAt(i)).price - lowerGridPrices[lowerLines-1]) / (upperGridPrices[0] - lowerGridPrices[lowerLines-1]);
					
					x2 = left + layout.scaleBy(i+1);
					y2 = baseY - (baseY - plotTop) * (((PricePoint)points.elementAt(i+1)).price - lowerGridPrices[lowerLines-1]) / (upperGridPrices[0] - lowerGridPrices[lowerLines-1]);
					
					// Lines are clamped at the top edge only.
					if(y1<plotTop)
						y1 = plotTop;
					if(y2<plotTop)
						y2 = plotTop;
					
					graphics.drawLine(x1, y1, x2, y2);
				}
			}
			if(pointCount>=1){
				layout.set(plotWidth,capacity);
				graphics.setColor(averageLineColor);
				for(int i=0;i<pointCount-1;++i){
					x1 = left + layout.scaleBy(i);
					y1 = baseY - (baseY - plotTop) * (chartData.averages[i] - lowerGridPrices[lowerLines-1]) / (upperGridPrices[0] - lowerGridPrices[lowerLines-1]);
					x2 = left + layout.scaleBy(i+1);
					y2 = baseY - (baseY - plotTop) * (chartData.averages[i+1] - lowerGridPrices[lowerLines-1]) / (upperGridPrices[0] - lowerGridPrices[lowerLines-1]);
					
					if(y1<plotTop)
						y1 = plotTop;
					if(y2<plotTop)
						y2 = plotTop;
					
					graphics.drawLine(x1, y1, x2, y2);
				}
			}
			
			// Volume bars rise from 3 px above the plot bottom.
			y1 = plotTop + plotHeight - 3;
			if(pointCount>=1){
				for (int i=0; i<pointCount; ++i) {
					
					if(((PricePoint)points.elementAt(i)).volume<=0)
						((PricePoint)points.elementAt(i)).volume = 0;
					
					x1 = left + layout.scaleBy(i+1);
					x2 = x1;
					// The tallest bar is plotHeight*volumeLines/(all bands+1). Example: plotHeight
					// 210 gives 60 px for a volume equal to the top grid value.
					y2 = y1 - (int)(plotHeight * volumeLines / (upperLines + lowerLines + 1 + volumeLines) * ((PricePoint)points.elementAt(i)).volume / this.volumeGrid[this.volumeLines-1]);
					
					//表示第1分钟成交量无与比较, 按照股票价格来判断颜色,第一个分钟的如果比昨天收盘价高，就算上涨
					if(i==0){
						if(((PricePoint)points.elementAt(i)).price>this.prevClose){
							graphics.setColor(volumeUpColor);
						}else if(((PricePoint)points.elementAt(i)).price==this.prevClose){
							graphics.setColor(volumeFlatColor);
						}else{
							graphics.setColor(volumeDownColor);
						}
					}else{
						if(((PricePoint)points.elementAt(i)).price>((PricePoint)points.elementAt(i-1)).price){
							graphics.setColor(volumeUpColor);
						}else if(((PricePoint)points.elementAt(i)).price==((PricePoint)points.elementAt(i-1)).price){						
							graphics.setColor(volumeFlatColor);
						}else{
							graphics.setColor(volumeDownColor);
						}
					}
					graphics.drawLine(x1, y1, x2, y2);
					
					if(detailMode == true){
						if(selectedIndex == i){
							// Records the selected point's x so drawTimeAxis can draw the cursor
							// there.
							cursorX = x1;
						}
					}
				}
			}
		}catch(Exception e){
			//绘制出错时放弃本次绘制
		}
	}

	/**
	 * Clears the area above the status bar, then draws the frame, grid lines and vertical ticks.
	 */
	private void drawGrid(Graphics graphics){
		int right = plotLeft + plotWidth;
		//清空绘图区整块面板
		graphics.setColor(0x000000);
		graphics.fillRect(0, 0,this.getWidth(), this.getHeight() -MainMenuCanvas.statusPainter.barHeight);	
		//绘制整块面板边框
		graphics.setColor(frameColor);
		graphics.drawRect(plotLeft,plotTop,plotWidth-1,plotHeight-1);
		
		// layout splits plotHeight into upperLines+lowerLines+volumeLines bands; scaleBy(k) is
		// used as the offset of band line k from the top.
		layout.set(plotHeight,upperLines + lowerLines + volumeLines);
		graphics.setColor(gridColor);
		for (int i=1; i<upperLines; ++i) {
			int y = plotTop + layout.scaleBy(i);
			graphics.drawLine(plotLeft + 1, y, right - 1, y);
		}
		
		for (int i=1; i<=lowerLines; ++i) {
			int y = plotTop + layout.scaleBy(i + upperLines);
			graphics.drawLine(plotLeft + 1, y, right - 1, y);
		}

		// Volume lines are measured up from the plot bottom.
		for (int i=1; i<volumeLines; ++i) {
			int y = plotTop + plotHeight - layout.scaleBy(i);
			graphics.drawLine(plotLeft + 1, y, right - 1, y);
		}
		
		int y = 0;
		graphics.setColor(frameColor);
		
		// Frame-colored dividers: the previous-close line, the bottom of the price area, and the
		// top of the volume area.
		y = plotTop + layout.scaleBy(upperLines);
		graphics.drawLine(plotLeft, y, right, y);
		
		y = plotTop + layout.scaleBy(lowerLines + upperLines);
		graphics.drawLine(plotLeft, y, right, y);
		
		y = plotTop + plotHeight - layout.scaleBy(volumeLines);
		graphics.drawLine(plotLeft + 1, y, right - 1, y);
		
		int x = 0;
		// tickCount 5 gives four columns and three inner lines; the middle one (i == 2) uses the
		// frame color.
		layout.set(plotWidth,tickCount - 1);
		int bottom = plotTop + plotHeight;
		for (int i=1; i<tickCount-1; ++i) {
			if (i == tickCount / 2)
				graphics.setColor(frameColor);
			else
				graphics.setColor(gridColor);
			
			x = plotLeft + layout.scaleBy(i);
			graphics.drawLine(x, plotTop, x, bottom);
		}
	}
	
	/**
	 * Labels are vertically centered on their grid lines by subtracting half the font height.
	 */
	private void drawAxisLabels(Graphics graphics){
		String s = null;
		
		int y = 0;
		int textHeight = graphics.getFont().getHeight() / 2;
		
		//画下面成交量的轴间坐标值
		layout.set(plotHeight, upperLines + lowerLines + volumeLines);
		graphics.setFont(AppConfig.defaultFont);
		graphics.setColor(frameColor);
		// Only the first volume grid value is labeled, divided by 100, at the middle volume line.
		graphics.drawString(String.valueOf(volumeGrid[0] / 100L),
				plotLeft + 1,
				plotTop + plotHeight - layout.scaleBy(volumeLines - 1) - textHeight,
				Graphics.TOP | Graphics.LEFT);
		
		graphics.setColor(upColor);
		for (int i=0; i<upperLines; ++i) {
			y = plotTop + layout.scaleBy(i);
			//最上端的刻度特殊处理下
			if(i == 0){
				if(showPriceLabels){
					s = Settings.formatVersion(upperGridPrices[i],3) ;
					graphics.drawString(s,plotLeft,y,Graphics.TOP | Graphics.LEFT);
				}
				if(showPercentLabels){
					s = Settings.formatVersion(upperGridPercents[i],2)+"%";
					graphics.drawString(s,plotLeft+plotWidth-graphics.getFont().stringWidth(s),y,Graphics.TOP | Graphics.LEFT);
				}
			}else{
				if(showPriceLabels){
					s = Settings.formatVersion(upperGridPrices[i],3) ;
					graphics.drawString(s,plotLeft,y - textHeight,Graphics.TOP | Graphics.LEFT);
				}
				if(showPercentLabels){
					s = Settings.formatVersion(upperGridPercents[i],2)+"%";
					graphics.drawString(s,plotLeft+plotWidth-graphics.getFont().stringWidth(s),y - textHeight,Graphics.TOP | Graphics.LEFT); 
				}
			}
		}
		graphics.setColor(downColor);
		for (int i=0; i<lowerLines; ++i) {
			// Lower label i sits on band line upperLines+i+1, so index 0 is the first line below
			// the close.
			y = plotTop + layout.scaleBy(i + upperLines + 1) - textHeight;
			if(showPriceLabels){
				s = Settings.formatVersion(lowerGridPrices[i],3) ;
				graphics.drawString(s,plotLeft,y,Graphics.TOP | Graphics.LEFT);
			}
			if(showPercentLabels){
				s = Settings.formatVersion(lowerGridPercents[i],2)+"%";
				graphics.drawString(s,plotLeft+plotWidth-graphics.getFont().stringWidth(s),y,Graphics.TOP | Graphics.LEFT);  
			}
		}
		// The middle line shows the previous close and 0.00%.
		graphics.setColor(flatColor);   
		y = plotTop + layout.scaleBy(upperLines) - textHeight;
		if(showPriceLabels){
			s = Settings.formatVersion(centerPrice,3);
			graphics.drawString(s,plotLeft,y,Graphics.TOP | Graphics.LEFT);
		}
		if(showPercentLabels){
			s = Settings.formatVersion(0,2)+"%";
			graphics.drawString(s,plotLeft + plotWidth - graphics.getFont().stringWidth("0.00%"),y,Graphics.TOP | Graphics.LEFT); 
		}
	}
	
	//格式: 数据格式,时段类型,代码,名称,昨收,数据
	private void parseData(String s,boolean initial){
		// Each field is assigned only when its closing comma is found; everything after the fifth
		// comma is decoded into bytes.
		int index = 0;
		int start= 0;
		index = s.indexOf(',');
		if(index != -1 )
		{	
			dataFormat = 
				Integer.parseInt(s.substring(start,index));
		}

		start = ++index;
		index = s.indexOf(',',index);	
		if(index != -1 )
		{	
			sessionType = 
				Integer.parseInt(s.substring(start,index));
		}
		
		start = ++index;
		index = s.indexOf(',',index);	
		if(index != -1 )
		{	
			stockCode = 
				s.substring(start,index);
		}
		
		start = ++index;
		index = s.indexOf(',',index);	
		if(index != -1 )
		{	
			try {
				// The name field is decoded to bytes and read as UTF-8; on failure stockName keeps
				// its earlier value.
				stockName = new String(
						CodecUtil.decode(s.substring(start,index)),"UTF-8");
			} catch (UnsupportedEncodingException e) {
				System.out.println("股票名称解析出错");
			}
		}
		
		start = ++index;
		index = s.indexOf(',',index);
		if(index != -1 )
		{	
			prevClose = 
				Integer.parseInt(s.substring(start,index));
		}
		
		//首次数据与增量数据分开保存
		if(initial){
			initialData = 
				CodecUtil.decode(s.substring(index+1));
		}else{
			updateData = 
				CodecUtil.decode(s.substring(index+1));
		}
	}
	
	/**
	 * Reloads the countdown from the current setting, using the same table as the constructor, and
	 * clears refreshDue.
	 */
	public final void resetRefresh() {
		switch(Integer.parseInt(Settings.getSetting("_AUTOREFRESH"))){
			case 0:refreshCountdown = host.refresh*5;break;
			case 1:refreshCountdown = 30*5;break;
			case 2:refreshCountdown = 60*5;break;
			case 3:refreshCountdown = 300*5;break;
			default:refreshCountdown = host.refresh*5;
		}
		refreshDue = false;
	}
	/**
	 * Ticks every 200 ms until stopped is set; the countdown runs only while auto refresh is on.
	 */
	public final void run() {
		stopped = false;
		refreshDue = false;
		try {
			
			while (!stopped) {
				if(Integer.parseInt(Settings.getSetting("_AUTOREFRESH")) >0) {
					refreshCountdown--;
					
					// refreshDue is raised only on the tick the countdown hits zero. It keeps
					// falling below zero after that, and nothing fires again until resetRefresh
					// reloads it.
					if (refreshCountdown == 0)
						refreshDue = true;
				}
				Thread.sleep(200);
			}
		}
		catch (Exception e) {
			// Any exception ends the loop, and with it the thread.
			System.out.println("CANVAS自动刷新线程出现异常");
		}
	}
}
