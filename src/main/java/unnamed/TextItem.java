/*
 * Measures and draws a block of text for a custom-drawn form, optionally followed by an input box.
 * Text breaks at a newline or when the measured width of the current line reaches maxWidth.
 * countLines, behind the cached getLineCount, and paint's unboxed loops use this same
 * per-character rule. Unboxed, paint draws lines from startLine downward until bottom; for type 1
 * it then draws the box and returns its hit zone. With boxed set, short text is split by wrapText
 * and centred in a framed box instead.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Represents a renderable, wrapped block of text with an optional input field.
 */
public final class TextItem {

    public int type;
    public String text;
    public int inputMode;
    public String hint;
    public String content;
    /**
     * Sets the input box width: the box is extraChars + 1 placeholder characters wide.
     */
    public int extraChars;
    /**
     * -1 means not yet counted. Once getLineCount stores a count, later changes to text, type or
     * extraChars are not reflected.
     */
    private int cachedLines = -1;
    /**
     * Read once per instance from MainMenuCanvas.screenWidth. Text is drawn at x 2, so this leaves
     * a 2-pixel margin on each side.
     */
    private int maxWidth = MainMenuCanvas.screenWidth - 4;

    public TextItem(String text) {
        this.text = text;
    }

    public TextItem(int type, String text) {
        this.type = type;
        this.text = text;
    }

    public TextItem(int type, String text, int inputMode, int maxLength, String name) {
        this.type = type;
        this.text = text;
        this.inputMode = inputMode;
        extraChars = maxLength;
        hint = name;
        cachedLines = -1;
    }

    /**
     * Returns number of rendered lines (wrapping text at maxWidth).
     * The result is cached after the first call.
     */
    public final int getLineCount() {
        if (cachedLines != -1) {
            return cachedLines;
        }
        // A type other than 0 or 1 leaves the cached count at 0.
        cachedLines = 0;

        switch (type) {
            case 0: // Simple text
                cachedLines = countLines(text);
                break;

            case 1: { // Input field — show text + box-character width
                StringBuffer sb = new StringBuffer(text);
                // The placeholders are appended to the label, so label and box wrap together as
                // one string and the count includes any line the box spills onto.
                for (int i = 0; i < extraChars + 1; i++) {
                    sb.append("\u8d62"); // CJK character used as width placeholder
                }
                cachedLines = countLines(sb.toString());
                break;
            }
        }
        return cachedLines;
    }

