/*
 * Shows a scrollable form of items below a tiled header bar and above the shared status bar, and
 * edits item values from the keypad. The constructor measures the screen, hands the form to
 * MainMenuCanvas.statusPainter and claims the shared header layout. paint draws the items from
 * scrollOffset down and registers each item's layout through addPair. keyReleased changes
 * scrollOffset, selectedIndex or the selected item's content, then repaints. Typing works by
 * multi-tap letter cycling straight into the value; editable items with inputMode 0 can instead
 * open a TextBox, whose commands come back through commandAction. Menus, tabs and soft keys are
 * handed to the status painter, and the code box (clearPending) takes input and paints on top
 * while it is open.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;

/**
 * Extends PairCanvas, whose addPair receives each painted item's layout paired with a Layout(5,
 * index, 0). Implements CommandListener for the exit and confirm commands of the TextBox opened by
 * showTextBox.
 */
public final class FormScreen extends PairCanvas implements CommandListener
{
  private String title;
  /**
   * True from a fire press that opens the TextBox until commandAction runs. A fire press while it
   * is already true flips it back to false without opening a box.
   */
  private boolean editing;
  private TextBox textBox;
  /**
   * Pixel height of one line in the default font. Every line count in this class is turned into
   * pixels with it.
   */
  private int lineHeight;
  /**
   * Line total from form.getTotalSize(), read once in the constructor. It only decides whether the
   * scroll bar is drawn and how large and where its thumb is.
   */
  private int totalLines = 0;
  private Font font;
  /**
   * Index of the first form line shown under the header, counted in lines across all items. Up
   * presses clamp it at 0, and down presses raise it by one.
   */
  private int scrollOffset = 0;
  /**
   * Index into form.items of the highlighted item. Digit, star, clear and fire keys act on this
   * item.
   */
  private int selectedIndex = 0;
  /**
   * Number of whole lines that fit between the header bar and the status bar. Leftover pixels are
   * dropped by the integer division.
   */
  private int visibleLines;
  public ItemForm form;
  /**
   * Character code of the last multi-tap key, 50 for '2' through 57 for '9', or 58 after a star
   * press. Repeat detection compares the next key against it.
   */
  private int lastKey;
  /**
   * Static copies of this canvas's size, overwritten by every new FormScreen.
   */
  public static int screenWidth;
  public static int screenHeight;
  private boolean fixedField;
  /**
   * System time of the last multi-tap press, compared with multiTapTimeout. It is zero until the
   * first key release sets it.
   */
  private long lastKeyTime;
  private int multiTapTimeout;

  /**
   * Reads AppConfig.defaultFont and MainMenuCanvas's header image and status painter, so these
   * must exist before a FormScreen is built.
   */
  public FormScreen(String title, ItemForm form) {
    if (AppConfig.useFullScreen) {
      setFullScreenMode(true);
    }
    else {
      setFullScreenMode(false);
    }

    screenWidth = getWidth();
    screenHeight = getHeight();

    this.title = title;

    this.form = form;

    this.font = AppConfig.defaultFont;
    this.lineHeight = this.font.getHeight();

    this.totalLines = this.form.getTotalSize();
    // Example: a height of 320, a header of 30, a status bar of 30 and a lineHeight of 20 give
    // (320 - 30 - 30) / 20 = 13 lines.
    this.visibleLines = ((getHeight() - MainMenuCanvas.headerBarImage.getHeight() - MainMenuCanvas.statusPainter.barHeight) / this.lineHeight);
    // Points the shared status painter at this form and turns its delete mode off.
    MainMenuCanvas.statusPainter.page = this.form;

    MainMenuCanvas.statusPainter.deleteMode = false;

    int i = 0;

    // Multi-tap timeout in milliseconds
    this.multiTapTimeout = 1500;

    // Preselect the first editable item within the upper half of the screen
    for (int j = 0; j < this.form.items.length; j++) {
      // i counts lines through item j inclusive, so an item qualifies only if its last line lies
      // in the top half. The loop stops at the first item past that point. If none qualifies,
      // selectedIndex stays 0. Example: with 13 visible lines the half is 6; items of 2, 2 and 3
      // lines give totals 2, 4 and 7, so the third item ends the search.
      i += this.form.items[j].getLineCount();
      if (i <= this.visibleLines / 2) {
        if (this.form.items[j].type == 1) {
          this.selectedIndex = j;
          break;
        }
      }
      else break;
    }

    // Claims the shared code box for this screen and resets its quote type and code, so input left over
    // from an earlier screen does not carry over.
    ScreenController.getMidlet().controller.mainCanvas.headerLayout.canvas = this;
    ScreenController.getMidlet().controller.mainCanvas.headerLayout.quoteType = 0;
    ScreenController.getMidlet().controller.mainCanvas.headerLayout.stockCode = "";
  }

