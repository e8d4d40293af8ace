/*
 * Shows a three-by-three grid of menu icons under a tiled title bar, moves a framed selection with
 * the arrow keys or the pointer, and turns the chosen cell into a QueryUrl request whose resulting
 * Page goes to midlet.controller. The constructor must run first: it records screen and font
 * metrics and default values through Settings, loads every image, appends a derived row count to
 * AppConfig.appCode, and starts a SpinnerThread. paint recomputes rowHeight each time and
 * cellIndexAt reuses it, so pointer hit tests follow the layout of the last paint. Cells are
 * numbered row by row, index = row * 3 + column.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import main.NTG2MIDlet;

/**
 * 主菜单Canvas
 */
public final class MainMenuCanvas extends Canvas {
	private int columns = 3; // 网格的列数
	private int rows = 3; // 网格的行数

	public static int contentHeight; // 内容区域的高度
	public static int screenWidth; // 屏幕的宽度
	/**
	 * The array length comes from rows and columns, so those field initializers must stay above
	 * this one.
	 */
	private Image[] cellImages = new Image[rows * columns]; // 网格图片存放数组
	private int cellImageWidth; // 网格图片的宽度
	private int cellImageHeight; // 网格图片的高度
	private int columnWidth; // 网格列的宽度
	private int rowHeight; // 网格行的高度

	private NTG2MIDlet midlet; // MIDlet
	public static Image logoImage; // 背景图片
	public static Image headerBarImage; // 菜单顶部边框图片
	public static Image titleIcon; // 窗口图标
	public static Image loadingImage; // loading图片
	public static Image icon13;
	public static Image icon15;
	public static Image icon14;
	public static Image icon17;
	public static Image icon16;
	public static Image icon18;
	public static Image icon19;

	/**
	 * Ranges over 0 to 8 for a cell, or -1 after a pointer press outside the grid.
	 */
	public int selectedIndex = 0; // 当前被选中的项在列表中的索引
	private char[] sampleChars = new char[4]; // 用于测量字体宽度的字符数组
	private String sampleText = "AAA"; // 用于测量字体宽度的字符串
	public StockCodeInput headerLayout;
	public SpinnerThread refreshThread;
	public static CommandMenu statusPainter;
	public boolean paused = false;

	public MainMenuCanvas(Display display, NTG2MIDlet midlet) { // 创建网格列表容器
		this.midlet = midlet;
		// 写入屏幕尺寸、字体尺寸、版本号等设备信息
		Settings.putSetting("DISH", Integer.toString(getHeight()));
		screenWidth = getWidth();
		Settings.putSetting("DISW", Integer.toString(screenWidth));

		Font font = AppConfig.defaultFont;
		Settings.putSetting("FONTH", Integer.toString(font.getHeight()));
		// Copies the three characters of sampleText, so FONTW records the width of three 'A'
		// glyphs in the default font.
		sampleText.getChars(0, 3, sampleChars, 0);
		Settings.putSetting("FONTW", Integer.toString(font
				.charsWidth(sampleChars, 0, 3)));
		Settings.putSetting("CVER", "J2.2.080331");
		Settings.putSetting("MT", "099602030000011113");
		// 如果采用全屏显示方式
		if (AppConfig.useFullScreen)
			setFullScreenMode(true);
		else
			setFullScreenMode(false);
		// 缺省设置项初始化

		if (Settings.getSetting("_AUTOREFRESH") == null)
			Settings.putSetting("_AUTOREFRESH", "0");
		if (Settings.getSetting("_MAREA") == null)
			Settings.putSetting("_MAREA", "0");
		if (Settings.getSetting("_MZB") == null)
			Settings.putSetting("_MZB", "0");
		if (Settings.getSetting("_ISCANVAS") == null)
			Settings.putSetting("_ISCANVAS", "0");
		else {
			// Only a stored value of 1 clears AppConfig.fullScreenMode; any other value leaves it
			// unchanged.
			if (Settings.getSetting("_ISCANVAS").equals("1"))
				AppConfig.fullScreenMode = false;
		}
		try {
			// Cell i takes the image /(i+1).png, so /1.png lands in cellImages[0].
			for (int i = 0; i < rows * columns; i++) {

				String name = "/" + String.valueOf(i + 1) + ".png";
				cellImages[i] = Image.createImage(name);
			}
			Image.createImage("/ic.png");
			logoImage = Image.createImage("/10.png");
			headerBarImage = Image.createImage("/11.png");
			titleIcon = Image.createImage("/12.png");
			loadingImage = Image.createImage("/loading.png");
			icon13 = Image.createImage("/13.png");
			icon14 = Image.createImage("/14.png");
			icon15 = Image.createImage("/15.png");
			icon16 = Image.createImage("/16.png");
			icon17 = Image.createImage("/17.png");
			icon18 = Image.createImage("/18.png");
			icon19 = Image.createImage("/19.png");
		} catch (IOException e) {
			System.out.println("主菜单图片加载错误");
		}
		// Built after the images load, because both this and the row count below read the header
		// bar height.
		headerLayout = new StockCodeInput(
				(getHeight() - headerBarImage.getHeight()) / 2);
		statusPainter = new CommandMenu(screenWidth, getHeight());
		// Counts the text lines of font height plus 2 that fit below the header and status bar,
		// less a 5-pixel margin and one line: height 320, header 20, bar 20, font 16 gives 275 /
		// 18 - 1 = 14.
		int maxRows = (getHeight() - headerBarImage.getHeight()
				- statusPainter.barHeight - 5)
				/ (font.getHeight() + 2) - 1;
		// 行数至少为5，超过9时以字符编码
		if (maxRows < 5)
			maxRows = 5;
		else if (maxRows > 9)
			maxRows = 64 + (maxRows - 9);
		// Counts 5 to 9 are appended as a digit; a raw count of 14 became 64 + 5 = 69 and is
		// appended as the single character 'E'.
		if (maxRows < 10)
			AppConfig.appCode += String.valueOf(maxRows);
		else
			AppConfig.appCode += String.valueOf((char) maxRows);
		if (Settings.getSetting("_srv1") != null)
			AppConfig.server1 = Settings.getSetting("_srv1");
		if (Settings.getSetting("_srv2") != null)
			AppConfig.server2 = Settings.getSetting("_srv2");
		cellImageWidth = cellImages[0].getWidth();
		cellImageHeight = cellImages[0].getHeight();
		// Only columnWidth is fixed here; rowHeight waits for paint because it depends on the
		// height after the full-screen mode is applied.
		columnWidth = screenWidth / columns;
		// 创建并启动后台线程
		refreshThread = new SpinnerThread(midlet, this);
		refreshThread.start();
	}

