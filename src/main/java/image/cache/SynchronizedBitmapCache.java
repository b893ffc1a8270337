/*
 * Forwards get, keys and remove straight to the wrapped cache. On put, it first scans the wrapped
 * cache's keys and drops one the comparator ranks equal to the new key, so keys the comparator
 * treats alike share one entry.
 */
package image.cache;

import android.graphics.Bitmap;

import cache.BitmapCache;

import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;

/**
 * Wraps a cache and, before storing, removes an entry whose key the comparator
 * treats as equal to the new key.
 */
public class SynchronizedBitmapCache
		implements BitmapCache {
	
	private final BitmapCache delegate;
	
	private final Comparator keyComparator;
	
	public SynchronizedBitmapCache(BitmapCache delegate, Comparator keyComparator) {
		this.delegate = delegate;
		this.keyComparator = keyComparator;
	}
	
	@Override
	public Bitmap get(String key) {
		return delegate.get(key);
	}
	
	@Override
	public Collection keys() {
		return delegate.keys();
	}
	
	@Override
	public Bitmap remove(String key) {
		return delegate.remove(key);
	}
	
	@Override
	public boolean put(String key, Bitmap bmp) {
		// Holding the delegate's lock during the scan and removal stops another put on this
		// wrapper from interleaving there; the final put runs outside that lock.
		synchronized (delegate) {
			String prevKey = null;
			for (Iterator i = delegate.keys().iterator(); i.hasNext();) {
				String currentKey = (String) i.next();
				// The scan stops at the first match, so only one existing key is removed.
				if (keyComparator.compare(key, currentKey) == 0) {
					prevKey = currentKey;
					break;
				}
			}
			if (prevKey != null) {
				delegate.remove(prevKey);
			}
		}
		
		return delegate.put(key, bmp);
	}
	
}
