/*
 * Holds a list-type Page whose entries are QueryUrl objects, added one at a time and shown as a
 * selectable screen whose rows are the entries' tags.
 */
package unnamed;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * A result whose entries are shown as a selectable list of QueryUrl tags.
 */
public final class ItemList extends Page {

    public QueryUrl[] items;
    public int itemCount;

    public ItemList(String label) {
        super(label);
        kind = 2;
    }

    public ItemList(String label, String shortLabel) {
        super(label, shortLabel);
        kind = 2;
    }

    /**
     * Each call copies into an array one slot larger, so after any add items.length equals
     * itemCount; adding n entries copies about n²/2 references in total.
     */
    public final void addItem(QueryUrl item) {
        QueryUrl[] oldItems = items;
        items = new QueryUrl[itemCount + 1];
        for (int i = 0; i < itemCount; i++) {
            items[i] = oldItems[i];
        }
        items[itemCount] = item;
        itemCount++;
    }

    public final Displayable createDisplayable() {
        String[] labels = new String[itemCount];
        for (int i = 0; i < itemCount; i++) {
            labels[i] = items[i].tag;
        }

        // Both branches get the same title, type and labels; AppConfig.fullScreenMode chooses the
        // custom ListCanvas over the platform List.
        if (AppConfig.fullScreenMode) {
            return new ListCanvas(super.title, 3, labels, null, this);
        } else {
            return new List(super.title, 3, labels, null);
        }
    }
}
