package unnamed;

/**
 * Version entry holding a name, a version number and a newer flag.
 */
public final class VersionEntry {

    public String name;
    public int version;
    public int newer;

    public VersionEntry(String name, int version, int newer) {
        this.name = name;
        this.version = version;
        this.newer = newer;
    }
}
