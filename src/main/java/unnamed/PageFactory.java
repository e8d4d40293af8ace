/*
 * Builds Page objects without a server request: notices, a retry page, a message page for a
 * QueryUrl with retries set, and a few local pages chosen by baseUrl. createPage returns null for
 * any other baseUrl and for a delete request with no SELECT value. The delete branch also edits
 * the _SA setting, a comma-separated list of entries, and saves it through RecordStorage.
 */
package unnamed;

public final class PageFactory {
	/**
	 * backType 1 lets the command menu add a back entry when history is non-empty.
	 */
	public static Page createNotice(String str) {
		ItemForm page = new ItemForm("_SELF", "提示");
		page.addItem(new TextItem(0,str));
		page.backType=1;
		return page;
	}
	
	/**
	 * Offers a retry of target's url, a proxy toggle that offers the opposite of the current
	 * _USEPROXY value (0 offers onProxy=true), a network test and a server choice. _USEPROXY must
	 * hold an integer, since Integer.parseInt throws NumberFormatException otherwise.
	 */
	public static Page createRetryPage(String body, ServerResponse target) {
		ItemForm page = new ItemForm("_SELF", "提示");
		page.addItem(new TextItem(0,body));	
		
		QueryUrl retryCmd = new QueryUrl(target.url);retryCmd.tag="重试";
		page.addOption(retryCmd);
		QueryUrl cfg = new QueryUrl("CFG_CFG");
		if(Integer.parseInt(Settings.getSetting("_USEPROXY"))==0){
			cfg.tag="打开代理服务器";
			cfg.addParam("onProxy","true");
		}else{
			cfg.tag="关闭代理服务器";
			cfg.addParam("onProxy","false");
		}
		page.addOption(cfg);
		
		page.addOption("netTest", "网络测试");
		page.addOption("CFG_Change_Svr", "选择服务器");
		return page;
	}
	
	public static Page createPage(QueryUrl url) {
		Page page = null;
		String baseUrl = url.baseUrl;
		
		// A positive retries value turns the request into a message form: 1 shows a detailed
		// TextItem with body, 2 shows only the token, and other values show no text. The "确定"
		// option is a copy with retries reset to 0, so choosing it takes the normal path instead
		// of producing this form again.
		if (url.retries > 0) {
			ItemForm form = new ItemForm("_SELF", "提示");
			QueryUrl target = url.copy();
			target.retries = 0; target.tag="确定";
			switch (url.retries) {
			case 1:
				TextItem st = new TextItem(1, url.token, url.count, url.status, url.title);
				st.content = url.body;
				form.addItem(st);
				break;
			case 2:
				form.addItem(new TextItem(0, url.token));
				break;
			}
			form.addOption(target);
			form.backType=1;
			return form;
		}
		
		// The start menu is built locally, with one list item per entry.
		if(url.baseUrl.equals("START")){//主菜单
			ItemList listPage=new ItemList("START", "手机证券");		
			QueryUrl option = new QueryUrl("QUOTE", "动态行情" );
			listPage.addItem( option);
			option = new QueryUrl("Logon", "在线交易"); 
			option.addEmptyParam("_STATIONCODE");
			option.addEmptyParam("_ACOUNT1");
			listPage.addItem( option);
			
			option = new QueryUrl("info_main", "掌握财经");
			listPage.addItem( option);
			option = new QueryUrl("CFG_CFG", "系统设置");
			listPage.addItem( option);
			
			option = new QueryUrl("MSR", "自选股");
			option.addEmptyParam("_SA");option.addParam("T", "1");
			listPage.addItem( option);
			
			option = new QueryUrl("Help", "系统帮助");
			listPage.addItem( option);	
			option = new QueryUrl("Msg", "最新公告");
			listPage.addItem( option);	
			option = new QueryUrl("Cancel", "定购管理");
			listPage.addItem( option);	
                        
			option = new QueryUrl("isExit", "退出系统");
			listPage.addItem( option);	
			
			return listPage;
		}else if(baseUrl.equals("DelMySecu")){//自选股删除
			String del=url.getParam("SELECT");
			// No page is built for a missing or empty selection.
			if(del==null ||del.equals("") )return null;
			String tmp = Settings.getSetting("_SA");
			if(tmp==null||tmp.equals(""))
			{
				page=PageFactory.createNotice("没有自选股！");
				page.pageCode="DelMySecu";
				page.addOption("START", "首页" );
				page.backType=0;
				return page;
			}else{
				String s2=null;
				// _SA is a comma-separated list, and only a whole entry matches. For "A,B,C"
				// with del "B", f=2, and the result is "A," + "C" = "A,C".
				int f=(","+tmp+",").indexOf(","+del+",");
				if(f==-1)
				{
					page=PageFactory.createNotice("选择有误，请重新检查后删除！");
					page.backType=1;
				}
				else{		
					// Cuts the matched entry and one adjoining comma; e.g. "A,B,C" with del "A"
					// gives f=0 and "B,C", and a single entry "A" with del "A" leaves "".
					if(tmp.indexOf(',',f)==-1)//最后一个
						s2 = tmp.substring(0, f);
					else if(f==0)//正好是第一个
						s2 = tmp.substring(tmp.indexOf(',',f)+1);
					else
						s2 = tmp.substring(0, f) + tmp.substring(tmp.indexOf(',',f) + 1, tmp.length());
					
					// The new list is saved at once, so it survives a restart.
					Settings.putSetting("_SA", s2);
					RecordStorage.saveRecords();
					page=PageFactory.createNotice("删除成功！");
					page.pageCode="_SELF";
					// The success page links back to the list, requested with the updated _SA.
					QueryUrl sub = new QueryUrl("MSR", "我的自选股");
					sub.addParam("T", "1");
					sub.addParam("_SA", Settings.getSetting("_SA"));
					page.addOption(sub);
					page.addOption("START", "首页" );
					page.backType=0;
				}
				return page;
			}
		}else if( baseUrl.equals("SysVer")){//软件信息
			ItemForm sysVerPage = new ItemForm("SysVer","软件信息");
			
			// The version text is read from the CVER setting on each call.
			sysVerPage.addItem( new TextItem(0,"手机证券  Java 键盘增强版 "+AppConfig.lineSeparator+
					"MobileStock Java Super "+AppConfig.lineSeparator+"Version:"+ Settings.getSetting("CVER")
					+ AppConfig.lineSeparator 
					+ "版权所有:示例科技"+AppConfig.lineSeparator+
					"CopyRight:Example Tech Ltd"
					+ AppConfig.lineSeparator + "客服电话:555-0100")
					);
			sysVerPage.backType=1;
			return sysVerPage;
		}else if(baseUrl.equals("isExit")){//退出
			ItemForm isExitPage = new ItemForm("isExit","确定退出");
			isExitPage.addItem( new TextItem(0, "您是否确定退出手机证券程序？"));
			// Confirming selects the "Exit" option; backType 1 allows leaving without exiting.
			isExitPage.addOption( "Exit", "确定" );
			isExitPage.backType=1;
			return isExitPage;
		}
		
		return page;
	}
	

}
