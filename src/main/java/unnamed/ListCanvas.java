/*
 * Draws a paged, full-screen text list and lets the user move a highlight through it. Each paint
 * works out how many rows fit between the header bar and the status bar, and from that the page
 * count. It then draws the tiled header, the title, the logo, the rows of the current page with
 * the selected one highlighted, and a scrollbar when there is more than one page. Key presses move
 * selectedIndex and pageIndex. Fire is passed to the controller as a list selection, which reads
 * selectedIndex back. The canvas shares static state with MainMenuCanvas.statusPainter, which
 * handles soft keys and menus, and with the main canvas's headerLayout, which takes over painting
 * and keys while clearPending is set.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

public final class ListCanvas extends Canvas {

    public String title;
    public String[] items;
    /**
     * An absolute index into items, not a row within the page. ScreenController reads it to pick
     * the page item on selection.
     */
    public int selectedIndex;
    private int itemHeight;
    private int lineHeight;
    /**
     * Recomputed on every paint. Key handling uses the value from the last paint for its page
     * arithmetic.
     */
    private int visibleRows;
    /**
     * Zero means every item fits on one page. Otherwise it is the number of pages.
     */
    private int pageCount;
    private int pageIndex = 0;
    /**
     * Character widths used by clipText. The wide sample character and the digit are each measured
     * twice, one pair for plain rows and one for the highlighted row.
     */
    private int cjkCharWidth;
    private int cjkCharWidthAlt;
    private int digitWidth;
    private int digitWidthAlt;
    private ItemList model;


    public ListCanvas(String title, int quoteType, String[] choices, Image[] icons, ItemList screen) {
        if (AppConfig.useFullScreen) {
            setFullScreenMode(true);
        } else {
            setFullScreenMode(false);
        }
        this.title = title;
        this.items = choices;
        this.model = screen;
        this.selectedIndex = 0;
        itemHeight = AppConfig.defaultFont.getHeight();
        lineHeight = AppConfig.defaultFont.getHeight();

        cjkCharWidth = AppConfig.defaultFont.stringWidth("\u7426");
        cjkCharWidthAlt = AppConfig.defaultFont.stringWidth("\u7426");
        digitWidth = AppConfig.defaultFont.stringWidth("0");
        digitWidthAlt = AppConfig.defaultFont.stringWidth("0");
        pageIndex = 0;
        // Makes the status painter show this list's page with delete mode off.
        MainMenuCanvas.statusPainter.page = model;
        MainMenuCanvas.statusPainter.deleteMode = false;
        // Points the shared header layout at this canvas and resets its quote type and stock code.
        ScreenController.getMidlet().controller.mainCanvas.headerLayout.canvas = this;
        ScreenController.getMidlet().controller.mainCanvas.headerLayout.quoteType = 0;
        ScreenController.getMidlet().controller.mainCanvas.headerLayout.stockCode = "";
    }

    public final void paint(Graphics g) {
        // Rows that fit between the header (plus 2 px and one item) and the status bar, plus one.
        // For example, height 320, bar 30, header 26 and font 16 give (320-30-44)/16+1 = 15+1 = 16
        // rows.
        visibleRows = (this.getHeight() - MainMenuCanvas.statusPainter.barHeight - (MainMenuCanvas.headerBarImage.getHeight() + 2 + itemHeight)) / lineHeight + 1;
        // With 16 rows: 16 items gives 0 pages (single-page mode), 10 items gives 0, 32 items
        // gives 2, and 40 items gives 40/16+1 = 3.
        if (items.length % visibleRows == 0) {
            if (items.length == visibleRows) {
                pageCount = 0;
            } else {
                pageCount = items.length / visibleRows;
            }
        } else {
            if (items.length < visibleRows) {
                pageCount = 0;
            } else {
                pageCount = items.length / visibleRows + 1;
            }
        }
        if (AppConfig.useFullScreen) {
            setFullScreenMode(true);
        } else {
            setFullScreenMode(false);
        }

        g.setColor(0xeb, 0xee, 0xfa);
        g.fillRect(0, 0, MainMenuCanvas.screenWidth, this.getHeight() - MainMenuCanvas.statusPainter.barHeight);
        g.setColor(0x00, 0x00, 0x00);
        // The logo is centred in the area between the header bar and the status bar, behind the
        // rows.
        g.drawImage(MainMenuCanvas.logoImage, MainMenuCanvas.screenWidth / 2, ((this.getHeight() - MainMenuCanvas.statusPainter.barHeight - MainMenuCanvas.headerBarImage.getHeight()) / 2) + MainMenuCanvas.headerBarImage.getHeight(), Graphics.HCENTER | Graphics.VCENTER);
        // The header image is tiled across the width, and the extra iteration covers a partly
        // filled last tile.
        for (int i = 0; i < MainMenuCanvas.screenWidth / MainMenuCanvas.headerBarImage.getWidth() + 1; i++) {
            g.drawImage(MainMenuCanvas.headerBarImage, i * MainMenuCanvas.headerBarImage.getWidth(), 0, Graphics.LEFT | Graphics.TOP);
        }
        g.drawImage(MainMenuCanvas.titleIcon, 10, (MainMenuCanvas.headerBarImage.getHeight() - MainMenuCanvas.titleIcon.getHeight()) / 2, Graphics.LEFT | Graphics.TOP);

        g.setFont(AppConfig.defaultFont);
        g.setColor(0xff, 0xff, 0xff);
        // The title sits 10 px right of the icon and is centred vertically in the header bar.
        g.drawString(title, 10 + MainMenuCanvas.titleIcon.getWidth() + 10, (MainMenuCanvas.headerBarImage.getHeight() - AppConfig.defaultFont.getHeight()) / 2 + 1, Graphics.LEFT | Graphics.TOP);
        g.setColor(0x00, 0x00, 0x00);
        int startY = MainMenuCanvas.headerBarImage.getHeight() + 2;
        if (0 == pageCount) {
            for (int i = 0; i < items.length; i++) {
                // This is true for every row except the selected one.
                if (i < this.selectedIndex || i != selectedIndex) {
                    g.setFont(AppConfig.defaultFont);
                    g.drawString(clipText(items[i], true), 5, startY + (i * lineHeight), Graphics.LEFT | Graphics.TOP);
                } else {
                    g.setFont(AppConfig.defaultFont);
                    g.setColor(0x31, 0x5c, 0xba);
                    // The highlight is a blue frame 3 px taller than the text with a pale fill
                    // inside it.
                    g.fillRect(0, startY + i * lineHeight, MainMenuCanvas.screenWidth, itemHeight + 3);
                    g.setColor(0xfc, 0xff, 0xd9);
                    g.fillRect(1, startY + i * lineHeight + 1, MainMenuCanvas.screenWidth - 3, itemHeight);
                    g.setColor(0x00, 0x00, 0x00);
                    g.drawString(clipText(items[i], false), 8, startY + i * lineHeight + 1, Graphics.LEFT | Graphics.TOP);
                    // The highlighted row takes itemHeight+3 px while rows step by lineHeight, so
                    // every later row is pushed down by the difference (3 px when the two heights
                    // are equal).
                    startY = startY + itemHeight + 3 - lineHeight;
                }
            }
        } else {
            // On the last, partial page the loop stops at the end of items. Otherwise a full page
            // of visibleRows rows is drawn, and i % visibleRows gives the row's position on the
            // page.
            if (items.length - pageIndex * visibleRows < visibleRows) {
                for (int i = pageIndex * visibleRows; i < items.length; i++) {
                    if (i < this.selectedIndex || i != selectedIndex) {
                        g.setFont(AppConfig.defaultFont);
                        g.drawString(clipText(items[i], true), 5, startY + ((i % visibleRows) * lineHeight), Graphics.LEFT | Graphics.TOP);
                    } else {
                        g.setFont(AppConfig.defaultFont);
                        g.setColor(0x31, 0x5c, 0xba);
                        // The highlight stops short of the right edge, leaving room for the 4 px
                        // scrollbar.
                        g.fillRect(0, startY + (i % visibleRows) * lineHeight, MainMenuCanvas.screenWidth - 5, itemHeight + 3);
                        g.setColor(0xfc, 0xff, 0xd9);
                        g.fillRect(1, startY + ((i % visibleRows) * lineHeight) + 1, MainMenuCanvas.screenWidth - 8, itemHeight);
                        g.setColor(0x00, 0x00, 0x00);
                        g.drawString(clipText(items[i], false), 8, startY + ((i % visibleRows) * lineHeight) + 1, Graphics.LEFT | Graphics.TOP);
                        startY = startY + itemHeight + 3 - lineHeight;
                    }
                }
            } else {
                for (int i = pageIndex * visibleRows; i < (pageIndex + 1) * visibleRows; i++) {
                    if (i < this.selectedIndex || i != selectedIndex) {
                        g.setFont(AppConfig.defaultFont);
                        g.drawString(clipText(items[i], true), 5, startY + ((i % visibleRows) * lineHeight), Graphics.LEFT | Graphics.TOP);
                    } else {
                        g.setFont(AppConfig.defaultFont);
                        g.setColor(0x31, 0x5c, 0xba);
                        g.fillRect(0, startY + (i % visibleRows) * lineHeight, MainMenuCanvas.screenWidth - 5, itemHeight + 3);
                        g.setColor(0xfc, 0xff, 0xd9);
                        g.fillRect(1, startY + ((i % visibleRows) * lineHeight) + 1, MainMenuCanvas.screenWidth - 8, itemHeight);
                        g.setColor(0x00, 0x00, 0x00);
                        g.drawString(clipText(items[i], false), 8, startY + ((i % visibleRows) * lineHeight) + 1, Graphics.LEFT | Graphics.TOP);
                        startY = startY + itemHeight + 3 - lineHeight;
                    }
                }
            }
            g.setColor(0x99, 0x99, 0x99);
            g.fillRect(MainMenuCanvas.screenWidth - 4, MainMenuCanvas.headerBarImage.getHeight(), 4, this.getHeight() - MainMenuCanvas.statusPainter.barHeight);
            // The thumb height is the content height divided by pageCount, offset by pageIndex
            // thumbs. For example, 264 px of content over 3 pages gives 88 px, so page 1 starts at
            // 26+88 = 114.
            int barY = (this.getHeight() - MainMenuCanvas.statusPainter.barHeight - MainMenuCanvas.headerBarImage.getHeight()) / pageCount;
            barY = MainMenuCanvas.headerBarImage.getHeight() + pageIndex * barY;
            g.setColor(0x00, 0x33, 0x66);
            g.fillRect(MainMenuCanvas.screenWidth - 4, barY, 4, (this.getHeight() - MainMenuCanvas.statusPainter.barHeight - MainMenuCanvas.headerBarImage.getHeight()) / pageCount);
        }

        // The status bar is drawn on the same Graphics, using this canvas's height to place
        // itself.
        MainMenuCanvas.statusPainter.graphics = g;
        MainMenuCanvas.statusPainter.height = this.getHeight();
        MainMenuCanvas.statusPainter.paint();
        // The header layout overlay is painted last so that it covers the list.
        if (ScreenController.getMidlet().controller.mainCanvas.headerLayout.clearPending) {
            ScreenController.getMidlet().controller.mainCanvas.headerLayout.paint(g);
        }
    }

    public final void keyReleased(int keyCode) {
        // While the overlay is pending it receives every key and the list does not repaint.
        if (ScreenController.getMidlet().controller.mainCanvas.headerLayout.clearPending) {
            ScreenController.getMidlet().controller.mainCanvas.headerLayout.keyPressed(keyCode);
            return;
        }
        // Left jumps to the first item. Right jumps to the first row of the last page.
        if (keyCode == AppConfig.keyLeft) {
            pageIndex = 0;
            selectedIndex = 0;
        } else if (keyCode == AppConfig.keyRight) {
            if (pageCount == 0) {
                pageIndex = 0;
            } else {
                pageIndex = pageCount - 1;
            }
            selectedIndex = pageIndex * visibleRows;
        } else if (keyCode == AppConfig.keyUp) {
            // While the tabs or menu of the status painter are open, up, down and fire go to the
            // painter instead of the list.
            if (!MainMenuCanvas.statusPainter.tabsOpen && !MainMenuCanvas.statusPainter.menuOpen) {
                if (selectedIndex > 0) {
                    // Moving up from the first row of a page turns back one page.
                    if (selectedIndex % visibleRows == 0) {
                        if (pageIndex >= 1) {
                            pageIndex--;
                        }
                    }
                    selectedIndex--;
                } else {
                    // From the first item the selection wraps to the last item and the last page.
                    selectedIndex = items.length - 1;
                    pageIndex = pageCount - 1;
                }
            } else {
                MainMenuCanvas.statusPainter.handleKey(AppConfig.keyUp);
            }
        } else if (keyCode == AppConfig.keyDown) {
            if (!MainMenuCanvas.statusPainter.tabsOpen && !MainMenuCanvas.statusPainter.menuOpen) {
                if (selectedIndex < items.length - 1) {
                    // Moving down from the last row of a page advances one page. From the last
                    // item the selection wraps to the top.
                    if (selectedIndex % visibleRows == visibleRows - 1) {
                        pageIndex++;
                    }
                    selectedIndex++;
                } else {
                    selectedIndex = 0;
                    pageIndex = 0;
                }
            } else {
                MainMenuCanvas.statusPainter.handleKey(AppConfig.keyDown);
            }
        } else if (keyCode == AppConfig.keySoftLeft) {
            MainMenuCanvas.statusPainter.handleKey(AppConfig.keySoftLeft);
        } else if (keyCode == AppConfig.keySoftRight) {
            MainMenuCanvas.statusPainter.handleKey(AppConfig.keySoftRight);
        } else if (keyCode == AppConfig.keyFire) {
            if (!MainMenuCanvas.statusPainter.tabsOpen && !MainMenuCanvas.statusPainter.menuOpen) {
                selectCurrent();
            } else {
                MainMenuCanvas.statusPainter.handleKey(AppConfig.keyFire);
            }
        } else if (keyCode == AppConfig.keyHash) {
            // Hash raises clearPending, so after the repaint below the header layout draws on top
            // and handles the following keys.
            ScreenController.getMidlet().controller.mainCanvas.headerLayout.clearPending = true;
        }
        repaint();
    }

    /**
     * Passes the highlighted row to the controller as a list selection.
     */
    private void selectCurrent() {
        // In full-screen mode the controller casts this canvas back to ListCanvas to read
        // selectedIndex.
        ScreenController.getMidlet().controller.commandAction(List.SELECT_COMMAND, this);
    }


    /**
     * Clips a string to fit the screen width.
     *
     * @param text the string to clip
     * @param plainRow true for a plain row, false for the highlighted row
     * @return the clipped string or <code>text</code> if it already fit
     */
    private String clipText(String text, boolean plainRow) {
        int length = 0;
        int digitCount = 0, cjkCount = 0;
        if (plainRow) {
            // Quick check: if the text fits even when every character is counted as wide, it is
            // returned unchanged.
            length = text.length() * cjkCharWidth;
            if (length <= MainMenuCanvas.screenWidth) {
                return text;
            }
            for (int i = 0; i < text.length(); i++) {
                if (text.charAt(i) <= 0x40 && text.charAt(i) >= 0x21) {//ASCII punctuation or digit (0x21-0x40)
                    digitCount++;
                } else {
                    cjkCount++;
                }
                // The cut is made before the character that overflows. For example, with screen
                // 176, wide 12 and digit 6, twenty wide characters pass 176 at the fifteenth (180
                // px), so the first 14 are kept and "..." is added.
                if ((digitCount * digitWidth) + (cjkCount * cjkCharWidth) > (MainMenuCanvas.screenWidth)) {
                    return text.substring(0, i) + "...";
                }
            }
        } else {
            int len = text.length() * cjkCharWidthAlt;

            if (len <= MainMenuCanvas.screenWidth) {
                return text;
            }
            for (int i = 0; i < text.length(); i++) {
                if (text.charAt(i) <= 0x40 && text.charAt(i) >= 0x21) {//ASCII punctuation or digit (0x21-0x40)
                    digitCount++;
                } else {
                    cjkCount++;
                }
                if ((digitCount * digitWidthAlt) + (cjkCount * cjkCharWidthAlt) > (MainMenuCanvas.screenWidth)) {
                    return text.substring(0, i) + "...";
                }
            }
        }
        // Reached when the per-character widths still fit, for example text with many digits that
        // failed the quick check.
        return text;
    }
}
