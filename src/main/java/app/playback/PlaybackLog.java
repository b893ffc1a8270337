/*
 * Static helpers that hand a tag and message to the shared controller's log method, differing only
 * in the numeric code each sends.
 */
package app.playback;

import com.solrovia.garrabex.sdk.controller.GarraBexController;

/**
 * Forwards log messages to the controller.
 */
abstract class PlaybackLog {
    /**
     * Fetched once at class load, so every helper logs through one controller.
     */
    private static GarraBexController controller = GarraBexController.getInstance();

    static void logDebug(String tag, String message) {
        controller.log(0, 3917392, tag, message);
    }
    static void logInfo(String tag, String message) {
        controller.log(0, 3917394, tag, message);
    }
    static void logWarning(String tag, String message) {
        controller.log(0, 3917396, tag, message);
    }
}
