/*
 * Names three update status values: none, available, or not supported.
 */
package app.update.state;

public enum UpdateStatus {
    NO_UPDATE,
    UPDATE,
    UPDATE_NOT_SUPPORTED
}
