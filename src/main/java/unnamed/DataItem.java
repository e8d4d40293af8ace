package unnamed;

/**
 * One data packet: its dataCode as the title, with an optional value and its data as extra text.
 */
public final class DataItem {
    public String title;
    public String value;
    /**
     * DataSeries reads its chart payload from extra.
     */
    public String extra;

    /**
     * Only the title is set. value and extra stay null until assigned.
     */
    public DataItem(String title) {
        this.title = title;
    }
}
