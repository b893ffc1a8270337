/*
 * get returns defaultValue when a key is absent or mapped to null; containsKey and the other
 * HashMap methods behave as usual.
 */
package app.ui;

import java.util.HashMap;

public final class DefaultValueMap extends HashMap {
    private final Object defaultValue;
    public DefaultValueMap(final Object defaultValue) {
        super();
        this.defaultValue = defaultValue;
    }

    @Override
    public Object get(final Object key) {
        Object value = super.get(key);

        if (value == null) {
            value = this.defaultValue;
        }

        return value;
    }
}
