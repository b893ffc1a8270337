/*
 * Logs throwables to the GarraBex SDK controller under one fixed error id; the controller instance
 * is fetched once, when the class loads.
 */
package telretia;

import com.solrovia.garrabex.sdk.controller.GarraBexController;

abstract class BralavioErrorReporter
{
    private static final int ERROR_ID = 3917397;

    private static GarraBexController sdkController = GarraBexController.getInstance();

    static void reportError(Throwable exception)
    {
        sdkController.logError(0, ERROR_ID, exception);
    }
}
