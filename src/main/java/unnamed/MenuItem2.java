package unnamed;

/**
 * Simple holder for a titled entry with an optional value and extra text.
 */
public final class MenuItem2 {
    public String title;
    public String value;
    public String extra;

    /**
     * Only the title is set. value and extra stay null until assigned.
     */
    public MenuItem2(String title) {
        this.title = title;
    }
}
