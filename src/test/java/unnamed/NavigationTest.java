/*
 * Drives the running MIDlet through key presses and direct controller calls, then checks which
 * screen and page become current and what their paint draws. Each test starts at the main menu set
 * up by atTheMainMenu. keys sends codes by reflection to whatever screen is current, open selects
 * a main-menu cell and fires it, and await polls until a screen of the given class shows the page
 * with the given url. Rec logs Graphics calls as text, so painted lets assertions search drawn
 * strings, colours and coordinates. The rules tests build ItemForm and WaitScreen pages by hand to
 * check menu wrapping, multi-tap input, form values and draw commands.
 */
package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.*;

import org.junit.Before;
import org.junit.Test;

import main.NTG2MIDlet;

/**
 * Navigation through the real MIDlet and the stand-in server: the bottom-bar menu and tabs, Back, the
 * code box, server lists, forms and drawn pages, classic mode; then the rules these rest on.
 */
public class NavigationTest {
    /**
     * Key codes come from AppConfig rather than literals, so the tests follow whatever mapping the
     * client is configured with.
     */
    static final int SL = AppConfig.keySoftLeft, SR = AppConfig.keySoftRight, UP = AppConfig.keyUp,
            DOWN = AppConfig.keyDown, LEFT = AppConfig.keyLeft, RIGHT = AppConfig.keyRight, FIRE = AppConfig.keyFire;
    /**
     * Reassigned by each atTheMainMenu run and read by every helper below.
     */
    static NTG2MIDlet m;
    /**
     * The bottom-bar menu is read statically through MainMenuCanvas, not through the current
     * screen; tests check its open flags and selected entry.
     */
    static CommandMenu menu() { return MainMenuCanvas.statusPainter; }
    /**
     * The code box belongs to the main canvas's headerLayout even while another screen shows; its
     * canvas field tells which screen it is open on.
     */
    static StockCodeInput box() { return m.controller.mainCanvas.headerLayout; }

    @Before
    public void atTheMainMenu() throws Exception {
        AppHarness.startServer();
        m = AppHarness.startMidlet();
        // Full-screen mode is set before showStart so the start screen is the drawn main canvas;
        // the classic-mode tests turn it off and restore it in finally.
        AppConfig.fullScreenMode = true;
        m.controller.showStart();
        Settings.lastUrl = null;             // an answer still on its way from another test is not shown
        AppHarness.waitUntil("the main menu", () -> AppHarness.current() == m.controller.mainCanvas);
    }

    /** Keys as the phone sends them to the screen shown; '0'..'9', '*', '#' stand for their keys. */
    static void keys(int... codes) throws Exception {
        for (int k : codes) {
            Object d = AppHarness.current();
            // Reflection lets one loop reach keyReleased on whichever Displayable is current,
            // whatever its class.
            d.getClass().getMethod("keyReleased", int.class).invoke(d, k);
        }
    }

    static void open(int cell) {
        // Setting selectedIndex directly skips the arrow keys; FIRE then opens that cell as a key
        // press would.
        m.controller.mainCanvas.selectedIndex = cell;
        m.controller.mainCanvas.keyReleased(FIRE);
    }

    static <T> T await(Class<T> type, String url) throws Exception {
        // Both tests are needed: the class alone could match an earlier screen of the same kind,
        // and the url alone could match before its own screen is shown.
        AppHarness.waitUntil(url, () -> {
            Page p = AppHarness.owner(AppHarness.current());
            return type.isInstance(AppHarness.current()) && p != null && url.equals(p.url);
        });
        return type.cast(AppHarness.current());
    }

