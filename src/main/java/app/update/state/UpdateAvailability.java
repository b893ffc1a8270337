/*
 * Names six update availability states, from no update through mandatory, recovery and
 * unsupported.
 */
package app.update.state;

public enum UpdateAvailability {
    NO_UPDATE,
    UPDATE,
    MANDATORY_UPDATE,
    RECOVERY_UPDATE,
    NO_LONGER_SUPPORTED,
    NO_LONGER_SUPPORTED_UPDATEABLE_PR5_UTILITY
}
