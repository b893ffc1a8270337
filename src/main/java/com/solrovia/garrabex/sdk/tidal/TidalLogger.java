/*
 * Static helpers that pass tagged text, plain text or a throwable to logEvent on the controller
 * fetched once at class load, each with its own fixed event code.
 */
package com.solrovia.garrabex.sdk.tidal;

import com.solrovia.garrabex.sdk.controller.GarraBexController;

abstract class TidalLogger {
    private static final GarraBexController logger = GarraBexController.getInstance();

    static void logWithTag(String tag, String message) {
        logger.logEvent(0, 3917392, tag, message);
    }

    static public void logMessage(String message) {
        logger.logEvent(0, 3917398, message);
    }

    static void logThrowable(Throwable t) {
        logger.logEvent(0, 3917397, t);
    }
}
