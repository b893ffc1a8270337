package com.solrovia.garrabex.sdk.rhapsody;

import com.solrovia.garrabex.sdk.controller.GarraBexController;

/**
 * Internal class used for reporting caught errors.
 * */
abstract class RhapsodyLog {

    /** The controller used for logging */
    private static final GarraBexController log = GarraBexController.getInstance();

    /**
     * Reports an error caught in a try/catch block through the controller.
     * */
    static void logError(Throwable throwable) {
        // Every error goes out with the same fixed leading arguments, so only the throwable tells
        // one report from another.
        log.logException(
                0,
                3917397,
                throwable
        );
    }
}
