package com.solrovia.garrabex;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Holds the application-wide logging switches, the optional log file and Crashlytics reporting.
 */
public abstract class DebugLogger {

    /**
     * Per-level enable flags.
     */
    private static boolean enableVerbose = false;
    private static boolean enableTrace = false;
    private static boolean enableDebug = false;
    private static boolean enableWarn = false;
    private static boolean enableInfo = false;
    private static boolean enableError = false;

    /**
     * Crashlytics-only logging mode; requires logging to be enabled.
     */
    private static boolean crashlyticsOnly;

    /**
     * All six levels are switched together. The check runs before any flag changes, so a rejected
     * call leaves the previous state intact.
     */
    static void applyEnableState(boolean enable, boolean crashlyticsOnly) {

        if (crashlyticsOnly && !enable) {
            throw new IllegalStateException("mEnable can't be false in Crashlytics Only Logging Mode");
        }

        enableInfo = enable;
        enableWarn = enable;
        enableError = enable;
        enableDebug = enable;
        enableTrace = enable;
        enableVerbose = enable;

        DebugLogger.crashlyticsOnly = crashlyticsOnly;
    }

    /**
     * This always clears Crashlytics-only mode, so logException stops reporting after the call.
     */
    public static void setEnabled(boolean isEnabled) {
        applyEnableState(isEnabled, false);
    }

    // Flag for file Logging
    private static boolean fileLoggingEnabled = false;
    // Writer to store file logs
    private static Writer logWriter;

    /**
     * File Logging Method. Opens a writer on the log file and marks the start of the session.
     * @param enable Flag to enable file logging.
     */
    public static void setFileLogging(boolean enable) {
        fileLoggingEnabled = enable;

        if (enable) { // if enabled, open a writer to use when saving logs.
            // specify Pathname and Filename
            String path = ApplicationSingleton.getInstance().getAppContext().getExternalFilesDir(null) + "/com.solrovia.garrabex.loggingfile.txt";
    		try {
				// Opens in append mode: earlier sessions stay in the file and new output follows
				// them.
				closeLogFile();
				logWriter = new OutputStreamWriter(new FileOutputStream(path, true), "UTF8");
			} catch (UnsupportedEncodingException e) {
                new StringBuilder().append("logger - UTF8 encoding didn't work").append(e.getMessage());
				fileLoggingEnabled = false;
				return;
			} catch (FileNotFoundException e) {
                new StringBuilder().append("logger - ").append(path).append(" couldn't be found!").append(e.getMessage());
				fileLoggingEnabled = false;
				return;
			}
            try { //at each file logging session, add just a little extra notification marking the session.
                // "HH" is a 24-hour field, so 13:05 and 01:05 print differently.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd : HH:mm:ss.SSS");
                logWriter.write("<<------------START_OF_SESSION at "+ sdf.format(new Date()) +"------------->>");
            }
            catch (IOException e) {
                new StringBuilder().append("Lo - In logger - the file couldn't be written to! error=").append(e.getMessage());
            }
        }
    }

    /**
     * Closes the logging write stream.
     */
    public static void closeLogFile() {
         // When no writer is open this does nothing, so repeated calls are harmless. The reference
         // is cleared only after a successful close.
         if (logWriter != null) {
             try {
                logWriter.close();
                logWriter=null;
            } catch (IOException e) {
                new StringBuilder().append("Lo - In logger - the file couldn't be closed! error=").append(e.getMessage());
            }
        }
    }

    /**
     * Send exceptions to Crashlytics if only log to Crashlytics is enabled.
     *
     * @param e The Exception to be logged.
     */
    public static void logException(Throwable e) {
        // Exceptions reach Crashlytics only in Crashlytics-only mode. Otherwise they are dropped.
        if (crashlyticsOnly)
            FirebaseCrashlytics.getInstance().recordException(e);
    }
}
