package app.setup3;

/**
 * Option labels and disbanding errors used by the setup flow.
 */

public interface SetupOptions {

    enum DisbandingError {
        SETUP_DISBANDING_FAILURE,
        DISBANDING_PROCESS_TIMEOUT,
        MISSING_SPEAKER_AFTER_SUCCESSFULLY_DISBANDING
    }

    /**
     * "Two" is index 1 in NONE_ONE_TWO but index 2 in NONE_TWO_ONE.
     */
    static final String[] OPTIONS_ONE_TWO = { "One", "Two" };
    static final String[] OPTIONS_NONE_ONE_TWO      = {     "None",  "One", "Two"    };
    static final String[] OPTIONS_NONE_TWO_ONE      = {     "None",  "Two", "One"    };
}
