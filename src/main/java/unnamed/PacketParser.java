package unnamed;

import java.io.IOException;

/**
 * Reads one packet "<package>...</package>" into a PageNode tree. Packets hold elements only, no
 * attributes; element names are kept as sent, full or short (KeyAbbreviator), since PageNode looks
 * up both. A leaf's text is kept as sent: "~"-coded values are decoded by PageNode when read.
 * The child "type" gives the packet's type.
 */
public final class PacketParser
{
    /**
     * The whole packet. pos is the next char to read.
     */
    private String  text;

    private int     pos;

    public PacketParser(String packet)
    {
        text = packet;
        pos = 0;
    }

    public final ParseResult readMessage() throws IOException, ParseException
    {
        // Whitespace before the root is skipped. Nothing after the root's end tag is read.
        skipSpace();
        String name = readStartTag();
        if (!name.equals("package"))
        {
            throw new ParseException("不是数据包：" + name);
        }
        PageNode message = readContent(name);
        String type = message.getValue("type");
        if (type == null)
        {
            throw new ParseException("数据包没有type");
        }
        try
        {
            // Whitespace around the type is allowed, so " 2 " reads as 2.
            return new ParseResult(Integer.parseInt(type.trim()), message);
        }
        catch (NumberFormatException e)
        {
            throw new ParseException("数据包type错误：" + type);
        }
    }

    /**
     * Reads "<name>" at pos and returns the name.
     */
    private String readStartTag() throws ParseException
    {
        // Only a bare name is accepted. Any attribute or "/" makes the '>' check fail.
        if (pos >= text.length() || text.charAt(pos) != '<')
        {
            throw new ParseException("缺少元素，位置" + pos);
        }
        pos++;
        String name = readName();
        // Space is allowed between the name and '>'.
        skipSpace();
        if (pos >= text.length() || text.charAt(pos) != '>')
        {
            throw new ParseException("元素" + name + "的标记错误，位置" + pos);
        }
        pos++;
        return name;
    }

    /**
     * Reads what follows the start tag of name, up to and including its end tag: either text (a
     * leaf) or child elements; text between child elements is dropped.
     */
    private PageNode readContent(String name) throws ParseException
    {
        PageNode node = new PageNode(name);
        // Collects all the element's text, but it is kept only if the element has no children.
        StringBuffer chars = new StringBuffer();
        while (true)
        {
            // A '<' ends the text, so a value cannot hold a raw '<'.
            int next = text.indexOf('<', pos);
            if (next == -1)
            {
                throw new ParseException("元素" + name + "未结束");
            }
            chars.append(text.substring(pos, next));
            pos = next;
            // The end tag must match this element's name exactly, including case.
            if (text.startsWith("</", pos))
            {
                pos += 2;
                String end = readName();
                skipSpace();
                if (pos >= text.length() || text.charAt(pos) != '>')
                {
                    throw new ParseException("结束标记" + end + "错误，位置" + pos);
                }
                pos++;
                if (!end.equals(name))
                {
                    throw new ParseException("结束标记" + end + "与元素" + name + "不符");
                }
                break;
            }
            String child = readStartTag();
            // Recursion depth follows the nesting depth.
            node.addChild(readContent(child));
        }
        // A leaf gets its collected text, which is "" for "<a></a>".
        if (node.children == null)
        {
            node.setValue(chars.toString());
        }
        return node;
    }

    private String readName() throws ParseException
    {
        int start = pos;
        while (pos < text.length())
        {
            char c = text.charAt(pos);
            // Name chars are ASCII letters, digits, '_', '-', '.' and ':'. Any other char ends the
            // name.
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                    || c == '_' || c == '-' || c == '.' || c == ':')
            {
                pos++;
            }
            else
            {
                break;
            }
        }
        // An empty name, as in "<>" or "< a>", is an error.
        if (pos == start)
        {
            throw new ParseException("缺少元素名，位置" + pos);
        }
        return text.substring(start, pos);
    }

    private void skipSpace()
    {
        // Every char up to and including space counts as space, control chars too.
        while (pos < text.length() && text.charAt(pos) <= ' ')
        {
            pos++;
        }
    }
}
