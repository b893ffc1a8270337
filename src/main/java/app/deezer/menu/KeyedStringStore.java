package app.deezer.menu;

import android.text.TextUtils;

import java.util.ArrayList;

import util.StringUtils;

/**
 * {@link KeyedStringStore} is a singleton object that keeps a list of items
 * in the format key-item. It is used to determine if a given item by its
 * {@code key} and {@code item} value is already listed.
 */
public class KeyedStringStore {
    /**
     * Stays null until the first add or addKeyed; every read and remove method treats null as an
     * empty store.
     */
    private ArrayList<String> items;

    /**
     * Get an instance to this singleton.
     * @return The singleton.
     */
    public static KeyedStringStore getInstance() {
        return InstanceHolder.get();
    }

    /**
     * Build the key-item value.
     * @param key The key. The key represents a group.
     * @param item The item. The item identifies an element on the {@link #items}.
     * @return The key-item string, or only the key when the item is empty.
     */
    private String buildKey(String key, String item) {
        // For example, ("artist", "42") gives "artist-42", while ("artist", "") gives "artist",
        // the same entry that add("artist") stores.
        if (StringUtils.hasText(item)) {
            key += "-" + item;
        }

        return key;
    }

    /**
     * Clear the list.
     */
    public void clear() {
        if (items != null) {
            items.clear();
        }
    }

    /**
     * Remove a plain key from the list.
     *
     * @param key The key to remove.
     * @return TRUE if the key was present and removed, or FALSE otherwise.
     */
    public boolean remove(String key) {
        boolean found = false;
        // A null or empty key never matches, so the result is FALSE without touching the list.
        if (items != null && !TextUtils.isEmpty(key)) {
            found = items.contains(key);
            if (found) {
                items.remove(key);
            }
        }

        return found;
    }

    /**
     * Remove an item from the group keySet.
     *
     * @param key The key for the group.
     * @param item An item that identifies an element in the group. If it is
     *             empty it will be ignored, otherwise it will be encoded with
     *             the key.
     * @return TRUE if the group (key, item) was present and removed, or FALSE otherwise.
     */
    public boolean removeKeyed(String key, String item) {
        boolean found = false;

        if (items != null && StringUtils.hasText(key)) {
            // The key is encoded exactly as in addKeyed, so only the same (key, item) pair removes
            // the entry.
            key = buildKey(key, item);

            found = items.contains(key);
            if (found) {
                items.remove(key);
            }
        }

        return found;
    }

    /**
     * Add an item to the list if not already present.
     *
     * @param key The key to add.
     */
    public void add(String key) {
        // The list is created even when the key is empty, so later calls see an empty list rather
        // than null.
        if (items == null) {
            items = new ArrayList<>();
        }

        if (!TextUtils.isEmpty(key)) {
            // The contains check keeps every entry unique, so one remove call fully removes a key.
            if (!items.contains(key)) {
                items.add(key);
            }
        }
    }

    /**
     * Add an item to the list if not already present.
     *
     * @param key The key for the group. If the key parameter is NULL or
     *            EMPTY nothing is added.
     * @param item An item that identifies an element in the group. If it is
     *             empty it will be ignored, otherwise it will be encoded with
     *             the key.
     */
    public void addKeyed(String key, String item) {
        if (items == null) {
            items = new ArrayList<>();
        }

        if (!TextUtils.isEmpty(key)) {
            key = buildKey(key, item);
            if (!items.contains(key)) {
                items.add(key);
            }
        }
    }

    /**
     * Thread safe and lazy loaded initialization of the singleton.
     */
    private abstract static class InstanceHolder {
        /**
         * Created when InstanceHolder is first used, and the JVM runs that class initialization
         * once, even under concurrent calls.
         */
        private static final KeyedStringStore instance = new KeyedStringStore();

        static KeyedStringStore get() {
            return instance;
        }
    }

    /**
     * Private, so getInstance is the only way to obtain the store.
     */
    private KeyedStringStore() {
    }
}
