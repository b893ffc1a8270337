package app.preset2;

import androidx.lifecycle.LiveData;

import com.solrovia.garrabex.sdk.controller.RepeatMode;

import java.util.List;

/**
 * DAO interface used to access the stored presets.
 */
public interface PresetDao {

    /**
     * Presets are addressed by timeCreated plus a type from Preset's PRESET_TYPE constants. The
     * single-field setters below use timeCreated alone.
     */
    List getAllPresets();

    List<Preset> getPresetList(int presetType);

    LiveData getPresetsLiveData(int presetType);

    LiveData getPresetLiveData(long timeCreated, int presetType);

    Preset getPreset(long timeCreated, int presetType);

    List getPresetsOfType(int presetType);

    void updatePreset(Preset preset);

    void updateSortPosition(long timeCreated, int sortPosition);

    void deletePreset(Preset preset);

    int getPresetCount(int presetType);

    void insertPreset(Preset preset);

    /**
     * Delete the oldest presets given the type defined.
     */
    void deleteOldestPresets(int presetType);

    /**
     * Replace the stored presets with the list passed in.
     *
     * @param presets presets to replace in the database
     */
    void replaceAllPresets(List<Preset> presets);

    /**
     * Stores the given RepeatMode for the preset with this timeCreated; PresetRepository passes
     * the value through unchanged.
     */
    void setOutputDevice(long timeCreated, RepeatMode repeatModeEnum);

    void setCriticalListeningEnabled(long timeCreated, boolean enabled);

    void setShuffleEnabled(long timeCreated, boolean enabled);

    void setVolumeOverrideEnabled(long timeCreated, boolean enabled);
}
