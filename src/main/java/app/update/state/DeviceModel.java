package app.update.state;

/**
 * valueOf() matches these exact names, so renaming changes accepted strings.
 */
public enum DeviceModel {
    CAPRICA2,
    CAPRICA5,
    CAPRICA6
}
