/*
 * Writes image-loading messages to the Android log under the ImageLoader tag. Arguments are
 * applied with String.format, and a stack trace is appended when a throwable is given. Every
 * public method goes through log, which does nothing while loggingEnabled is false; debug output
 * also needs setVerbose(true).
 */
package util.image;

import android.util.Log;

import com.nostra13.universalimageloader.core.ImageLoader;

public abstract class Logger {
    /**
     * Both flags are volatile, so a change made on one thread is seen by logging calls on other
     * threads.
     */
    private static volatile boolean loggingEnabled = true;
    private static volatile boolean verbose = false;

    public static void debug(String message, Object... args) {
        if (verbose) {
            log(Log.DEBUG, null, message, args);
        }
    }

    public static void info(String message, Object... args) {
        log(Log.INFO, null, message, args);
    }

    public static void warn(String message, Object... args) {
        log(Log.WARN, null, message, args);
    }

    public static void error(String message, Object... args) {
        log(Log.ERROR, null, message, args);
    }

    public static void error(Throwable t) {
        log(Log.ERROR, t, null);
    }

    private static void log(int priority, Throwable t, String message, Object... args) {
        if (!loggingEnabled) return;

        // Formatting only when arguments are present means a message containing a literal % is
        // left unparsed.
        if (args.length > 0) {
            message = String.format(message, args);
        }

        if (t != null) {
            if (message == null) {
                message = t.getMessage();
            }

            message = String.format("%1$s\n%2$s", message, Log.getStackTraceString(t));
        }

        Log.println(priority, ImageLoader.TAG, message);
    }

    /**
     * Enables debug-level logging
     */
    public static void setVerbose(boolean verbose) {
        Logger.verbose = verbose;
    }
}
