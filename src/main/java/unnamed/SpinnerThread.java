package unnamed;

import main.NTG2MIDlet;

/**
 * Background thread of the main menu: repaints the grid while it is shown and not paused, until
 * the application exits.
 */
public final class SpinnerThread extends Thread {

    private MainMenuCanvas canvas;

    /**
     * midlet is not kept.
     */
    public SpinnerThread(NTG2MIDlet midlet, MainMenuCanvas canvas) {
        this.canvas = canvas;
    }

    public final void run() {
        try {
            while (!RequestPoller.exiting) {
                // Skips repaints while hidden or paused, but still wakes every 150 ms.
                if (this.canvas.isShown() && !this.canvas.paused) {
                    this.canvas.repaint();
                }

                Thread.sleep(150L);
            }
            return;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

}
