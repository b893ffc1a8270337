package alexa.endpoints;

import com.solrovia.garrabex.ApplicationSingleton;

/**
 * Whether the voice-assistant debug options (server stage and base URL choice) are shown. They
 * are on when the app setting "alexa_debug_settings_enabled" is set.
 */
public abstract class DebugSettings {

    public static boolean isEnabled() {
        return ApplicationSingleton.getInstance().getBooleanPreference("alexa_debug_settings_enabled", false);
    }
}
