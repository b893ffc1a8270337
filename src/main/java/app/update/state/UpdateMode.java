package app.update.state;

/**
 * NOT_UPDATING here is a separate constant from UpdateEnum.NOT_UPDATING.
 */
public enum UpdateMode {
    NOT_UPDATING,
    NORMAL_UPDATE,
    RECOVERY_UPDATE
}
