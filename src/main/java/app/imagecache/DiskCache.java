/*
 * Contract for a disk cache keyed by string: resolve a key's file, or store a stream or a bitmap
 * under that key.
 */
package app.imagecache;

import android.graphics.Bitmap;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import util.image.StreamUtils;

public interface DiskCache {

    File getCacheFile(String key);

    boolean writeStream(String key, InputStream stream, StreamUtils.ContinueCheck continueCheck) throws IOException;


    boolean writeBitmap(String key, Bitmap bitmap) throws IOException;

}
