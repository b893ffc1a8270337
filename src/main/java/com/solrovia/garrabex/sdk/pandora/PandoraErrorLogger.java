/*
 * Routes throwables to the log method of the GarraBexController singleton, passing two fixed
 * integer arguments before each throwable.
 */
package com.solrovia.garrabex.sdk.pandora;

import com.solrovia.garrabex.sdk.controller.GarraBexController;

/**
 * Abstract class for logging Pandora errors.
 */
abstract class PandoraErrorLogger {

    private static final GarraBexController logger = GarraBexController.getInstance();

    static void logError(Throwable t) {
        logger.log(0, 3917397, t);
    }
}
