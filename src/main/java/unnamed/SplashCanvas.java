/*
 * Shows a waiting screen and animates it from its own thread. run advances frame through 0 to 3
 * every 150 ms while the canvas is shown and requests a repaint, and paint draws the header,
 * status bar, message and the slice of the loading image that frame selects. The same loop counts
 * ticks in HttpFetcher.waitTicks until RequestPoller.exiting is set. Releasing the right soft key
 * abandons the wait and shows the page popped from the history.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import main.NTG2MIDlet;

/*
 * Waiting screen with an animated indicator, shown while a network request runs.
 */
public final class SplashCanvas extends Canvas implements Runnable {

    private NTG2MIDlet midlet;
    /**
     * Index of the loading-image slice to draw, 0 to 3; run writes it and paint reads it.
     */
    private int frame;

    public SplashCanvas(NTG2MIDlet midlet) {

        if (AppConfig.useFullScreen) {
            this.setFullScreenMode(true);
        } else {
            this.setFullScreenMode(false);
        }

        this.midlet = midlet;
        this.frame = 0;
    }

    //-------------------------------------------------------------------------

    public final void paint(Graphics g) {

        // Full-screen mode is reapplied on each paint, so a changed AppConfig setting takes effect
        // at the next repaint.
        if (AppConfig.useFullScreen) {
            this.setFullScreenMode(true);
        } else {
            this.setFullScreenMode(false);
        }

        g.setColor(15462138);
        g.fillRect(0, 0, MainMenuCanvas.screenWidth, this.getHeight());
        g.setColor(0);
        // Anchor 3 is HCENTER|VCENTER, which centres the logo in the area under the header bar.
        g.drawImage(MainMenuCanvas.logoImage, MainMenuCanvas.screenWidth / 2,
                MainMenuCanvas.headerBarImage.getHeight()
                        + (this.getHeight() - MainMenuCanvas.headerBarImage.getHeight()) / 2, 3);

        // One tile more than the whole tiles that fit covers a partial last tile: a 240-pixel
        // width with 64-pixel tiles draws 4 tiles, 256 pixels, each anchored TOP|LEFT.
        for (int x = 0; x < MainMenuCanvas.screenWidth / MainMenuCanvas.headerBarImage.getWidth() + 1; x++) {
            g.drawImage(MainMenuCanvas.headerBarImage, x * MainMenuCanvas.headerBarImage.getWidth(), 0, 20);
        }

        g.drawImage(MainMenuCanvas.titleIcon, 10,
                (MainMenuCanvas.headerBarImage.getHeight() - MainMenuCanvas.titleIcon.getHeight()) / 2, 20);
        g.setFont(AppConfig.defaultFont);
        g.setColor(16777215);
        g.drawString("\u63d0\u793a", 10 + MainMenuCanvas.titleIcon.getWidth() + 10,
                (MainMenuCanvas.headerBarImage.getHeight() - AppConfig.defaultFont.getHeight()) / 2 + 1, 20);

        // The status-bar image is drawn at every pixel column, so the strip is filled whatever the
        // image width.
        for (int x = 0; x < this.getWidth(); x++) {
            g.drawImage(MainMenuCanvas.icon13, x,
                    this.getHeight() - MainMenuCanvas.statusPainter.barHeight, 0);
        }

        // The icon sits at the right edge, centred in the bar height.
        g.drawImage(MainMenuCanvas.icon18, this.getWidth() - MainMenuCanvas.icon18.getWidth(),
                this.getHeight() - MainMenuCanvas.statusPainter.barHeight
                        + (MainMenuCanvas.statusPainter.barHeight - MainMenuCanvas.icon18.getHeight()) / 2,
                0);
        // The wait message below is drawn in this colour.
        g.setColor(1062780);
        if (AppConfig.fullScreenMode) {
            for (int x = 0; x < this.getWidth(); x++) {
                g.drawImage(MainMenuCanvas.icon13, x,
                        this.getHeight() - MainMenuCanvas.statusPainter.barHeight, 0);
            }

            g.drawImage(MainMenuCanvas.icon18, this.getWidth() - MainMenuCanvas.icon18.getWidth(),
                    this.getHeight() - MainMenuCanvas.statusPainter.barHeight
                            + (MainMenuCanvas.statusPainter.barHeight - MainMenuCanvas.icon18.getHeight()) / 2,
                    0);
        }

        g.drawString("\u7f51\u7edc\u8bbf\u95ee\u4e2d\uff0c\u8bf7\u7a0d\u5019...", 0,
                MainMenuCanvas.headerBarImage.getHeight() + 3 + 1, 20);

        // the loading image holds four frames side by side
        switch (this.frame) {
            // Each case picks a quarter-width source offset: a 200-pixel image gives slices
            // starting at 0, 50, 100 and 150, each drawn centred on the screen.
            case 0:
                Settings.drawClippedImage(g, (this.getWidth() - MainMenuCanvas.loadingImage.getWidth() / 4) / 2,
                        (this.getHeight() - MainMenuCanvas.loadingImage.getHeight()) / 2, MainMenuCanvas.loadingImage,
                        0, 0, MainMenuCanvas.loadingImage.getWidth() / 4, MainMenuCanvas.loadingImage.getHeight());
                return;
            case 1:
                Settings.drawClippedImage(g, (this.getWidth() - MainMenuCanvas.loadingImage.getWidth() / 4) / 2,
                        (this.getHeight() - MainMenuCanvas.loadingImage.getHeight()) / 2, MainMenuCanvas.loadingImage,
                        MainMenuCanvas.loadingImage.getWidth() / 4, 0, MainMenuCanvas.loadingImage.getWidth() / 4,
                        MainMenuCanvas.loadingImage.getHeight());
                return;
            case 2:
                Settings.drawClippedImage(g, (this.getWidth() - MainMenuCanvas.loadingImage.getWidth() / 4) / 2,
                        (this.getHeight() - MainMenuCanvas.loadingImage.getHeight()) / 2, MainMenuCanvas.loadingImage,
                        MainMenuCanvas.loadingImage.getWidth() / 2, 0, MainMenuCanvas.loadingImage.getWidth() / 4,
                        MainMenuCanvas.loadingImage.getHeight());
                return;
            case 3:
                Settings.drawClippedImage(g, (this.getWidth() - MainMenuCanvas.loadingImage.getWidth() / 4) / 2,
                        (this.getHeight() - MainMenuCanvas.loadingImage.getHeight()) / 2, MainMenuCanvas.loadingImage,
                        MainMenuCanvas.loadingImage.getWidth() / 4 * 3, 0, MainMenuCanvas.loadingImage.getWidth() / 4,
                        MainMenuCanvas.loadingImage.getHeight());
                break;
            default:
                break;
        }
    }

