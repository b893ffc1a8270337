/*
 * Routes each setup log call to the shared GarraBexController log method, with one helper per
 * severity and a fixed numeric code for each. Also holds the tags and SSID marker strings the
 * setup classes share.
 */
package garrabex.setup;

import com.solrovia.garrabex.sdk.controller.GarraBexController;

/**
 * Logging helpers and log strings for the Wi-Fi setup classes.
 */
@SuppressWarnings({"WeakerAccess", "unused"})
abstract class SetupLog
{
    // All setup logging goes through this shared GarraBexController instance, taken when the class
    // is first loaded.
    private static GarraBexController logger = GarraBexController.getInstance();

    // Tag used for log lines from WifiScanReceiver and WifiScanningThread.
    static final String GARRABEX_SETUP_ERROR_TAG = "GarraBexSetup";

    static final String WifiScanningThread_Log_TAG = "WifiScanningThread";
    static final String WifiScanReceiver_Log_TAG = "WifiScanReceiver";

    // JsoupUtility drops any SSID containing either device string or PLAY_FI_DEVICE_SETUP_MODE,
    // and any SSID equal to CONNECTED_SSID ignoring case.
    public static final String GARRABEX2_DEVICE_LOG_STRING = "PlayFi2Device";
    public static final String GARRABEX_DEVICE_LOG_STRING = "GarraBexDevice";
    public static final String CONNECTED_SSID = "IE: IEEE 802.11i/WPA2 Version 1";
    public static final String PLAY_FI_DEVICE_SETUP_MODE = "Play-Fi-Device-Setup-Mode";

    public static final String JsoupUtility_Log_TAG = "JsoupUtility";

    static void logInfo (String logTag, String logMessage) {
        logger.log(0, 3917392, logTag, logMessage);
    }

    // Uses the same code as logErrorWithException, which also passes the Throwable along.
    static void logError (String logTag, String logMessage) {
        logger.log(0, 3917394, logTag, logMessage);
    }

    static void logErrorWithException (String logTag, String logMessage, Throwable exception) {
        logger.log(0, 3917394, logTag, logMessage, exception);
    }

    static void logWarning (String logTag, String logMessage) {
        logger.log(0, 3917393, logTag, logMessage);
    }

    static void logVerbose (String logTag, String logMessage) {
        logger.log(0, 3917396, logTag, logMessage);
    }

    static void logDebug (String logTag, String logMessage) {
        logger.log(0, 3917395, logTag, logMessage);
    }


}
