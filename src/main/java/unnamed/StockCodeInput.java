/*
 * Runs a small stock-code entry box on a phone canvas. handleKey turns keypad presses into at most
 * six digits or multi-tap letters in inputText, and paint draws a label strip, the box and a
 * right-aligned hint taken from items. The fire key hands inputText to submit, which builds a
 * QueryUrl, passes it to the MIDlet's client and shows the screen that comes back. keyMode and
 * lastKeyTime carry multi-tap state from one press to the next, and submit and the clear key both
 * empty inputText. The owner must set canvas before paint or keyPressed runs, and should keep
 * stockCode non-null once items is set, because paint and submit call stockCode.equals.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class StockCodeInput {
    /**
     * 42 means no multi-tap character is open. Keys 2 to 9 store 50 to 57 respectively, so a press
     * of the same key can be recognised as a repeat.
     */
    private int keyMode;
    /**
     * Milliseconds within which a repeat press cycles the last character instead of appending a
     * new one.
     */
    private int multiTapTimeout;
    /**
     * Time of the last press of keys 2 to 9, compared with multiTapTimeout; it stays 0 until the
     * first key is handled.
     */
    private long lastKeyTime;
    /**
     * An empty string turns off the hints and shortcut lookups from items, and makes "05" go out
     * as a plain code. It must be non-null when items is set or when "05" is submitted.
     */
    public String stockCode;
    private int textX;
    private int canvasWidth;
    private int fontHeight;
    private int leftMargin;
    /**
     * Typed text. handleKey keeps it at six characters or fewer, but setNumericInput can replace
     * it with a key code of any length.
     */
    private String inputText;
    /**
     * Fill colour shared by the label strip and the inside of the input box.
     */
    private int bgColor = 12910572;
    /**
     * Holds the last request built from a copied item; it is written only in submit.
     */
    private QueryUrl currentRequest;
    private int panelTop;
    private boolean showKeyCodes;
    /**
     * Picks what "05" sends: 1 gives a kline request, 2 an h_quote request, and 0 defers to
     * pendingType. Any other value sends nothing, though the text is still cleared.
     */
    public int quoteType;
    /**
     * Shortcut table. Each tag must contain '-': the part before it is the code the user types and
     * the part after it is the hint shown. Paint and submit both use the first item whose prefix
     * matches.
     */
    public QueryUrl[] items;
    /**
     * Every assignment in this class sets it to false.
     */
    public boolean clearPending;
    /**
     * Read only when quoteType is 0, and put back to 0 after "05" is handled in that case.
     */
    public int pendingType;
    private int boxTop;
    /**
     * Not set by the constructor. paint calls getWidth on it and keyPressed calls repaint on it,
     * so it must be assigned first.
     */
    public Canvas canvas;

    /**
     * panelTop is the y of the input box. The label strip is drawn fontHeight + 2 pixels above it,
     * so the caller must leave that much room.
     */
    public StockCodeInput(int panelTop) {
        this.fontHeight = AppConfig.defaultFont.getHeight();
        this.textX = 1;
        this.panelTop = panelTop;
        this.inputText = "";
        this.boxTop = this.panelTop;
        // Starts with no open character, so the first digit key appends.
        this.keyMode = 42;
        this.lastKeyTime = 0L;
        this.multiTapTimeout = 1500;
        this.showKeyCodes = false;
        this.clearPending = false;
        this.pendingType = 0;
    }

    /**
     * Widths are recomputed on every paint, so a change in canvas size is picked up on the next
     * repaint.
     */
    public final void paint(Graphics g) {
        this.canvasWidth = this.canvas.getWidth() - 2;
        // Rounds the width down to a multiple of 6 and splits the remainder into two margins. A
        // canvas 240 wide gives canvasWidth 238 and contentWidth 234, so leftMargin is 2.
        int contentWidth = this.canvasWidth / 6 * 6;
        this.leftMargin = (this.canvasWidth - contentWidth) / 2;
        this.drawPanel(g);
    }

    private void drawPanel(Graphics g2) {
        // Reset here so each frame draws at panelTop.
        this.boxTop = this.panelTop;
        g2.setFont(AppConfig.defaultFont);
        g2.setColor(this.bgColor);
        // Label strip, one font height tall, ending 2 pixels above the box.
        g2.fillRect(this.leftMargin, this.boxTop - this.fontHeight - 2, this.canvasWidth - this.leftMargin * 2, this.fontHeight);
        g2.setColor(0);
        // Anchor 20 is Graphics.TOP | LEFT, so the y given is the top edge of the text.
        g2.drawString("\u8f93\u5165\u4ee3\u7801\u6216\u62fc\u97f3\u7b80\u79f0", this.leftMargin, this.boxTop - this.fontHeight - 2, 20);
        g2.setColor(0);
        // Three layers are drawn in order: a black block fontHeight + 6 tall, a white outline over
        // the same area, then the colour fill over most of it.
        g2.fillRect(this.leftMargin, this.boxTop, this.canvasWidth - this.leftMargin * 2 + 2, this.fontHeight + 6);
        g2.setColor(0xFFFFFF);
        g2.drawRect(this.leftMargin, this.boxTop, this.canvasWidth - this.leftMargin * 2 + 1, this.fontHeight + 5);
        g2.setColor(this.bgColor);
        g2.fillRect(this.leftMargin, this.boxTop, this.canvasWidth - this.leftMargin * 2, this.fontHeight + 4);
        g2.setColor(0);
        // The text is drawn at x = textX + 4 and moved down a quarter of the inner height. With
        // fontHeight 16, y is boxTop + 5.
        g2.drawString(this.inputText, this.textX + 4, this.boxTop + (this.fontHeight + 4) / 4, 20);
        g2.setColor(0x666666);
        // Hints appear only when a shortcut table is loaded and a stock is set.
        if (this.items != null && !this.stockCode.equals("")) {
            if (this.inputText.equals("05")) {
                // Right-aligned: x is canvasWidth minus the hint's width minus 3, so the hint ends
                // 3 pixels short of canvasWidth.
                g2.drawString("\u5206\u65f6/K\u7ebf \u5207\u6362", this.canvasWidth - AppConfig.defaultFont.stringWidth("\u5206\u65f6/K\u7ebf \u5207\u6362") - 3, this.boxTop + (this.fontHeight + 4) / 4, 20);
            } else {
                for (int i = 0; i < this.items.length; ++i) {
                    // 45 is the char code of '-'. A tag without it makes indexOf return -1, and
                    // substring(0, -1) then throws.
                    if (!this.inputText.equals(this.items[i].tag.substring(0, this.items[i].tag.indexOf(45)))) continue;
                    // Draws the label after '-' for the matching item. A tag "11-News" with input
                    // "11" draws "News".
                    g2.drawString(this.items[i].tag.substring(this.items[i].tag.indexOf(45) + 1), this.canvasWidth - AppConfig.defaultFont.stringWidth(this.items[i].tag.substring(this.items[i].tag.indexOf(45) + 1)) - 3, this.boxTop + (this.fontHeight + 4) / 4, 20);
                    // Only the first matching item's hint is drawn.
                    return;
                }
            }
        }
    }

    /**
     * keyMode is left as it is. Keys 2 to 9 test for empty text before they look at keyMode, so
     * the next press still appends a digit.
     */
    private void clearInput() {
        this.inputText = "";
    }

    /**
     * Resolves the typed text in a fixed order: "05", the two fixed words, a shortcut from items,
     * and finally a plain code lookup. Each path that sends a request also clears the text and
     * clearPending.
     */
    private void submit() {
        // "05" is checked first, so it can never be matched as an items shortcut.
        if (this.inputText.equals("05")) {
            if (!this.stockCode.equals("")) {
                // With a stock set, quoteType alone decides whether a kline or an h_quote request
                // for stockCode is sent.
                if (this.quoteType == 1) {
                    ScreenController.getMidlet().controller.showScreen(ScreenController.getMidlet().client.handleRequest(new QueryUrl(new StringBuffer().append("kline?SecuCode=").append(this.stockCode).toString())));
                } else if (this.quoteType == 2) {
                    ScreenController.getMidlet().controller.showScreen(ScreenController.getMidlet().client.handleRequest(new QueryUrl(new StringBuffer().append("h_quote?SecuCode=").append(this.stockCode).toString())));
                } else if (this.quoteType == 0) {
                    // With quoteType 0 the choice falls to pendingType. A pendingType other than 1
                    // or 2 sends nothing.
                    if (this.pendingType == 1) {
                        ScreenController.getMidlet().controller.showScreen(ScreenController.getMidlet().client.handleRequest(new QueryUrl(new StringBuffer().append("kline?SecuCode=").append(this.stockCode).toString())));
                    } else if (this.pendingType == 2) {
                        ScreenController.getMidlet().controller.showScreen(ScreenController.getMidlet().client.handleRequest(new QueryUrl(new StringBuffer().append("h_quote?SecuCode=").append(this.stockCode).toString())));
                    }
                    this.pendingType = 0;
                }
            } else {
                // With no stock set, "05" is looked up as if it were a code:
                // "h_quote?SecuCode=05".
                ScreenController.getMidlet().controller.showScreen(ScreenController.getMidlet().client.handleRequest(new QueryUrl(new StringBuffer().append("h_quote?SecuCode=").append(this.inputText).toString())));
            }
            this.clearPending = false;
            this.clearInput();
            return;
        }
        if (this.inputText.equals("ALICEISOK")) {
            // Makes keyPressed show raw key codes from now on; nothing in this class sets the flag
            // back.
            this.showKeyCodes = true;
            this.clearInput();
            return;
        }
        if (this.inputText.equals("IWANTTOCHANGE")) {
            this.clearPending = false;
            // "_ISCANVAS" goes from "0" to "1", and any other value becomes "0". fullScreenMode is
            // flipped with it, and RecordStorage.saveRecords() is called after both changes.
            if (Settings.getSetting("_ISCANVAS").equals("0")) {
                Settings.putSetting("_ISCANVAS", "1");
            } else {
                Settings.putSetting("_ISCANVAS", "0");
            }
            AppConfig.fullScreenMode = !AppConfig.fullScreenMode;
            RecordStorage.saveRecords();
            this.clearInput();
            return;
        }
        // Shortcut lookup runs only when items is loaded and a stock is set. Otherwise the text
        // falls through to the plain code lookup below.
        if (this.items != null && !this.stockCode.equals("")) {
            for (int i = 0; i < this.items.length; ++i) {
                if (!this.inputText.equals(this.items[i].tag.substring(0, this.items[i].tag.indexOf(45)))) continue;
                // Looks for a SecuCode parameter with no value, a slot that is filled with the
                // current stock code.
                for (int j = 0; j < this.items[i].params.length; ++j) {
                    if (!this.items[i].params[j].name.equals("SecuCode") || this.items[i].params[j].value != null) continue;
                    // setParam is called on the result of copy(), not on items[i], and the request
                    // is sent from that copy.
                    this.currentRequest = this.items[i].copy();
                    this.currentRequest.setParam("SecuCode", this.stockCode);
                    ScreenController.getMidlet().controller.showScreen(ScreenController.getMidlet().client.handleRequest(this.currentRequest));
                    this.clearPending = false;
                    this.clearInput();
                    return;
                }
                // The item has no empty SecuCode slot, so it is sent as it stands.
                ScreenController.getMidlet().controller.showScreen(ScreenController.getMidlet().client.handleRequest(this.items[i]));
                this.clearPending = false;
                this.clearInput();
                return;
            }
        }
        // Fallback: the text itself is used as the code, so "600000" becomes
        // "h_quote?SecuCode=600000".
        ScreenController.getMidlet().controller.showScreen(ScreenController.getMidlet().client.handleRequest(new QueryUrl(new StringBuffer().append("h_quote?SecuCode=").append(this.inputText).toString())));
        this.clearPending = false;
        this.clearInput();
    }

    /**
     * Fire submits and the clear key deletes. Keys 0 and 1 append digits, and keys 2 to 9 either
     * append their digit or cycle the last character, depending on keyMode and the time since the
     * last press.
     */
    public final void handleKey(int keyCode) {
        // lastKeyTime stays 0 until the first key arrives and is set here then.
        if (this.lastKeyTime == 0L) {
            this.lastKeyTime = System.currentTimeMillis();
        }
        if (keyCode == AppConfig.keyFire) {
            this.submit();
        } else if (keyCode == AppConfig.keySoftRight || keyCode == AppConfig.keyClear) {
            // The next digit key starts a fresh character rather than cycling the one now last.
            this.keyMode = 42;
            // Removes the last character, digit or letter alike, and leaves lastKeyTime unchanged.
            if (!this.inputText.equals("")) {
                this.inputText = this.inputText.substring(0, this.inputText.length() - 1);
            } else {
                // On empty text the key only resets state.
                this.clearPending = false;
                this.clearInput();
            }
        }
        // Keys 0 and 1 have no letters. They only append, capped at 6 characters, and reset
        // keyMode so that the next key starts a fresh character.
        if (keyCode == AppConfig.keyNum0) {
            this.keyMode = 42;
            if (this.inputText.length() < 6) {
                // append(0) adds the character "0", so "6000" becomes "60000".
                this.inputText = new StringBuffer().append(this.inputText).append(0).toString();
            }
            return;
        }
        if (keyCode == AppConfig.keyNum1) {
            this.keyMode = 42;
            if (this.inputText.length() < 6) {
                this.inputText = new StringBuffer().append(this.inputText).append(1).toString();
            }
            return;
        }
        // keys 2-9: pressing the same key again within the timeout cycles the last character through its letters
        if (keyCode == AppConfig.keyNum2) {
            // Empty text always starts a fresh character, whatever keyMode holds.
            if (this.inputText.equals("")) {
                this.inputText = new StringBuffer().append(this.inputText).append(2).toString();
                this.lastKeyTime = System.currentTimeMillis();
                this.keyMode = 50;
                return;
            }
            // Repeat press of key 2: this path either appends after the timeout or cycles the last
            // character.
            if (this.keyMode == 50) {
                // More than 1500 ms since the last press counts as a new character, still subject
                // to the six-character cap.
                if (System.currentTimeMillis() - this.lastKeyTime > (long)this.multiTapTimeout) {
                    if (this.inputText.length() < 6) {
                        this.inputText = new StringBuffer().append(this.inputText).append(2).toString();
                    }
                } else {
                    // Three quick presses give "2", then "A", then "B". A fourth gives "C" and a
                    // fifth goes back to "2". A last character outside 2, A, B and C is left
                    // unchanged.
                    switch (this.inputText.charAt(this.inputText.length() - 1)) {
                        case '2': {
                            this.inputText = new StringBuffer().append(this.inputText.substring(0, this.inputText.length() - 1)).append("A").toString();
                            break;
                        }
                        case 'A': {
                            this.inputText = new StringBuffer().append(this.inputText.substring(0, this.inputText.length() - 1)).append("B").toString();
                            break;
                        }
                        case 'B': {
                            this.inputText = new StringBuffer().append(this.inputText.substring(0, this.inputText.length() - 1)).append("C").toString();
                            break;
                        }
                        case 'C': {
                            this.inputText = new StringBuffer().append(this.inputText.substring(0, this.inputText.length() - 1)).append("2").toString();
                            break;
                        }
                    }
                }
                // Mode and time are refreshed even when the cap blocks an append, so a quick next
                // press of the same key cycles the last character.
                this.keyMode = 50;
                this.lastKeyTime = System.currentTimeMillis();
                return;
            }
            // A different key was last: the digit is appended if there is room, and this key
            // becomes the open one. For "600000", pressing 2 adds nothing and sets keyMode to 50,
            // and a quick second press leaves the final '0' alone because it is not in the cycle.
            if (this.inputText.length() < 6) {
                this.inputText = new StringBuffer().append(this.inputText).append(2).toString();
            }
            this.lastKeyTime = System.currentTimeMillis();
            this.keyMode = 50;
            return;
        }
        // Key 3 follows key 2's logic with mode 51, cycling 3, D, E, F.
        if (keyCode == AppConfig.keyNum3) {
            if (this.inputText.equals("")) {
                this.inputText = new StringBuffer().append(this.inputText).append(3).toString();
                this.lastKeyTime = System.currentTimeMillis();
                this.keyMode = 51;
                return;
            }
            if (this.keyMode == 51) {
                if (System.currentTimeMillis() - this.lastKeyTime > (long)this.multiTapTimeout) {
                    if (this.inputText.length() < 6) {
                        this.inputText = new StringBuffer().append(this.inputText).append(3).toString();
                    }
                } else {
                    switch (this.inputText.charAt(this.inputText.length() - 1)) {
                        case '3': {
                            this.inputText = new StringBuffer().append(this.inputText.substring(0, this.inputText.length() - 1)).append("D").toString();
                            break;
                        }
                        case 'D': {
                            this.inputText = new StringBuffer().append(this.inputText.substring(0, this.inputText.length() - 1)).append("E").toString();
                            break;
                        }
                        case 'E': {
                            this.inputText = new StringBuffer().append(this.inputText.substring(0, this.inputText.length() - 1)).append("F").toString();
                            break;
                        }
                        case 'F': {
                            this.inputText = new StringBuffer().append(this.inputText.substring(0, this.inputText.length() - 1)).append("3").toString();
                            break;
                        }
                    }
                }
                this.keyMode = 51;
                this.lastKeyTime = System.currentTimeMillis();
                return;
            }
            if (this.inputText.length() < 6) {
                this.inputText = new StringBuffer().append(this.inputText).append(3).toString();
            }
            this.lastKeyTime = System.currentTimeMillis();
            this.keyMode = 51;
            return;
        }
        // Key 4 uses mode 52 and cycles 4, G, H, I.
        if (keyCode == AppConfig.keyNum4) {
            if (this.inputText.equals("")) {
                this.inputText = new StringBuffer().append(this.inputText).append(4).toString();
                this.lastKeyTime = System.currentTimeMillis();
                this.keyMode = 52;
                return;
            }
            if (this.keyMode == 52) {
                if (System.currentTimeMillis() - this.lastKeyTime > (long)this.multiTapTimeout) {
                    if (this.inputText.length() < 6) {
                        this.inputText = new StringBuffer().append(this.inputText).append(4).toString();
                    }
                } else {
                    switch (this.inputText.charAt(this.inputText.length() - 1)) {
                        case '4': {
                            this.inputText = new StringBuffer().append(this.inputText.substring(0, this.inputText.length() - 1)).append("G").toString();
                            break;
                        }
                        case 'G': {
                            this.inputText = new StringBuffer().append(this.inputText.substring(0, this.inputText.length() - 1)).append("H").toString();
                            break;
                        }
                        case 'H': {
                            this.inputText = new StringBuffer().append(this.inputText.substring(0, this.inputText.length() - 1)).append("I").toString();
                            break;
                        }
                        case 'I': {
                            this.inputText = new StringBuffer().append(this.inputText.substring(0, this.inputText.length() - 1)).append("4").toString();
                            break;
                        }
                    }
                }
                this.keyMode = 52;
                this.lastKeyTime = System.currentTimeMillis();
                return;
            }
            if (this.inputText.length() < 6) {
                this.inputText = new StringBuffer().append(this.inputText).append(4).toString();
            }
            this.lastKeyTime = System.currentTimeMillis();
            this.keyMode = 52;
            return;
        }
        // Key 5 uses mode 53 and cycles 5, J, K, L.
        if (keyCode == AppConfig.keyNum5) {
            if (this.inputText.equals("")) {
                this.inputText = new StringBuffer().append(this.inputText).append(5).toString();
                this.lastKeyTime = System.currentTimeMillis();
                this.keyMode = 53;
                return;
            }
            if (this.keyMode == 53) {
                if (System.currentTimeMillis() - this.lastKeyTime > (long)this.multiTapTimeout) {
                    if (this.inputText.length() < 6) {
                        this.inputText = new StringBuffer().append(this.inputText).append(5).toString();
                    }
                } else {
                    switch (this.inputText.charAt(this.inputText.length() - 1)) {
                        case '5': {
                            this.inputText = new StringBuffer().append(this.inputText.substring(0, this.inputText.length() - 1)).append("J").toString();
                            break;
                        }
                        case 'J': {
                            this.inputText = new StringBuffer().append(this.inputText.substring(0, this.inputText.length() - 1)).append("K").toString();
                            break;
                        }
                        case 'K': {
                            this.inputText = new StringBuffer().append(this.inputText.substring(0, this.inputText.length() - 1)).append("L").toString();
                            break;
                        }
                        case 'L': {
                            this.inputText = new StringBuffer().append(this.inputText.substring(0, this.inputText.length() - 1)).append("5").toString();
                            break;
                        }
                    }
                }
                this.keyMode = 53;
                this.lastKeyTime = System.currentTimeMillis();
                return;
            }
            if (this.inputText.length() < 6) {
                this.inputText = new StringBuffer().append(this.inputText).append(5).toString();
            }
            this.lastKeyTime = System.currentTimeMillis();
            this.keyMode = 53;
            return;
        }
        // Key 6 uses mode 54 and cycles 6, M, N, O.
        if (keyCode == AppConfig.keyNum6) {
            if (this.inputText.equals("")) {
                this.inputText = new StringBuffer().append(this.inputText).append(6).toString();
                this.lastKeyTime = System.currentTimeMillis();
                this.keyMode = 54;
                return;
            }
            if (this.keyMode == 54) {
                if (System.currentTimeMillis() - this.lastKeyTime > (long)this.multiTapTimeout) {
                    if (this.inputText.length() < 6) {
                        this.inputText = new StringBuffer().append(this.inputText).append(6).toString();
                    }
                } else {
                    switch (this.inputText.charAt(this.inputText.length() - 1)) {
                        case '6': {
                            this.inputText = new StringBuffer().append(this.inputText.substring(0, this.inputText.length() - 1)).append("M").toString();
                            break;
                        }
                        case 'M': {
                            this.inputText = new StringBuffer().append(this.inputText.substring(0, this.inputText.length() - 1)).append("N").toString();
                            break;
                        }
                        case 'N': {
                            this.inputText = new StringBuffer().append(this.inputText.substring(0, this.inputText.length() - 1)).append("O").toString();
                            break;
                        }
                        case 'O': {
                            this.inputText = new StringBuffer().append(this.inputText.substring(0, this.inputText.length() - 1)).append("6").toString();
                            break;
                        }
                    }
                }
                this.keyMode = 54;
                this.lastKeyTime = System.currentTimeMillis();
                return;
            }
            if (this.inputText.length() < 6) {
                this.inputText = new StringBuffer().append(this.inputText).append(6).toString();
            }
            this.lastKeyTime = System.currentTimeMillis();
            this.keyMode = 54;
            return;
        }
        // Key 7 uses mode 55 and has four letters, so its cycle 7, P, Q, R, S has five states.
        if (keyCode == AppConfig.keyNum7) {
            if (this.inputText.equals("")) {
                this.inputText = new StringBuffer().append(this.inputText).append(7).toString();
                this.lastKeyTime = System.currentTimeMillis();
                this.keyMode = 55;
                return;
            }
            if (this.keyMode == 55) {
                if (System.currentTimeMillis() - this.lastKeyTime > (long)this.multiTapTimeout) {
                    if (this.inputText.length() < 6) {
                        this.inputText = new StringBuffer().append(this.inputText).append(7).toString();
                    }
                } else {
                    switch (this.inputText.charAt(this.inputText.length() - 1)) {
                        case '7': {
                            this.inputText = new StringBuffer().append(this.inputText.substring(0, this.inputText.length() - 1)).append("P").toString();
                            break;
                        }
                        case 'P': {
                            this.inputText = new StringBuffer().append(this.inputText.substring(0, this.inputText.length() - 1)).append("Q").toString();
                            break;
                        }
                        case 'Q': {
                            this.inputText = new StringBuffer().append(this.inputText.substring(0, this.inputText.length() - 1)).append("R").toString();
                            break;
                        }
                        case 'R': {
                            this.inputText = new StringBuffer().append(this.inputText.substring(0, this.inputText.length() - 1)).append("S").toString();
                            break;
                        }
                        case 'S': {
                            // This is the last case, so the missing break changes nothing.
                            this.inputText = new StringBuffer().append(this.inputText.substring(0, this.inputText.length() - 1)).append("7").toString();
                        }
                    }
                }
                this.keyMode = 55;
                this.lastKeyTime = System.currentTimeMillis();
                return;
            }
            if (this.inputText.length() < 6) {
                this.inputText = new StringBuffer().append(this.inputText).append(7).toString();
            }
            this.lastKeyTime = System.currentTimeMillis();
            this.keyMode = 55;
            return;
        }
        // Key 8 uses mode 56 and cycles 8, T, U, V.
        if (keyCode == AppConfig.keyNum8) {
            if (this.inputText.equals("")) {
                this.inputText = new StringBuffer().append(this.inputText).append(8).toString();
                this.lastKeyTime = System.currentTimeMillis();
                this.keyMode = 56;
                return;
            }
            if (this.keyMode == 56) {
                if (System.currentTimeMillis() - this.lastKeyTime > (long)this.multiTapTimeout) {
                    if (this.inputText.length() < 6) {
                        this.inputText = new StringBuffer().append(this.inputText).append(8).toString();
                    }
                } else {
                    switch (this.inputText.charAt(this.inputText.length() - 1)) {
                        case '8': {
                            this.inputText = new StringBuffer().append(this.inputText.substring(0, this.inputText.length() - 1)).append("T").toString();
                            break;
                        }
                        case 'T': {
                            this.inputText = new StringBuffer().append(this.inputText.substring(0, this.inputText.length() - 1)).append("U").toString();
                            break;
                        }
                        case 'U': {
                            this.inputText = new StringBuffer().append(this.inputText.substring(0, this.inputText.length() - 1)).append("V").toString();
                            break;
                        }
                        case 'V': {
                            this.inputText = new StringBuffer().append(this.inputText.substring(0, this.inputText.length() - 1)).append("8").toString();
                            break;
                        }
                    }
                }
                this.keyMode = 56;
                this.lastKeyTime = System.currentTimeMillis();
                return;
            }
            if (this.inputText.length() < 6) {
                this.inputText = new StringBuffer().append(this.inputText).append(8).toString();
            }
            this.lastKeyTime = System.currentTimeMillis();
            this.keyMode = 56;
            return;
        }
        // Key 9 uses mode 57 and has five states: 9, W, X, Y, Z.
        if (keyCode == AppConfig.keyNum9) {
            if (this.inputText.equals("")) {
                this.inputText = new StringBuffer().append(this.inputText).append(9).toString();
                this.lastKeyTime = System.currentTimeMillis();
                this.keyMode = 57;
                return;
            }
            if (this.keyMode == 57) {
                if (System.currentTimeMillis() - this.lastKeyTime > (long)this.multiTapTimeout) {
                    if (this.inputText.length() < 6) {
                        this.inputText = new StringBuffer().append(this.inputText).append(9).toString();
                    }
                } else {
                    switch (this.inputText.charAt(this.inputText.length() - 1)) {
                        case '9': {
                            this.inputText = new StringBuffer().append(this.inputText.substring(0, this.inputText.length() - 1)).append("W").toString();
                            break;
                        }
                        case 'W': {
                            this.inputText = new StringBuffer().append(this.inputText.substring(0, this.inputText.length() - 1)).append("X").toString();
                            break;
                        }
                        case 'X': {
                            this.inputText = new StringBuffer().append(this.inputText.substring(0, this.inputText.length() - 1)).append("Y").toString();
                            break;
                        }
                        case 'Y': {
                            this.inputText = new StringBuffer().append(this.inputText.substring(0, this.inputText.length() - 1)).append("Z").toString();
                            break;
                        }
                        case 'Z': {
                            this.inputText = new StringBuffer().append(this.inputText.substring(0, this.inputText.length() - 1)).append("9").toString();
                            break;
                        }
                    }
                }
                this.keyMode = 57;
                this.lastKeyTime = System.currentTimeMillis();
                return;
            }
            if (this.inputText.length() < 6) {
                this.inputText = new StringBuffer().append(this.inputText).append(9).toString();
            }
            this.lastKeyTime = System.currentTimeMillis();
            // The last key branch needs no return, because nothing follows it in the method.
            this.keyMode = 57;
        }
    }

    /**
     * Replaces the text with the decimal key code instead of appending: 53 gives "53" and -5 gives
     * "-5". No six-character cap applies here.
     */
    private void setNumericInput(int keyCode) {
        this.inputText = String.valueOf(keyCode);
    }

    /**
     * Entry point for key presses. It repaints after every key so the box shows the new text.
     */
    public final void keyPressed(int keyCode) {
        // once showKeyCodes is set, the raw key code is shown instead of being handled
        if (!this.showKeyCodes) {
            this.handleKey(keyCode);
        } else {
            this.setNumericInput(keyCode);
        }
        this.canvas.repaint();
    }
}
