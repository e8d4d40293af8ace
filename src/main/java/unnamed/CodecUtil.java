package unnamed;

/**
 * The "~" coding of values in URLs and packets: "~" followed by two upper-case hex digits for each
 * byte (the UTF-8 bytes of the text).
 */
public final class CodecUtil
{
    /**
     * Upper-case digits, as the "~" coding uses.
     */
    private static final String HEX = "0123456789ABCDEF";

    /**
     * True when the value holds a char outside printable ASCII, a space, or one of & = ? # % + ~.
     */
    public static boolean needsEncoding(String value)
    {
        for (int i = 0; i < value.length(); i++)
        {
            char c = value.charAt(i);
            if (c <= ' ' || c > '~' || "&=?#%+~".indexOf(c) != -1)
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Writes one "~" and then two hex digits per byte, so the bytes 0x4A and 0x0F give "~4A0F".
     */
    public static String encode(byte[] bytes)
    {
        StringBuffer out = new StringBuffer(bytes.length * 2 + 1);
        out.append('~');
        for (int i = 0; i < bytes.length; i++)
        {
            // The & 0x0f drops the sign bits that >> copies in for bytes of 0x80 and above.
            out.append(HEX.charAt((bytes[i] >> 4) & 0x0f));
            out.append(HEX.charAt(bytes[i] & 0x0f));
        }
        return out.toString();
    }

    /**
     * Skips one leading "~" and reads the hex pairs that follow; "" gives an empty array.
     */
    public static byte[] decode(String value)
    {
        int start = 0;
        if (value.length() > 0 && value.charAt(0) == '~')
        {
            start = 1;
        }
        // An odd trailing digit is ignored.
        byte[] out = new byte[(value.length() - start) / 2];
        for (int i = 0; i < out.length; i++)
        {
            // Lower-case hex digits are read as well.
            int high = Character.digit(value.charAt(start + 2 * i), 16);
            int low = Character.digit(value.charAt(start + 2 * i + 1), 16);
            out[i] = (byte) ((high << 4) | low);
        }
        return out;
    }
}
