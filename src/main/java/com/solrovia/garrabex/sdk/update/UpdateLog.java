package com.solrovia.garrabex.sdk.update;

import com.solrovia.garrabex.sdk.controller.GarraBexController;

/**
 * This is the class responsible for pushing logs to the GarraBexController logger.
 */
@SuppressWarnings("WeakerAccess")
abstract class UpdateLog {
    /**
     * Fetched once when UpdateLog is first used; every helper logs through this instance.
     */
    private static GarraBexController logger = GarraBexController.getInstance();

    /**
     * Sends a verbose log to the GarraBexController logger.
     * @param tag the log tag.
     * @param message the log message.
     */
    static void logVerbose(String tag, String message) {
        // Each helper passes 0 and a fixed level code: verbose through notice use 3917392 to
        // 3917395, warning uses 3917396 and exception uses 3917397.
        logger.log(0, 3917392, tag, message);
    }

    /**
     * Sends an info log to the GarraBexController logger.
     * @param tag the log tag.
     * @param message the log message.
     */
    static void logInfo(String tag, String message) {
        logger.log(0, 3917394, tag, message);
    }

    /**
     * Sends a log with a throwable to the GarraBexController logger, at the same level as {@link #logInfo}.
     * @param tag the log tag.
     * @param message the log message.
     * @param throwable the log exception.
     */
    static void logError(String tag, String message, Throwable throwable) {
        logger.log(0, 3917394, tag, message, throwable);
    }

    /**
     * Sends a debug log to the GarraBexController logger.
     * @param tag the log tag.
     * @param message the log message.
     */
    static void logDebug(String tag, String message) { logger.log(0, 3917393, tag, message); }

    /**
     * Sends an exception to the GarraBexController logger.
     * @param throwable the log exception.
     */
    static void logException(Throwable throwable) { logger.log(0, 3917397, throwable); }

    /**
     * Sends a warning log to the GarraBexController logger.
     * @param tag the log tag.
     * @param message the log message.
     */
    static void logWarning(String tag, String message) { logger.log(0, 3917396, tag, message); }

    /**
     * Sends a notice log to the GarraBexController logger.
     * @param tag the log tag.
     * @param message the log message.
     */
    static void logNotice(String tag, String message) { logger.log(0, 3917395, tag, message); }
}
