/*
 * A polling thread that decides which data to request for the current screen and routes server
 * replies back to screens. Every 100 ms run inspects the current screen's kind and may call
 * navigate, which queues the URL on the single HttpFetcher. The very first navigate call instead
 * sends a HotK request and holds the real URL until the HotK reply arrives. HttpFetcher calls
 * handleResponse on its own thread. handleResponse builds a retry page for failures and splits
 * bodies into packets ending in </package>. A page is shown only when its URL still matches
 * Settings.lastUrl. handleRequest and resolveRequest turn user navigation into local, cached or
 * fetched pages.
 */
package unnamed;

import java.io.IOException;

import main.NTG2MIDlet;

public final class RequestPoller extends Thread {

	/**
	 * One fetcher for the whole run; all network requests go through it.
	 */
	private HttpFetcher connection;
	/**
	 * Static flag that ends run's loop; set by handleRequest for "Exit".
	 */
	public static boolean exiting = false;
	public SplashCanvas loader;
	/**
	 * Counts consecutive replies with a non-200 code; a 200 reply resets it.
	 */
	private int failureCount;
	/**
	 * False until the first navigate call, which uses it to send HotK ahead of everything else.
	 */
	private static boolean started = false;
	/**
	 * Holds the URL of the first navigate call until the HotK reply triggers it.
	 */
	private String pendingUrl = ""; // 待发起 URL
	public NTG2MIDlet midlet;// 构造时传入的 MIDlet 引用，用于访问其公有方法和成员变量

public RequestPoller(NTG2MIDlet midlet) 
{
this.midlet = midlet;
		// An absent or empty _USEPROXY is stored as "1", so useProxy starts true; any value
		// other than "0" or "1" leaves useProxy unchanged.
		String useProxy = Settings.getSetting("_USEPROXY");
		if (useProxy == null || useProxy.equals(""))
                  
		{
			Settings.putSetting("_USEPROXY", "1");
			AppConfig.useProxy = true;
		}
                  
		else
		{
			if (useProxy.equals("0"))
				AppConfig.useProxy = false;
			else if (useProxy.equals("1"))
				AppConfig.useProxy = true;
		}
		connection = new HttpFetcher(this);
		// handleRequest shows this splash canvas while a network page is loading.
		loader = new SplashCanvas(midlet);
		new Thread(loader).start(); // 启动加载线程
	}

@Override
  public final void run() 
{
		while (!exiting)
		{ // 应用程序运行中
			try
			{
			    if (midlet.controller.currentScreen != null)
                          {
					if (midlet.controller.currentScreen.kind == 1)
					{
						RenderCanvas cv = (RenderCanvas) midlet.controller.currentScreen.displayable;
						// ready is set after the first navigate, so a RenderCanvas is requested
						// once per readiness cycle, not on every 100 ms tick; only while it is
						// shown, as for the other kinds (the main menu does not release it).
						if (cv.refreshDue && !cv.ready && cv.isShown())
						{
							navigate(midlet.controller.currentScreen.url);
							cv.ready = true;

						}
					}
					else if (midlet.controller.currentScreen.kind == 5)
					{
						StockChartCanvas cv = (StockChartCanvas) midlet.controller.currentScreen.displayable;
						if (cv != null && cv.refreshDue
								&& cv.isShown())
						{
							// Requests more points only below capacity, sending the count already
							// held in MN; e.g. code 600000 with 12 points gives
							// "Data?TP=1&SC=600000&MN=12". resetRefresh runs either way, so a full
							// chart just restarts its timer.
							if (cv.pointCount < StockChartCanvas.capacity)
							{
								navigate("Data?TP=1&SC="
										+ cv.stockCode
										+ "&MN="
										+ cv.pointCount);
							}
							cv.resetRefresh();
						}
					}
					else if (midlet.controller.currentScreen.kind == 6)
						{
						SelectableCanvas ls = (SelectableCanvas) midlet.controller.currentScreen.displayable;
						if (ls != null && ls.refreshDue && ls.isShown())
						{
							// Rebuilds the screen's URL from its query, the first parameter after
							// "?" and the rest after "&". Any _SA parameter takes the value stored
							// in Settings, not the query's own value; e.g. base "List" with a=1
							// and _SA gives "List?a=1&_SA=<stored>".
							StringBuffer tmp = new StringBuffer();
							tmp.append(((TextPageResult)midlet.controller.currentScreen).query.baseUrl);
							for (int i = 0; i < ((TextPageResult)midlet.controller.currentScreen).query.params.length; i++)
							{
								if (i == 0)
								{
									tmp.append("?");
									tmp.append(((TextPageResult)midlet.controller.currentScreen).query.params[i].name);
									tmp.append("=");
									if (((TextPageResult)midlet.controller.currentScreen).query.params[i].name.equals("_SA"))
										tmp.append(Settings.getSetting("_SA"));
									else
										tmp.append(((TextPageResult)midlet.controller.currentScreen).query.params[i].value);
								}
								else
								{
									tmp.append("&");
									tmp.append(((TextPageResult)midlet.controller.currentScreen).query.params[i].name);
									tmp.append("=");
									if (((TextPageResult)midlet.controller.currentScreen).query.params[i].name.equals("_SA"))
										tmp.append(Settings.getSetting("_SA"));
									else
										tmp.append(((TextPageResult)midlet.controller.currentScreen).query.params[i].value);
								}
							}
							navigate(tmp.toString());
							ls.resetRefreshInterval();
						}
					}
				}
				// An exception in one tick is printed and the loop goes on to the next tick.
				Thread.sleep(100L);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}

	}

	// 处理 HTTP 响应。
	public final void handleResponse(ServerResponse response)
	{
		Page result = null;
		if (response == null)
			return;
		try
		{
			// _GetServerOK is stored as "false", so the fetcher's next request looks up servers
			// again. The retry page is shown only if this reply's URL still matches lastUrl, so a
			// stale failure does not replace a newer screen.
			if (response.code != 200)
			{ // http_ok
				AppConfig.failureTotal++;
				Settings.putSetting("_GetServerOK", "false");
				String tmp = "";
				if (response.code == 404)
					tmp = "感谢您使用手机证券！您访问的业务正在调试中，并将于近期推出，届时您无须重新下载程序便可直接使用。再次感谢您的支持！";
				else if (response.code == -100)
					tmp = "连接服务器失败，请稍候再试。再次感谢您的支持！"
							+ AppConfig.lineSeparator
							+ "请检查"
							+ AppConfig.lineSeparator
							+ "(1):GPRS是否开通，或者参照说明书检查接入点设置。"
							+ AppConfig.lineSeparator
							+ "(2):请在选项中选择对应内容改变后重试。"
							+ AppConfig.lineSeparator
							+ "(3):请致电手机厂商客服，检查手机联网情况。"
							+ AppConfig.lineSeparator
							+ "(4):请致电10086，检查手机联网情况。";
				else
					tmp = "感谢您使用手机证券！您访问的服务暂时不可用。"
							+ AppConfig.lineSeparator
							+ "(1):请在选项中选择对应内容改变后重试。"
							+ AppConfig.lineSeparator
							+ "(2):在选项中改变设置后仍持续联网失败，请致电10086，再次感谢您的支持！";
				tmp += AppConfig.lineSeparator + "错误代码！"
						+ Integer.toString(response.code)
						+ AppConfig.lineSeparator + "按重试键重试...";
				response.error += tmp;
				result = PageFactory.createRetryPage(response.error, response);
				result.url = response.url;
				if (Settings.lastUrl != null && Settings.urlsMatch(Settings.lastUrl, result.url))
                        midlet.controller.showScreen(result);
				failureCount++;
			}
			else
				failureCount = 0;
			// The body is parsed whenever present, whatever the status code.
			if (response.body != null)
			{
				processPackets(response.body, response.url);
				response.body = null; // 释放内存，帮助垃圾回收
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	// 核心数据包循环，开始。
	private void processPackets(String data, String requestUrl)
	{
		Page mainResult = null; // 本方法内的临时局部变量
		PacketParser parser = null;
		ParseResult parseResult = null;
		int start = 0, end = 0;
		// Each pass takes the text from start through the next "</package>". For
		// "<package>a</package><package>b</package>", end is 20 and then 40. indexOf returning -1
		// makes end equal 9, the tag length minus one, which ends the loop.
		while (start < data.length())
		{
			end = data.indexOf("</package>", start) + "</package>".length();
			// 未找到 </package> 时 indexOf 返回 -1
			if (end == "</package>".length() - 1) break;
			parser = new PacketParser(data.substring(start, end));
			parseResult = null;
			try
			{
				parseResult = parser.readMessage();
			}
			catch (IOException e)
			{
				// The message is built and dropped; parseResult stays null, so a bad packet is
				// skipped and the loop moves on.
				new StringBuffer().append("数据包解析IO错误：").append(e.toString())
						.toString();
			}
			catch (ParseException e)
			{
				new StringBuffer().append("数据包解吸XML错误：").append(e.toString())
						.toString();
			}
			catch (Exception e)
			{
				new StringBuffer().append("数据包错误：").append(e.toString())
						.toString();
			}
			if (parseResult != null)
			{
				if (parseResult.type == 1)
				{
					mainResult = parseResult.message.parsePage();
					if (mainResult != null)
					{
						// Only the first packet is tied to the requested URL; later packets keep
						// the URL they carry.
						if (start == 0)
							mainResult.url = requestUrl;
						if (mainResult.bufferType == 0 || mainResult.bufferType == 2)
						{
                           Settings.cacheLink(mainResult);
						}
						// The HotK reply fills the header items and then issues the URL that the
						// first navigate deferred; started is already true, so it goes to the
						// fetcher.
						if(mainResult.pageCode.equals("HotK"))
						{
							midlet.controller.mainCanvas.headerLayout.items=mainResult.options;
							navigate(pendingUrl);
						}
						if (Settings.lastUrl != null
								&& Settings.urlsMatch(Settings.lastUrl,
								mainResult.url))
						{
							// A kind 0 page is shown by handling its first option as a new
							// request. Kinds 4 and 5 wait for the data packet that follows, and
							// HotK is never shown.
							if (mainResult.kind == 0)
							{
								midlet.controller.showScreen(midlet.client.handleRequest(mainResult.options[0]));
							}
							else if (mainResult.kind != 4 && mainResult.kind != 5&&!mainResult.pageCode.equals("HotK"))
							{
								midlet.controller.showScreen(mainResult);
							}
						}
					}
				}
				if (parseResult.type == 2)
				{
					// A command with no preceding result packet is applied only to a shown
					// StockChartCanvas and only for h_quote or DPZS; anything else is discarded.
					if (mainResult == null)
					{
						// Reads currentScreen without a null check.
						if (midlet.controller.currentScreen.kind == 5)
						{
							if (parseResult.message.parseData().title
									.equals("h_quote")||parseResult.message.parseData().title
									.equals("DPZS"))
							{
								StockChartCanvas cv =(StockChartCanvas)  midlet.controller.currentScreen.displayable;
								// paused is held true while points are appended.
								cv.paused = true;
								cv.appendData(parseResult.message.parseData().extra);
								cv.paused = false;
								cv.repaint();
							}
						}

						// 否则,丢弃
					}
					else if (Settings.lastUrl != null
							&& Settings.urlsMatch(Settings.lastUrl,
							mainResult.url))
					{
						// The data packet becomes the preceding page's layout. Kind 4 is shown
						// when its value is "0", and kind 5 when it is "1".
						if (mainResult != null && mainResult.kind == 4)
						{
							ScreenPage rawEntry = ((ScreenPage) mainResult);
							rawEntry.layout = parseResult.message.parseData();
							if (rawEntry.layout.value.equals("0"))
								midlet.controller.showScreen(rawEntry);
						}
						else if (mainResult != null && mainResult.kind == 5)
						{
							ScreenPage rawEntry = ((ScreenPage) mainResult);
							rawEntry.layout = parseResult.message.parseData();
							if (rawEntry.layout.value.equals("1"))
								midlet.controller.showScreen(rawEntry);
						}
					}
				}
				if (parseResult.type == 3)
					handleCheckVersion(parseResult.message.parseData());
			}
			// Advances past the packet just handled; a trailing fragment with no closing tag is
			// dropped by the check above.
			start = end;
		}
		// A body without any packet tag is treated as plain list data of the form prefix|...; it
		// is applied only when its prefix matches the shown SelectableCanvas.
		if (data.indexOf("</package>") == -1)
		{
			if (midlet.controller.currentScreen.kind == 6)
			{
				SelectableCanvas cv = (SelectableCanvas)  midlet.controller.currentScreen.displayable;
				// The part before the first "|" must equal the canvas marketCode; e.g. "SH|..." is
				// applied only to a canvas whose marketCode is "SH".
				if (cv != null && cv.isShown()&&data.indexOf('|')!=-1&&cv.marketCode.equals(data.substring(0,data.indexOf('|'))))
				{
					cv.parsing = true;
					cv.parseData(data);
					cv.parsing = false;
					System.out.println("12344567678");
					cv.repaint();
				}
			}
		}
	}

	// 版本处理
	private void handleCheckVersion(DataItem command)
	{
		if (command == null) return;
		String key, value;
		if (command.title.equals("CheckVersion"))
		{
			if (command.extra == null) return;
			int start = 0, end = 0, split = 0;
			try
			{
				// extra has the form "key,value;key,value;", so "Quote,3;List,5;" stores versions
				// 3 and 5. A pair without "," or ";" or with a non-numeric value throws, which
				// ends parsing of the remaining pairs.
				while (start < command.extra.length())
				{
					split = command.extra.indexOf(",", start);
					key = command.extra.substring(start, split);
					start = split + 1;
					end = command.extra.indexOf(";", start);
					value = command.extra.substring(start, end);
					start = end + 1;
					Settings.setVersion(key, Integer.parseInt(value));
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	// 请求分析，来自命令或手工导航请求。
	// url 用于存储 "最后请求的 URL"
	public final Page handleRequest(QueryUrl query)
	{
		Page result = null;
		String url = query.toUrl();
		if (query.baseUrl.equals("START"))
		{
			midlet.controller.showStart();
			return null;
		}
		if (query.baseUrl.equals("Exit"))
		{
			// exiting is set first so run stops; records are saved before the MIDlet is destroyed.
			exiting = true;
			RecordStorage.saveRecords();
			midlet.notifyDestroyed();
			if (midlet.controller.currentScreen != null) midlet.controller.currentScreen.release();
			return null;
		}
		// A query with a nonzero retries count skips the network and lastUrl and is built straight
		// by PageFactory.
		if (query.retries != 0)
		{
			return PageFactory.createPage(query);
		}
		// baseUrl needs at least three characters. Pages with the "CFG" prefix are built locally
		// and do not change lastUrl.
		String prefix = query.baseUrl.substring(0, 3);
		if (prefix.equals("CFG"))
		{ // 本地配置
			result = PageBuilder.buildPage(query);
			result.url = url;
		}
		else
		{
			// lastUrl is set before the request so that only the matching reply is shown.
			Settings.lastUrl = url;
			result = resolveRequest(query);
			midlet.controller.display.setCurrent(loader);
		}
		return result;
	}

	// 向 HTTP 线程查询请求的实际 URL。
	private Page resolveRequest(QueryUrl query)
	{
		Page result = null;
		String url = query.toUrl();
		// A cache lookup happens only when no version is stored for baseUrl. A cached page with
		// bufferType 1 is returned and also refreshed from the network; a cache miss falls back to
		// PageFactory.
		if (Settings.getVersion(query.baseUrl) == 0) // 不知道版本
		{
			if ((result = Settings.findCachedLink(url)) != null)
			{
				if (result.bufferType == 1)
					navigate(result.url);
			}
			if(result==null)result= PageFactory.createPage(new QueryUrl(url));
			
		}
		if (result != null) result.url = url;
		// Only when no page was produced, including whenever a version is known, is the URL
		// fetched, with null returned while it loads.
		if (result == null)
			navigate(url);
		return result;
	}

	public final void navigate(String url)
	{
          	Settings.lastUrl = url;
		// On the first call, lastUrl is set to "HotK" after the request, so the HotK reply's URL
		// matches and processPackets accepts it.
		if(!started){
			pendingUrl = url;
		  	String tmpUrl="HotK";
		  	started=true;
		  	midlet.client.handleRequest(new QueryUrl(tmpUrl));
			Settings.lastUrl=tmpUrl;
		}
		else{
		connection.enqueue(new ServerResponse(url));
		// stopped starts true and run() sets it false, so start() is called only once per fetcher.
		if (connection.stopped) connection.start(); //进入HttpFetcher实例化对象的run方法，在这里发起http请求
		}	
	}

}
