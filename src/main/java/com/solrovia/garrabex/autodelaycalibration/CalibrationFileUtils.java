/*
 * Small helpers for calibration temp files: one closes a writer, the other names a file inside the
 * app's cache directory.
 */
package com.solrovia.garrabex.autodelaycalibration;

import android.content.Context;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;

/**
 * Shared utility methods for temporary files on the device.
 */
public abstract class CalibrationFileUtils {
    /**
     * A null writer is ignored. A failure on close is rethrown as a RuntimeException wrapping the
     * IOException, so callers need no throws clause but still see the error.
     */
    static void closeQuietly(final BufferedWriter buffer) {
        if (buffer == null) {
            return;
        }
        try {
            buffer.close();
        } catch (final IOException e) {
            throw new RuntimeException(e);
        }
    }

    static File getCacheFile(final Context context, final String fileName) {
        // Only builds the path. The file itself is not created here, so callers must create or
        // write it.
        final String fullPath = context.getCacheDir().getAbsolutePath() + "/" + fileName;
        final File file = new File(fullPath);
        new StringBuilder().append("File name is [").append(file.getAbsolutePath()).append("]");
        return file;
    }

}
