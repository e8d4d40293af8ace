package unnamed;

import javax.microedition.lcdui.Canvas;

import main.NTG2MIDlet;

/** Steps a user takes on the local settings pages of the running MIDlet (keys on the shown canvas). */
final class SettingsSteps {

    static NTG2MIDlet midlet() {
        return ScreenController.getMidlet();
    }

    static Page page() {
        return midlet().controller.currentScreen;
    }

    /** A key on the canvas the controller last showed (a list or a form). */
    static void key(int k) {
        Canvas c = MainMenuCanvas.statusPainter.canvas;
        if (c instanceof ListCanvas) ((ListCanvas) c).keyReleased(k);
        else ((FormScreen) c).keyReleased(k);
    }

    static void keys(int... ks) {
        for (int k : ks) key(k);
    }

    /** Runs a step and waits until the controller shows another page, on its own screen. */
    static void go(Runnable step) throws Exception {
        Page before = page();
        step.run();
        AppHarness.waitUntil("the next page", () -> page() != null && page() != before
                && AppHarness.owner(AppHarness.current()) == page());
    }

    /** Main menu, cell 7 (系统设置). */
    static void openSettings() throws Exception {
        midlet().controller.showStart();
        midlet().controller.mainCanvas.selectedIndex = 7;
        go(() -> midlet().controller.mainCanvas.keyReleased(AppConfig.keyFire));
    }

    /** Fire on a row of the shown list. */
    static void pick(int row) throws Exception {
        go(() -> {
            ((ListCanvas) MainMenuCanvas.statusPainter.canvas).selectedIndex = row;
            key(AppConfig.keyFire);
        });
    }

    /** Left soft key, down to the n-th menu option, fire. */
    static void option(int n) throws Exception {
        go(() -> {
            key(AppConfig.keySoftLeft);
            for (int i = 0; i < n; i++) key(AppConfig.keyDown);
            key(AppConfig.keyFire);
        });
    }

    static String label(int row) {
        return ((ItemList) page()).items[row].tag;
    }

    static String text() {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < ((ItemForm) page()).itemCount; i++) b.append(((ItemForm) page()).items[i].text).append('\n');
        return b.toString();
    }

    /** The value typed into the prompt shown. */
    static String typed() {
        return ((ItemForm) page()).items[0].content;
    }
}
