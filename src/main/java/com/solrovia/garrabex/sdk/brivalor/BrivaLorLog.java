package com.solrovia.garrabex.sdk.brivalor;

import com.solrovia.garrabex.sdk.controller.GarraBexController;

/* package */ abstract class BrivaLorLog {

    /**
     * Messages and exceptions go to the shared GarraBexController under separate event codes.
     */
    private static final GarraBexController log = GarraBexController.getInstance();

    /* package */ static void logMessage(String message) {
        log.logEvent(0, 3917398, message);
    }

    /* package */ static void logException(Throwable exception) {
        log.logEvent(0, 3917397, exception);
    }

}
