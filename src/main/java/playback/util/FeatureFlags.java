package playback.util;

/**
 * <b>FeatureFlags</b>
 */
public abstract class FeatureFlags {

    /**
     * @return always false
     */
    public static boolean isEnabled() {
        // Returns a constant, so code gated on this check stays disabled.
        return false;
    }
}
