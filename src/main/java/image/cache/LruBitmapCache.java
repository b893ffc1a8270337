package image.cache;

import android.graphics.Bitmap;

import cache.BitmapCache;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * LRU cache of Bitmaps whose size is measured in bytes.
 */
public class LruBitmapCache implements BitmapCache {

    private final LinkedHashMap map;

    /** Total size of the cached bitmaps in bytes. */
    private int size;
    private final int maxSize;
    
    /**
     * @param maxSize the maximum sum of the sizes of the entries in this cache.
     */
    public LruBitmapCache(int maxSize) {
        if (maxSize <= 0) {
            throw new IllegalArgumentException("maxSize <= 0");
        }
        this.maxSize = maxSize;
        // Access order: get and put move an entry to the tail, so the iterator's first entry is
        // always the least recently used one.
        this.map = new LinkedHashMap(0, 0.75f, true);
    }
    
    /**
     * Returns the size of {@code value} in bytes.
     *
     * <p>An entry's size must not change while it is in the cache.
     */
    private int sizeOf2(String key, Bitmap value) {
        // Bytes per row times rows. For example, 300 rows of 400 bytes give 120,000.
        return value.getRowBytes() * value.getHeight();
    }
    
    /** Evicts the least recently used entries until the total size is at most {@code maxSize}. */
    private void trimToSize(int maxSize) {
        while (true) {
        	String key;
	        Bitmap value;
	        synchronized (this) {
	            // A negative total, or a nonzero total with no entries left, means an entry's
	            // reported size changed while it was cached.
	            if (size < 0 || (map.isEmpty() && size != 0)) {
	                throw new IllegalStateException(getClass().getName()
	                        + ".sizeOf() is reporting inconsistent results!");
	            }

	            if (size <= maxSize || map.isEmpty()) {
	                break;
	            }

	            Map.Entry toEvict = (Map.Entry)map.entrySet().iterator().next();
	            if (toEvict == null) {
	                break;
	            }
	            key = (String)toEvict.getKey();
	            value = (Bitmap)toEvict.getValue();
	            
	            map.remove(key);
	            size -= sizeOf2(key, value);
	        }
        }
    }
    
    @Override
    public final Bitmap get(String key) {
        if (key == null) {
            throw new NullPointerException("key == null");
        }

        Bitmap mapValue;
        synchronized (this) {
            mapValue = (Bitmap)map.get(key);
            if (mapValue != null) {
                return mapValue;
            }
        }

        return null;
    }
    
    @Override
    public Collection keys() {
    	synchronized (this) {
    		// Returns a copy, so callers can iterate while the cache is modified.
    		return new HashSet(map.keySet());
    	}
    }
    
    @Override
    public final Bitmap remove(String key) {
        if (key == null) {
            throw new NullPointerException("key == null");
        }

        Bitmap previous;
        synchronized (this) {
            previous = (Bitmap)map.remove(key);
            if (previous != null) {
                size -= sizeOf2(key, previous);
            }
        }
        return previous;
    }
    
    @Override
    public final boolean put(String key, Bitmap value) {
        if (key == null || value == null) {
            throw new NullPointerException("key == null || value == null");
        }

        Bitmap previous;
        synchronized (this) {
            // The new value's size is added before the replaced value's is subtracted. Replacing a
            // 1,000-byte entry with a 1,500-byte one nets +500.
            size += sizeOf2(key, value);
            previous = (Bitmap)map.put(key, value);
            if (previous != null) {
                size -= sizeOf2(key, previous);
            }
        }

        // Runs after the lock is released. An entry larger than maxSize on its own is evicted here
        // as well. put returns true even then.
        trimToSize(maxSize);
        return true;
    }


    /**
     * Returns a string containing a concise, human-readable description
     * of this object.
     */
    @Override
    public final synchronized String toString() {
        return String.format("LruCache[maxSize=%d]", maxSize);
    }

}
