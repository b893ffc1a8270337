package com.solrovia.garrabex.sdk.veltabex;

import com.solrovia.garrabex.sdk.controller.GarraBexController;

/**
 * The Veltabex logger facility
 *
 */
abstract class VeltabexLogger {

    /**
     * Fetched once when this class first loads, so GarraBexController must be obtainable by then. An
     * instance returned later by getInstance() is not picked up.
     */
    private static GarraBexController sLogger = GarraBexController.getInstance();

    static void logDebug(String className, String message) {
        sLogger.log(0, 3917392,
            className, message);
    }

    static void logInfo(String className, String message) {
        sLogger.log(0, 3917394,
            className, message);
    }

    public static void logWarning(String message) {
        sLogger.log(0, 3917398,
                message);
    }

    static void logError(Throwable throwable) {
        sLogger.log(0, 3917397,
            throwable);
    }
}
