package garrabex.setup;

/**
 * The various states of this setup operation
 */
public enum SetupState {
    /**
     * Per-device progress, stored on WifiNetwork through setSetupState.
     */
    NOT_SETUP,
    WAITING_TO_CONNECT,
    CONNECTING_TO_DEVICE,
    CONNECTED_TO_DEVICE,
    SENDING_WIFI_DATA,
    COMPLETED,
    FAILURE
}
