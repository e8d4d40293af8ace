/*
 * Holds one name with its string value, used by QueryUrl as a parameter.
 */
package unnamed;

public final class NameValue {

    public String value;
    public String name;

    public NameValue(String name) {
        this.name = name;
    }

    public NameValue(String name, String value) {
        this.name = name;
        this.value = value;
    }

}
