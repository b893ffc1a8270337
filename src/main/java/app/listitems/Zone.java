/*
 * Lists the zones an item can belong to; parse returns DEFAULT_ZONE for null or unrecognized names
 * instead of throwing.
 */
package app.listitems;

public enum Zone {
    DEFAULT_ZONE, CRITICAL_LISTENING_ZONE;

    public static Zone parse(String value) {
        try {
            return Zone.valueOf(value);
        } catch (Exception e) {
            return DEFAULT_ZONE;
        }
    }
}
