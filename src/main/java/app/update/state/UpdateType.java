/*
 * Names whether an update is running and, if so, whether normal or recovery.
 */
package app.update.state;

public enum UpdateType {
    NOT_UPDATING,
    NORMAL_UPDATE,
    RECOVERY_UPDATE
}
