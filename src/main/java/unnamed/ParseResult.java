package unnamed;

/**
 * One packet read by PacketParser: its type (1 page, 2 data, 3 version) and its element tree.
 */
public final class ParseResult
{
    /**
     * Taken from the root element's "type" child.
     */
    public int      type;

    public PageNode message;

    public ParseResult(int type, PageNode message)
    {
        this.type = type;
        this.message = message;
    }
}
