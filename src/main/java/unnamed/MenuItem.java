package unnamed;

/**
 * Menu entry holding a label, a kind and a priority.
 */
public final class MenuItem {

    public String label;
    public int kind;
    public int priority;

    public MenuItem(String label, int kind, int priority) {
        this.label = label;
        this.kind = kind;
        this.priority = priority;
    }
}
