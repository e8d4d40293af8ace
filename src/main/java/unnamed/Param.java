package unnamed;

public final class Param
{
    public String              name;

    public String              text;

    public String              suffix;

    public int                 order;

    public Param(String pName)
    {
        name = pName;
        suffix = "";
        // Defaults: empty suffix rather than null, and order -100 until assigned.
        order = -100;
    }
}
