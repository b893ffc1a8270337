/*
 * Enum with one constant, PLAYABLE, as its only value.
 */
package telretia;

public enum PlayableType {
    PLAYABLE
}
