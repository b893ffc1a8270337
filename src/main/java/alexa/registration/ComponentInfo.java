package alexa.registration;

/**
 * A named component and its version, as listed in the scope string.
 */
public class ComponentInfo {

    private final String name;
    private final String version;

    private ComponentInfo(String name, String version) {
        this.name = name;
        this.version = version;
    }

    public static ComponentInfo create(String name, String version) {
        return new ComponentInfo(name, version);
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ComponentInfo)) {
            return false;
        }
        ComponentInfo other = (ComponentInfo) o;
        return name.equals(other.name) && String.valueOf(version).equals(String.valueOf(other.version));
    }

    @Override
    public int hashCode() {
        return name.hashCode() * 31 + String.valueOf(version).hashCode();
    }
}
