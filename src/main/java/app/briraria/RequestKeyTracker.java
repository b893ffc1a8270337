/*
 * Keeps a lazily created list of combined "key" or "key-id" strings on one shared instance; add
 * stores each combined key once and ignores empty keys, remove and removeIfPresent delete a match,
 * and clear empties the list.
 */
package app.briraria;

import android.text.TextUtils;

import java.util.ArrayList;

/**
 * Singleton that keeps a list of request keys, each built from a key and an optional id.
 */
public class RequestKeyTracker {
    private ArrayList keys;

    public static RequestKeyTracker getInstance() {
        return SingletonHolder.getInstance();
    }

    /**
     * For ("play", "7") this gives "play-7"; a null or empty id gives "play", so both of those
     * calls map to the same entry.
     */
    private String buildKey(String key, String id) {
        String value = key;
        if (!TextUtils.isEmpty(id)) {
            value += "-" + id;
        }

        return value;
    }

    public void clear() {
        if (keys != null) {
            keys.clear();
        }
    }

    public void remove(String key, String id) {
        if (keys == null || TextUtils.isEmpty(key)) {
            return;
        }

        String requestId = buildKey(key, id);
        if (keys.contains(requestId)) {
            keys.remove(requestId);
        }
    }

    public boolean removeIfPresent(String key, String id) {
        if (keys == null || TextUtils.isEmpty(key)) {
            return false;
        }

        boolean contained = false;
        String requestId = buildKey(key, id);
        if (keys.contains(requestId)) {
            contained = true;
            keys.remove(requestId);
        }

        return contained;
    }

    public void add(String key, String id) {
        // The list is created only here, so remove, removeIfPresent and clear before any add do
        // nothing.
        if (keys == null) {
            keys = new ArrayList();
        }

        if (TextUtils.isEmpty(key)) {
            return;
        }

        String requestId = buildKey(key, id);
        // The duplicate check keeps each combined key at most once, so a single remove clears it
        // fully.
        if (!keys.contains(requestId)) {
            keys.add(requestId);
        }
    }

    private RequestKeyTracker() {
    }

    /**
     * The instance is built when this holder class is first loaded, on the first getInstance call.
     */
    private static abstract class SingletonHolder {
        private final static RequestKeyTracker mInstance = new RequestKeyTracker();

        static RequestKeyTracker getInstance() {
            return mInstance;
        }
    }
}
