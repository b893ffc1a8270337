package app.localmedia;

import com.solrovia.garrabex.sdk.controller.GarraBexController;

/**
 * Make the default controller available to every class in this package for error reporting
 * purposes.
 */
abstract class ErrorLogger {
    /**
     * Taken once when the class loads, so every report in this package goes through this one
     * controller.
     */
    private static GarraBexController sdkController = GarraBexController.getInstance();
    /**
     * Use this method to report errors.
     */
    static void report(Throwable e) {
        sdkController.log(0, 3917397, e);
    }
}
