package unnamed;

import javax.microedition.lcdui.Displayable;

/**
 * A page answered by the server or built on the phone: its code, title, the URL it answers, its
 * kind and flags, the options of its menu and the settings it carries.
 */
public abstract class Page {

    /** pageCode; "_SELF" pages are never cached nor pushed to the history. */
    public String title;
    /** pageTitle. */
    public String subtitle;
    /** The URL this page answers. */
    public String hint;
    /** pageType: 1 draw, 2 list, 3 form, 4 K-line, 5 intraday, 6 quote table. */
    public int kind;
    /** bufferType. */
    public int width;
    /** backType; above 0 the menu offers 返回. */
    public int height;
    /** canAddFavo. */
    public int selected;
    /** refresh, in seconds. */
    public int flags;
    public QueryUrl[] options;
    public int optionCount;
    /** setVar values. */
    public NameValue[] elements;
    public Displayable displayable;

    public Page(String title) {
        this.title = title;
    }

    public Page(String title, String subtitle) {
        this.title = title;
        this.subtitle = subtitle;
    }

    public abstract Displayable createDisplayable();

    public final void addOption(QueryUrl option) {
        QueryUrl[] old = options;
        options = new QueryUrl[optionCount + 1];
        for (int i = 0; i < optionCount; i++) {
            options[i] = old[i];
        }
        options[optionCount] = option;
        optionCount++;
    }

    public final void addOption(String url, String label) {
        addOption(new QueryUrl(url, label));
    }

    /** Ends the thread of this page's canvas; pages without one have nothing to end. */
    public void release() {
    }
}
