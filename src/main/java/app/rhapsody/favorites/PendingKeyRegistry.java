/*
 * Keeps one shared list of unique string keys, created on first use, where each key is a base plus
 * an optional suffix. Callers add keys and later test-and-remove them with consume, so after one
 * add, consume reports true only once until the key is added again. remove and clear drop keys
 * without reporting anything.
 */
package app.rhapsody.favorites;

import android.text.TextUtils;

import java.util.ArrayList;

public class PendingKeyRegistry {
    private ArrayList pendingKeys;

    public static PendingKeyRegistry getInstance() {
        return RegistryHolder.get();
    }

    /**
     * Example: base "A" with suffix "x" gives "A-x", while a null or empty suffix gives just "A",
     * so those are two distinct keys.
     */
    private String buildKey(String keyBase, String keySuffix) {
        String finalKey = keyBase;
        if(!TextUtils.isEmpty(keySuffix)) {
            finalKey = keyBase + "-" + keySuffix;
        }

        return finalKey;
    }

    public void clear() {
        if(this.pendingKeys != null) {
            this.pendingKeys.clear();
        }

    }

    public void remove(String keyBase, String keySuffix) {
        if(this.pendingKeys != null && !TextUtils.isEmpty(keyBase)) {
            String fullKey = this.buildKey(keyBase, keySuffix);
            if(this.pendingKeys.contains(fullKey)) {
                this.pendingKeys.remove(fullKey);
            }
        }

    }

    /**
     * Returns false with no side effect when nothing has been added yet or the base is empty.
     */
    public boolean consume(String keyBase, String keySuffix) {
        boolean consumed = false;
        if(this.pendingKeys != null && !TextUtils.isEmpty(keyBase)) {
            String fullKey = this.buildKey(keyBase, keySuffix);
            consumed = this.pendingKeys.contains(fullKey);
            if(consumed) {
                this.pendingKeys.remove(fullKey);
            }
        }

        return consumed;
    }

    public void add(String keyBase, String keySuffix) {
        // The list exists only after the first add, so until then remove, consume and clear do
        // nothing.
        if(this.pendingKeys == null) {
            this.pendingKeys = new ArrayList();
        }

        if(!TextUtils.isEmpty(keyBase)) {
            String fullKey = this.buildKey(keyBase, keySuffix);
            if(!this.pendingKeys.contains(fullKey)) {
                this.pendingKeys.add(fullKey);
            }
        }

    }

    private PendingKeyRegistry() {
    }

    /**
     * The holder idiom delays creating the instance until getInstance is first called, and class
     * initialisation makes sure it is created once.
     */
    private static class RegistryHolder {
        private static final PendingKeyRegistry INSTANCE = new PendingKeyRegistry();

        private static PendingKeyRegistry get() {
            return INSTANCE;
        }
    }
}
