/*
 * Two skip directions, NEXT and LAST, with no behavior attached.
 */
package app.tidal2;

public enum SkipDirection {
    NEXT,
    LAST;
}
