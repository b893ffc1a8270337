/*
 * Sends info messages and throwables to the shared GarraBexController logger, each under a fixed
 * numeric code.
 */
package com.solrovia.garrabex.sdk.deezer;

import com.solrovia.garrabex.sdk.controller.GarraBexController;

abstract class DeezerLog {
    private static GarraBexController logger = GarraBexController.getInstance();

    static void logInfo(String message) {
        logger.log(0, 3917398, message);
    }

    static void logError(Throwable throwable) {
        logger.log(0, 3917397, throwable);
    }
}
