package unnamed;

import java.io.File;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Screen;

import main.NTG2MIDlet;

/**
 * Starts this test JVM's own stand-in quote server (stubs/QuoteServer.java) on a free port, and the
 * real MIDlet headless in MicroEmulator with a copy of NTG2.jad pointing at that port, and waits
 * for what the tests look for.
 */
public final class AppHarness {

    /**
     * Picked once when the class loads. The port is free at that moment but not reserved.
     */
    public static final int PORT = freePort();
    private static Process server;

    public interface Check {
        boolean ok() throws Exception;
    }

    /** Waits up to ten seconds for the check to hold; fails the test if it never does. */
    public static void waitUntil(String what, Check check) throws Exception {
        // A RuntimeException in the check counts as "not yet", so lookups that hit null just
        // retry.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            try {
                if (check.ok()) return;
            } catch (RuntimeException e) {
                // not there yet
            }
            // The check always runs at least once, and once more after the deadline, before
            // failing.
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            Thread.sleep(50);
        }
    }

    private static int freePort() {
        // Port 0 lets the system pick a port. The socket is then closed so the server process can
        // bind it.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean listening() {
        // A successful connect means the server is up, and the socket is closed at once.
        try (Socket s = new Socket("127.0.0.1", PORT)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Starts the stand-in server once per JVM. */
    public static synchronized void startServer() throws Exception {
        // Later calls only wait for the port.
        if (server == null) {
            String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
            // Runs the source file through the java launcher. inheritIO shows its output alongside
            // the tests'.
            server = new ProcessBuilder(java, "stubs/QuoteServer.java", String.valueOf(PORT)).inheritIO().start();
            // Stops the server when the test JVM exits.
            Runtime.getRuntime().addShutdownHook(new Thread(AppHarness::stopServer));
        }
        // Thirty seconds, since starting the source file takes longer than a check's ten.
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
                // On an interrupt the flag is set again, and server is still cleared.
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
            String jad = new String(Files.readAllBytes(Paths.get("NTG2.jad")), StandardCharsets.UTF_8);
            Files.write(Paths.get("target", "test-NTG2.jad"), jad.replace("127.0.0.1:8180", "127.0.0.1:" + PORT).getBytes(StandardCharsets.UTF_8));
            Thread t = new Thread(() -> org.microemu.app.Headless.main(new String[] {
                "--usesystemclassloader", "--rms", "memory", "main.NTG2MIDlet", "--propertiesjad", "target/test-NTG2.jad"}));
            // A daemon thread, so the emulator does not keep the JVM alive.
            t.setDaemon(true);
            t.start();
        }
        // Later calls also pass through here and just wait for a current screen.
        waitUntil("the first screen", () -> ScreenController.getMidlet() != null
                && ScreenController.getMidlet().display.getCurrent() != null);
        return ScreenController.getMidlet();
    }

    /**
     * The page a screen shows (the controller's current page may be set before its screen is):
     * the page a form, drawn page or list holds; for other screens the current page, if the screen
     * is its displayable or, for a page that keeps none, a plain LCDUI screen (classic mode).
     */
    public static Page owner(Displayable d) throws Exception {
        if (d instanceof FormScreen) return ((FormScreen) d).form;
        if (d instanceof RenderCanvas) return ((RenderCanvas) d).source;
        if (d instanceof ListCanvas) {
            // model is read by reflection.
            Field model = ListCanvas.class.getDeclaredField("model");
            model.setAccessible(true);
            return (Page) model.get(d);
        }
        Page p = ScreenController.getMidlet().controller.currentScreen;
        // A screen that matches neither case gives null.
        return p != null && (d == p.displayable || p.displayable == null && d instanceof Screen) ? p : null;
    }

    public static Displayable current() {
        return ScreenController.getMidlet().display.getCurrent();
    }
}
