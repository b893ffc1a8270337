package telretia;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the podcast resume positions (seconds, keyed by episode id) in shared preferences.
 */
class PlayerFactory {
    private static final String PREFS_NAME = "bralavio_resume_positions";

    private final SharedPreferences preferences;
    private final HashMap<String, Integer> positions = new HashMap<String, Integer>();

    PlayerFactory(Context context) {
        preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    void load() {
        positions.clear();
        for (Map.Entry<String, ?> entry : preferences.getAll().entrySet()) {
            if (entry.getValue() instanceof Integer) {
                positions.put(entry.getKey(), (Integer) entry.getValue());
            }
        }
    }

    boolean savePosition(String episodeId, int seconds) {
        if (episodeId == null) {
            return false;
        }
        positions.put(episodeId, seconds);
        return preferences.edit().putInt(episodeId, seconds).commit();
    }

    HashMap getPositions() {
        return positions;
    }
}
