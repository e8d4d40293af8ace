/*
 * Shortens long parameter names to compact codes through a static Hashtable that is filled on
 * first use. Callers only need abbreviate, which builds the table if needed, then returns the
 * mapped code or the key unchanged.
 */
package unnamed;

import java.util.Hashtable;

/**
 * Maps verbose parameter keys to short codes, e.g. "GetType" to "o".
 */
public final class KeyAbbreviator {

    /**
     * Stays null until the first abbreviate call, then is shared by every caller and never
     * rebuilt.
     */
    private static Hashtable keyMap;

    /**
     * Codes run a to z, then two-character codes a1 to a9, a0 and b1; no two keys share a code, so
     * each code maps back to one key.
     */
    private static void initMap() {
        keyMap = new Hashtable();
        keyMap.put("varName", "a");
        keyMap.put("varValue", "b");
        keyMap.put("pageCode", "c");
        keyMap.put("pageTitle", "d");
        keyMap.put("pageType", "e");
        keyMap.put("pageVer", "f");
        keyMap.put("bufferType", "g");
        keyMap.put("backType", "h");
        keyMap.put("ntgAction", "i");
        keyMap.put("setVar", "j");
        keyMap.put("shortLabel", "k");
        keyMap.put("commandType", "l");
        keyMap.put("priority", "m");
        keyMap.put("actionCode", "n");
        keyMap.put("GetType", "o");
        keyMap.put("preType", "p");
        keyMap.put("preText", "q");
        keyMap.put("preTextName", "r");
        keyMap.put("preTextType", "s");
        keyMap.put("preTextLen", "t");
        keyMap.put("getVar", "u");
        keyMap.put("itemType", "v");
        keyMap.put("itemText", "w");
        keyMap.put("itemTextType", "x");
        keyMap.put("itemName", "y");
        keyMap.put("itemValue", "z");
        keyMap.put("itemLen", "a1");
        keyMap.put("formItem", "a2");
        keyMap.put("listItem", "a3");
        keyMap.put("drawData", "a4");
        keyMap.put("dataCode", "a5");
        keyMap.put("dataID", "a6");
        keyMap.put("refreshType", "a7");
        keyMap.put("refreshInter", "a8");
        keyMap.put("data", "a9");
        keyMap.put("dataType", "a0");
        keyMap.put("canAddFavo", "b1");
    }

    /**
     * Returns the short code for a key, or the key itself if it has none.
     */
    public static String abbreviate(String key) {
        if (keyMap == null) {
            initMap();
        }
        // An unmapped key such as "foo" comes back unchanged. A null key makes Hashtable.get throw
        // NullPointerException.
        if (keyMap.get(key) != null) {
            return (String) keyMap.get(key);
        }
        return key;
    }
}
