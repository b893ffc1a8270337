package cache;

import java.util.HashMap;
import java.util.Map;

/**
 * The app-wide caches that screens share: the fragment cache keeps the data a list screen last
 * showed, keyed by the screen's tag, so that a screen can be told to refresh it.
 */
public final class CacheManager {

    private static final CacheManager INSTANCE = new CacheManager();

    private final FragmentCache fragmentCache = new FragmentCache();

    private CacheManager() {
    }

    public static CacheManager getInstance() {
        return INSTANCE;
    }

    public FragmentCache getFragmentCache() {
        return fragmentCache;
    }

    /** Empties every cache, as when the app exits. */
    public void clear() {
        fragmentCache.clear();
    }

    /**
     * Data kept per screen tag.
     */
    public static final class FragmentCache {

        private final Map<String, Object> entries = new HashMap<>();

        /** Replaces the data kept for the screen; null drops it, so the screen loads afresh. */
        public synchronized void refresh(String fragmentTag, Object data) {
            if (data == null) {
                entries.remove(fragmentTag);
            } else {
                entries.put(fragmentTag, data);
            }
        }

        synchronized void clear() {
            entries.clear();
        }
    }
}
