package unnamed;

public final class Param
{
    public String              url;

    public String              body;

    public String              error;

    public int                 code;

    public Param(String pName)
    {
        url = pName;
        error = "";
        // Defaults: empty error rather than null, and code -100 until assigned.
        code = -100;
    }
}
