/*
 * Lists the three thumb rating values: down, up and neutral.
 */
package app.pandora;

public enum ThumbRating {
    THUMBS_DOWN,
    THUMBS_UP,
    NEUTRAL

}