	// 绘制整个菜单界面
	public final void paint(Graphics g) {
		// Reapplied on each paint so a change to AppConfig.useFullScreen takes effect on the next
		// repaint, which can change getHeight() before the layout is measured.
		if (AppConfig.useFullScreen)
			setFullScreenMode(true);
		else
			setFullScreenMode(false);

		// 计算顶框以下内容内容的高度
		contentHeight = getHeight() - headerBarImage.getHeight();
		rowHeight = contentHeight / rows; // 计算网格行的高度

		// 设置绘图颜色，填充屏幕背景
		g.setColor(0xEBEEFA);
		g.fillRect(0, 0, screenWidth, getHeight());

		// 绘制背景图片
		g.setColor(0x000000);// 绘制Logo
		g.drawImage(logoImage, screenWidth / 2, headerBarImage.getHeight()
				+ contentHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
		// 绘制窗口顶框
		for (int i = 0; i < (screenWidth / headerBarImage.getWidth() + 1); i++) {// 绘制顶端边框
			g.drawImage(headerBarImage, i * headerBarImage.getWidth(), 0,
					Graphics.TOP | Graphics.LEFT);
		}
		g.drawImage(titleIcon, 1, (headerBarImage.getHeight() - titleIcon
				.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
		// 绘制窗口标题文字
		g.setFont(AppConfig.defaultFont);
		// 定制菜单顶部边框字体颜色
		g.setColor(0xFFFFFF);
		g.drawString("手机证券", titleIcon.getWidth() + 5, (headerBarImage.getHeight()
				- AppConfig.defaultFont.getHeight() - 2)
				/ 2 + 1, Graphics.TOP | Graphics.LEFT);

		g.setColor(0x000000); // 设置边框线条的颜色

		int index = 0; // 子图片索引计数器
		for (int i = 0; i < rows; i++) {
			for (int j = 0; j < columns; j++) {
				// The frame is inset one pixel and is three pixels smaller than the cell, so
				// frames of neighbouring cells never touch.
				if (index == selectedIndex)
					g.drawRect(j * columnWidth + 1, i * rowHeight + 1
							+ headerBarImage.getHeight(), columnWidth - 3,
							rowHeight - 3);
				// 绘制当前索引项的图片
				g.drawImage(cellImages[index],
						j * columnWidth + (columnWidth - cellImageWidth) / 2, i
								* rowHeight + (rowHeight - cellImageHeight) / 2
								+ headerBarImage.getHeight(), Graphics.TOP
								| Graphics.LEFT);
				index++;
			}
		}
		statusPainter.graphics = g;
	}

	// 指针事件处理 ，发现用户用笔点击屏幕的事件，重新设置当前选择的项
	public final void pointerPressed(int x, int y) {
		// 判断当前所点击的区域，如果该区域不加框，说明是无效区域
		selectedIndex = cellIndexAt(x, y);
		repaint();
	}

	/**
	 * Activates only when the release lands in the cell the press selected, so dragging off a cell
	 * cancels; a press and release both outside the grid also match at -1, but activateSelected
	 * finds no URL for -1 and returns.
	 */
	public final void pointerReleased(int x, int y) {
		int index = cellIndexAt(x, y);
		// 如果和以前选定的相同，则激活
		if (index == selectedIndex) {
			activateSelected();
		}
		// 如果点击了非可选窗口
		if (selectedIndex == -1) {
			repaint();
		}

	}

	// 根据xy坐标确定当前与之对应的索引
	private int cellIndexAt(int x, int y) {
		int divLeft, divRight, divTop, divBottom;
		int index = 0;
		for (int i = 0; i < rows; i++) {
			for (int j = 0; j < columns; j++) {
				divLeft = j * columnWidth;
				divRight = divLeft + columnWidth;
				divTop = i * rowHeight + headerBarImage.getHeight();
				divBottom = divTop + rowHeight;
				// Strict comparisons leave border pixels and the title bar outside every cell, so
				// they yield -1.
				if (divLeft < x && divRight > x && divTop < y
						&& divBottom > y) {
					return index;
				}
				index++;
			}
		}
		// 如果不是有效点，选定索引值为-1
		return -1;
	}

	// 按键处理，当用户按下按键后重新设置当前选中的项
	public final void keyReleased(int keyCode) {
		switch (getGameAction(keyCode)) {
		case UP:
			// Moving up from the top row wraps to the bottom of the previous column: 0 gives -3
			// and then 8, 1 gives -2 + 8 = 6, 2 gives -1 + 8 = 7.
			selectedIndex -= 3;
			if (selectedIndex <= -3) {
				selectedIndex = rows * columns - 1;
			} else if (selectedIndex >= -3 && selectedIndex <= -1) {
				selectedIndex = selectedIndex + rows * columns - 1;
			}
			break;
		case LEFT:
			// From -1, LEFT gives 8 and RIGHT gives 0.
			selectedIndex--;

			if (selectedIndex < 0) {
				selectedIndex = rows * columns - 1;
			}
			break;
		case RIGHT:
			selectedIndex++;

			if (selectedIndex > rows * columns - 1) {
				selectedIndex = 0;
			}
			break;
		case DOWN:
			// Moving down from the bottom row wraps to the top of the next column: 6 gives 9 - 8 =
			// 1, 7 gives 2, 8 gives 11 and then 0.
			selectedIndex += 3;
			if (selectedIndex >= rows * columns - 1 + 3) {
				selectedIndex = 0;
			} else if (selectedIndex > rows * columns - 1
					&& selectedIndex < rows * columns - 1 + 3) {
				selectedIndex = selectedIndex - rows * columns + 1;
			}

			break;
		case FIRE:
			// 激活当前选中项
			activateSelected();
			break;
		}
		repaint();
	}

	// 根据选定的选项打开对应的页面
	private void activateSelected() {
		QueryUrl url = null;
		// 根据用户按键动作和选定的选择索引值选择对应的URL，进入不同的页面
		switch (selectedIndex) {
		case 0:
			url = new QueryUrl("MSR", "动态行情");
			break;
		case 1:
			url = new QueryUrl("Help", "在线帮助");
			break;
		case 2:
			url = new QueryUrl("info_main", "掌握财经");
			break;
		case 3:
			url = new QueryUrl("MSR", "自选股");
			url.addEmptyParam("_SA");
			url.addParam("T", "1");
			break;
		case 4:
			url = new QueryUrl("logon", "在线交易");
			url.addEmptyParam("_STATIONCODE");
			url.addEmptyParam("_ACOUNT1");
			url.addEmptyParam("PWD");
			break;
		case 5:
			url = new QueryUrl("Msg", "最新推荐");
			break;
		case 6:
			url = new QueryUrl("Cancel", "定购管理");
			break;
		case 7:
			url = new QueryUrl("CFG_CFG", "系统设置");
			break;
		case 8:
			url = new QueryUrl("isExit", "退出系统");
			break;
		}
		if (url != null) {
			// 请求页面
			int kind = 0;
			// A page of kind 0 is not shown itself: its first option is requested in turn and that
			// page is shown; any other page, or a null result, goes to showScreen directly.
			Page newPage = midlet.client.handleRequest(url);
			if (newPage != null) {
				kind = newPage.kind;
				if (kind == 0) {
					// 获取新的页面
					newPage = midlet.client.handleRequest(newPage.options[0]);
					midlet.controller.showScreen(newPage);
					return;
				}
			}
			midlet.controller.showScreen(newPage);
		} else {
			return;
		}
	}

}
