/*
 * Abstract canvas that stores up to 40 target/layout pairs in the two rows of a fixed array.
 * addPair appends a pair and returns false once the array is full.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;

public abstract class PairCanvas extends Canvas {


    public Layout[][] pairs = new Layout[2][40];

    public final boolean addPair(Layout target, Layout layout) {
        if (pairCount >= 40) {
            return false;
        }
        pairs[0][pairCount] = target;
        pairs[1][pairCount] = layout;
        pairCount++;
        return true;
    }

    private int pairCount = 0;
}
