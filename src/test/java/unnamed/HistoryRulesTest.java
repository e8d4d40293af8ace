package unnamed;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** The rules under Back (Settings' history) and under an option's prompt (PageFactory.createPage). */
public class HistoryRulesTest {

    @Before
    public void emptyLists() {
        Settings.initLists();
    }

    @Test
    public void historyPushAndPopWithMatchingUrls() {
        Settings.pushHistory("START");
        Settings.pushHistory("Help");
        Settings.pushHistory("MSR?T=1&_SA=600000,");
        Settings.pushHistory("MSR?_SA=600000,&T=1");
        assertEquals("the same query in another order is not pushed again", 3, Settings.history.size());
        Settings.pushHistory(null);
        assertEquals(3, Settings.history.size());

        ItemForm notice = new ItemForm("_SELF", "提示");
        notice.hint = "Msg";
        Settings.pushHistoryLink(notice);
        assertEquals("_SELF pages are not pushed", 3, Settings.history.size());
        ItemForm page = new ItemForm("Msg", "最新推荐");
        page.hint = "Msg";
        Settings.pushHistoryLink(page);
        assertEquals("Msg", Settings.history.lastElement());

        assertEquals("back from a page leaves the page and offers the one before", "MSR?T=1&_SA=600000,", Settings.popHistory("Msg"));
        assertEquals("the page offered stays on the stack", 3, Settings.history.size());
        assertEquals("back from a page not on the stack offers the newest", "MSR?T=1&_SA=600000,", Settings.popHistory("logon?ACT=1"));
        assertEquals("Help", Settings.popHistory("MSR?_SA=600000,&T=1"));
        assertEquals("START", Settings.popHistory("Help"));
        assertNull("nothing left before START", Settings.popHistory("START"));

        for (int i = 0; i < AppConfig.headerHeight + 5; i++) Settings.pushHistory("P" + i);
        assertEquals("the oldest are forgotten", AppConfig.headerHeight, Settings.history.size());
        assertEquals("P5", Settings.history.firstElement());
    }

    @Test
    public void optionPromptsAndConfirmations() {
        QueryUrl ask = new QueryUrl("CFG_Acount1", "资金帐号绑定");
        ask.retries = 1;
        ask.token = "请输入资金帐号：";
        ask.title = "_ACOUNT1";
        ask.count = 2;
        ask.status = 26;
        ask.body = "8888";
        ask.addParam("X", "1");
        ItemForm prompt = (ItemForm) PageFactory.createPage(ask);
        TextItem f = prompt.items[0];
        assertEquals("an input of the stored value", "1 请输入资金帐号： _ACOUNT1 8888 2 26",
                f.type + " " + f.text + " " + f.hint + " " + f.content + " " + f.inputMode + " " + f.extraChars);
        QueryUrl ok = prompt.options[0];
        assertEquals("确定 sends the request itself, without asking again", "确定 0 CFG_Acount1?X=1", ok.tag + " " + ok.retries + " " + ok.toUrl());
        assertEquals("the prompt offers 返回", 1, prompt.height);

        ask.retries = 2;
        ask.token = "确定要复位吗？";
        ItemForm confirm = (ItemForm) PageFactory.createPage(ask);
        assertEquals("a text and 确定", "0 确定要复位吗？ 1 0", confirm.items[0].type + " " + confirm.items[0].text + " "
                + confirm.optionCount + " " + confirm.options[0].retries);
    }
}
