/*
 * Declares string-keyed storage for bitmaps with lookup, insertion, removal and key listing.
 */
package cache;

import android.graphics.Bitmap;

import java.util.Collection;

public interface BitmapCache
{
    Bitmap get(String id);
    boolean put(String id, Bitmap imageBitmap);
    Bitmap remove(String content);
    Collection keys();
}
