/*
 * Holds application-wide settings as mutable statics that other classes read and overwrite
 * directly. These include network switches, limits, failure counters, server and proxy addresses,
 * the key codes that the canvases compare against, and the shared default font. initFont must run
 * before any canvas is built, because the canvases size their rows from defaultFont.
 */
package unnamed;

import javax.microedition.lcdui.Font;

public final class AppConfig {

    public static String appCode = "022";
    public static boolean skipNetwork = false;

    public static boolean useProxy = true;
    public static boolean verbose = false;

    public static int cacheLimit = 20;
    public static int historyLimit = 30;

    public static String lineSeparator = "\n";

    public static int failureTotal = 0;
    public static int retryCount = 0;

    public static boolean fullScreenMode = true;
    public static boolean useFullScreen = true;

    public static Font defaultFont;

    /**
     * The MIDlet overwrites this default at startup when the Proxy-Address application property is
     * present.
     */
    public static String proxyAddress = "10.0.0.172:80";
    public static String server1 = "";
    public static String server2 = "";

    // key codes
    public static int keySoftLeft = -6;
    public static int keySoftRight = -7;
    public static int keyUp = -1;
    public static int keyDown = -2;
    public static int keyLeft = -3;
    public static int keyRight = -4;
    public static int keyFire = -5;
    public static int keyClear = -8;
    /**
     * Number keys use the character codes of '0' to '9', the same values as the standard Canvas
     * KEY_NUM constants.
     */
    public static int keyNum0 = 48;
    public static int keyNum1 = 49;
    public static int keyNum2 = 50;
    public static int keyNum3 = 51;
    public static int keyNum4 = 52;
    public static int keyNum5 = 53;
    public static int keyNum6 = 54;
    public static int keyNum7 = 55;
    public static int keyNum8 = 56;
    public static int keyNum9 = 57;
    /**
     * Star and hash are the character codes of '*' and '#'.
     */
    public static int keyStar = 42;
    public static int keyHash = 35;

    /**
     * Uses the small system font unless it is too small or no smaller than medium. For example, a
     * small font 10 px high (under 12) gives medium, and a device whose small and medium fonts are
     * both 14 px high also gives medium. A small font of 13 px against a medium one of 16 px keeps
     * small.
     */
    public static void initFont() {
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        Font font2 = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        if (font.getHeight() == font2.getHeight() || font.getHeight() < 12) {
            defaultFont = font2;
        } else {
            defaultFont = font;
        }
    }

}
