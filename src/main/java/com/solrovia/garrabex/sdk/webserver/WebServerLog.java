/*
 * Routes web-server log calls to the shared GarraBexController. Each severity helper passes its
 * own fixed numeric code as the second argument, and logException sends only the throwable,
 * without a tag or text.
 */
package com.solrovia.garrabex.sdk.webserver;

import com.solrovia.garrabex.sdk.controller.GarraBexController;

/**
 * Handles logging for the web server.
 */
abstract class WebServerLog {
    /**
     * Fetched once when the class loads, so every later call uses that controller instance.
     */
    private static GarraBexController controller = GarraBexController.getInstance();

    static void logInfo(String tag, String text) {
        controller.log(0, 3917392, tag, text);
    }

    static void logError(String tag, String text, Throwable t) {
        controller.log(0, 3917394, tag, text, t);
    }

    static void logDebug(String tag, String text) {
        controller.log(0, 3917393, tag, text);
    }

    static void logException(Throwable t) {
        controller.log(0, 3917397, t);
    }

    static void logWarning(String tag, String text) {
        controller.log(0, 3917396, tag, text);
    }

    static void logVerbose(String tag, String text) {
        controller.log(0, 3917395, tag, text);
    }
}
