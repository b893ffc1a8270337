/*
 * Holds one process-wide set of string keys, kept in insertion order without duplicates. add
 * builds a key and appends it once, remove and removeIfPresent take it out, and clear empties the
 * list. The list is created by the first add, so remove, removeIfPresent and clear do nothing
 * before then.
 */
package app.tidal2;

import android.text.TextUtils;

import java.util.ArrayList;

/**
 * Keeps a list of keys made from a value and an optional group.
 */
public class SelectionRegistry {

    private ArrayList keys;

    public static SelectionRegistry getInstance() {
        return SelectionRegistryHolder.get();
    }

    /**
     * A non-empty group is joined with a hyphen: ("42", "fav") gives "42-fav", and a null or empty
     * group gives "42". So ("42-fav", null) and ("42", "fav") share one key.
     */
    private String makeKey(String str, String group) {
        if (!TextUtils.isEmpty(group)) {
            return str + "-" + group;
        } else {
            return str;
        }
    }

    public void clear() {
        if (keys != null) {
            keys.clear();
        }
    }

    public void remove(String str, String group) {
        if (keys != null && !TextUtils.isEmpty(str)) {
            String key = makeKey(str, group);
            if (keys.contains(key)) {
                keys.remove(key);
            }
        }
    }

    /**
     * Same as remove, but returns true only when a key was actually taken out; a null list or an
     * empty str gives false.
     */
    public boolean removeIfPresent(String str, String group) {
        boolean removed = false;

        if (keys != null && !TextUtils.isEmpty(str)) {
            String key = makeKey(str, group);
            if (keys.contains(key)) {
                keys.remove(key);
                removed = true;
            }
        }

        return removed;
    }

    public void add(String str, String group) {
        if (keys == null) {
            keys = new ArrayList();
        }

        if (!TextUtils.isEmpty(str)) {
            String key = makeKey(str, group);
            if (!keys.contains(key)) {
                keys.add(key);
            }
        }
    }

    /**
     * The single instance is built when this holder is first loaded, on the first getInstance
     * call, and the private constructor keeps it the only one.
     */
    private abstract static class SelectionRegistryHolder {

        private static final SelectionRegistry instance = new SelectionRegistry();

        static SelectionRegistry get() {
            return instance;
        }
    }

    private SelectionRegistry() {
    }
}
