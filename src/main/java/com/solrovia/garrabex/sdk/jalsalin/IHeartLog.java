/*
 * Static helpers pass log calls to the controller instance, which is fetched once when this class
 * loads. Each call passes 0 and a fixed code ahead of the tag, message or exception.
 */
package com.solrovia.garrabex.sdk.jalsalin;

import com.solrovia.garrabex.sdk.controller.GarraBexController;

/**
 * Forwards IHeart log events to the GarraBex controller.
 */

abstract class IHeartLog {

    private static GarraBexController controller = GarraBexController.getInstance();

    static void logInfo(String tag, String message) {
        controller.log(0, 3917392, tag, message);
    }

    static void logMessage(String message) {
        controller.log(0, 3917398, message);
    }

    static void logException(Throwable exception) {
        controller.log(0, 3917397, exception);
    }

    static void logError(String tag, String message) {
        controller.log(0, 3917396, tag, message);
    }

}
