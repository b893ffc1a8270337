package app.zone.control;

/**
 * Marks a screen that shows the state of the current zone (its speakers, volume and now playing).
 */
public interface ZoneStateListener {
}
