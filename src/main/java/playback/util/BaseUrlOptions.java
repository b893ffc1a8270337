package playback.util;

/**
 * <b>playback.util.BaseUrlOptions</b>
 *
 * <p>
 * Labels of the base URL choices, in the order of their positions: first endpoint, second endpoint, custom URL.
 * </p>
 */
public abstract class BaseUrlOptions {

    public static final CharSequence[] labels = { "First endpoint", "Second endpoint", "Custom" };
}
