/*
 * Turns a QueryUrl into a settings or information page by matching its base URL against a fixed
 * set of names such as CFG_CFG. A branch may first read query parameters and write them to
 * Settings (and to AppConfig.useProxy), then build an ItemForm, ItemList or notice whose entries
 * are further QueryUrls. Choosing one of those entries calls buildPage again with a new base URL
 * and parameters. Several screens work in two steps: without a parameter they list choices that
 * each carry it, and with it they store the choice and confirm it. A base URL that matches no
 * branch returns null.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;

public final class PageBuilder {
	/**
	 * The query and its baseUrl must be non-null, because equals is called on baseUrl. The result
	 * also stays null for CFG_Change_Proxy when onProxy is absent.
	 */
	public static Page buildPage(final QueryUrl query) {

		Page page = null;
		final String baseUrl = query.baseUrl;

		if (query.baseUrl.equals("CFG_SYSINFO")) {
			final ItemForm itemForm = new ItemForm("SYSINFO", "系统信息");
			itemForm.backType = 1;
			// Collection runs first, so the free-memory figure that follows leaves out garbage
			// that could already be reclaimed.
			System.gc();

			final long freeMemory = Runtime.getRuntime().freeMemory();

			final StringBuffer buffer = new StringBuffer();
			buffer.append("可用内存：");
			buffer.append(Long.toString(freeMemory));
			// totalMemory is the heap size the runtime currently holds, not the free amount.
			final long totalMemory = Runtime.getRuntime().totalMemory();
			buffer.append(AppConfig.lineSeparator);
			buffer.append("最大内存：");
			buffer.append(Long.toString(totalMemory));

			buffer.append(AppConfig.lineSeparator);
			buffer.append("编码方式：");
			buffer.append(System.getProperty("microedition.encoding"));
			buffer.append(AppConfig.lineSeparator);
			buffer.append("平台名称：");
			buffer.append(System.getProperty("microedition.platform"));
			buffer.append(AppConfig.lineSeparator);
			buffer.append("CLDC版本：");
			buffer.append(System.getProperty("microedition.configuration"));
			buffer.append(AppConfig.lineSeparator);
			buffer.append("MIDP版本：");
			buffer.append(System.getProperty("microedition.profiles"));
			buffer.append(AppConfig.lineSeparator);
			buffer.append("屏幕显示宽度：");
			// StringBuffer.append(String) writes "null" when a setting is absent, so a missing
			// DISW or DISH shows as that text.
			buffer.append(Settings.getSetting("DISW"));
			buffer.append(AppConfig.lineSeparator);
			buffer.append("屏幕显示高度：");
			buffer.append(Settings.getSetting("DISH"));

			buffer.append(AppConfig.lineSeparator);
			buffer.append("当前字体：");
			// getSize returns the MIDP size constant (small, medium or large), not a pixel count.
			buffer.append(Font.getDefaultFont().getSize());
			buffer.append(AppConfig.lineSeparator);
			buffer.append("当前字体宽度：");
			buffer.append(Settings.getSetting("FONTW"));
			buffer.append(AppConfig.lineSeparator);
			buffer.append("当前字体高度：");
			buffer.append(Settings.getSetting("FONTH"));

			buffer.append(AppConfig.lineSeparator);
			buffer.append("区域设置：");
			buffer.append(System.getProperty("microedition.locale"));
			buffer.append(AppConfig.lineSeparator);
			buffer.append("使用中服务器地址：");
			if (Settings.getSetting("_URLROOT") != null) {
				buffer.append(Settings
						.getSetting("_URLROOT")
						.substring(Settings.getSetting("_URLROOT").lastIndexOf('.') + 1));
			}
			buffer.append(AppConfig.lineSeparator);
			buffer.append("代理状态：");
			// _USEPROXY must hold a number, or parseInt throws NumberFormatException; any nonzero
			// value is shown as on.
			if (Integer.parseInt(Settings.getSetting("_USEPROXY")) == 0)
				buffer.append("关闭");
			else
				buffer.append("打开");
			buffer.append(AppConfig.lineSeparator);
			buffer.append("自动刷新：");
			// Codes "1", "2" and "3" map to 30 s, 1 min and 5 min; every other value, including
			// "0", reads as off. The setting must not be null here.
			if (Settings.getSetting("_AUTOREFRESH").equals("1"))
				buffer.append("30秒");
			else if (Settings.getSetting("_AUTOREFRESH").equals("2"))
				buffer.append("1分钟");
			else if (Settings.getSetting("_AUTOREFRESH").equals("3"))
				buffer.append("5分钟");
			else
				buffer.append("关闭");
			buffer.append(AppConfig.lineSeparator);
			buffer.append("缓存大小：");
			// Settings.links is the list emptied when the station code or account changes below.
			buffer.append(Integer.toString(Settings.links.size()));
			buffer.append(AppConfig.lineSeparator);
			buffer.append("历史大小：");
			buffer.append(Integer.toString(Settings.history.size()));

			// The null test comes before equals because this flag may never have been set.
			if (Settings.getSetting("_GetServerOK") != null
					&& Settings.getSetting("_GetServerOK").equals("true")) {
				buffer.append(AppConfig.lineSeparator);
				buffer.append("成功获取地址");
			}
			itemForm.addItem(new TextItem(0, buffer.toString()));
			itemForm.addOption(new QueryUrl("netTest", "网络测试"));
			page = itemForm;
		} else if (baseUrl.equals("CFG_CFG")) {
			// The proxy toggle is applied before the menu is built, so the toggle entry below
			// reflects the new state. Values other than "true" and "false" change nothing.
			final String onProxy = query.getParam("onProxy");
			if (onProxy != null && onProxy.equals("true")) {
				AppConfig.useProxy = true;
				Settings.putSetting("_USEPROXY", "1");
			}
			if (onProxy != null && onProxy.equals("false")) {
				AppConfig.useProxy = false;
				Settings.putSetting("_USEPROXY", "0");
			}

			final ItemList itemList = new ItemList("CFG_CFG", "系统设置");
			itemList.addItem(new QueryUrl("CFG_SetStation", "营业部设置"));
			// The title "_ACOUNT1" is the parameter name that the CFG_Acount1 branch later reads
			// back. The body is filled in beforehand with the currently bound account.
			final QueryUrl qq = new QueryUrl("CFG_Acount1", "资金帐号绑定");
			qq.retries = 1;
			qq.token = "请输入资金帐号：";
			qq.title = "_ACOUNT1";
			qq.status = 26;
			qq.count = 2;
			qq.body = Settings.getSetting("_ACOUNT1");
			itemList.addItem(qq);

			final QueryUrl qp2 = new QueryUrl("CFG_CFG");
			// The label and parameter are the inverse of the current state, so choosing the entry
			// flips the proxy and reopens this menu.
			if (AppConfig.useProxy == true) {
				qp2.tag = "关闭代理服务器";
				qp2.addParam("onProxy", "false");
			} else {
				qp2.tag = "打开代理服务器";
				qp2.addParam("onProxy", "true");
			}
			itemList.addItem(qp2);

			itemList.addItem(new QueryUrl("CFG_Change_ReFresh", "自动刷新设置"));
			itemList.addItem(new QueryUrl("CFG_Change_Svr", "选择服务器"));
			itemList.addItem(new QueryUrl("CFG_Change_Mline", "分时走势设置"));
			itemList.addItem(new QueryUrl("CFG_ClearSysMsg", "系统复位"));
			itemList.addItem(new QueryUrl("CFG_SYSINFO", "系统信息"));
			itemList.addItem(new QueryUrl("SysVer", "软件信息"));
			itemList.addItem(new QueryUrl("START", "首页"));
			page = itemList;
		} else if (query.baseUrl.equals("CFG_Declaration")) {
			final ItemForm itemForm = new ItemForm("_SELF", "软件声明");
			itemForm.addItem(new TextItem(0,
					"1.本软件发送交易密码时采用了RC4加密方法;"));
			itemForm.addItem(new TextItem(0,
					"2.本软件没有重写或篡改任何系统的安全提示;"));
			itemForm.addItem(new TextItem(0,
					"3.本软件没有模拟任何系统警告，并诱导用户;"));
			itemForm.addItem(new TextItem(0,
					"4.本软件没有模拟任何按键事件，并诱导用户;"));
			itemForm.addItem(new TextItem(0, "5.本软件保证始终运行在sandbox环境中。"));
			itemForm.backType = 1;
			page = itemForm;
		} else if (query.baseUrl.equals("CFG_Change_ReFresh")) {
			// A value outside "0" to "3" stores nothing and leaves netKind null, so the
			// confirmation then reads "null".
			final String reFresh = query.getParam("ReFresh");
			String netKind = null;
			if (reFresh != null) {
				if (reFresh.equals("0")) {
					Settings.putSetting("_AUTOREFRESH", "0");
					netKind = "不自动刷新";
				}
				if (reFresh.equals("1")) {
					Settings.putSetting("_AUTOREFRESH", "1");
					netKind = "30秒";
				}
				if (reFresh.equals("2")) {
					Settings.putSetting("_AUTOREFRESH", "2");
					netKind = "1分钟";
				}
				if (reFresh.equals("3")) {
					Settings.putSetting("_AUTOREFRESH", "3");
					netKind = "5分钟";
				}
				final ItemForm itemForm = new ItemForm("CFG_Change_ReFresh",
						"自动刷新设置");
				final StringBuffer buffer = new StringBuffer();
				buffer.append("提示:");
				buffer.append(AppConfig.lineSeparator);
				buffer.append("您选择的刷新设置是:");
				buffer.append(netKind);
				itemForm.addItem(new TextItem(0, buffer.toString()));
				itemForm.addOption("CFG_CFG", "继续");
				itemForm.addOption("START", "首页");
				itemForm.backType = 1;
				page = itemForm;
			} else {
				// Each choice reopens this same base URL with ReFresh set, which takes the
				// confirming path above.
				final ItemList itemList = new ItemList("CFG_Change_ReFresh",
						"自动刷新设置");
				final QueryUrl qq = new QueryUrl("CFG_Change_ReFresh",
						"30秒刷新一次");
				qq.addParam("ReFresh", "1");
				itemList.addItem(qq);
				final QueryUrl qq1 = new QueryUrl("CFG_Change_ReFresh",
						"1分钟刷新一次");
				qq1.addParam("ReFresh", "2");
				itemList.addItem(qq1);
				final QueryUrl qq2 = new QueryUrl("CFG_Change_ReFresh",
						"5分钟刷新一次");
				qq2.addParam("ReFresh", "3");
				itemList.addItem(qq2);
				final QueryUrl qq3 = new QueryUrl("CFG_Change_ReFresh",
						"不自动刷新");
				qq3.addParam("ReFresh", "0");
				itemList.addItem(qq3);
				itemList.backType = 1;
				page = itemList;
			}
		} else if (query.baseUrl.equals("CFG_Change_Proxy")) {
			final String onProxy = query.getParam("onProxy");
			String netKind = null;
			// Without onProxy no page is built and null is returned.
			if (onProxy != null) {
				if (onProxy.equals("true")) {
					AppConfig.useProxy = true;
					Settings.putSetting("_USEPROXY", "1");
					netKind = "打开代理服务器";
				}
				if (onProxy.equals("false")) {
					AppConfig.useProxy = false;
					Settings.putSetting("_USEPROXY", "0");
					netKind = "关闭代理服务器";
				}
				final ItemForm itemForm = new ItemForm("CFG_Change_Svr",
						"代理服务器状态");
				final StringBuffer buffer = new StringBuffer();
				buffer.append("提示:");
				buffer.append(AppConfig.lineSeparator);
				buffer.append("您选择的是");
				buffer.append(netKind);
				itemForm.addItem(new TextItem(0, buffer.toString()));
				itemForm.addOption("CFG_CFG", "继续");
				itemForm.addOption("START", "首页");
				itemForm.backType = 1;
				page = itemForm;
			}
		} else if (query.baseUrl.equals("CFG_Change_Svr")) {
			final String svr = query.getParam("Svr");
			String netKind = null;
			// Choice "1" stores AppConfig.server1 as the server root and choice "2" stores
			// AppConfig.server2. Without a Svr parameter the choice menu is built instead.
			if (svr != null) {
				if (svr.equals("1")) {
					Settings.putSetting("_URLROOT", AppConfig.server1);
					netKind = "北京服务器";
				}
				if (svr.equals("2")) {
					Settings.putSetting("_URLROOT", AppConfig.server2);
					netKind = "上海服务器";
				}
				// For a Svr value other than "1" or "2", no server is stored and netKind prints as
				// "null".
				final ItemForm itemForm = new ItemForm("CFG_Change_Svr",
						"选择服务器");
				final StringBuffer buffer = new StringBuffer();
				buffer.append("提示:");
				buffer.append(AppConfig.lineSeparator);
				buffer.append("您选择的是");
				buffer.append(netKind);
				itemForm.addItem(new TextItem(0, buffer.toString()));
				itemForm.addOption("CFG_CFG", "继续");
				itemForm.addOption("START", "首页");
				itemForm.backType = 1;
				page = itemForm;
			} else {
				final ItemList itemList = new ItemList("CFG_Change_Svr",
						"选择服务器");
				final QueryUrl qq = new QueryUrl("CFG_Change_Svr", "北京服务器");
				qq.addParam("Svr", "1");
				itemList.addItem(qq);
				final QueryUrl qq1 = new QueryUrl("CFG_Change_Svr", "上海服务器");
				qq1.addParam("Svr", "2");
				itemList.addItem(qq1);

				// The title "DIYSvr" matches the parameter read by the CFG_ChangeDIY_Svr branch.
				// Choosing this entry therefore sends the typed address there.
				final QueryUrl qq3 = new QueryUrl("CFG_ChangeDIY_Svr",
						"自定义服务器");
				qq3.retries = 1;
				qq3.token = "请输入自定义服务器地址：";
				qq3.title = "DIYSvr";
				qq3.status = 21;
				qq3.count = 4;
				qq3.body = "输入IP和端口";
				itemList.addItem(qq3);
				itemList.backType = 1;
				page = itemList;
			}
		} else if (query.baseUrl.equals("CFG_Change_Mline")) {
			// Area and ZB are handled independently, so one request can change either setting or
			// both. Absent or other values leave the stored flag as it is.
			final String Area = query.getParam("Area");
			String querysm = null;
			if ((Area != null) && (Area.equals("true"))) {
				Settings.putSetting("_MAREA", "1");
			} else if ((Area != null) && (Area.equals("false"))) {
				Settings.putSetting("_MAREA", "0");
			}
			final String zb = query.getParam("ZB");
			if ((zb != null) && (zb.equals("true"))) {
				Settings.putSetting("_MZB", "1");
			} else if ((zb != null) && (zb.equals("false"))) {
				Settings.putSetting("_MZB", "0");
			}

			final ItemList itemList = new ItemList("CFG_Change_Mline", "分时走势设置");
			final QueryUrl qq2 = new QueryUrl("CFG_Change_Mline");
			// _MAREA must already exist, since equals is called on it. Any value except "0" counts
			// as on and offers "关闭刻度".
			querysm = Settings.getSetting("_MAREA");
			if (querysm.equals("0")) {
				qq2.tag = "打开刻度";
				qq2.addParam("Area", "true");
			} else {
				qq2.tag = "关闭刻度";
				qq2.addParam("Area", "false");
			}
			itemList.addItem(qq2);
			final QueryUrl qq3 = new QueryUrl("CFG_Change_Mline");
			// Same rule for _MZB: "0" offers to turn the indicator on, and anything else offers to
			// turn it off.
			querysm = Settings.getSetting("_MZB");
			if (querysm.equals("0")) {
				qq3.tag = "打开指标";
				qq3.addParam("ZB", "true");
			} else {
				qq3.tag = "关闭指标";
				qq3.addParam("ZB", "false");
			}
			itemList.addItem(qq3);
			itemList.addOption("CFG_CFG", "返回");
			page = itemList;
		} else if (query.baseUrl.equals("CFG_ChangeDIY_Svr")) {
			final ItemForm itemForm = new ItemForm("_SELF", "自定义服务器");
			final StringBuffer buffer = new StringBuffer();
			final String diySvr = query.getParam("DIYSvr");
			// The typed address is stored as the server root exactly as entered.
			Settings.putSetting("_URLROOT", diySvr);
			buffer.append("提示:");
			buffer.append(AppConfig.lineSeparator);
			buffer.append("您的服务器地址已经设置为：");
			buffer.append(diySvr);
			itemForm.addItem(new TextItem(0, buffer.toString()));
			itemForm.addOption("CFG_CFG", "继续");
			itemForm.addOption("START", "首页");
			page = itemForm;
		} else if (query.baseUrl.equals("CFG_SetStation")) {
			final ItemList itemList = new ItemList("CFG_SelectSet_SetStation",
					"营业部设置");
			// Two ways to set the station: a list screen under SetStation, or manual entry whose
			// title "_STATIONCODE" is read back by CFG_H_SetStation.
			final QueryUrl qq = new QueryUrl("SetStation");
			qq.tag = "列表选择营业部";
			itemList.addItem(qq);
			final QueryUrl qq1 = new QueryUrl("CFG_H_SetStation");
			qq1.tag = "手工输入营业部";
			qq1.retries = 1;
			qq1.token = "请输入营业部代码：";
			qq1.title = "_STATIONCODE";
			qq1.status = 6;
			qq1.count = 2;
			qq1.body = Settings.getSetting("_STATIONCODE");
			itemList.addItem(qq1);
			itemList.backType = 1;
			page = itemList;
		} else if (query.baseUrl.equals("CFG_H_SetStation")) {
			final ItemForm itemForm = new ItemForm("_SELF", "营业部代码");
			final StringBuffer buffer = new StringBuffer();
			final String stationcode = query.getParam("_STATIONCODE");
			Settings.putSetting("_STATIONCODE", stationcode);
			// Changing the station code empties Settings.links, the list counted as cache size on
			// the system-info page.
			Settings.links.removeAllElements();
			buffer.append("提示:");
			buffer.append(AppConfig.lineSeparator);
			buffer.append("您的营业部代码已经设置为：");
			buffer.append(stationcode);
			itemForm.addItem(new TextItem(0, buffer.toString()));
			itemForm.addOption("CFG_CFG", "继续");
			itemForm.addOption("START", "首页");
			page = itemForm;
		} else if (query.baseUrl.equals("CFG_Acount1")) {
			final ItemForm itemForm = new ItemForm("_SELF", "资金帐号");
			final StringBuffer buffer = new StringBuffer();
			final String account = query.getParam("_ACOUNT1");
			Settings.putSetting("_ACOUNT1", account);
			// Binding a new account clears Settings.links in the same way as a station change.
			Settings.links.removeAllElements();
			buffer.append("提示:");
			buffer.append(AppConfig.lineSeparator);
			buffer.append("您的资金帐号已经绑定为：");
			buffer.append(account);
			itemForm.addItem(new TextItem(0, buffer.toString()));
			itemForm.addOption("CFG_CFG", "继续");
			itemForm.addOption("START", "首页");
			page = itemForm;
		} else if (query.baseUrl.equals("CFG_ClearSysMsg")) {
			final ItemForm itemForm = new ItemForm("_SELF", "提示");
			itemForm.addItem(new TextItem(0, "系统复位会造成您的手机证券设置和自选股丢失,是否继续?"));
			// "确定" goes on to CFG_ClearSysVar, which performs the reset; "取消" returns to the
			// settings menu.
			itemForm.addOption("CFG_ClearSysVar", "确定");
			itemForm.addOption("CFG_CFG", "取消");
			page = itemForm;
		} else if (query.baseUrl.equals("CFG_ClearSysVar")) {
			page = PageFactory.createNotice("系统已复位，您需要重新启动本程序。");
			// Replacing Settings.settings with an empty Vector drops every stored setting held in
			// memory. Exit is then the only option, and backType is 0.
			Settings.settings = new Vector<>();
			page.addOption("Exit", "确定");
			page.backType = 0;
		} else if (baseUrl.equals("CFG_MySecu")) {
			final String securityCode = query.getParam("SecuCode");
			// A missing or empty code is rejected before the watch list is touched.
			if ((securityCode == null) || (securityCode.equals(""))) {
				page = PageFactory.createNotice("股票代码有误");
				return page;
			}
			final String securityAttention = Settings.getSetting("_SA");
			if ((securityAttention != null) && (securityAttention.length() > 0)) {
				// the watch list is stored as comma-terminated codes
				for (int index = 0; index < securityAttention.length();) {
					final String securityStock = securityAttention.substring(
							index,
							securityAttention.indexOf(",", index));
					index = securityAttention.indexOf(",", index) + 1;
					if (securityStock.equals(securityCode)) {
						page = PageFactory.createNotice("股票" + securityCode
								+ "已经在您的自选股中。");
						page.pageCode = "_SELF";
						return page;
					}
				}
			}
			// New codes are appended with a trailing comma to keep the format that the scan above
			// relies on. An empty list goes to the else branch and becomes "code,".
			if (securityAttention == null) {
				Settings.putSetting("_SA", securityCode + ",");
			} else {
				Settings.putSetting("_SA", securityAttention + securityCode
						+ ",");
			}
			page = PageFactory
					.createNotice("操作成功！" + AppConfig.lineSeparator + "已经将"
							+ securityCode + "加入您的自选股。");
			page.pageCode = "_SELF";
			final QueryUrl qq = new QueryUrl("MSR", "我的自选股");
			qq.addParam("T", "1");
			// The option passes the full updated watch list along as its _SA parameter.
			qq.addParam("_SA", Settings.getSetting("_SA"));
			// saveRecords runs after putSetting, so the extended watch list is what gets written.
			RecordStorage.saveRecords();
			page.addOption(qq);
		}
		return page;
	}
}