    //-------------------------------------------------------------------------

    public final void keyReleased(int keyCode) {
        // Only the right soft key is handled; other keys are ignored.
        if (keyCode == AppConfig.keySoftRight) {
            this.requestPage();
        }
    }

    //-------------------------------------------------------------------------

    private void requestPage() {
        Settings.lastUrl = null; // as the back command does: the answer still on its way is dropped
        // The previous page from the history is requested and shown in place of this screen.
        Page result = this.midlet.client.handleRequest(new QueryUrl(Settings.popHistory("")));
        this.midlet.controller.showScreen(result);
    }

    //-------------------------------------------------------------------------

    public final void run() {
        try {
            // The counter restarts with each run and then grows by one every 150 ms whether or not
            // the canvas is shown, so it measures time since this loop started: 20 ticks are about
            // 3 seconds.
            HttpFetcher.waitTicks = 0;
            while (!RequestPoller.exiting) {
                // Frames advance only while the canvas is visible, so the animation resumes where
                // it stopped.
                if (this.isShown()) {
                    if (this.frame == 3) {
                        this.frame = 0;
                    } else {
                        this.frame = this.frame + 1;
                    }

                    this.repaint();
                }

                HttpFetcher.waitTicks = HttpFetcher.waitTicks + 1;
                Thread.sleep(150L);
            }
            return;
        } catch (Exception e) {
            // Any exception, such as an interrupted sleep, is printed and ends the animation
            // thread.
            e.printStackTrace();
            return;
        }
    }

}
