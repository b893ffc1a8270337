package app.update.state;

/**
 * NOT_UPDATING is declared first, so it has ordinal 0; inserting constants shifts later ordinals.
 */
public enum UpdateEnum {

    NOT_UPDATING,
    UPDATE_FAILED_TO_INITIALIZE,
    DEVICE_UNAVAILABLE,
    CONNECTING_DEVICE_FOR_UPDATE,
    PLEASE_WAIT,
    PLEASE_WAIT_FOR_FINAL,
    DOWNLOADING,
    INSTALLING,
    REBOOTING,
    COMPLETE,
    FAILURE,
    WAITING_ON_REBOOT,
    TIMEOUT,
    CREATING_RECOVERY,
    RECOVERY_CREATED,
    PREUPDATE_REBOOT,
    MCU_UPDATE,
    RETRYING_TO_SEND_MESSAGE
}
