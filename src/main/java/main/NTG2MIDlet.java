/*
 * Starts the application and shuts it down. On the first start it builds the option lists, picks
 * the font, loads the stored records, and creates the request poller and the screen controller, in
 * that order. It then starts the poller and shows whatever page the "START" request returns. On
 * destroy it raises the poller's exit flag, saves the records and leaves.
 */
package main;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.AppConfig;
import unnamed.Settings;
import unnamed.QueryUrl;
import unnamed.RecordStorage;
import unnamed.RequestPoller;
import unnamed.ScreenController;

public class NTG2MIDlet extends MIDlet implements CommandListener {
    public ScreenController controller;
    public RequestPoller client;

    public Display display;

    public NTG2MIDlet() {
        this.display = Display.getDisplay(this);
    }

    public void startApp() throws MIDletStateChangeException {
        // startApp also runs again when the app resumes from a pause, so startup happens only
        // while nothing is on screen yet.
        if (display.getCurrent() == null) {
            initialize();
        }
    }

    public void pauseApp() {

    }

    public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        RequestPoller.exiting = true;
        RecordStorage.saveRecords();
        notifyDestroyed();
    }

    public void commandAction(Command c, Displayable d) {
    }

    private void initialize() {
        try {
            Settings.initLists();

            AppConfig.initFont();
            // Read on every start: ServerFetcher runs only while no _GetServerOK is kept in the records.
            if (getAppProperty("Proxy-Address") != null) AppConfig.proxyAddress = getAppProperty("Proxy-Address");
            RecordStorage.loadRecords();
            // The controller's showScreen reaches the poller through midlet.client, so the poller
            // must exist before the first page is shown.
            client = new RequestPoller(this);
            controller = new ScreenController(this);
            client.start();
            controller.showScreen(client.handleRequest(new QueryUrl("START")));

        } catch (Exception e) {
            // A failure is only printed. If it happens before any screen is set, getCurrent stays
            // null and the next startApp runs initialize again.
            e.printStackTrace();
        }
    }

}