  /**
   * Draws the background, the centered logo, the tiled header bar, the title, the visible items, a
   * scroll bar when needed, then the status bar and, if pending, the code box on top. It also
   * refreshes fixedField, which keyReleased relies on.
   */
  public final void paint(Graphics paramGraphics)
  {
    // Reapplies the configured mode on every paint. This undoes the full-screen mode that
    // commandAction forces when the configuration says otherwise.
    if (AppConfig.useFullScreen) {
      setFullScreenMode(true);
    }
    else {
      setFullScreenMode(false);
    }paramGraphics.setColor(15462138);

    // Clears everything above the status bar. The status painter draws its own area at the end of
    // this method.
    paramGraphics.fillRect(0, 0, MainMenuCanvas.screenWidth, getHeight() - MainMenuCanvas.statusPainter.barHeight);

    paramGraphics.setColor(0);

    // Anchor 3 is HCENTER|VCENTER, so the logo is centered in the area between the header bar and
    // the status bar. It lies behind the items drawn later.
    paramGraphics.drawImage(MainMenuCanvas.logoImage, 
      MainMenuCanvas.screenWidth / 2, 
      MainMenuCanvas.headerBarImage.getHeight() + (
      getHeight() - 
      MainMenuCanvas.statusPainter.barHeight - 
      MainMenuCanvas.headerBarImage.getHeight()) / 
      2, 
      
      3);

    // One more tile than whole tiles fit covers a partial remainder. For example, a width of 240
    // with 50-pixel tiles draws 5 tiles, reaching 250.
    for (int i = 0; i < MainMenuCanvas.screenWidth / MainMenuCanvas.headerBarImage.getWidth() + 1; i++) {
      paramGraphics.drawImage(MainMenuCanvas.headerBarImage, 
        i * MainMenuCanvas.headerBarImage.getWidth(), 
        0, 20);
    }

    // Anchor 20 is TOP|LEFT. The icon sits at x 10, centered vertically in the header bar.
    paramGraphics.drawImage(MainMenuCanvas.titleIcon, 10, 
      (MainMenuCanvas.headerBarImage.getHeight() - MainMenuCanvas.titleIcon.getHeight()) / 
      2, 
      20);

    paramGraphics.setFont(AppConfig.defaultFont);
    paramGraphics.setColor(16777215);

    // The title starts 10 pixels right of the icon's right edge and is drawn in white over the
    // header bar.
    paramGraphics.drawString(this.title, 20 + 
      MainMenuCanvas.titleIcon.getWidth(), 
      (MainMenuCanvas.headerBarImage.getHeight() - this.font.getHeight()) / 
      2 + 1, 
      20);

    paramGraphics.setColor(0);

    // j is the y position of the next item, starting 3 pixels under the header.
    int j = MainMenuCanvas.headerBarImage.getHeight() + 3;

    int k = 0;

    // m is the bottom limit just above the status bar. Items are passed it so they can stop
    // drawing there.
    int m = getHeight() - MainMenuCanvas.statusPainter.barHeight;

    // i1 is the number of lines before item i2, and k is how many of the current item's lines are
    // scrolled off the top.
    int i1 = 0;
    int i2 = 0;

    // Stops once y reaches the status bar or the items run out, so items below the screen are
    // never painted.
    for (; (j < m) && (i2 < this.form.items.length); i2++) {
      boolean bool = i2 == this.selectedIndex;

      // Items that end at or before scrollOffset are skipped, but their lines are still added to
      // i1.
      if (i1 + this.form.items[i2].getLineCount() > this.scrollOffset)
      {
        // Only the first visible item can get k above zero. Example: i1 4 and scrollOffset 6 give
        // k = 2, so that item's first two lines are cut.
        k = this.scrollOffset <= i1 ? 0 : this.scrollOffset - i1;

        Layout localLayout = null;

        // A form made of a single item of type 0 is rendered with the last flag set to true. Every
        // other item is rendered with false.
        if ((this.form.items.length == 1) && (this.form.items[i2].type == 0))
        {
          localLayout = this.form.items[i2].paint(paramGraphics, j, k, bool, m, true);
        }
        else
        {
          localLayout = this.form.items[i2].paint(paramGraphics, j, k, bool, m, false);
        }

        // An item that returns no layout is drawn but not registered with addPair.
        if (localLayout != null)
        {
          // y advances by the lines actually shown plus a one-pixel gap. For example, a three-line
          // item with k = 1 moves y down by 2 * lineHeight + 1.
          addPair(localLayout, new Layout(5, i2, 0));
        }j += this.lineHeight * (this.form.items[i2].getLineCount() - k) + 1;
      }

      i1 += this.form.items[i2].getLineCount();
    }

    // Recomputed on every paint, so the digit keys use the mode of the item that was selected when
    // the screen was last drawn. Input modes 2, 5 and 65536 make the field take digits only, with no
    // letter cycling.
    if ((this.form.items[this.selectedIndex].inputMode == 2) || (this.form.items[this.selectedIndex].inputMode == 5) || (this.form.items[this.selectedIndex].inputMode == 65536))
    {
      this.fixedField = true;
    }
    else {
      this.fixedField = false;
    }

    // The track is 4 pixels wide on the right edge and runs from the bottom of the header to the
    // status bar.
    if (this.totalLines > this.visibleLines) {
      int n = MainMenuCanvas.screenWidth - 4;
      int i3 = MainMenuCanvas.headerBarImage.getHeight();
      int i4 = getHeight() - 
        MainMenuCanvas.headerBarImage.getHeight() - 
        MainMenuCanvas.statusPainter.barHeight;

      paramGraphics.setColor(10066329);
      paramGraphics.fillRect(n, i3, 4, i4);

      // The thumb height is the track divided by the page count, rounded up. Example: 25 lines
      // with 10 visible is not an even split, so there are 25 / 10 + 1 = 3 pages and the thumb is
      // a third of the track.
      int i5 = this.totalLines % this.visibleLines == 0 ? 
        i4 / (this.totalLines / this.visibleLines) : 
        i4 / (this.totalLines / this.visibleLines + 
        1);

      // Thumb position moves in whole pages. At scrollOffset 0 it sits at the top of the track. At
      // offset 5 with 10 visible lines, (5+10)/10 is 1, so it sits one thumb height down. The last
      // line caps it at the last page.
      int i6 = this.scrollOffset == 0 ? 
        MainMenuCanvas.headerBarImage.getHeight() + (
        (this.scrollOffset + this.visibleLines) / this.visibleLines - 1) * i5 : 
        
        MainMenuCanvas.headerBarImage.getHeight() + Math.min(this.scrollOffset + this.visibleLines, this.totalLines - 1) / this.visibleLines * i5;

      // Cap example for the thumb: 25 lines, 10 visible and offset 18 give min(28, 24) / 10 = 2,
      // so the thumb sits in the third and last slot.
      paramGraphics.setColor(13158);
      paramGraphics.fillRect(n, i6, 4, i5);
    }
    // The status painter draws with this frame's Graphics and height, so both must be set before
    // its paint call.
    MainMenuCanvas.statusPainter.graphics = paramGraphics;
    MainMenuCanvas.statusPainter.height = getHeight();

    MainMenuCanvas.statusPainter.paint();

    // The code box is painted last so it covers the form while clearPending is true.
    if (ScreenController.getMidlet().controller.mainCanvas.headerLayout.clearPending)
      ScreenController.getMidlet().controller.mainCanvas.headerLayout.paint(paramGraphics);
  }

