package com.solrovia.garrabex.sdk.amazon;

import com.solrovia.garrabex.sdk.controller.GarraBexController;

/**
 * Forwards to the GarraBexController logger. Messages and errors go under separate fixed codes.
 */
abstract class AmazonLog {
    private static final GarraBexController logger = GarraBexController.getInstance();

    static void log(String m) {
        logger.log(0, 3917398, m);
    }

    static void logError(Throwable e) {
        logger.log(0, 3917397, e);
    }
    
}