    static Field field(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** Records what a paint draws. */
    static class Rec extends Graphics {
        final StringBuilder log = new StringBuilder();
        /**
         * Each call becomes "op args;" in call order, e.g. fillRect(0, 0, 10, 5) logs "fillRect 0
         * 0 10 5;", the form the assertions search for.
         */
        void add(String op, Object... v) { log.append(op); for (Object x : v) log.append(' ').append(x); log.append(';'); }
        /**
         * Colours are logged in hex without leading zeros, so 0x00ff00 appears as "color ff00" and
         * black as "color 0".
         */
        public void setColor(int c) { add("color " + Integer.toHexString(c)); }
        public void setFont(Font f) { add("font", f.getSize()); }
        /**
         * The anchor is logged last; 20 in the assertions is Graphics.TOP | Graphics.LEFT.
         */
        public void drawString(String s, int x, int y, int a) { add("text " + s, x, y, a); }
        public void drawLine(int a, int b, int c, int d) { add("line", a, b, c, d); }
        public void fillRect(int a, int b, int c, int d) { add("fillRect", a, b, c, d); }
        public void drawRect(int a, int b, int c, int d) { add("drawRect", a, b, c, d); }
        public void fillArc(int a, int b, int c, int d, int e, int f) { add("arc"); }
        /**
         * getColor answers 0 and the overrides from here down log nothing, so images, RGB colours
         * and rounded rectangles never appear in a log.
         */
        public int getColor() { return 0; }
        public void drawImage(Image i, int x, int y, int a) { }
        public void setColor(int r, int g, int b) { }
        public void fillRoundRect(int a, int b, int c, int d, int e, int f) { }
        public void drawRoundRect(int a, int b, int c, int d, int e, int f) { }
    }

    static String painted(Object canvas) throws Exception {
        Rec g = new Rec();
        // paint is looked up by reflection so any canvas with a public paint(Graphics) can be
        // checked.
        canvas.getClass().getMethod("paint", Graphics.class).invoke(canvas, g);
        return g.log.toString();
    }

    @Test
    public void menuShowsOptionsAndBackReturnsOnePageAtATime() throws Exception {
        // Cell 1 of the main menu opens the Help list.
        open(1);
        await(ListCanvas.class, "Help");
        keys(FIRE);
        FormScreen entry = await(FormScreen.class, "Help?ID=1");
        // SL opens the bottom-bar menu; the paint shows the page's option 在线帮助 followed by the
        // bar's 首页 and 返回.
        keys(SL);
        String shown = painted(entry);
        assertTrue(shown, shown.contains("text 在线帮助") && shown.contains("text 首页") && shown.contains("text 返回"));
        // With three entries, UP from index 0 wraps to index 2.
        keys(UP);
        assertEquals("up from the first option wraps to 返回", 2, menu().selectedCommand);
        // Firing 返回 goes back a single page, to the Help list and not to the main menu.
        keys(FIRE);
        await(ListCanvas.class, "Help");
        // From the list, SL and DOWN select the second menu entry, and firing it leads to the main
        // menu.
        keys(SL, DOWN, FIRE);
        AppHarness.waitUntil("the main menu once more", () -> AppHarness.current() == m.controller.mainCanvas);
    }

    @Test
    public void tabsOpenWhatTheyName() throws Exception {
        open(1);
        ListCanvas help = await(ListCanvas.class, "Help");
        // SR opens the tabs instead of the menu; 自选股 in the paint shows they are drawn.
        keys(SR);
        assertTrue(menu().tabsOpen && painted(help).contains("text 自选股"));
        // Three DOWNs select the fourth tab, which opens info_main.
        keys(DOWN, DOWN, DOWN, FIRE);
        ListCanvas info = await(ListCanvas.class, "info_main");
        // UP twice from the reopened tabs reaches 换股, which opens the code box over the current
        // list rather than the main canvas.
        keys(SR, UP, UP, FIRE);
        assertTrue("换股 opens the code box on this screen", box().clearPending && box().canvas == info);
        keys(SR);
        assertFalse("the right soft key closes the empty box", box().clearPending);
        // SR reopens the tabs and FIRE on the selected tab, here 首页, returns to the main menu.
        keys(SR, FIRE);
        AppHarness.waitUntil("首页", () -> AppHarness.current() == m.controller.mainCanvas);
    }

    @Test
    public void codeBoxSubmitsACodeAndRunsShortcuts() throws Exception {
        open(1);
        await(ListCanvas.class, "Help");
        // '#' opens the code box from the list; the seventh digit, 8, finds the box full.
        keys('#', '6', '0', '0', '5', '1', '9', '8');
        assertEquals("at most 6 characters", "600519", field(StockCodeInput.class, "inputText").get(box()));
        // SR deletes the last character and '9' puts it back, so FIRE submits 600519 and opens its
        // h_quote chart.
        keys(SR, '9', FIRE);
        await(StockChartCanvas.class, "h_quote?SecuCode=600519");
        keys('0', '3', FIRE);                // the HotK shortcut 03, its SecuCode filled
        await(FormScreen.class, "CFG_MySecu?SecuCode=600519");
    }

    @Test
    public void serverListPagesAndSendsItsItemWithSetVarAndSettings() throws Exception {
        // The page sets variable V to 7 and gives each of 40 rows the action Help with ID=2 and an
        // _LISTV variable with no value of its own.
        StringBuilder packet = new StringBuilder("<package><type>1</type><pageCode>L</pageCode><pageType>2</pageType>"
                + "<pageTitle>L</pageTitle><backType>1</backType><setVar><varName>V</varName><varValue>7</varValue></setVar>");
        for (int i = 0; i < 40; i++)
            packet.append("<listItem><actionCode>Help</actionCode><shortLabel>row").append(i).append("</shortLabel><getVar><varName>ID</varName>"
                    + "<varValue>2</varValue></getVar><getVar><varName>_LISTV</varName></getVar></listItem>");
        // A parsed page has no url yet; one is set so await can find it.
        Page list = new PacketParser(packet.append("</package>").toString()).readMessage().message.parsePage();
        list.url = "L";
        // _LISTV is stored before the page shows, so the row's empty getVar is filled with 42 when
        // the row is fired.
        Settings.putSetting("_LISTV", "42");
        m.controller.showScreen(list);
        ListCanvas canvas = await(ListCanvas.class, "L");
        Field rows = field(ListCanvas.class, "visibleRows");
        // visibleRows is known only after the first paint, so the page size is read after this
        // wait.
        AppHarness.waitUntil("a paint", () -> rows.getInt(canvas) > 0);
        keys(UP);
        assertEquals("up from the first row wraps to the last", 39, canvas.selectedIndex);
        // DOWN wraps back to row 0 and RIGHT jumps to the start of the last page, e.g. with 8 rows
        // per page (39 / 8) * 8 = 32.
        keys(DOWN, RIGHT);
        int perPage = rows.getInt(canvas);
        assertEquals("right opens the last page", (39 / perPage) * perPage, canvas.selectedIndex);
        // Every row carries the same action, so wherever LEFT and DOWN land, FIRE sends ID, the
        // row's _LISTV and the page's V in that order.
        keys(LEFT, DOWN, FIRE);
        await(FormScreen.class, "Help?ID=2&_LISTV=42&V=7");
    }

    @Test
    public void loginFormIsFilledByKeysAndSubmitted() throws Exception {
        // Cell 4 opens the logon form.
        open(4);
        FormScreen form = await(FormScreen.class, "logon");
        // Typing starts only once fixedField is true, the numeric mode the digits-only assertion
        // relies on.
        AppHarness.waitUntil("the numeric field's mode", () -> field(FormScreen.class, "fixedField").getBoolean(form));
        // 0202 goes into the first field, 5566 into the account, 77 into the password; DOWN moves
        // to the next field.
        keys('0', '2', '0', '2', DOWN, '5', '5', '6', '6', DOWN, '7', '7');
        TextItem[] items = form.form.items;
        assertEquals("digits only", "5566", items[2].content);
        String shown = painted(form);
        // The password is painted masked as "**", never as its digits.
        assertTrue(shown, shown.contains("text ** ") && !shown.contains("text 77 "));
        keys(SL, FIRE);
        // The password leaves in its "~" coding while the other values stay plain; the server
        // answers with a refusal form.
        FormScreen refusal = await(FormScreen.class, "logon?ACT=1&_STATIONCODE=0202&_ACOUNT1=5566&PWD=~3737");
        assertTrue(refusal.form.items[0].text, refusal.form.items[0].text.contains("登录被拒绝"));
        // The refusal leaves the same items holding the account while the station and password are
        // emptied.
        assertEquals("the account is kept, the rest cleared", "5566", items[2].content);
        assertEquals("", items[1].content + items[3].content);

        // an option with preType 1 asks for its value first (资金帐号绑定 of 系统设置)
        Settings.putSetting("_ACOUNT1", null);
        // With _ACOUNT1 cleared, the binding option has no stored value and must prompt; cell 7
        // opens the CFG_CFG list.
        m.controller.showStart();
        open(7);
        await(ListCanvas.class, "CFG_CFG");
        keys(DOWN, FIRE);
        AppHarness.waitUntil("the prompt", () -> AppHarness.current() instanceof FormScreen
                && "_ACOUNT1".equals(((FormScreen) AppHarness.current()).form.items[0].hint));
        // 123 is typed into the prompt and confirmed through the menu, storing it under the
        // prompt's hint, _ACOUNT1.
        keys('1', '2', '3', SL, FIRE);
        AppHarness.waitUntil("the account bound", () -> "123".equals(Settings.getSetting("_ACOUNT1")));
    }

    @Test
    public void drawnPageShowsItsMenuRefreshesAndBlinks() throws Exception {
        // Auto refresh is switched on for this test only; finally sets it back to "0" so later
        // tests see no reloads.
        Settings.putSetting("_AUTOREFRESH", "2");
        try {
            open(2);
            await(ListCanvas.class, "info_main");
            keys(DOWN, DOWN, DOWN, FIRE);
            // The fourth entry of info_main is the drawn DPZS page.
            RenderCanvas page = await(RenderCanvas.class, "DPZS");
            assertEquals("full screen, as the main menu", m.controller.mainCanvas.getHeight(), page.getHeight());
            String shown = painted(page);
            assertTrue(shown, shown.contains("text 上证指数"));
            // The marker is logged as colour ff00 then an arc; the wait allows for its data
            // arriving after the first paint.
            AppHarness.waitUntil("the green marker", () -> painted(page).contains("color ff00;arc;"));
            // SL opens the page's own menu, which lists 分时走势; the second SL closes it.
            keys(SL);
            assertTrue(menu().menuOpen && painted(page).contains("text 分时走势"));
            keys(SL);
            // countdown is private, so it is set by reflection; the refresh replaces the canvas
            // with a new RenderCanvas and stops the old one's thread.
            Field countdown = field(RenderCanvas.class, "countdown");
            countdown.setLong(page, 2);          // bring the 60 s refresh forward
            AppHarness.waitUntil("the page again", () -> AppHarness.current() instanceof RenderCanvas && AppHarness.current() != page);
            assertTrue("the old page's thread ends", page.stopped);
            RenderCanvas again = (RenderCanvas) AppHarness.current();
            // After going home, the new page keeps ticking: its marker blinks, but bringing its
            // refresh forward must not replace the main menu, and ready stays false.
            keys(SR, FIRE);
            AppHarness.waitUntil("首页", () -> AppHarness.current() == m.controller.mainCanvas);
            countdown.setLong(again, 2);
            boolean[] seen = new boolean[2];
            // seen records each blinkOn state, so the wait ends only after the marker has been
            // both on and off.
            AppHarness.waitUntil("the marker blinking", () -> { seen[again.blinkOn ? 1 : 0] = true; return seen[0] && seen[1]; });
            assertSame("not re-requested while the main menu shows", m.controller.mainCanvas, AppHarness.current());
            assertFalse(again.ready);
        } finally {
            Settings.putSetting("_AUTOREFRESH", "0");
        }
    }

    @Test
    public void classicModeShowsListsAndFormsWithCommands() throws Exception {
        open(1);
        await(ListCanvas.class, "Help");
        // The fifth Help entry is Help?ID=5; opening it leaves _ISCANVAS at "1".
        keys(DOWN, DOWN, DOWN, DOWN, FIRE);
        await(FormScreen.class, "Help?ID=5");
        assertEquals("1", Settings.getSetting("_ISCANVAS"));
        try {
            AppConfig.fullScreenMode = false;    // what the next start makes of _ISCANVAS "1"
            // The request is handled here and its page shown, now as an LCDUI List instead of a
            // ListCanvas.
            m.controller.showScreen(m.client.handleRequest(new QueryUrl("Help")));
            List list = await(List.class, "Help");
            assertEquals("操作说明", list.getString(0));
            String labels = "";
            // getCommands is not public, so reflection reads the commands the List carries.
            Method commands = Displayable.class.getDeclaredMethod("getCommands");
            commands.setAccessible(true);
            for (Object c : (Vector) commands.invoke(list)) labels += ((Command) c).getLabel() + ",";
            assertTrue(labels, labels.contains("加入我的栏目") && labels.contains("返回") && labels.contains("首页"));
            // Selecting row 1 and sending SELECT_COMMAND opens Help?ID=2 as a Form, and its back
            // command returns to the Help List.
            list.setSelectedIndex(1, true);
            m.controller.commandAction(List.SELECT_COMMAND, list);
            m.controller.commandAction(m.controller.backCommand, await(Form.class, "Help?ID=2"));
            list = await(List.class, "Help");
            // addToBarCommand is private; firing it on the list adds Help to _MYINFO and shows the
            // 我的栏目 notice.
            m.controller.commandAction((Command) field(ScreenController.class, "addToBarCommand").get(m.controller), list);
            AppHarness.waitUntil("MyInfo's notice", () -> AppHarness.current() instanceof Form && "我的栏目".equals(m.controller.currentScreen.title));
            assertTrue(Settings.getSetting("_MYINFO").contains("Help,"));
        } finally {
            // Both the flag and the stored setting are put back so the next test starts in
            // full-screen mode.
            AppConfig.fullScreenMode = true;
            Settings.putSetting("_ISCANVAS", "0");
        }
    }

    // ---------------------------------------------------------------- rules

    @Test
    public void menuWithAndWithoutBackAndALoneOk() throws Exception {
        // A hand-built form with two options and the default backType, so its menu starts without
        // 返回.
        ItemForm page = new ItemForm("T", "菜单");
        page.addItem(new TextItem(0, "x"));
        page.addOption("Help", "甲-帮助-说明");
        page.addOption("START", "首页");
        page.url = "T";
        m.controller.showScreen(page);
        await(FormScreen.class, "T");
        // The label keeps what follows the first '-', so 甲-帮助-说明 becomes 帮助-说明.
        assertEquals("the text after the first '-'", "帮助-说明", m.controller.getCommand(0).getLabel());
        // With two options, UP from index 0 wraps to 1.
        keys(SL, UP);
        assertEquals("without 返回 up wraps to the last option", 1, menu().selectedCommand);
        keys(DOWN);
        // DOWN from 1 wraps to 0, and LEFT, sent straight to the menu, moves from 0 back to 1.
        menu().handleKey(LEFT);
        assertEquals("down wraps to 0, left moves too", 1, menu().selectedCommand);
        keys(SL);
        // backType is changed while the menu is closed, so the next open adds 返回 after the
        // options, at index 2.
        page.backType = 1;
        keys(SL, UP);
        assertEquals("with 返回 it comes after the options", 2, menu().selectedCommand);
        // RIGHT from the last entry wraps to 0.
        menu().handleKey(RIGHT);
        assertEquals(0, menu().selectedCommand);
        keys(SL);

        ItemForm ok = new ItemForm("T2", "确认");
        ok.addItem(new TextItem(0, "y"));
        ok.addOption("START", "确定");
        ok.url = "T2";
        m.controller.showScreen(ok);
        await(FormScreen.class, "T2");
        keys(SL);
        // While history holds pages, SL opens a menu even for a single option.
        assertTrue("with history a lone 确定 opens a menu", menu().menuOpen);
        keys(SL);
        // With history emptied, SL runs 确定 at once and no menu opens.
        Settings.history.removeAllElements();
        keys(SL);
        AppHarness.waitUntil("确定 run at once", () -> AppHarness.current() == m.controller.mainCanvas);
        assertFalse(menu().menuOpen);
    }

    @Test
    public void codeBoxMultiTap() throws Exception {
        StockCodeInput box = box();
        // The box is given the main canvas to act on directly instead of being opened by a key.
        box.canvas = m.controller.mainCanvas;
        Field text = field(StockCodeInput.class, "inputText"), last = field(StockCodeInput.class, "lastKeyTime");
        // Seven SR presses delete whatever earlier tests left in the six-character box.
        for (int i = 0; i < 7; i++) box.keyPressed(SR);
        for (int k : new int[] {'2', '2', '2'}) box.keyPressed(k);
        assertEquals("a repeat within the timeout cycles 2, A, B", "B", text.get(box));
        // lastKeyTime is moved 2 s back so the next '2' falls outside the repeat timeout.
        last.setLong(box, System.currentTimeMillis() - 2000);
        box.keyPressed('2');
        assertEquals("after the timeout the key starts a new character", "B2", text.get(box));
        // Two 3s give D and five 9s run 9, W, X, Y, Z; each 1 is its own character, so the third 1
        // finds B2DZ11 already six long.
        for (int k : new int[] {'3', '3', '9', '9', '9', '9', '9', '1', '1', '1'}) box.keyPressed(k);
        assertEquals("9 rings W, X, Y, Z; at most 6 characters", "B2DZ11", text.get(box));
        box.clearPending = true;
        // clearPending is set as if the box were open; six SRs empty it and it stays open until
        // one more.
        for (int i = 0; i < 6; i++) box.keyPressed(SR);
        assertTrue("the right soft key deletes", box.clearPending && text.get(box).equals(""));
        box.keyPressed(SR);
        assertFalse("and closes the empty box", box.clearPending);
        // Trace: 2, then 0 and 1 each start new characters, 2021; SR deletes to 202, and the next
        // 2 starts a new character, 2022.
        for (int k : new int[] {'2', '0', '2', '1', SR, '2'}) box.keyPressed(k);
        assertEquals("after 0, 1 or Back the key starts a new character", "2022", text.get(box));
        // Four SRs empty the shared box for the tests that follow.
        for (int i = 0; i < 4; i++) box.keyPressed(SR);
    }

    @Test
    public void formInputAndValueCollection() throws Exception {
        ItemForm form = new ItemForm("F", "表单");
        // Item types used here: 1 a text input named N, 3 a multiple choice M, 4 a single choice
        // S, as the classic-mode half reads them.
        TextItem name = new TextItem(1, "名称:", 0, 8, "N");
        form.addItem(name);
        form.addItem(new TextItem(3, "甲,乙,丙,", 0, 0, "M"));
        form.addItem(new TextItem(4, "x,y,", 0, 0, "S"));
        form.addOption("Msg", "提交");
        form.url = "F";
        m.controller.showScreen(form);
        FormScreen screen = await(FormScreen.class, "F");
        field(FormScreen.class, "lastKey").setInt(screen, 58);   // 58: '*' pressed last, on another item
        keys('*');
        assertNull("no value yet: nothing to toggle", name.content);
        // Three 2s give B; after the moved-back timeout a further 2 adds "2", and '*' adds '.'.
        keys('2', '2', '2');
        field(FormScreen.class, "lastKeyTime").setLong(screen, System.currentTimeMillis() - 2000);
        keys('2', '*');
        assertEquals("B2.", name.content);
        keys('*');
        assertEquals("* again turns '.' into ':'", "B2:", name.content);
        // LEFT deletes the last character, and FIRE on the free-text field opens a TextBox.
        keys(LEFT, FIRE);
        assertEquals("B2", name.content);
        TextBox box = (TextBox) field(FormScreen.class, "textBox").get(screen);
        AppHarness.waitUntil("free text opens a TextBox", () -> AppHarness.current() == box);
        box.setString("abc");
        // The OK command copies the box's text into the item and returns to the form.
        screen.commandAction(new Command("确认", Command.OK, 0), box);
        assertEquals("abc", name.content);
        AppHarness.waitUntil("the form again", () -> AppHarness.current() == screen);
        keys(FIRE);
        // A second FIRE opens a new TextBox, not the one from before.
        AppHarness.waitUntil("fire opens the box again", () -> AppHarness.current() == field(FormScreen.class, "textBox").get(screen) && box != AppHarness.current());
        // EXIT returns to the form and leaves the content as it was, so N stays abc.
        screen.commandAction(new Command("退出", Command.EXIT, 0), box);
        AppHarness.waitUntil("the form once more", () -> AppHarness.current() == screen);
        keys(SL, FIRE);
        await(FormScreen.class, "Msg?N=abc");   // full screen sends the input fields

        try {
            // In classic mode the same ItemForm is shown as an LCDUI Form; its text content is set
            // again before showing.
            AppConfig.fullScreenMode = false;
            name.content = "abc";
            m.controller.showScreen(form);
            Form f = await(Form.class, "F");
            ((ChoiceGroup) f.get(1)).setSelectedIndex(0, true);
            ((ChoiceGroup) f.get(1)).setSelectedIndex(2, true);
            ((ChoiceGroup) f.get(2)).setSelectedIndex(1, true);
            // Options 0 and 2 of three give M=101, one digit per option; the single choice sends
            // its index, S=1.
            m.controller.commandAction(m.controller.getCommand(0), f);
            assertEquals("text, multiple choice as 101, single choice as its index", "Msg?N=abc&M=101&S=1", Settings.lastUrl);
            await(Form.class, "Msg?N=abc&M=101&S=1");
        } finally {
            AppConfig.fullScreenMode = true;
        }
    }

    @Test
    public void formItemsAreDrawnOnTheLinesTheyCount() throws Exception {
        Font f = AppConfig.defaultFont;
        // t grows to the longest run of x narrower than the screen less 4, so one more x has to
        // wrap onto a second line.
        String t = "";
        while (f.stringWidth(t + "x") < MainMenuCanvas.screenWidth - 4) t += "x";
        ItemForm form = new ItemForm("W", "折行");
        form.addItem(new TextItem(0, t + "x"));          // its last letter reaches the width
        form.addItem(new TextItem(1, "", 0, 4, "E"));    // an input field with no label
        form.url = "W";
        m.controller.showScreen(form);
        String shown = painted(await(FormScreen.class, "W"));
        // y is the first text line under the header bar; the wrapped x is drawn one line lower at
        // y + h, and the unlabelled field's box one line further at y + 2h, both at x 2.
        int h = f.getHeight(), y = MainMenuCanvas.headerBarImage.getHeight() + 3;
        assertEquals(2, form.items[0].getLineCount());
        assertTrue(shown, shown.contains("text x 2 " + (y + h) + " 20;")
                && shown.contains("drawRect 2 " + (y + 2 * h) + " "));
    }

    @Test
    public void eachDrawCommand() throws Exception {
        WaitScreen drawn = new WaitScreen("D");
        drawn.items = new DataItem[] {new DataItem("D")};
        // Each command is a letter followed by comma-separated numbers and ends at ';'; the
        // expected log pairs each with the calls it makes.
        drawn.items[0].extra = "A1;B1,0,0,10,5;C0,1,2,3,4;G5,0,0,9,9;E1,hi,3,4,20;L0,1,1;5,5;6,2;H0,10,0;3,7;4,8;H0,0,5;9,1;X2,1,1,1,1;A9;";
        drawn.itemCount = 1;
        // The RenderCanvas is painted straight from the WaitScreen without being shown, so no
        // request is made.
        String shown = painted(new RenderCanvas(drawn));
        assertTrue(shown, shown.contains("font " + AppConfig.defaultFont.getSize() + ";font " + Font.SIZE_SMALL + ";"
                + "color ff0000;fillRect 0 0 10 5;color 0;drawRect 1 2 3 4;color ff00;line 0 0 9 9;color ff0000;text hi 3 4 20;"
                + "color 0;line 1 1 2 1;line 1 1 5 5;line 5 5 6 2;"   // L: a dot, then joined points
                + "line 3 10 3 7;line 4 10 4 8;"                    // H from y 0: vertical bars at each x
                + "line 0 1 9 1;"                                    // H otherwise: horizontal lines
                + "color 804000;"));                                 // an unknown letter draws nothing
    }
}