  /**
   * Keys act on release. An open code box takes every key before this screen sees it.
   */
  public final void keyReleased(int paramInt)
  {
    // Both values are taken before any scrolling below, so the down key works from the positions
    // currently on screen.
    int firstIndex = firstVisibleIndex();
    int hiddenLines = firstItemHiddenLines();

    String str = "";

    // The hash key near the end of this method sets clearPending, which routes later keys here.
    if (ScreenController.getMidlet().controller.mainCanvas.headerLayout.clearPending) {
      ScreenController.getMidlet().controller.mainCanvas.headerLayout.keyPressed(paramInt);
      return;
    }if (this.lastKeyTime == 0L) {
      this.lastKeyTime = System.currentTimeMillis();
    }
    if (paramInt == AppConfig.keyUp) {
      // An open menu or open tabs take the arrow keys and fire, and the form does not
      // move.
      if ((MainMenuCanvas.statusPainter.menuOpen) || 
        (MainMenuCanvas.statusPainter.tabsOpen)) {
        MainMenuCanvas.statusPainter.handleKey(AppConfig.keyUp);
      } else {
        // Scrolls up one line, clamped at 0. Then it moves the selection to the nearest editable
        // item above it, searching no higher than the first item now visible. If there is none,
        // the selection stays.
        this.scrollOffset -= 1;

        if (this.scrollOffset < 0) {
          this.scrollOffset = 0;
        }
        int n = firstVisibleIndex();

        for (int i1 = this.selectedIndex - 1; i1 >= n; i1--) {
          if (this.form.items[i1].type == 1) {
            this.selectedIndex = i1;
            break;
          }
        }
      }
    }
    else if (paramInt == AppConfig.keyDown) {
      if ((MainMenuCanvas.statusPainter.menuOpen) || 
        (MainMenuCanvas.statusPainter.tabsOpen)) {
        MainMenuCanvas.statusPainter.handleKey(AppConfig.keyDown);
      } else {
        // m counts screen lines and starts negative by the hidden lines of the first visible item.
        // If the running total reaches visibleLines before a later editable item is found, the
        // form scrolls one line and the selection stays. Otherwise the first editable item after
        // the current one is selected. Example: 10 visible lines, three-line items and nothing
        // hidden give totals 3, 6, 9 and 12, so an editable fourth item causes a scroll instead of
        // being selected.
        int m = 0 - hiddenLines;

        for (int i1 = firstIndex; i1 < this.form.items.length; i1++) {
          m += this.form.items[i1].getLineCount();
          if (m >= this.visibleLines) {
            this.scrollOffset += 1;
            break;
          }if ((this.form.items[i1].type == 1) && (this.selectedIndex < i1)) {
            this.selectedIndex = i1;
            break;
          }
        }
      }
    }
    else if (paramInt == AppConfig.keySoftLeft) {
      // Soft keys always go to the status painter, even when no menu is open.
      MainMenuCanvas.statusPainter.handleKey(AppConfig.keySoftLeft);
    }
    else if (paramInt == AppConfig.keySoftRight) {
      MainMenuCanvas.statusPainter.handleKey(AppConfig.keySoftRight);
    }
    else if (paramInt == AppConfig.keyFire) {
      if ((MainMenuCanvas.statusPainter.menuOpen) || 
        (MainMenuCanvas.statusPainter.tabsOpen)) {
        MainMenuCanvas.statusPainter.handleKey(AppConfig.keyFire);
        // After a menu or tab action, every editable value is emptied except the one whose label
        // matches the string checked in clearEditableValues.
        clearEditableValues();
      } else if ((this.form.items[this.selectedIndex].type == 1) && 
        (this.form.items[this.selectedIndex].inputMode == 0)) {
        // The TextBox opens only when editing switches to true, and only for editable items with
        // inputMode 0.
        this.editing = (!this.editing);

        if (this.editing) {
          // The box starts with the item's value, titled with its label and limited to its
          // extraChars.
          showTextBox(this.form.items[this.selectedIndex].text, this.form.items[this.selectedIndex].content, this.form.items[this.selectedIndex].extraChars);
        }
      }
    }
    else if (paramInt == AppConfig.keyNum0) {
      // 0 and 1 only ever append plain digits and leave lastKey and lastKeyTime untouched.
      str = "0";
    }
    else if (paramInt == AppConfig.keyNum1) {
      str = "1";
    }
    // Multi-tap: pressing the same key again within multiTapTimeout cycles the last character
    else if (paramInt == AppConfig.keyNum2) {
      // Keys 2 to 9 share one pattern. Digit-only fields get the digit. An empty value gets the
      // digit and starts the timing. A repeat of the same key with the item's top line visible
      // either appends the digit after the timeout or cycles the last character. Any other case
      // appends the digit and records the key.
      if (this.fixedField) {
        str = "2";
      } else if ((this.form.items[this.selectedIndex].content == null) || (this.form.items[this.selectedIndex].content.equals(""))) {
        str = "2";
        this.lastKeyTime = System.currentTimeMillis();
        this.lastKey = 50;
      }
      else if ((this.lastKey == 50) && (isItemVisible(this.selectedIndex))) {
        // Example: a value "X" and three quick presses of 2 give "X2", then "XA", then "XB". A
        // press more than 1500 ms after the previous one appends a fresh "2" instead.
        if (System.currentTimeMillis() - this.lastKeyTime > this.multiTapTimeout) {
          str = "2";
        } else {
          // Multi-tap cycle: a repeat within multiTapTimeout drops the last character and appends the
          // next one in the ring, so '2' gives A, B, C, 2 and back to A. Removing a character
          // first keeps the length unchanged, so the extraChars check below still lets the
          // replacement through; that check also needs the item's top line on screen, and so does
          // the cycle. If the last character is not in the ring, str stays empty and nothing is
          // added.
          switch (this.form.items[this.selectedIndex].content.charAt(this.form.items[this.selectedIndex].content.length() - 1)) {
          case 'A':
            this.form.items[this.selectedIndex].content = this.form.items[this.selectedIndex].content.substring(0, this.form.items[this.selectedIndex].content.length() - 1);
            str = "B";
            break;
          case 'B':
            this.form.items[this.selectedIndex].content = this.form.items[this.selectedIndex].content.substring(0, this.form.items[this.selectedIndex].content.length() - 1);
            str = "C";
            break;
          case 'C':
            this.form.items[this.selectedIndex].content = this.form.items[this.selectedIndex].content.substring(0, this.form.items[this.selectedIndex].content.length() - 1);
            str = "2";
            break;
          case '2':
            this.form.items[this.selectedIndex].content = this.form.items[this.selectedIndex].content.substring(0, this.form.items[this.selectedIndex].content.length() - 1);
            str = "A";
          }
        }
        // The timing restarts on every repeat press, so each tap opens its own timeout window.
        this.lastKey = 50;
        this.lastKeyTime = System.currentTimeMillis();
      } else {
        str = "2";
        this.lastKeyTime = System.currentTimeMillis();
        this.lastKey = 50;
      }
    } else if (paramInt == AppConfig.keyNum3) {
      if (this.fixedField) {
        str = "3";
      } else if ((this.form.items[this.selectedIndex].content == null) || (this.form.items[this.selectedIndex].content.equals(""))) {
        str = "3";
        this.lastKeyTime = System.currentTimeMillis();
        this.lastKey = 51;
      }
      else if ((this.lastKey == 51) && (isItemVisible(this.selectedIndex))) {
        if (System.currentTimeMillis() - this.lastKeyTime > this.multiTapTimeout) {
          str = "3";
        } else {
          // Same cycle for key 3: 3, D, E, F, then back to 3.
          switch (this.form.items[this.selectedIndex].content.charAt(this.form.items[this.selectedIndex].content.length() - 1)) {
          case 'D':
            this.form.items[this.selectedIndex].content = this.form.items[this.selectedIndex].content.substring(0, this.form.items[this.selectedIndex].content.length() - 1);
            str = "E";
            break;
          case 'E':
            this.form.items[this.selectedIndex].content = this.form.items[this.selectedIndex].content.substring(0, this.form.items[this.selectedIndex].content.length() - 1);
            str = "F";
            break;
          case 'F':
            this.form.items[this.selectedIndex].content = this.form.items[this.selectedIndex].content.substring(0, this.form.items[this.selectedIndex].content.length() - 1);
            str = "3";
            break;
          case '3':
            this.form.items[this.selectedIndex].content = this.form.items[this.selectedIndex].content.substring(0, this.form.items[this.selectedIndex].content.length() - 1);
            str = "D";
          }
        }
        this.lastKey = 51;
        this.lastKeyTime = System.currentTimeMillis();
      } else {
        str = "3";
        this.lastKeyTime = System.currentTimeMillis();
        this.lastKey = 51;
      }
    } else if (paramInt == AppConfig.keyNum4) {
      if (this.fixedField) {
        str = "4";
      } else if ((this.form.items[this.selectedIndex].content == null) || (this.form.items[this.selectedIndex].content.equals(""))) {
        str = "4";
        this.lastKeyTime = System.currentTimeMillis();
        this.lastKey = 52;
      }
      else if ((this.lastKey == 52) && (isItemVisible(this.selectedIndex))) {
        if (System.currentTimeMillis() - this.lastKeyTime > this.multiTapTimeout) {
          str = "4";
        } else {
          // Key 4 cycles 4, G, H, I, then back to 4.
          switch (this.form.items[this.selectedIndex].content.charAt(this.form.items[this.selectedIndex].content.length() - 1)) {
          case 'G':
            this.form.items[this.selectedIndex].content = this.form.items[this.selectedIndex].content.substring(0, this.form.items[this.selectedIndex].content.length() - 1);
            str = "H";
            break;
          case 'H':
            this.form.items[this.selectedIndex].content = this.form.items[this.selectedIndex].content.substring(0, this.form.items[this.selectedIndex].content.length() - 1);
            str = "I";
            break;
          case 'I':
            this.form.items[this.selectedIndex].content = this.form.items[this.selectedIndex].content.substring(0, this.form.items[this.selectedIndex].content.length() - 1);
            str = "4";
            break;
          case '4':
            this.form.items[this.selectedIndex].content = this.form.items[this.selectedIndex].content.substring(0, this.form.items[this.selectedIndex].content.length() - 1);
            str = "G";
          }
        }
        this.lastKey = 52;
        this.lastKeyTime = System.currentTimeMillis();
      } else {
        str = "4";
        this.lastKeyTime = System.currentTimeMillis();
        this.lastKey = 52;
      }
    } else if (paramInt == AppConfig.keyNum5) {
      if (this.fixedField) {
        str = "5";
      } else if ((this.form.items[this.selectedIndex].content == null) || (this.form.items[this.selectedIndex].content.equals(""))) {
        str = "5";
        this.lastKeyTime = System.currentTimeMillis();
        this.lastKey = 53;
      }
      else if ((this.lastKey == 53) && (isItemVisible(this.selectedIndex))) {
        if (System.currentTimeMillis() - this.lastKeyTime > this.multiTapTimeout) {
          str = "5";
        } else {
          // Key 5 cycles 5, J, K, L, then back to 5.
          switch (this.form.items[this.selectedIndex].content.charAt(this.form.items[this.selectedIndex].content.length() - 1)) {
          case 'J':
            this.form.items[this.selectedIndex].content = this.form.items[this.selectedIndex].content.substring(0, this.form.items[this.selectedIndex].content.length() - 1);
            str = "K";
            break;
          case 'K':
            this.form.items[this.selectedIndex].content = this.form.items[this.selectedIndex].content.substring(0, this.form.items[this.selectedIndex].content.length() - 1);
            str = "L";
            break;
          case 'L':
            this.form.items[this.selectedIndex].content = this.form.items[this.selectedIndex].content.substring(0, this.form.items[this.selectedIndex].content.length() - 1);
            str = "5";
            break;
          case '5':
            this.form.items[this.selectedIndex].content = this.form.items[this.selectedIndex].content.substring(0, this.form.items[this.selectedIndex].content.length() - 1);
            str = "J";
          }
        }
        this.lastKey = 53;
        this.lastKeyTime = System.currentTimeMillis();
      } else {
        str = "5";
        this.lastKeyTime = System.currentTimeMillis();
        this.lastKey = 53;
      }
    } else if (paramInt == AppConfig.keyNum6) {
      if (this.fixedField) {
        str = "6";
      } else if ((this.form.items[this.selectedIndex].content == null) || (this.form.items[this.selectedIndex].content.equals(""))) {
        str = "6";
        this.lastKeyTime = System.currentTimeMillis();
        this.lastKey = 54;
      }
      else if ((this.lastKey == 54) && (isItemVisible(this.selectedIndex))) {
        if (System.currentTimeMillis() - this.lastKeyTime > this.multiTapTimeout) {
          str = "6";
        } else {
          // Key 6 cycles 6, M, N, O, then back to 6.
          switch (this.form.items[this.selectedIndex].content.charAt(this.form.items[this.selectedIndex].content.length() - 1)) {
          case 'M':
            this.form.items[this.selectedIndex].content = this.form.items[this.selectedIndex].content.substring(0, this.form.items[this.selectedIndex].content.length() - 1);
            str = "N";
            break;
          case 'N':
            this.form.items[this.selectedIndex].content = this.form.items[this.selectedIndex].content.substring(0, this.form.items[this.selectedIndex].content.length() - 1);
            str = "O";
            break;
          case 'O':
            this.form.items[this.selectedIndex].content = this.form.items[this.selectedIndex].content.substring(0, this.form.items[this.selectedIndex].content.length() - 1);
            str = "6";
            break;
          case '6':
            this.form.items[this.selectedIndex].content = this.form.items[this.selectedIndex].content.substring(0, this.form.items[this.selectedIndex].content.length() - 1);
            str = "M";
          }
        }
        this.lastKey = 54;
        this.lastKeyTime = System.currentTimeMillis();
      } else {
        str = "6";
        this.lastKeyTime = System.currentTimeMillis();
        this.lastKey = 54;
      }
    } else if (paramInt == AppConfig.keyNum7) {
      if (this.fixedField) {
        str = "7";
      } else if ((this.form.items[this.selectedIndex].content == null) || (this.form.items[this.selectedIndex].content.equals(""))) {
        str = "7";
        this.lastKeyTime = System.currentTimeMillis();
        this.lastKey = 55;
      }
      else if ((this.lastKey == 55) && (isItemVisible(this.selectedIndex))) {
        if (System.currentTimeMillis() - this.lastKeyTime > this.multiTapTimeout) {
          str = "7";
        } else {
          // Key 7 has four letters: 7, P, Q, R, S, then back to 7.
          switch (this.form.items[this.selectedIndex].content.charAt(this.form.items[this.selectedIndex].content.length() - 1)) {
          case 'P':
            this.form.items[this.selectedIndex].content = this.form.items[this.selectedIndex].content.substring(0, this.form.items[this.selectedIndex].content.length() - 1);
            str = "Q";
            break;
          case 'Q':
            this.form.items[this.selectedIndex].content = this.form.items[this.selectedIndex].content.substring(0, this.form.items[this.selectedIndex].content.length() - 1);
            str = "R";
            break;
          case 'R':
            this.form.items[this.selectedIndex].content = this.form.items[this.selectedIndex].content.substring(0, this.form.items[this.selectedIndex].content.length() - 1);
            str = "S";
            break;
          case 'S':
            this.form.items[this.selectedIndex].content = this.form.items[this.selectedIndex].content.substring(0, this.form.items[this.selectedIndex].content.length() - 1);
            str = "7";
            break;
          case '7':
            this.form.items[this.selectedIndex].content = this.form.items[this.selectedIndex].content.substring(0, this.form.items[this.selectedIndex].content.length() - 1);
            str = "P";
          }
        }
        this.lastKey = 55;
        this.lastKeyTime = System.currentTimeMillis();
      } else {
        str = "7";
        this.lastKeyTime = System.currentTimeMillis();
        this.lastKey = 55;
      }
    } else if (paramInt == AppConfig.keyNum8) {
      if (this.fixedField) {
        str = "8";
      } else if ((this.form.items[this.selectedIndex].content == null) || (this.form.items[this.selectedIndex].content.equals(""))) {
        str = "8";
        this.lastKeyTime = System.currentTimeMillis();
        this.lastKey = 56;
      }
      else if ((this.lastKey == 56) && (isItemVisible(this.selectedIndex))) {
        if (System.currentTimeMillis() - this.lastKeyTime > this.multiTapTimeout) {
          str = "8";
        } else {
          // Key 8 cycles 8, T, U, V, then back to 8.
          switch (this.form.items[this.selectedIndex].content.charAt(this.form.items[this.selectedIndex].content.length() - 1)) {
          case 'T':
            this.form.items[this.selectedIndex].content = this.form.items[this.selectedIndex].content.substring(0, this.form.items[this.selectedIndex].content.length() - 1);
            str = "U";
            break;
          case 'U':
            this.form.items[this.selectedIndex].content = this.form.items[this.selectedIndex].content.substring(0, this.form.items[this.selectedIndex].content.length() - 1);
            str = "V";
            break;
          case 'V':
            this.form.items[this.selectedIndex].content = this.form.items[this.selectedIndex].content.substring(0, this.form.items[this.selectedIndex].content.length() - 1);
            str = "8";
            break;
          case '8':
            this.form.items[this.selectedIndex].content = this.form.items[this.selectedIndex].content.substring(0, this.form.items[this.selectedIndex].content.length() - 1);
            str = "T";
          }
        }
        this.lastKey = 56;
        this.lastKeyTime = System.currentTimeMillis();
      } else {
        str = "8";
        this.lastKeyTime = System.currentTimeMillis();
        this.lastKey = 56;
      }
    } else if (paramInt == AppConfig.keyNum9) {
      if (this.fixedField) {
        str = "9";
      } else if ((this.form.items[this.selectedIndex].content == null) || (this.form.items[this.selectedIndex].content.equals(""))) {
        str = "9";
        this.lastKeyTime = System.currentTimeMillis();
        this.lastKey = 57;
      }
      else if ((this.lastKey == 57) && (isItemVisible(this.selectedIndex))) {
        if (System.currentTimeMillis() - this.lastKeyTime > this.multiTapTimeout) {
          str = "9";
        } else {
          // Key 9 also has four letters: 9, W, X, Y, Z, then back to 9.
          switch (this.form.items[this.selectedIndex].content.charAt(this.form.items[this.selectedIndex].content.length() - 1)) {
          case 'W':
            this.form.items[this.selectedIndex].content = this.form.items[this.selectedIndex].content.substring(0, this.form.items[this.selectedIndex].content.length() - 1);
            str = "X";
            break;
          case 'X':
            this.form.items[this.selectedIndex].content = this.form.items[this.selectedIndex].content.substring(0, this.form.items[this.selectedIndex].content.length() - 1);
            str = "Y";
            break;
          case 'Y':
            this.form.items[this.selectedIndex].content = this.form.items[this.selectedIndex].content.substring(0, this.form.items[this.selectedIndex].content.length() - 1);
            str = "Z";
            break;
          case 'Z':
            this.form.items[this.selectedIndex].content = this.form.items[this.selectedIndex].content.substring(0, this.form.items[this.selectedIndex].content.length() - 1);
            str = "9";
            break;
          case '9':
            this.form.items[this.selectedIndex].content = this.form.items[this.selectedIndex].content.substring(0, this.form.items[this.selectedIndex].content.length() - 1);
            str = "W";
          }
        }
        this.lastKey = 57;
        this.lastKeyTime = System.currentTimeMillis();
      } else {
        str = "9";
        this.lastKeyTime = System.currentTimeMillis();
        this.lastKey = 57;
      }
    } else if (paramInt == AppConfig.keyStar) {
      // A repeated star press toggles the last character between '.' and ':' with no timeout. A
      // first press, or a last character that is neither, appends '.'.
      if (this.lastKey == 58)
      {
        // The toggle rewrites the value directly, so it skips the visibility and extraChars checks
        // of the final append. A star press never updates lastKeyTime.
        String str1 = this.form.items[this.selectedIndex].content;
        if ((str1 != null) && (!str1.equals("")))
          switch (this.form.items[this.selectedIndex].content.charAt(this.form.items[this.selectedIndex].content.length() - 1))
          {
          case '.':
            this.form.items[this.selectedIndex].content = (str1.substring(0, str1.length() - 1) + ":");
            break;
          case ':':
            this.form.items[this.selectedIndex].content = (str1.substring(0, str1.length() - 1) + ".");
            break;
          default:
            str = ".";
          }
      }
      else {
        str = ".";
      }
      // 58 is one past the code of '9', so a digit key that follows is never taken as a repeat of
      // star.
      this.lastKey = 58;
    }
    else if ((paramInt == AppConfig.keyClear) || (paramInt == AppConfig.keyLeft)) {
      // Clear and left remove the last character of an editable item at any scroll position. A
      // null or empty value is left as it is.
      if (this.form.items[this.selectedIndex].type == 1)
      {
        String str2 = this.form.items[this.selectedIndex].content;
        if ((str2 != null) && (!str2.equals("")))
          this.form.items[this.selectedIndex].content = str2.substring(0, str2.length() - 1);
      }
    }
    else if (paramInt == AppConfig.keyHash)
      ScreenController.getMidlet().controller.mainCanvas.headerLayout.clearPending = true;
    // Typed text goes in only when the top line of the selected item is on screen and the value is
    // below extraChars. A null value is turned into "" first so the append works.
    if ((isItemVisible(this.selectedIndex)) && (!str.equals(""))) {
      if (this.form.items[this.selectedIndex].content == null) {
        this.form.items[this.selectedIndex].content = "";
      }
      // Example: with extraChars 6 and a six-character value, a plain new character is dropped.
      if (this.form.items[this.selectedIndex].content.length() < this.form.items[this.selectedIndex].extraChars) {
        this.form.items[this.selectedIndex].content = (this.form.items[this.selectedIndex].content + str);
      }
    }

    // Repaints after every key. The repaint also recomputes fixedField for whatever item is now
    // selected.
    repaint();
  }

