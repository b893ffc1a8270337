/*
 * Holds one process-wide list of favorite names with set-like behavior: empty names are ignored
 * and duplicates are not stored. The list is created on the first add, so clear and remove do
 * nothing before then.
 */
package app.bralavio;

import android.text.TextUtils;

import java.util.ArrayList;

/**
 *
 *  Singleton cache containing favorite names.
 *
 *
 */
public class FavoritesCache {

    private ArrayList items;

    /**
     * The holder is initialized once, on the first getInstance call, which gives lazy creation
     * through class initialization.
     */
    private abstract static class InstanceHolder {
        private static final FavoritesCache instance = new FavoritesCache();

        static FavoritesCache get() {
            return instance;
        }
    }

    public static FavoritesCache getInstance() {
        return InstanceHolder.get();
    }

    public void clear() {
        if (items != null) {
            items.clear();
        }
    }

    /**
     * @param item     the name.
     * @return boolean indicating whether the item was removed from the cache.
     */
    public boolean remove(String item) {
        boolean removed = false; //didn't find item.
        if (items != null && !TextUtils.isEmpty(item)) {
            // Reports false when the list does not exist yet, when the name is empty, or when the
            // name is not stored.
            removed = items.contains(item);
            if (removed) {
                items.remove(item);
            }
        }

        return removed;
    }


    public void add(String item) {
        if (items == null) {
            items = new ArrayList();
        }
        // An existing name is skipped, so adding "a" twice stores it once.
        if (!TextUtils.isEmpty(item) && !items.contains(item)) {
            items.add(item);
        }
    }

    private FavoritesCache() { }
}
