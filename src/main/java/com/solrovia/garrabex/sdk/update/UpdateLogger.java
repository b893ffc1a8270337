package com.solrovia.garrabex.sdk.update;

import com.solrovia.garrabex.sdk.controller.ControllerListener;

/**
 * Listener that relays controller events to GarraBexUpdateSingleton.
 */
public class UpdateLogger implements ControllerListener {

    /**
     * Resolved once, when the singleton is built.
     */
    private GarraBexUpdateSingleton updateController = GarraBexUpdateSingleton.getInstance();

    /**
     * Get a singleton of UpdateLogger.
     * @return a UpdateLogger object, singleton.
     */
    static UpdateLogger getInstance() {
        // Holder defers creation until the first call, and JVM class initialization makes it
        // happen once across threads.
        return Holder.instance;
    }

    /**
     * Passes a discovered device to GarraBexUpdateSingleton.
     * @param data a device that has been discovered.
     */
    @Override
    public void onDeviceDiscovered(String data) {
        // Callbacks forward on the calling thread with no filtering or checks.
        updateController.addResponse(data);
    }

    /**
     * Passes a paired device to GarraBexUpdateSingleton.
     * @param lowestRankedName the lowest ranked name of the device that has been paired.
     * @param pairedHostId the id of the host the device has been paired with.
     */
    @Override
    public void onDevicePaired(String lowestRankedName, String pairedHostId) {
        updateController.putUpdateStatus(lowestRankedName, pairedHostId);
    }

    /**
     * Request GarraBexUpdateSingleton to do an update check.
     */
    @Override
    public void onSearchStarted() {
        // Every new search triggers an update check.
        updateController.setUpdateRequestedLocked();
    }

    /**
     * Passes a recovery response to GarraBexUpdateSingleton.
     * @param guid the guid of the device that state has been changed.
     * @param ip the ip address of the device that state has been changed.
     */
    @Override
    public void onStateChanged(String guid, String ip) {
        updateController.putRecoveryResponse(guid, ip);
    }

    private UpdateLogger() {
    }

    private static abstract class Holder {
        private static final UpdateLogger instance = new UpdateLogger();
    }
}