  /**
   * Returns the index of the item that holds line scrollOffset, or 0 when scrollOffset is past the
   * last line. Example: line counts 2, 3 and 4 with scrollOffset 4 give totals 2 and then 5, so
   * the result is index 1.
   */
  private int firstVisibleIndex() {
    int i = 0;

    for (int j = 0; j < this.form.items.length; j++) {
      i += this.form.items[j].getLineCount();
      if (this.scrollOffset < i) {
        return j;
      }
    }
    return 0;
  }

  /**
   * Same walk as firstVisibleIndex, but returns how many of that item's lines are above the
   * screen. With counts 2, 3 and 4 and scrollOffset 4, it gives 3 - (5 - 4) = 2.
   */
  private int firstItemHiddenLines() {
    int i = 0;

    for (int j = 0; j < this.form.items.length; j++) {
      i += this.form.items[j].getLineCount();
      if (this.scrollOffset < i) {
        return this.form.items[j].getLineCount() - (i - this.scrollOffset);
      }
    }
    return 0;
  }

  /**
   * True when the item's first line is on screen. Its start line, the sum of the earlier line
   * counts, must lie from scrollOffset to scrollOffset + visibleLines - 1. An item whose top is
   * scrolled off returns false even if its later lines show, which blocks typing into it.
   */
  private boolean isItemVisible(int paramInt) {
    int i = 0;

    for (int j = 0; j < paramInt; j++) {
      i += this.form.items[j].getLineCount();
    }
    return (i >= this.scrollOffset) && (i - this.scrollOffset < this.visibleLines);
  }

