package unnamed;

import javax.microedition.lcdui.Displayable;

/**
 * A page answered by the server or built on the phone: its code, title, the URL it answers, its
 * kind and refresh time, the options of its menu and the settings it carries.
 */
public abstract class Page {

    /** "_SELF" pages are never cached nor pushed to the history. */
    public String pageCode;
    public String title;
    /** The URL this page answers. */
    public String url;
    /** pageType: 1 draw, 2 list, 3 form, 4 K-line, 5 intraday, 6 quote table. */
    public int kind;
    public int bufferType;
    /** Above 0 the menu offers 返回. */
    public int backType;
    public int canAddFavo;
    /** In seconds. */
    public int refresh;
    /**
     * Grown by one on each addOption call. optionCount is the number in use.
     */
    public QueryUrl[] options;
    public int optionCount;
    /** setVar values. */
    public NameValue[] elements;
    public Displayable displayable;

    public Page(String pageCode) {
        this.pageCode = pageCode;
    }

    public Page(String pageCode, String title) {
        this.pageCode = pageCode;
        this.title = title;
    }

    /**
     * Builds the screen that shows this page.
     */
    public abstract Displayable createDisplayable();

    /**
     * Also works when options is null while optionCount is 0.
     */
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
