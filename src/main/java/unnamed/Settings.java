package unnamed;

import java.io.UnsupportedEncodingException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Settings {
	public static Vector history; // of Strings.
	public static Vector settings; // of NameValues.
	public static Vector links; // of Pages. Should be WeakReferences.
	public static String lastUrl;
	public static Vector versions; // of MenuItems.
	
	public static void initLists() {
		links = new Vector();
		history = new Vector();
		versions = new Vector();
		settings = new Vector();
		new Vector();
	}

	/**
	 * Two URLs match if they are equal, or have the same path and every &-separated pair of a
	 * occurs in b's query. Equal total length is required first, so "?x=1&y=2" matches "?y=2&x=1".
	 * Pairs are found by substring, so "a=1" is also found inside "aa=12".
	 */
	public static boolean urlsMatch(final String a, final String b) {
		// Hashes? For now, just check for parameters ignoring order.
		int i;
		if (a == null || b == null) return false;
		if (a.length() != b.length()) return false;
		if (a.equals(b)) return true;
		if (a.indexOf("?") == -1 || b.indexOf("?") == -1) return false;
		if (!a.substring(0, a.indexOf("?")).equals(b.substring(0, b.indexOf("?"))))
			return false;
		String aq = a.substring(a.indexOf("?") + 1, a.length());
		String bq = b.substring(b.indexOf("?") + 1, b.length());
		for (i = 0; i < aq.length();) {
			int next;
			if ((next = aq.indexOf("&", i)) == -1)
				next = aq.length();
			String pair = aq.substring(i, next);
			i = next + 1;
			// Only presence is checked; next is not used after this.
			if ((next = bq.indexOf(pair)) == -1)
				return false;
		}
		return true;
	}

	public static void pushHistoryLink(final Page p) {
		if (p == null) return;
		if (!p.pageCode.equals("_SELF"))
			pushHistory(p.url);
	}

	/**
	 * Skips a URL that matches the newest entry, and keeps no more than AppConfig.historyLimit
	 * entries by dropping the oldest.
	 */
	public static void pushHistory(final String url) {
		if (url == null) return;
		// Only add the page if it is new.
		if (history.size() == 0) {
			history.addElement(url);
			return;
		}
		if (!urlsMatch(url, (String)history.elementAt(history.size() - 1)))
			history.addElement(url);
		// Forget the older historys.
		if (history.size() > AppConfig.historyLimit)
			history.removeElementAt(0);
	}

	/**
	 * Removes from the top every entry that matches url and returns the first one that does not,
	 * leaving it on the stack. Returns null once the list is empty.
	 */
	public static String popHistory(final String url) {
		String hist = null;
		while (history.size() > 0) {
			hist = (String)history.elementAt(history.size() - 1);
			if (!urlsMatch(hist, url))
				return hist;
			hist = null;
			history.removeElementAt(history.size() - 1);
		}
		return null;
	}

	/**
	 * Replaces a cached page with a matching hint in place; otherwise appends it. Past
	 * AppConfig.cacheLimit entries the oldest is dropped.
	 */
	public static void cacheLink(final Page p) {
		if (p == null || p.pageCode.equals("_SELF")) return;
		// When the list was empty, the loop below then finds this same page at index 0 and
		// replaces it with itself, so it is not added twice.
		if (links.size() == 0)
			links.addElement(p);
		for (int i = 0; i < links.size(); i++) {
			Page a = (Page)links.elementAt(i);
			if (urlsMatch(a.url, p.url)) {
				links.setElementAt(p, i);
				break;
			}
			if (i == links.size() - 1)
				links.addElement(p);
		}
		if (links.size() > AppConfig.cacheLimit)
			links.removeElementAt(0);
	}

	public static Page findCachedLink(final String url) {
		Page p = null;
		for (int i = 0; i < links.size(); i++) {
			p = (Page)links.elementAt(i);
			if (urlsMatch(p.url, url))
				return p;
		}
		return null;
	}
	
	public static String getSetting(String name) {
		String result = null;
		NameValue a = null;
		for (int i = 0; i < settings.size(); i++) {
			if ((a = (NameValue)settings.elementAt(i)).name.equals(name)) {
				result = a.value;
				break;
			}
		}
		return result;
	}
	
	public static void loadSettings(final NameValue[] ls) {
		for (int i = 0; i < ls.length; i++)
			applySetting(ls[i]);
	}
	
	private static void applySetting(final NameValue a) {
		putSetting(a.name, a.value);
	}
	
	/**
	 * A null or empty value removes the setting, and an empty name is ignored, so stored values
	 * are never empty.
	 */
	public static void putSetting(final String name, final String value) {
		if (name == null || name.equals("")) return;
		NameValue changeable = null;
		// Check existing settings.
		for (int i = 0, sz = settings.size(); i < sz; i++) {
			if ((changeable = (NameValue)settings.elementAt(i)).name.equals(name)) {
				// Replace or remove.
				if (value == null || value.equals("")) {
					settings.removeElementAt(i);
					return;
				}
				changeable.value = value;
				settings.setElementAt(changeable, i);
				return;
			}
		}
		// Add if not already present.
		if (value == null || value.equals("")) {
			return;
		}
		changeable = new NameValue(name, value);
		settings.addElement(changeable);
	}
	
	/**
	 * Only a rise over the stored version sets newer to 1, and getVersion returns that flag,
	 * not the number.
	 */
	public static void setVersion(final String pkg, final int value) {
		VersionEntry info;
		for (int i = 0; i < versions.size(); i++) {
			info = (VersionEntry)versions.elementAt(i);
			if (info.name.equals(pkg)) {
				if (info.version < value)
					info.newer = 1;
				info.version = value;
				return;
			}
		}
		info = new VersionEntry(pkg, value, 0);
		versions.addElement(info);
	}
	
	public static int getVersion(final String pkg) {
		VersionEntry info;
		for (int i = 0; i < versions.size(); i++) {
			info = (VersionEntry)versions.elementAt(i);
			if (info.name.equals(pkg))
				return info.newer;
		}
		return 0;
	}
	
	/**
	 * The digits count says how many figures follow the point: formatVersion(1234, 3) gives
	 * "1.234" and formatVersion(1234, 2) gives "12.34". A digits value outside 0..4 returns null.
	 */
	public static String formatVersion(final int version, final int digits) {
		int a, b, c, d, e;
		switch (digits) {
			case 0: return String.valueOf(version);
			case 1:
				a = version / 10;
				b = version % 10;
				return String.valueOf(a) + "." +
					String.valueOf(b);
			case 2:
				a = version / 100;
				b = (version % 100) / 10;
				c = version % 10;
				return String.valueOf(a) + "." +
					String.valueOf(b) +
					String.valueOf(c);
			case 3:
				a = version / 1000;
				b = (version % 1000) / 100;
				c = (version % 100) / 10;
				d = version % 10;
				return String.valueOf(a) + "." +
					String.valueOf(b) +
					String.valueOf(c) +
					String.valueOf(d);
			case 4:
				a = version / 10000;
				b = (version % 10000) / 1000;
				c = (version % 1000) / 100;
				d = (version % 100) / 10;
				e = version % 10;
				return String.valueOf(a) + "." +
					String.valueOf(b) +
					String.valueOf(c) +
					String.valueOf(d) +
					String.valueOf(e);
		}
		return null;
	}

	/**
	 * Decodes only 1-, 2- and 3-byte UTF-8 forms; each char is built from the lead byte plus 1 or
	 * 2 continuation bytes. A multi-byte lead near from+len reads past the range, so callers must
	 * pass whole sequences.
	 */
	public static String decodeUtf8(final byte[] buffer, final int from, final int len) {
		StringBuffer s = new StringBuffer();
		for (int c, i = from; i < from + len;) {
			switch ((c = buffer[i++]) >> 7) {
				case 0:
					s.append((char)c);
					break;
				default:
					// Lead bytes are sign-extended, so c >> 5 == -2 selects 110xxxxx and c >> 4 ==
					// -2 selects 1110xxxx. Any other byte with the top bit set is dropped without
					// output.
					if (c >> 5 == -2)
						s.append((char)(((c & 0x1f) << 6) |
									((buffer[i++] & 0x3f))));
					else if (c >> 4 == -2)
						s.append((char)(((c & 0x0f) << 12) |
									((buffer[i++] & 0x3f) << 6) |
									((buffer[i++] & 0x3f))));
					break;
			}
		}
		return new String(s);
	}

	/**
	 * Expects encoding to yield two bytes per char, high byte first, and walks self two bytes at a
	 * time. If the encoding is unsupported, the platform default bytes are returned without
	 * re-encoding.
	 */
	public static byte[] encodeModifiedUtf8(final String s, final String encoding) {
		byte[] self = null;
		try {
			self = s.getBytes(encoding);
		} catch (final java.io.UnsupportedEncodingException unused) {
			return s.getBytes();
		}
		// Worst case is three output bytes per char, so s.length() * 3 always fits; the array is
		// trimmed to len at the end.
		byte[] compressed = new byte[s.length() * 3];
		int len = 0;
		for (int i, k = 0, c = 0; c < s.length(); c++) {
			i = k++;
			if (self[i] == 0 && self[k] >= 1 && self[k] <= 127)
				// Fit in single byte 1-127. No 00.
				compressed[len++] = (byte)(self[k++]);
			else if (self[i] >= 0 && self[i] <= 7 && (self[i] > 0 || (self[k] & 0xFF) >= 128)) {
				// Fits in 11 bits, use two bytes.
				compressed[len++] = (byte)((byte)0xC0 | (byte)((self[i] & 0x07) << 2) | (byte)((self[k] & 0xC0) >> 6)); // 110xxxxx, 1
				compressed[len++] = (byte)((byte)0x80 | (byte)(self[k++] & 0x3F)); // 10xxxxxx, 2
			}
			else if (self[i] == 0 && self[k] == 0) {
				// Encode the 00 with two bytes.
				compressed[len++] = (byte)((byte)0xC0 | (byte)((self[i] & 0x07) << 2) | (byte)((self[k] & 0xC0) >> 6));
				compressed[len++] = (byte)((byte)0x80 | (byte)(self[k++] & 0x3F));
			}
			else {
				// Multi byte mode.
				compressed[len++] = (byte)((byte)0xE0 | (byte)((self[i] & 0xF0) >> 4)); // 1110xxxx, 1
				compressed[len++] = (byte)((byte)0x80 | (byte)((self[i] & 0x0F) << 2) | (byte)((self[k] & 0xC0) >> 6)); // 10xxxxxx, 2
				compressed[len++] = (byte)((byte)0x80 | (byte)(self[k++] & 0x3F)); // 10xxxxxx, 3
			}
			// The loop position comes from k, which gains two per char; this update to i is
			// overwritten when the next pass begins.
			i += 2;
		}
		byte[] b = new byte[len];
		System.arraycopy(compressed, 0, b, 0, len);
		return b;
	}

	public static void drawClippedImage(final Graphics g, final int x, final int y,
			final Image source, final int sx, final int sy, final int w, final int h) {
		final int clipx = g.getClipX();
		final int clipy = g.getClipY();
		final int clipw = g.getClipWidth();
		final int cliph = g.getClipHeight();
		// The clip is narrowed so only the w-by-h part of source at (sx, sy) shows at (x, y); the
		// saved clip is restored afterwards.
		g.clipRect(x, y, w, h);
		g.drawImage(source, x - sx, y - sy, Graphics.LEFT | Graphics.TOP);
		g.setClip(clipx, clipy, clipw, cliph);
	}

	public static int readInt(final byte[] b, int i) {
		byte[] arr = new byte[4];
		arr[0] = b[i++];
		arr[1] = b[i++];
		arr[2] = b[i++];
		arr[3] = b[i];
		// Big-endian.
		return ((int)(arr[0] & 0xff)<<24) | ((int)(arr[1] & 0xff)<<16) | ((int)(arr[2] & 0xff)<<8) | ((int)(arr[3] & 0xff));
	}

	public static float readFloat(final byte[] b, final int i) {
		return Float.intBitsToFloat(readInt(b, i));
	}

	public static double readDouble(final byte[] b, int i) {
		byte[] arr = new byte[8];
		arr[0] = b[i++];
		arr[1] = b[i++];
		arr[2] = b[i++];
		arr[3] = b[i++];
		arr[4] = b[i++];
		arr[5] = b[i++];
		arr[6] = b[i++];
		arr[7] = b[i];
		// Big-endian.
		return Double.longBitsToDouble
				((((long)arr[0] & 0xffL) << 56) |
						(((long)arr[1] & 0xffL) << 48) |
						(((long)arr[2] & 0xffL) << 40) |
						(((long)arr[3] & 0xffL) << 32) |
						(((long)arr[4] & 0xffL) << 24) |
						(((long)arr[5] & 0xffL) << 16) |
						(((long)arr[6] & 0xffL) << 8) |
						(((long)arr[7] & 0xffL)));
	}

	// If either string has a minus sign for negative numbers, it should be at
	// the first position.
	// Decimals before the period operate nicely among equal non-leading-zero integers
	// (either same or different length).
	public static int compareVersions(final String a, final String b) {
		int aLast, bLast, aOffset, bOffset;
		boolean aNeg, bNeg;
		// Throws on an empty string. A version with no '.' gets the decimal part "0".
		aNeg = (a.charAt(0) == '-');
		bNeg = (b.charAt(0) == '-');
		// Version "A" may be greater if it's positive and the other isn't.
		if (aNeg == false && bNeg == true) return 1;
		// Version "B" may be greater if it's positive and the other isn't.
		if (aNeg == true && bNeg == false) return -1;
		// Are both negative?
		int factor = 1;
		if (aNeg) {
			// Then both are.
			factor = -1;
		}
		aOffset = (aNeg ? 1 : 0);
		bOffset = (bNeg ? 1 : 0);
		aLast = (a.indexOf(".") == -1 ? a.length() : a.indexOf("."));
		bLast = (b.indexOf(".") == -1 ? b.length() : b.indexOf("."));
		// Longer integer parts are greater, or smaller when both are negative.
		if (aLast > bLast) return 1 * factor;
		if (aLast < bLast) return -1 * factor;
		// Compare the integer parts.
		if (Long.parseLong(a.substring(aOffset, aLast)) > Long.parseLong(b.substring(bOffset, bLast)))
			return 1 * factor;
		if (Long.parseLong(a.substring(aOffset, aLast)) < Long.parseLong(b.substring(bOffset, bLast)))
			return -1 * factor;
		String aDec = (aLast < a.length() ? a.substring(aLast + 1, a.length()) : "0");
		String bDec = (bLast < b.length() ? b.substring(bLast + 1, b.length()) : "0");
		// Pad decimal length with zeros.
		int delta;
		// Right-pads the shorter decimal part so "1.5" vs "1.25" compares 50 with 25.
		if ((delta = aDec.length() - bDec.length()) > 0) {
			for (int i = 0; i < delta; i++)
				bDec += "0";
		}
		else if (delta < 0) {
			for (int i = 0; i < -delta; i++)
				aDec += "0";
		}
		if (Long.parseLong(aDec) > Long.parseLong(bDec))
			return 1 * factor;
		if (Long.parseLong(aDec) < Long.parseLong(bDec))
			return -1 * factor;
		return 0 * factor;
	}
}
