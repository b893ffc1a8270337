package app.alexa.setup;

import com.solrovia.garrabex.sdk.controller.ZoneId;

/**
 * Told how the connected-speaker setup of a zone ended.
 */
public interface SetupCallback {

    /**
     * error is -1 when the setup ended without a service error.
     */
    void onSetupFailed(ZoneId zoneId, int error);

    void onSetupCompleted(ZoneId zoneId, boolean successful);

    void onConnectionLost(ZoneId zoneId);
}
