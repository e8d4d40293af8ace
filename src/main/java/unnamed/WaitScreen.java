/*
 * Page of kind 1 whose displayable is a RenderCanvas running on its own thread. release sets the
 * canvas's stopped flag so that the thread can end when the page is replaced.
 */
package unnamed;

import javax.microedition.lcdui.Displayable;

public final class WaitScreen extends Page {

    public DataItem[] items;
    public int itemCount;


    public WaitScreen(String pageCode) {
        super(pageCode);
        kind = 1;
    }


    public final Displayable createDisplayable() {

        RenderCanvas renderer = new RenderCanvas(this);
        displayable = renderer;
        (new Thread(renderer)).start();

        return renderer;
    }

    public final void release() {
        ((RenderCanvas) displayable).stopped = true;
    }

}