  /**
   * Empties every editable item except the one whose label equals the string compared here.
   * Non-editable items keep their content.
   */
  private void clearEditableValues() {
    for (int i = 0; i < this.form.items.length; i++)
      if ((this.form.items[i].type == 1) && (!this.form.items[i].text.equals("资金帐号:")))
        this.form.items[i].content = "";
  }

  /**
   * Switches the display from this canvas to a MIDP TextBox. TextBox throws
   * IllegalArgumentException when maxSize is not positive or the starting text is longer than
   * maxSize.
   */
  private void showTextBox(String label, String text, int maxSize)
  {
    // Constraint 0 is TextField.ANY. The item's extraChars bounds the box.
    this.textBox = new TextBox(label, text, maxSize, 0);
    // commandAction tells the two commands apart by these labels, so the strings here and there
    // must stay identical.
    Command exitCommand = new Command("退出", Command.EXIT, 0);
    Command okCommand = new Command("确认", Command.OK, 0);

    this.textBox.addCommand(exitCommand);
    this.textBox.addCommand(okCommand);

    // Command presses in the box come back to commandAction on this screen, which returns the
    // display to this canvas.
    this.textBox.setCommandListener(this);

    Display.getDisplay(ScreenController.getMidlet()).setCurrent(this.textBox);
  }

  /**
   * Handles the exit and confirm commands of the TextBox. Any other label only clears editing and
   * leaves the box showing.
   */
  public final void commandAction(Command paramCommand, Displayable paramDisplayable)
  {
    // The box closes either way, so the next fire opens it again.
    this.editing = false;
    if (paramCommand.getLabel().equals("退出")) {
      // Both branches force full-screen mode. The next paint reapplies AppConfig.useFullScreen.
      setFullScreenMode(true);
      Display.getDisplay(ScreenController.getMidlet()).setCurrent(this);
      repaint();
    }
    else if (paramCommand.getLabel().equals("确认")) {
      // The confirmed text replaces the value of the item that was selected when the box opened,
      // with no further extraChars check.
      this.form.items[this.selectedIndex].content = this.textBox.getString();

      setFullScreenMode(true);
      Display.getDisplay(ScreenController.getMidlet()).setCurrent(this);

      repaint();
    }
  }
}
