/*
 * Checked exception carrying a parse error message returned by getMessage.
 */
package unnamed;

public final class ParseException extends Exception
{
    private String	message;

    public ParseException(String s)
    {
        message = s;
    }

    public final String getMessage() { return message; }
}
