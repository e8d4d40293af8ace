/*
 * Checks the Back stack kept in Settings.history: pushes add pages, popHistory answers Back, and
 * the stack is capped at AppConfig.historyLimit. Each assertion reads the stack that the steps
 * before it left, so the order of calls matters.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** The rules under Back (Settings' history). */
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
        // The same parameters in another order count as the URL already on top, so the size stays
        // 3.
        Settings.pushHistory("MSR?_SA=600000,&T=1");
        assertEquals("the same query in another order is not pushed again", 3, Settings.history.size());
        // A null URL adds nothing.
        Settings.pushHistory(null);
        assertEquals(3, Settings.history.size());

        ItemForm notice = new ItemForm("_SELF", "提示");
        notice.url = "Msg";
        Settings.pushHistoryLink(notice);
        assertEquals("_SELF pages are not pushed", 3, Settings.history.size());
        ItemForm page = new ItemForm("Msg", "最新推荐");
        page.url = "Msg";
        Settings.pushHistoryLink(page);
        assertEquals("Msg", Settings.history.lastElement());

        // The stack is START, Help, the MSR query, Msg: Msg is removed and the MSR query is
        // returned.
        assertEquals("back from a page leaves the page and offers the one before", "MSR?T=1&_SA=600000,", Settings.popHistory("Msg"));
        assertEquals("the page offered stays on the stack", 3, Settings.history.size());
        assertEquals("back from a page not on the stack offers the newest", "MSR?T=1&_SA=600000,", Settings.popHistory("logon?ACT=1"));
        assertEquals("Help", Settings.popHistory("MSR?_SA=600000,&T=1"));
        assertEquals("START", Settings.popHistory("Help"));
        assertNull("nothing left before START", Settings.popHistory("START"));

        // With limit L, pushing P0 to P(L+4) drops P0 to P4, so P5 is left at the bottom.
        for (int i = 0; i < AppConfig.historyLimit + 5; i++) Settings.pushHistory("P" + i);
        assertEquals("the oldest are forgotten", AppConfig.historyLimit, Settings.history.size());
        assertEquals("P5", Settings.history.firstElement());
    }
}
