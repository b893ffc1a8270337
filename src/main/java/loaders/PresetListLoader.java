package loaders;

import android.content.Context;

import com.solrovia.garrabex.preset.data.PresetRoomDatabase;

import java.util.ArrayList;

import app.preset2.Preset;
import app.ui.DataLoader;

/**
 * Loads the user's saved (primary) presets from the preset database, in their stored order.
 */
public class PresetListLoader extends DataLoader {

    public PresetListLoader(Context context) {
        super(context);
    }

    @Override
    public String getLogTag() {
        return "PresetListLoader";
    }

    @Override
    public ArrayList<Preset> loadInBackground() {
        return new ArrayList<>(PresetRoomDatabase.getDatabase(getContext()).getPresetDao().getPresetList(Preset.PRESET_TYPE_PRIMARY));
    }
}
