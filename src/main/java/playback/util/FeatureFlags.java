package playback.util;

import com.solrovia.garrabex.ApplicationSingleton;

/**
 * <b>FeatureFlags</b>
 */
public abstract class FeatureFlags {

    /**
     * @return whether the debug features are on (the app setting "feature_flags_enabled", off by default)
     */
    public static boolean isEnabled() {
        return ApplicationSingleton.getInstance().getBooleanPreference("feature_flags_enabled", false);
    }

    /**
     * @return whether the base URL of the voice-assistant server can be chosen (one of the debug features)
     */
    public static boolean isBaseUrlSelectionEnabled() {
        return isEnabled();
    }
}
