/*
 * Deletes stale files from the app's private files/cache directory and creates that directory with
 * a .nomedia marker when it is missing. clearExpired removes each file that is at least
 * expirationMinutes old except the marker, and does nothing when the context is null.
 */
package com.solrovia.garrabex.sdk.deezer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.format.DateUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DeezerDiskCache {
    /**
     * Evaluates to 60000 / 60000 = 1, so a file expires once it is one whole minute old.
     */
    private static long expirationMinutes = DateUtils.MINUTE_IN_MILLIS / DateUtils.MINUTE_IN_MILLIS;

    private Context context;
    private ArrayList files;

    @SuppressLint("UseSparseArrays")
    private static Map cache = new HashMap();

    public DeezerDiskCache(Context context) {
        files = new ArrayList();
        this.context = context;
    }

    private List listCacheFiles() {
        // listFiles returns null when the directory is missing or unreadable; the empty list then
        // leaves clearExpired with nothing to delete.
        File[] files = new File(context.getFilesDir().getAbsolutePath() + "/cache").listFiles();
        if (files == null) {
            return Collections.emptyList();
        }
        return Arrays.asList(files);
    }

    protected void clearExpired() {
        if (context != null) {
            File cache = new File(context.getFilesDir().getAbsolutePath() + "/cache");
            // The marker is only created when mkdirs has just made a fresh directory; an existing
            // directory that lacks it does not get one.
            if (!cache.exists() && cache.mkdirs()) {
                File noMedia = new File(cache, ".nomedia");
                try {
                    noMedia.createNewFile();
                }
                catch (IOException e) {
                    // Ignore
                }
            }

            List cachedFileList = listCacheFiles();
            Iterator it = cachedFileList.iterator();
            while (it.hasNext()) {
                File next = (File) it.next();
                long modTime = next.lastModified();
                long currentTime = new Date().getTime();
                // Integer division floors the age: a file 90 seconds old gives 1 and is deleted,
                // while one 59 seconds old gives 0 and is kept.
                long minutesOld = (currentTime - modTime) / DateUtils.MINUTE_IN_MILLIS;
                if (minutesOld >= expirationMinutes && !next.getName().equals(".nomedia")) {
                    new StringBuilder().append("DISK cache expiration for file ").append(next.toString());
                    next.delete();
                }
            }
        }
    }
}
