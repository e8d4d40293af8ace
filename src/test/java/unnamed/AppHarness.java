package unnamed;

import java.io.File;
import java.net.Socket;

import javax.microedition.lcdui.Displayable;

import main.NTG2MIDlet;

/**
 * Starts the stand-in quote server (stubs/QuoteServer.java) and the real MIDlet headless in
 * MicroEmulator, in this JVM, and waits for what the tests look for.
 */
public final class AppHarness {

    public static final int PORT = 8180;
    private static Process server;

    public interface Check {
        boolean ok() throws Exception;
    }

    /** Waits up to ten seconds for the check to hold; fails the test if it never does. */
    public static void waitUntil(String what, Check check) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            try {
                if (check.ok()) return;
            } catch (RuntimeException e) {
                // not there yet
            }
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            Thread.sleep(50);
        }
    }

    private static boolean listening() {
        try (Socket s = new Socket("127.0.0.1", PORT)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Starts the stand-in server unless one already listens on the port. */
    public static synchronized void startServer() throws Exception {
        if (!listening() && (server == null || !server.isAlive())) {
            String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
            server = new ProcessBuilder(java, "stubs/QuoteServer.java", String.valueOf(PORT)).inheritIO().start();
            Runtime.getRuntime().addShutdownHook(new Thread(AppHarness::stopServer));
        }
        long end = System.currentTimeMillis() + 30000;
        while (!listening()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("stand-in server did not start");
            Thread.sleep(200);
        }
    }

    public static synchronized void stopServer() {
        if (server != null) {
            server.destroy();
            try {
                server.waitFor();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            server = null;
        }
    }

    /** Starts the MIDlet once per JVM and waits for its first screen. */
    public static NTG2MIDlet startMidlet() throws Exception {
        if (ScreenController.getMidlet() == null) {
            Thread t = new Thread(() -> org.microemu.app.Headless.main(new String[] {
                "--usesystemclassloader", "--rms", "memory", "main.NTG2MIDlet", "--propertiesjad", "NTG2.jad"}));
            t.setDaemon(true);
            t.start();
        }
        waitUntil("the first screen", () -> ScreenController.getMidlet() != null
                && ScreenController.getMidlet().display.getCurrent() != null);
        return ScreenController.getMidlet();
    }

    public static Displayable current() {
        return ScreenController.getMidlet().display.getCurrent();
    }
}
