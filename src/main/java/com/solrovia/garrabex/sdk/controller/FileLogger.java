package com.solrovia.garrabex.sdk.controller;

import android.content.Context;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * FileLogger Static Class
 * <p>
 * Static logger that can write logging sessions to a local file in the app's
 * external files directory and holds the on/off state of its logging levels.
 */
abstract class FileLogger {

    /**
     * Only infoEnabled has an explicit initializer, but static booleans default to false, so every
     * level starts off.
     */
    private static boolean debugEnabled, warningEnabled, errorEnabled, traceEnabled, verboseEnabled, infoEnabled = false;
    private static boolean fileLoggingEnabled = false;
    private static Writer fileWriter;
    private static Writer secondaryWriter;


    /**
     * closeFiles method
     * <p>
     * This method closes all of the open file writers that are created while
     * logging.
     */
    public static void closeFiles() {
        // Each writer is set to null whether or not its close succeeds. A later setFileLogging(true)
        // then opens a new writer.
        if (fileWriter != null) {
            try {
                fileWriter.close();
            } catch (IOException e) {
                new StringBuilder().append("Lo - In logger - the local file couldn't be closed! error=").append(e.getMessage());
            } finally {
                fileWriter = null;
            }
        }
        if (secondaryWriter != null) {
            try {
                secondaryWriter.close();
            } catch (IOException e) {
                new StringBuilder().append("Lo - In logger - the local file couldn't be closed! error=").append(e.getMessage());
            } finally {
                secondaryWriter = null;
            }
        }
    }

    /**
     * setFileLogging method
     * <p>
     * Turns logging to a local file on or off. When turned on, the log file is opened
     * for appending (deleted first if it has grown too large) and a session header is written.
     *
     * @param fileLogging - boolean switch that will turn on and off the logging
     * @param context     - context used to locate the external files directory
     */
    static void setFileLogging(boolean fileLogging, Context context) {
        // The flag is stored before any file work, so it reads true even when opening the file
        // below fails.
        fileLoggingEnabled = fileLogging;

        // The file is opened only while no writer exists, so enabling again neither reopens the
        // file nor writes a second session header. Turning logging off does not close the writer;
        // closeFiles does that.
        if (fileLoggingEnabled && fileWriter == null) {
            String pathName = context.getExternalFilesDir(null) + "/com.solrovia.garrabex.sdkloggingfile.txt";

            File logFile = new File(pathName);

            // Size is checked only here, when the file is opened. A file over 100,000,000 bytes is
            // deleted and a fresh one is started; once open, it can grow past that.
            if (logFile.exists() && logFile.length() > 100000000) {
                logFile.delete();
            }

            try {
                // Append mode keeps earlier sessions. On either failure below, the method returns
                // with fileWriter still null, so a later call tries again.
                fileWriter = new OutputStreamWriter(new FileOutputStream(pathName, true), "UTF8");
            } catch (UnsupportedEncodingException e) {
                new StringBuilder().append("logger - UTF8 encoding didn't work").append(e.getMessage());
                return;
            } catch (FileNotFoundException e) {
                new StringBuilder().append("logger - ").append(pathName).append(" couldn't be found!").append(e.getMessage());
                return;
            }

            try {
                SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyy-MM-dd : HH:mm:ss.SSS");
                fileWriter.write("<<------------START_OF_SESSION at " + timestampFormat.format(new Date()) + "------------->>");
            } catch (IOException e) {
                new StringBuilder().append("Lo - In logger - the file couldn't be written to! error=").append(e.getMessage());
            }
        }
    }

    /**
     * setAllLevels method
     * <p>
     * Sets all of the levels of this logger at once.
     *
     * @param levels - boolean switch to set these states on or off
     */
    static void setAllLevels(boolean levels) {

        debugEnabled = levels;
        warningEnabled = levels;
        errorEnabled = levels;
        traceEnabled = levels;
        verboseEnabled = levels;
        infoEnabled = levels;
    }
}
