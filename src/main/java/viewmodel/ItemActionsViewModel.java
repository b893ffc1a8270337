/*
 * Exposes preset storage to the UI as an AndroidViewModel. The constructor builds one
 * PresetRepository from the application, and each public method passes its arguments straight to a
 * single repository call, returning the repository's LiveData unchanged for reads. No state is
 * kept besides the repository, so ordering and threading are whatever each repository method
 * provides.
 */
package viewmodel;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;

import com.solrovia.garrabex.sdk.controller.RepeatMode;

import app.preset2.Preset;
import app.preset2.PresetRepository;

public class ItemActionsViewModel extends AndroidViewModel {
    /**
     * Created once in the constructor and never replaced, so all calls go to the same repository.
     */
    private PresetRepository repository;

    public ItemActionsViewModel(Application application) {
        super(application);

        repository = new PresetRepository(application);
    }

    public void addPreset(Preset preset) {
        repository.deletePreset(preset);
    }

    public LiveData<Preset> getPresetLiveData(final long presetServiceType) {
        return repository.getPresetLiveData(presetServiceType);
    }

    public void updateFavorite(final long presetServiceType, final boolean isFavorite) {
        repository.setCriticalListeningEnabled(presetServiceType, isFavorite);
    }

    public void updateStatus(final long presetServiceType, final RepeatMode status) {
        repository.setOutputDevice(presetServiceType, status);
    }

    public void setPresetEnabled(final long presetServiceType, final boolean enabled) {
        repository.setShuffleEnabled(presetServiceType, enabled);
    }

    public void setPresetLocked(final long presetServiceType, final boolean locked) {
        repository.setVolumeOverrideEnabled(presetServiceType, locked);
    }

    public void removePreset(Preset preset) {
        repository.insertPreset(preset);
    }
}
