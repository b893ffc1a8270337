package com.solrovia.garrabex.sdk.tidal;

/**
 * The app's handle on the Tidal session kept by TidalSingleton.
 */
public class TidalSession {
    private static final TidalSession INSTANCE = new TidalSession();

    public static TidalSession getInstance() {
        return INSTANCE;
    }

    private TidalSession() {
    }

    /**
     * Clears the play queue and pending callbacks; the sign-in stays.
     */
    public void reset() {
        TidalSingleton.getInstance().reset();
    }
}
