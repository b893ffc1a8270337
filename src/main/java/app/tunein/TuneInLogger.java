package app.tunein;

import com.solrovia.garrabex.sdk.controller.GarraBexController;

/**
 * Class used to log TuneIn messages through the {@link GarraBexController}
 */

public final class TuneInLogger {

    /**
     * Fetched once when the class loads, so every call here goes through that same controller.
     */
    private static final GarraBexController controller = GarraBexController.getInstance();

    /**
     * The only instance, since the constructor is private.
     */
    public static final TuneInLogger instance = new TuneInLogger();

    private TuneInLogger() {}

    /**
     * Log an information message
     *
     * @param className the enclosing class the message originated from
     * @param message   the message being logged
     */
    public static void logInfo(String className, String message) {
        controller.log(0, 3917392, className, message);
    }

    /**
     * Log an error message
     *
     * @param className the enclosing class the message originated from
     * @param message   the message being logged
     */
    public static void logError(String className, String message) {
        controller.log(0, 3917394, className, message);
    }

    /**
     * Log a warning message
     *
     * @param className the enclosing class the message originated from
     * @param message   the message being logged
     */
    public static void logWarning(String className, String message) {
        controller.log(0, 3917393, className, message);
    }

    /**
     * Log a message without a class name
     *
     * @param message the message being logged
     */
    public final void logMessage(String message) {
        // Uses the controller overload without a class name; logException below passes the
        // throwable itself.
        controller.log(0, 3917398, message);
    }

    /**
     * Log a throwable
     *
     * @param throwable the throwable being logged
     */
    public final void logException(Throwable throwable) {
        controller.log(0, 3917397, throwable);
    }
}
