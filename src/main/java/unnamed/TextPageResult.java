/*
 * A page of kind 2 whose displayable is a SelectableCanvas built from data and run on its own
 * thread; release stops that canvas.
 */
package unnamed;

import javax.microedition.lcdui.Displayable;

public final class TextPageResult extends Page {
	public String data;
	public SelectableCanvas page;
	public QueryUrl query;

	public TextPageResult(String pageCode) {
		super(pageCode);
		kind = 2;
	}

	@Override
    public final Displayable createDisplayable()
	{
		page = new SelectableCanvas(data, this);
		displayable = page;
		new Thread(page).start();
		return page;
	}

	public final void release() {
		page.stopped = true;
	}

}
