package unnamed;

/**
 * The result of one request to url. code stays -100 and error stays "" until they are set.
 */
public final class ServerResponse
{
    public String              url;

    public String              body;

    public String              error;

    public int                 code;

    public ServerResponse(String url)
    {
        this.url = url;
        error = "";
        // Defaults: empty error rather than null, and code -100 until assigned.
        code = -100;
    }
}
