/*
 * A process-wide registry reached through getInstance. Its removeIfPresent checks for a string
 * entry, removes it when found and reports whether it was there. The single instance lives in a
 * static field of SingletonHolder and is created when that holder class is first initialized, on
 * the first getInstance call.
 */
package app.brivalor.fragment;

import android.text.TextUtils;

import java.util.ArrayList;

/**
 * Singleton registry of string entries that are removed once looked up.
 */

public class PendingRequestRegistry {

    private ArrayList items;

    public static PendingRequestRegistry getInstance() {
        return SingletonHolder.getInstance();
    }

    private PendingRequestRegistry() {
    }

    /**
     * Returns false without touching the list when the item is null or empty or the list is null.
     * Otherwise ArrayList.remove drops only the first matching entry, so a duplicate stays for the
     * next call.
     */
    public boolean removeIfPresent(String item) {
        boolean result = false;
        if (items != null && !TextUtils.isEmpty(item)) {
            result = items.contains(item);
            if (result) items.remove(item);
        }
        return result;
    }

    private abstract static class SingletonHolder {
        /**
         * JVM class initialization creates this instance lazily and exactly once, even when
         * several threads call getInstance at the same time.
         */
        private static final PendingRequestRegistry instance = new PendingRequestRegistry();
        static PendingRequestRegistry getInstance() { return instance; }
    }


}
