/*
 * Draws a bottom soft-key bar with a pop-up command menu on the left and a fixed list of tabs on
 * the right, and turns key presses into menu moves or actions. handleKey changes the open and
 * selected state, runs the chosen command or opens a tab, then asks the canvas to repaint; paint
 * reads that same state to draw the bar and whichever pop-up is open. When the current page has
 * backType > 0 and Settings.history is non-empty, the menu gains an extra entry at index
 * commands.size() that fires the controller's back command. page, canvas and graphics must be set
 * from outside before handleKey or paint is used.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

public final class CommandMenu {
	/**
	 * Holds the Commands added by setCommands, in order; runSelected relies on each index matching
	 * controller.getCommand(index) and, on delete pages, page.options[index].
	 */
	private Vector commands;
	private String[] tabNames;
	
	public boolean menuOpen;
	public boolean tabsOpen;
	public boolean deleteMode;
	public Graphics graphics;
	public int lineHeight;
	public int charWidth;
	public int barHeight;
	public int menuWidth;
	/**
	 * Ranges from 0 to commands.size() - 1, or up to commands.size() when the back entry is shown.
	 */
	public int selectedCommand;
	public int height;
	
	private int selectedTab;
	private int width;
	
	public Object page;
	
	public Canvas canvas;
	
	/**
	 * charWidth is the width of one wide glyph and serves as the per-character width when menus
	 * are sized from label lengths; the font and icon13 must already be loaded when this runs.
	 */
	public CommandMenu(int pWidth, int pHeight) {
		commands = new Vector(1, 2);
		tabNames = new String[] {"首    页", "行    情", "交    易", "资    讯", "换    股","自选股"};
		
		lineHeight = AppConfig.defaultFont.getHeight();
		barHeight = MainMenuCanvas.icon13.getHeight();
		charWidth = AppConfig.defaultFont.stringWidth("琦");
		
		width = pWidth;
		height = pHeight;
		
		menuOpen = false;
		tabsOpen = false;
		
		selectedCommand = 0;
		selectedTab = 0;
		
		menuWidth = 0;
		
                deleteMode = false;
	}
	
	/**
	 * Only called for pages of kind 4; runSelected sends these three labels to the page's
	 * dataScreen instead of the controller.
	 */
	private void addChartCommands() {
		Command command = new Command("切换指标", Command.SCREEN, 1);
		commands.addElement(command);
		
		command = new Command("放大", Command.SCREEN, 1);
		commands.addElement(command);
		
		command = new Command("缩小", Command.SCREEN, 1);
		commands.addElement(command);
	}
	
	public final void handleKey(int keyCode) {
		if (keyCode == AppConfig.keySoftLeft) {
			// A lone "确定" command with no back entry is run at once by the left soft key, with no
			// menu shown; paint draws icon19 for this same case.
			if(commands.size()==1 && ((Command)commands.elementAt(0)).getLabel().equals("确定")&&((Page)page).backType<=0 && Settings.history.size()<=0)
			{
				tabsOpen = false;
				selectedCommand = 0;
				runSelected();
			}
			else{if ((((Page)page).backType>0 && Settings.history.size()>0)||commands.size()>0) {
				menuOpen = !menuOpen;
			
				tabsOpen = false;
				selectedCommand = 0;
			}}
		}
		else if (keyCode == AppConfig.keySoftRight) {
			// The two pop-ups are exclusive: opening the tabs closes the menu and resets the tab
			// highlight.
			tabsOpen = !tabsOpen;
			
			menuOpen = false;
			selectedTab = 0;
		}
		else if (keyCode == AppConfig.keyLeft || keyCode == AppConfig.keyUp) {
			if (menuOpen) {
				if (selectedCommand > 0) {
					selectedCommand--;
				}
				else {
					// Wraps from the top to the last entry, e.g. with 3 commands this is index 3
					// (the back entry) when it is shown, else index 2.
					if(((Page)page).backType>0 && Settings.history.size()>0)
						selectedCommand = commands.size();
					else
						selectedCommand = commands.size() - 1;
				}
			}
			else if (tabsOpen) {
				if (selectedTab > 0) {
					if(selectedTab==1)
					{
						if( (((Page)page).backType>0) && (Settings.history.size()>0) )
							selectedTab--;
						else
							selectedTab--;
					}
					else
						selectedTab--;
				}
				else {
					selectedTab = tabNames.length - 1;
				}
			}
		}
		else if (keyCode == AppConfig.keyRight || keyCode == AppConfig.keyDown) {
			if (menuOpen) {
				// Wraps downward; the upper limit is commands.size() when the back entry is shown,
				// otherwise commands.size() - 1.
				if(((Page)page).backType>0&& Settings.history.size()>0)
				{
					if (selectedCommand < commands.size()) {
						selectedCommand++;					
					}
					else {
						selectedCommand = 0;
					}
				}
				else {
					if (selectedCommand < commands.size() - 1) {
						selectedCommand++;					
					}
					else {
						selectedCommand = 0;
					}                             
				}
			}
			else if (tabsOpen) {
				if (selectedTab < tabNames.length - 1) {
					selectedTab++;					
				}
				else {
					selectedTab = 0;
				}
			}
		}
		else if (keyCode == AppConfig.keyFire) {
			if (menuOpen) {
				runSelected();
				menuOpen = false;
			}
			else if (tabsOpen) {
				openTab(selectedTab);
				
				tabsOpen = false;
			}
		}
		// Repaints after every key, including keys that changed nothing.
		canvas.repaint();
	}
	
        
	/**
	 * 
	 * Run the command that is selected
	 * 
	 */
	private void runSelected() {
            
		// The back index is checked first because commands.elementAt(commands.size()) would throw.
		// A delete page (kind 6 in deleteMode) whose option at the same index is tagged "删除" sends
		// a request to that option's baseUrl with SELECT set to the canvas's selected code; chart
		// labels on kind-4 pages go to dataScreen; anything else goes to the controller's command
		// at the same index.
		if(((Page)page).backType>0 && Settings.history.size()>0){//show back button
			if(selectedCommand==commands.size())//back
				ScreenController.getMidlet().controller.commandAction(ScreenController.getMidlet().controller.backCommand, canvas);
			else if(deleteMode&& ((Page)page).kind==6&&((Page)page).options[selectedCommand].tag.equals("删除"))
				ScreenController.getMidlet().controller.showScreen(ScreenController.getMidlet().client.handleRequest(new QueryUrl(((Page)page).options[selectedCommand].baseUrl + "?SELECT=" + ((SelectableCanvas)canvas).getSelectedCode())));
			else if(((Page)page).kind==4 && ((Command)commands.elementAt(selectedCommand)).getLabel().equals("切换指标"))
				((ScreenPage)page).dataScreen.selectCommand("切换指标");                        
			else if(((Page)page).kind==4 && ((Command)commands.elementAt(selectedCommand)).getLabel().equals("放大"))
				((ScreenPage)page).dataScreen.selectCommand("放大");   
			else if(((Page)page).kind==4 && ((Command)commands.elementAt(selectedCommand)).getLabel().equals("缩小"))
				((ScreenPage)page).dataScreen.selectCommand("缩小");   
			else
				ScreenController.getMidlet().controller.commandAction(ScreenController.getMidlet().controller.getCommand(selectedCommand), canvas);
		}else{//hide back button
			// Same routing as above without the back entry, so selectedCommand here is below
			// commands.size() when commands is non-empty.
			if(deleteMode&& ((Page)page).kind==6&&((Page)page).options[selectedCommand].tag.equals("删除"))
				ScreenController.getMidlet().controller.showScreen(ScreenController.getMidlet().client.handleRequest(new QueryUrl(((Page)page).options[selectedCommand].baseUrl + "?SELECT=" + ((SelectableCanvas)canvas).getSelectedCode())));
			else if(((Page)page).kind==4 && ((Command)commands.elementAt(selectedCommand)).getLabel().equals("切换指标"))
				((ScreenPage)page).dataScreen.selectCommand("切换指标");                        
			else if(((Page)page).kind==4 && ((Command)commands.elementAt(selectedCommand)).getLabel().equals("放大"))
				((ScreenPage)page).dataScreen.selectCommand("放大");   
			else if(((Page)page).kind==4 && ((Command)commands.elementAt(selectedCommand)).getLabel().equals("缩小"))
				((ScreenPage)page).dataScreen.selectCommand("缩小");                           
			else
				ScreenController.getMidlet().controller.commandAction(ScreenController.getMidlet().controller.getCommand(selectedCommand), canvas);
		}
	}
        
        
	/**
	 * Maps a tab index to a request and shows the result; tab 4 makes no request and instead sets
	 * headerLayout fields on the main canvas, leaving url null so nothing is shown here.
	 */
	private void openTab(int tab) {
		QueryUrl url = null;
		switch (tab) {
		case 0://start page
			url = new QueryUrl("START", "首页");
			break;
		case 1://stock data
			url = new QueryUrl("MSR", "动态行情");
			break;
		case 2://trading
			url = new QueryUrl("logon", "在线交易");
			url.addEmptyParam("_STATIONCODE");
			url.addEmptyParam("_ACOUNT1");
			url.addEmptyParam("PWD");
			break;
		case 3://information
			url = new QueryUrl("info_main", "财经资讯");
			break;
                        case 4://替换自选股
                        {ScreenController.getMidlet().controller.mainCanvas.headerLayout.canvas = canvas;
                         ScreenController.getMidlet().controller.mainCanvas.headerLayout.quoteType = 0;
                         ScreenController.getMidlet().controller.mainCanvas.headerLayout.clearPending = true;
                        }
                        break;
                        case 5://我的自选股
                            url = new QueryUrl("MSR", "我的收藏");
			    url.addParam("T", "1");
			    // _SA is only sent when the setting exists and is non-empty.
			    if( Settings.getSetting("_SA")!=null && !Settings.getSetting("_SA").equals("") )
			      url.addParam("_SA", Settings.getSetting("_SA") );
                         break;
		}
		
		if (url != null) {
			Page page = ScreenController.getMidlet().client.handleRequest(url);
			// A page of kind 0 is not shown itself: its first option is requested and that result
			// is shown; any other result, null included, is passed to showScreen.
			if (page != null && page.kind == 0){
				Page urlPage = ScreenController.getMidlet().client.handleRequest(page.options[0]);
				ScreenController.getMidlet().controller.showScreen(urlPage);
			}
			else{
				ScreenController.getMidlet().controller.showScreen(page);
			}
		}
        
	}
	/**
	 * Appends to the current list without clearing it, so callers replace commands by calling
	 * clearCommands first; page must be set because its kind is read. A null array adds nothing,
	 * not even the chart commands.
	 */
	public final void setCommands(Command[] items) {
		if (null != items) {
			for (int i = 0; i < items.length; i++)
				commands.addElement(items[i]);
			
			if (((Page)page).kind == 4)
				addChartCommands();
		}
	}
	
	/**
	 * Resets the menu state but leaves tabsOpen and deleteMode unchanged.
	 */
	public final void clearCommands() {
		commands.removeAllElements();
		
		menuWidth = 0;
		selectedCommand = 0;
		selectedTab = 0;
		
		menuOpen = false;
	}
	

	public final void paint() {
		if (graphics == null) return;
		
		graphics.setFont(AppConfig.defaultFont);
		
		// Fills the bar by drawing icon13 at every x from 0 to width - 1.
		for (int i = 0; i < width; i++)
			graphics.drawImage(MainMenuCanvas.icon13, i, height - barHeight, 0);
		
		// All bar icons are centred vertically using icon15's height.
		if (tabsOpen)
			graphics.drawImage(MainMenuCanvas.icon17, width - MainMenuCanvas.icon17.getWidth(), height - barHeight + (barHeight - MainMenuCanvas.icon15.getHeight()) / 2, 0);
		else
			graphics.drawImage(MainMenuCanvas.icon16, width - MainMenuCanvas.icon16.getWidth(), height - barHeight + (barHeight - MainMenuCanvas.icon15.getHeight()) / 2, 0);
		
		// The left icon and menu are drawn only when the menu would have an entry, the same test
		// handleKey uses before opening it.
		if ((((Page)page).backType>0 && Settings.history.size()>0)||commands.size()>0) {
			if(commands.size()==1 && ((Command)commands.elementAt(0)).getLabel().equals("确定")&&((Page)page).backType<=0 && Settings.history.size()<=0)
			{
				graphics.drawImage(MainMenuCanvas.icon19, 1, height - barHeight + (barHeight - MainMenuCanvas.icon15.getHeight()) / 2, 0);
			}
			else{
				if (menuOpen)
					graphics.drawImage(MainMenuCanvas.icon15, 1, height - barHeight + (barHeight - MainMenuCanvas.icon15.getHeight()) / 2, 0);
				else
					graphics.drawImage(MainMenuCanvas.icon14, 1, height - barHeight + (barHeight - MainMenuCanvas.icon15.getHeight()) / 2, 0);
				
				if (menuOpen) {
					// menuWidth is (longest label length + 1) * charWidth, recomputed on every
					// paint; e.g. labels of 2 and 4 characters with charWidth 12 give 60.
					for(int i=0; i<commands.size();i++)
					{
						if(i==0)
							menuWidth=(((Command)commands.elementAt(i)).getLabel().length()+1)*charWidth;
						else if( (((Command)commands.elementAt(i)).getLabel().length()+1)*charWidth > menuWidth )
							menuWidth=(((Command)commands.elementAt(i)).getLabel().length()+1)*charWidth;
							
					}
					//差点忘了"返回"这东东……加上去
					if(((Page)page).backType>0&& Settings.history.size()>0)
					{
						// Keeps the menu at least 3 characters wide so the two-character back
						// label plus padding fits.
						if(menuWidth/charWidth <3)	menuWidth=3*charWidth;
						
						graphics.setColor(0x10377C);
						// The frame is one pixel larger on each side than the white fill, leaving
						// a border; row i sits at height - barHeight - (n + 1 - i) * lineHeight,
						// so the back row is directly above the bar.
						graphics.fillRect(0, height - barHeight - (commands.size()+1)*lineHeight - 1, menuWidth + 2, (commands.size()+1)*lineHeight +1);
						
						graphics.setColor(0xFFFFFF);
						graphics.fillRect(1, height - barHeight - (commands.size()+1)*lineHeight, menuWidth, (commands.size()+1)*lineHeight);
						
						for (int i=0; i < commands.size()+1; ++i) {
							if (selectedCommand == i) {
								graphics.setColor(0x10377C);
								graphics.fillRect(1, height - barHeight - (commands.size()+1 - i)*lineHeight, menuWidth, lineHeight+1);
								
								graphics.setColor(0xFFFFFF);
								if(i==commands.size())
										graphics.drawString("返回", 3, height - barHeight - (commands.size()+1 - i)*lineHeight + 1, Graphics.TOP | Graphics.LEFT);
									else
										graphics.drawString(((Command)commands.elementAt(i)).getLabel(), 3, height - barHeight - (commands.size()+1 - i)*lineHeight + 1, Graphics.TOP | Graphics.LEFT);
							}
							else {
								graphics.setColor(0x10377C);
								if(i==commands.size())
									graphics.drawString("返回", 3, height - barHeight - (commands.size()+1 - i)*lineHeight + 1, Graphics.TOP | Graphics.LEFT);
								else
										graphics.drawString(((Command)commands.elementAt(i)).getLabel(), 3, height - barHeight - (commands.size()+1 - i)*lineHeight + 1, Graphics.TOP | Graphics.LEFT);
							}
						}
					}
					else//没有返回按钮
					{
						
						graphics.setColor(0x10377C);
						// Same layout as above but with commands.size() rows, the last one
						// directly above the bar.
						graphics.fillRect(0, height - barHeight - commands.size()*lineHeight - 1, menuWidth + 2, commands.size()*lineHeight +1);
						
						graphics.setColor(0xFFFFFF);
						graphics.fillRect(1, height - barHeight - commands.size()*lineHeight, menuWidth, commands.size()*lineHeight);
						
						for (int i=0; i < commands.size(); ++i) {
							if (selectedCommand == i) {
								graphics.setColor(0x10377C);
								graphics.fillRect(1, height - barHeight - (commands.size() - i)*lineHeight, menuWidth, lineHeight+1);
								
								graphics.setColor(0xFFFFFF);
								graphics.drawString(((Command)commands.elementAt(i)).getLabel(), 3, height - barHeight - (commands.size() - i)*lineHeight + 1, Graphics.TOP | Graphics.LEFT);
							}
							else {
								graphics.setColor(0x10377C);
									graphics.drawString(((Command)commands.elementAt(i)).getLabel(), 3, height - barHeight - (commands.size() - i)*lineHeight + 1, Graphics.TOP | Graphics.LEFT);
							}
						}
					}
				}
			}
		}
                
		if (tabsOpen && page!=null) {
			// The tab list is tabNames.length rows tall above the bar and 5 * charWidth wide at
			// the right edge; e.g. height 320, barHeight 20 and lineHeight 16 give top = 320 - 20
			// - 96 = 204.
			int top = height - barHeight - tabNames.length*lineHeight;
			graphics.setColor(0x10377C);
			graphics.fillRect(width - 5*charWidth, top, 5*charWidth, height - barHeight - top);
			
			graphics.setColor(0xFFFFFF);
			graphics.fillRect(width - 5*charWidth + 1, top + 1, 5*charWidth - 2, height - barHeight - top - 1);
			
			
			
			for (int i=0; i < tabNames.length; ++i) {
				if (selectedTab == i) {
					graphics.setColor(0x10377C);
					System.out.println(top);
					graphics.fillRect(width - 5*charWidth + 1, top + 1, 5*charWidth - 2, lineHeight);
					
					graphics.setColor(0xFFFFFF);
					// Labels are indented one charWidth from the list's left edge.
					graphics.drawString(tabNames[i], width - 4*charWidth, top + 1, Graphics.TOP | Graphics.LEFT);
				}
				else {
					graphics.setColor(0x10377C);
					graphics.drawString(tabNames[i], width - 4*charWidth, top + 1, Graphics.TOP | Graphics.LEFT);
				}
		
				top += lineHeight;
			}
		}
	}
}
