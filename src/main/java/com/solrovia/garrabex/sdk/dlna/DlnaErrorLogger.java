package com.solrovia.garrabex.sdk.dlna;

import com.solrovia.garrabex.sdk.controller.GarraBexController;

/**
 * Abstract class used to simply report all Errors encountered in DLNA
 */
abstract class DlnaErrorLogger {

    /**
     * Underlying GarraBex Controller
     */
    private static GarraBexController logger = GarraBexController.getInstance();

    /**
     * This is a Helper function that reports events to the underlying GarraBexController Object
     *
     * @param throwable error being thrown
     */
    static void logError(Throwable throwable) {
        // Each error goes to GarraBexController.logEvent with fixed leading arguments. The
        // controller is fetched only once, when this class loads.
        logger.log(0,
                3917397,
                throwable);
    }
}