    private int countLines(String text) {
        // Null or empty text still takes one line.
        if (text == null || text.equals("")) {
            return 1;
        }

        int lines = 0;
        Font f = AppConfig.defaultFont;
        int lineStart = 0;

        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            // Breaks are per character, not per word. At the last character the open line is
            // counted, and one more if that character overflows or is a newline; so "ab\n" counts
            // 2.
            if (i == text.length() - 1) {
                int width = f.stringWidth(text.substring(lineStart, i + 1));
                if (width >= maxWidth || ch == '\n') {
                    lines += 2;
                } else {
                    lines++;
                }
            } else {
                int width = f.stringWidth(text.substring(lineStart, i + 1));
                if (width >= maxWidth || ch == '\n') {
                    // After a newline the next line starts past it; after an overflow the
                    // overflowing character starts the next line. With maxWidth 20 and 6-pixel
                    // characters, "abcde" breaks before d (width 24), giving "abc" and "de", so 2
                    // lines.
                    lineStart = (ch == '\n') ? i + 1 : i;
                    lines++;
                }
            }
        }
        return lines;
    }

    // ─── Paint ─────────────────────────────────────────────────────

    /**
     * Paints this text item at the given y position.
     * @param g graphics context
     * @param y y coordinate to start drawing
     * @param startLine first wrapped line to draw
     * @param selected whether the input field is highlighted
     * @param bottom y coordinate at which drawing stops
     * @param boxed whether to draw the text centred in a rounded box when it fits
     * @return hit zone of the input field, null otherwise
     */
    public final Layout paint(Graphics g, int y, int startLine, boolean selected, int bottom, boolean boxed) {
        Layout hitZone = null;
        int lineIdx = 0;
        int savedColor = 0;
        if (startLine < 0) startLine = 0;

        Font font = AppConfig.defaultFont;
        int lineStart = 0;
        int lastX = 0;

        // The boxed path never sets hitZone, so it always returns null.
        if (boxed) {
            int boxW = FormScreen.screenWidth - 30;
            int boxH = FormScreen.screenHeight / 3;
            int boxLines;

            // Wraps 10 pixels narrower than the box to leave an inner margin. wrapText sums
            // single-character widths rather than measuring substrings.
            String[] lines = wrapText(text, boxW - 10);
            // if text fits in the box, draw it there
            if ((boxLines = lines.length) * font.getHeight() < boxH - 8) {
                int boxY = FormScreen.screenHeight / 3;
                // Four rounded rectangles, each inset from the one before, build the frame from
                // the outside in; the last fill is the interior.
                g.setColor(3368652);
                g.fillRoundRect(15, boxY, boxW, boxH, 5, 5);
                g.setColor(15395562);
                g.fillRoundRect(16, boxY + 1, boxW - 2, boxH - 2, 5, 5);
                g.setColor(10930928);
                g.fillRoundRect(18, boxY + 3, boxW - 6, boxH - 6, 5, 5);
                g.setColor(16777215);
                g.fillRoundRect(19, boxY + 4, boxW - 8, boxH - 8, 5, 5);

                // Centres the block in the inner height: 2 lines of 12 pixels in that 80-pixel box
                // give textY = 80 + 36 - 12 = 104. This path ignores y, startLine and bottom.
                int textY = boxY + (boxH - 8) / 2 - font.getHeight() * boxLines / 2;
                g.setColor(0);
                for (int i = 0; i < boxLines; i++) {
                    g.drawString(lines[i], 20, textY + 1, 20);
                    textY += font.getHeight();
                }
            } else {
                // Too long for the box: draw line by line
                for (int i = 0; i < text.length(); i++) {
                    char ch = text.charAt(i);
                    int width = font.stringWidth(text.substring(lineStart, i + 1));
                    if (i == text.length() - 1) {
                        // As below, a last character that reaches maxWidth goes on its own line.
                        if ((width >= maxWidth) && (ch != '\n')) {
                            if (lineIdx >= startLine) {
                                g.setColor(0);
                                g.drawString(text.substring(lineStart, i), 2, y + (lineIdx - startLine) * font.getHeight(), 20);
                            }
                            lineStart = i;
                            ++lineIdx;
                        }
                        if (lineIdx >= startLine) {
                            g.setColor(0);
                            if (text.substring(lineStart, i + 1).indexOf(10) == -1) {
                                g.drawString(text.substring(lineStart, i + 1), 2, y + (lineIdx - startLine) * font.getHeight(), 20);
                            } else {
                                g.drawString(text.substring(lineStart, i), 2, y + (lineIdx - startLine) * font.getHeight(), 20);
                            }
                        }
                        ++lineIdx;
                    } else if (width >= maxWidth || ch == '\n') {
                        if (lineIdx >= startLine) {
                            g.setColor(0);
                            g.drawString(text.substring(lineStart, i), 2, y + (lineIdx - startLine) * font.getHeight(), 20);
                        }
                        lineStart = (ch == '\n') ? i + 1 : i;
                        ++lineIdx;
                    }
                    // Stops as soon as the next line would start at or below bottom.
                    if (y + (lineIdx - startLine) * font.getHeight() >= bottom) {
                        return null;
                    }
                }
            }
        } else {
            for (int i = 0; i < text.length(); i++) {
                char ch = text.charAt(i);
                // lastX is the width of the current line up to i. After the loop it holds the
                // width of the last drawn line, which places the input box.
                lastX = font.stringWidth(text.substring(lineStart, i + 1));
                if (i == text.length() - 1) {
                    // A last character that makes the line reach maxWidth goes on a line of its own,
                    // as countLines counts it.
                    if ((lastX >= maxWidth) && (ch != '\n')) {
                        if (lineIdx >= startLine) {
                            g.setColor(0);
                            g.drawString(text.substring(lineStart, i), 2, y + (lineIdx - startLine) * font.getHeight(), 20);
                        }
                        lineStart = i;
                        lastX = font.stringWidth(text.substring(i, i + 1));
                        ++lineIdx;
                    }
                    if (lineIdx >= startLine) {
                        g.setColor(0);
                        // Only the final character can be a newline here, because earlier newlines
                        // moved lineStart past them. A trailing newline is left out of the drawn
                        // string.
                        if (text.substring(lineStart, i + 1).indexOf(10) == -1) {
                            g.drawString(text.substring(lineStart, i + 1), 2, y + (lineIdx - startLine) * font.getHeight(), 20);
                        } else {
                            g.drawString(text.substring(lineStart, i), 2, y + (lineIdx - startLine) * font.getHeight(), 20);
                        }
                    }
                    ++lineIdx;
                } else if (lastX >= maxWidth || ch == '\n') {
                    if (lineIdx >= startLine) {
                        g.setColor(0);
                        g.drawString(text.substring(lineStart, i), 2, y + (lineIdx - startLine) * font.getHeight(), 20);
                    }
                    lineStart = (ch == '\n') ? i + 1 : i;
                    ++lineIdx;
                }
                // Returning here also skips the input box, so a field cut off at bottom returns no
                // hit zone.
                if (y + (lineIdx - startLine) * font.getHeight() >= bottom) {
                    return null;
                }
            }

            // Handle input field rendering
            if (type == 1) {
                int boxX = 2, boxY, boxW, boxH;
                // If the box fits after the last text on that line, it is placed on that line by
                // stepping lineIdx back. An empty label drew no line, so the box takes the first.
                if ((lineIdx > 0) && (lastX + font.stringWidth("\u8d62") * (extraChars + 1) <= maxWidth)) {
                    // With lastX 40, 12-pixel placeholders and extraChars 3, the box is 48 wide.
                    // It goes on the text's line if 88 ≤ maxWidth, starting 2 pixels after the
                    // text.
                    boxX = lastX + 2;
                    lineIdx--;
                }
                // A box at least as wide as the screen is narrowed to the screen width less one
                // placeholder.
                if ((boxW = font.stringWidth("\u8d62") * (extraChars + 1)) >= MainMenuCanvas.screenWidth) {
                    boxW = MainMenuCanvas.screenWidth - font.stringWidth("\u8d62");
                }
                // The box starts one pixel above the line's top and is one pixel taller than the
                // font.
                boxY = y + (lineIdx - startLine) * font.getHeight() - 1;
                boxH = font.getHeight() + 1;

                if (selected) {
                    // Saves the colour in effect before the highlight fill; it is put back after
                    // the box is drawn.
                    savedColor = g.getColor();
                    g.setColor(13421823);
                    g.fillRect(boxX, boxY, boxW, boxH);
                }
                g.setColor(0);
                // The hit zone spans the box from its top-left to its bottom-right corner, the
                // same area drawRect outlines.
                hitZone = new Layout(3, boxX, boxY, boxX + boxW, boxY + boxH);
                g.drawRect(boxX, boxY, boxW, boxH);
                // A second top edge and left edge just inside the outline double the box's
                // upper-left border.
                g.drawLine(boxX + 1, boxY + 1, boxX + boxW - 1, boxY + 1);
                g.drawLine(boxX + 1, boxY + 1, boxX + 1, boxY + boxH - 1);
                if (content != null) {
                    if (inputMode == 65536) {
                        // Hidden text field (password)
                        StringBuffer sb = new StringBuffer();
                        // Masked content shows one '*' per character, so its length stays visible.
                        for (int i = 0; i < content.length(); i++) sb.append('*');
                        g.drawString(sb.toString(), boxX + 3, boxY + 2, 20);
                    } else {
                        g.drawString(content, boxX + 3, boxY + 2, 20);
                    }
                }
                if (selected) g.setColor(savedColor);
            }
        }
        return hitZone;
    }

    // Wrap text to fit within max width, returning lines
    private static String[] wrapText(String text, int maxWidth) {
        // Lines are collected in an array that is copied one slot larger for each finished line.
        String[] lines = new String[0];
        StringBuffer sb = new StringBuffer(text);
        StringBuffer lineBuf = new StringBuffer("");
        int lineWidth = 0;

        for (int i = 0; i < sb.length(); ++i) {
            char ch = sb.charAt(i);
            // The character's width is added before the checks. A newline ends the line without
            // being kept and resets the width.
            lineWidth += AppConfig.defaultFont.charWidth(ch);

            if (ch == '\n') {
                String[] newLines = new String[lines.length + 1];
                for (int j = 0; j < lines.length; j++) newLines[j] = lines[j];
                newLines[newLines.length - 1] = lineBuf.toString();
                lines = newLines;
                lineBuf = new StringBuffer("");
                lineWidth = 0;
            } else if (lineWidth > maxWidth) {
                String[] newLines = new String[lines.length + 1];
                for (int j = 0; j < lines.length; j++) newLines[j] = lines[j];
                newLines[newLines.length - 1] = lineBuf.toString();
                lines = newLines;
                lineBuf = new StringBuffer("");
                lineWidth = 0;
                // Overflow emits the buffer without the current character and steps i back, so
                // that character starts the next line. With maxWidth 20 and 6-pixel characters,
                // "abcd" gives "abc" and "d".
                --i;
            } else {
                lineBuf.append(ch);
            }
        }

        // A final partial line is added only if non-empty, so text ending in a newline gets no
        // empty last line.
        if (lineBuf.length() > 0) {
            String[] newLines = new String[lines.length + 1];
            for (int i = 0; i < lines.length; i++) newLines[i] = lines[i];
            newLines[newLines.length - 1] = lineBuf.toString();
            lines = newLines;
        }
        return lines;
    }
}
