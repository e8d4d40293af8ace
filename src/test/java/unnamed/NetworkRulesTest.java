/*
 * Checks rules below the network path without the MIDlet or a server: how QueryUrl codes and
 * decodes values, how PacketParser reads packets written with full or short tag names, and how
 * Settings caches pages and tracks versions. freshSettings calls Settings.initLists before each
 * test so cache and version state from one test cannot reach the next.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Before;
import org.junit.Test;

/** Rules of the network path: request URLs and their "~" coding, packet parsing, cache and versions. */
public class NetworkRulesTest {

    @Before
    public void freshSettings() {
        Settings.initLists();
    }

    @Test
    public void queryUrlCodesValuesAndFillsOrDropsEmptyOnes() {
        QueryUrl q = new QueryUrl("logon");
        q.addParam("NAME", "中国 A&B");
        q.addParam("ACT", "1");
        q.addParam("PWD", "12");
        String url = q.toUrl();
        // NAME and PWD come out in the "~" coding while ACT stays plain; parsing that url back
        // gives the original values.
        assertEquals("logon?NAME=~E4B8ADE59BBD20412642&ACT=1&PWD=~3132", url);
        QueryUrl back = new QueryUrl(url);
        assertEquals("中国 A&B", back.getParam("NAME"));
        assertEquals("12", back.getParam("PWD"));
        // encodeModifiedUtf8 with UTF-16BE yields the same bytes as UTF-8 for these characters;
        // substring(1) drops the leading '~'.
        assertEquals("the fallback coding, as UTF-8", "E4B8AD20C3A9C481", CodecUtil.encode(Settings.encodeModifiedUtf8("中 éā", "UTF-16BE")).substring(1));

        Settings.putSetting("_SA", "600000,000002,");
        QueryUrl msr = new QueryUrl("MSR");
        // _NONE has no stored setting and is left out; _SA takes its stored value.
        msr.addEmptyParam("_NONE");
        msr.addEmptyParam("_SA");
        msr.addParam("T", "1");
        assertEquals("empty values come from the settings or are left out", "MSR?_SA=600000,000002,&T=1", msr.toUrl());
        // An empty value with no setting is dropped together with the '?'.
        assertEquals("Help", new QueryUrl("Help?ID=").toUrl());
    }

    /**
     * FULL and SHORT describe the same page, so both must parse alike.
     */
    static final String FULL = "<package>\n <type>1</type><pageCode>P</pageCode><pageType>2</pageType>"
        + "<pageTitle>~E5B8AE</pageTitle><bufferType>2</bufferType><backType>1</backType><refresh>30</refresh>"
        + "<ntgAction><actionCode>h_quote</actionCode><shortLabel>~30312DE59BBE</shortLabel><getVar><varName>SecuCode</varName></getVar></ntgAction>"
        + "<setVar><varName>_X</varName><varValue>1</varValue></setVar>"
        + "<listItem><actionCode>Help</actionCode><shortLabel>A</shortLabel><getVar><varName>ID</varName><varValue>2</varValue></getVar></listItem>"
        + "</package>";

    /**
     * Short names mirror FULL: c pageCode, d pageTitle, e pageType, g bufferType, h backType, i
     * ntgAction, j setVar, a3 listItem, n actionCode, k shortLabel, u getVar, a varName, b
     * varValue.
     */
    static final String SHORT = "<package><type>1</type><c>P</c><e>2</e><d>~E5B8AE</d><g>2</g><h>1</h><refresh>30</refresh>"
        + "<i><n>h_quote</n><k>~30312DE59BBE</k><u><a>SecuCode</a></u></i><j><a>_X</a><b>1</b></j>"
        + "<a3><n>Help</n><k>A</k><u><a>ID</a><b>2</b></u></a3></package>";

    @Test
    public void packetParserReadsFullAndShortNames() throws Exception {
        for (String packet : new String[] {FULL, SHORT}) {
            ParseResult r = new PacketParser(packet).readMessage();
            assertEquals(1, r.type);
            ItemList page = (ItemList) r.message.parsePage();
            assertEquals("P", page.pageCode);
            assertEquals("帮", page.title);
            assertEquals(2, page.kind);
            assertEquals(2, page.bufferType);
            assertEquals(1, page.backType);
            assertEquals(30, page.refresh);
            assertEquals(1, page.optionCount);
            assertEquals("01-图", page.options[0].tag);
            assertEquals("h_quote", page.options[0].baseUrl);
            assertEquals("SecuCode", page.options[0].params[0].name);
            // A getVar without varValue parses to a null value, left to be filled from the
            // settings when the action runs.
            assertNull(page.options[0].params[0].value);
            assertEquals("_X", page.elements[0].name);
            assertEquals("1", page.elements[0].value);
            assertEquals("Help?ID=2", page.items[0].toUrl());
        }
        // Type 2 packets carry data: a5 gives the title, a6 the value, a9 the extra string.
        ParseResult data = new PacketParser("<package><type>2</type><a5>h_quote</a5><a6>1</a6><a9>1,0,600000</a9></package>").readMessage();
        DataItem item = data.message.parseData();
        assertEquals(2, data.type);
        assertEquals("h_quote", item.title);
        assertEquals("1", item.value);
        assertEquals("1,0,600000", item.extra);
    }

    @Test
    public void cacheKeepsOnePagePerUrlAndVersionsMarkOnlyARise() {
        ItemForm a = new ItemForm("A"), a2 = new ItemForm("A"), self = new ItemForm("_SELF");
        a.url = "Help?ID=1&X=2";
        // a2's url has the same parameters in another order, so caching it replaces a.
        a2.url = "Help?X=2&ID=1";
        self.url = "netTest";
        Settings.cacheLink(a);
        Settings.cacheLink(self);
        assertNull("_SELF pages are never cached", Settings.findCachedLink("netTest"));
        Settings.cacheLink(a2);
        assertEquals(1, Settings.links.size());
        assertSame(a2, Settings.findCachedLink("Help?ID=1&X=2"));
        // Caching cacheLimit more pages pushes the oldest out and keeps the list at cacheLimit.
        for (int i = 0; i < AppConfig.cacheLimit; i++) {
            ItemForm p = new ItemForm("P" + i);
            p.url = "P" + i;
            Settings.cacheLink(p);
        }
        assertNull("the oldest page leaves a full cache", Settings.findCachedLink("Help?ID=1&X=2"));
        assertEquals(AppConfig.cacheLimit, Settings.links.size());

        // A first version is only recorded; getVersion gives 1 only after a higher number arrives
        // for the same code, and 0 for a code never seen.
        Settings.setVersion("Help", 1);
        assertEquals("a first version allows the cache", 0, Settings.getVersion("Help"));
        Settings.setVersion("Help", 1);
        Settings.setVersion("Msg", 3);
        assertEquals(0, Settings.getVersion("Help"));
        Settings.setVersion("Help", 2);
        assertEquals("a newer version goes to the network", 1, Settings.getVersion("Help"));
        assertEquals(0, Settings.getVersion("Msg"));
        assertEquals(0, Settings.getVersion("Unknown"));
    }
}
