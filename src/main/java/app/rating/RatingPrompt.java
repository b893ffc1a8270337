package app.rating;

import android.app.Activity;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.R;

/**
 * Asks the user to rate the app once it has been opened often enough since installation and
 * since the last speaker software update. Each counter is a preference that MainActivity raises
 * on every fresh start.
 */
public final class RatingPrompt {

    public static final String OPENED_SINCE_INSTALLATION_KEY = "com.solrovia.garrabex.app_opened_since_installation_key";
    public static final String OPENED_SINCE_UPDATE_KEY = "com.solrovia.garrabex.app_opened_since_caprica_update_key";
    private static final String ANSWERED_KEY = "com.solrovia.garrabex.rating_prompt_answered_key";

    private static final int OPENINGS_SINCE_INSTALLATION = 10;
    private static final int OPENINGS_SINCE_UPDATE = 5;

    private RatingPrompt() {
    }

    public static void incrementCounter(String key) {
        ApplicationSingleton preferences = ApplicationSingleton.getInstance();
        preferences.putIntPref(key, preferences.getAppPreferenceInt(key, 0) + 1);
    }

    /** Puts the counter back to 0 (a speaker finished its firmware update). */
    public static void resetCounter(String key) {
        ApplicationSingleton.getInstance().putIntPref(key, 0);
    }

    /**
     * True while the prompt was never answered and both counters have reached their thresholds.
     */
    public static boolean shouldShow() {
        ApplicationSingleton preferences = ApplicationSingleton.getInstance();
        return !preferences.getBooleanPref(ANSWERED_KEY, false)
                && preferences.getAppPreferenceInt(OPENED_SINCE_INSTALLATION_KEY, 0) >= OPENINGS_SINCE_INSTALLATION
                && preferences.getAppPreferenceInt(OPENED_SINCE_UPDATE_KEY, 0) >= OPENINGS_SINCE_UPDATE;
    }

    public static void maybeShowRatingPrompt(Activity activity) {
        if (shouldShow()) {
            show(activity);
        }
    }

    /**
     * Rate opens the app's store page; Later starts the since-update count again, so the prompt
     * comes back after more openings; No thanks ends it for good.
     */
    public static void show(final Activity activity) {
        final ApplicationSingleton preferences = ApplicationSingleton.getInstance();
        new AlertDialog.Builder(activity)
                .setTitle(R.string.start_rating_title)
                .setMessage(R.string.start_rating_message)
                .setPositiveButton(R.string.start_rating_rate, (dialog, which) -> {
                    preferences.putBooleanPref(ANSWERED_KEY, true);
                    ApplicationSingleton.openUri(activity, Uri.parse("market://details?id=" + activity.getPackageName()));
                })
                .setNeutralButton(R.string.start_rating_later, (dialog, which) -> preferences.putIntPref(OPENED_SINCE_UPDATE_KEY, 0))
                .setNegativeButton(R.string.start_rating_never, (dialog, which) -> preferences.putBooleanPref(ANSWERED_KEY, true))
                .show();
    }
}
