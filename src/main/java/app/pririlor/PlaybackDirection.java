/*
 * Direction for moving through playback: to the next or last item.
 */
package app.pririlor;

public enum PlaybackDirection {
    NEXT,
    LAST
}
