/*
 * Wraps PresetDao from the Room preset database. The constructor fetches the primary and secondary
 * LiveData lists once and caches them for the getters. The other reads call the DAO directly on
 * the caller's thread. Each write builds a new MediumPriorityAsyncTask subclass that holds the DAO
 * and its arguments and does its work in doInBackground. Saving branches on preset type. Primary
 * presets are inserted and moved to sort position 0. Secondary presets are checked for duplicates,
 * inserted, trimmed once more than 10 are stored, and then reported to GarraBexController.
 */
package app.preset2;

import android.app.Application;

import androidx.lifecycle.LiveData;

import app.ui.MediumPriorityAsyncTask;

import com.solrovia.garrabex.InfoListener;
import com.solrovia.garrabex.preset.PresetFactory;
import com.solrovia.garrabex.preset.PresetProvider;
import com.solrovia.garrabex.preset.data.PresetRoomDatabase;
import com.solrovia.garrabex.sdk.controller.GarraBexController;
import com.solrovia.garrabex.sdk.controller.RepeatMode;
import com.solrovia.garrabex.sdk.player.MediaSource;

import java.util.List;

/**
 * Repository that handles database interaction for presets.
 */
public class PresetRepository {
    /**
     * This one DAO instance is passed into every task built below.
     */
    private final PresetDao presetDao;
    /**
     * Created once in the constructor, so every caller of getPrimaryPresets observes the same
     * LiveData instance.
     */
    private final LiveData primaryPresets;
    private final LiveData secondaryPresets;

    public PresetRepository(Application app) {
        PresetRoomDatabase db = PresetRoomDatabase.getDatabase(app);
        presetDao = db.getPresetDao();
        primaryPresets = presetDao.getPresetsLiveData(Preset.PRESET_TYPE_PRIMARY);
        secondaryPresets = presetDao.getPresetsLiveData(Preset.PRESET_TYPE_SECONDARY);
    }

    public LiveData getPrimaryPresets() {
        return primaryPresets;
    }

    /**
     * Unlike the writes, this read is not wrapped in a task and runs on whatever thread calls it.
     */
    public List getAllPresets() {
        return presetDao.getAllPresets();
    }

    public LiveData getSecondaryPresets() {
        return secondaryPresets;
    }

    /**
     * The type is fixed to PRESET_TYPE_PRIMARY, so a secondary preset with the same timeCreated is
     * not returned here.
     */
    public LiveData getPresetLiveData(long timeCreated) {
        return presetDao.getPresetLiveData(timeCreated, Preset.PRESET_TYPE_PRIMARY);
    }

    /**
     * Each write below goes through a MediumPriorityAsyncTask task via execute(), and none of these
     * methods returns a result to the caller.
     */
    public void savePreset(Preset preset) {
        new PresetRepository.PresetSaveTask(presetDao).execute(preset);
    }

    public void setShuffleEnabled(long timeCreated, boolean enabled) {
        // A fresh task is built for every call, and nothing tells the caller when the write has
        // finished.
        new PresetRepository.SetShuffleEnabledTask(presetDao, timeCreated, enabled).execute();
    }

    public void setOutputDevice(long timeCreated, RepeatMode repeatModeEnum) {
        // timeCreated and repeatModeEnum are passed unchanged to the DAO method of the same name.
        new PresetRepository.SetOutputDeviceTask(presetDao, timeCreated, repeatModeEnum).execute();
    }

    public void setCriticalListeningEnabled(long timeCreated, boolean enabled) {
        new PresetRepository.SetCriticalListeningTask(presetDao, timeCreated, enabled).execute();
    }

    public void setVolumeOverrideEnabled(long timeCreated, boolean enabled) {
        new PresetRepository.SetVolumeOverrideTask(presetDao, timeCreated, enabled).execute();
    }

    public void deletePreset(Preset preset) {
        new PresetRepository.PresetDeleteTask(presetDao).execute(preset);
    }

    public void insertPreset(Preset preset) {
        new PresetRepository.PresetInsertTask(presetDao).execute(preset);
    }

    /**
     * The task keeps this list by reference and reads it later on the background side, so callers
     * should not change it after passing it in.
     */
    public void replaceAllPresets(List presets) {
        new PresetRepository.PresetReplaceAllTask(presetDao, presets).execute();
    }

    /**
     * Holds the type-dependent save logic. It inserts, orders, de-duplicates and trims presets as
     * savePreset requires.
     */
    private static class PresetSaveTask extends MediumPriorityAsyncTask<Preset, Void, Void> {

        private final PresetDao mDao;

        PresetSaveTask(PresetDao dao) {
            mDao = dao;
        }

        @Override
        protected Void doInBackground(Preset... params) {
            // Only the first argument is used. Any further presets are ignored, and an empty
            // params array throws ArrayIndexOutOfBoundsException.
            Preset preset = params[0];

            // Primary presets are stored and moved to the top of the sort order.
            if (preset.getPresetType() == Preset.PRESET_TYPE_PRIMARY) {
                // The insert runs before the sort update, which is keyed by the same timeCreated.
                mDao.insertPreset(preset);
                // The other primary presets (the second argument is the type) move one place down,
                // so the saved preset, at sort position 0, comes first.
                mDao.updateSortPosition(preset.getTimeCreated(), 0);
            } else if (preset.getPresetType() == Preset.PRESET_TYPE_SECONDARY) {
                // This list is read before the insert, so the new preset is compared only against
                // secondaries that were already stored.
                List<Preset> recentPresets = mDao.getPresetList(Preset.PRESET_TYPE_SECONDARY);
                // The source is resolved from its display name once. The provider chosen for it
                // decides sameness for every comparison in the loop.
                MediaSource contentSource = MediaSource.fromDisplayName(preset.getAudioContentSourceDescription());

                PresetProvider provider = PresetFactory.getPresetProvider(contentSource);

                //Check if recent preset is duplicate
                for (Preset recentPreset: recentPresets) {
                    // A stored preset counts as a duplicate only if both display names resolve to
                    // the same MediaSource and the provider's isSamePreset agrees. Example: if a
                    // matching preset is already stored, the method returns at the first match.
                    // Nothing is inserted, trimmed or announced.
                    if (contentSource == MediaSource.fromDisplayName(recentPreset.getAudioContentSourceDescription()) &&
                            provider.isSamePreset(preset,recentPreset)) {
                        return null;
                    }
                }

                mDao.insertPreset(preset);

                // The count is taken after the insert. With 10 stored, the 11th new preset gives
                // 11 > 10 and triggers deleteOldestPresets(); how many rows that removes is up to
                // the DAO.
                if (mDao.getPresetCount(Preset.PRESET_TYPE_SECONDARY) > 10) {
                    mDao.deleteOldestPresets(Preset.PRESET_TYPE_SECONDARY);
                }

                // The controller is told about the new recent preset only on this non-duplicate
                // secondary path, after the insert and the trim.
                String recentTitle = InfoListener.getPresetName(preset);
                GarraBexController.getInstance().onRecentPresetAdded(recentTitle);
                return null;
            }

            // Types other than 0 and 1 reach this point without storing anything or notifying
            // anyone.
            return null;
        }
    }

    /**
     * Captures timeCreated and the flag at construction. The other single-value tasks below follow
     * the same pattern.
     */
    private static class SetShuffleEnabledTask extends MediumPriorityAsyncTask<Void, Void, Void> {

        private final PresetDao mDao;
        private boolean mEnabled;
        private final long mTimeCreated;

        SetShuffleEnabledTask(PresetDao dao, long timeCreated, boolean enabled) {
            mDao = dao;
            mTimeCreated = timeCreated;
            mEnabled = enabled;
        }

        @Override
        protected Void doInBackground(Void... params) {
            mDao.setShuffleEnabled(mTimeCreated, mEnabled);
            return null;
        }
    }

    /**
     * The stored RepeatMode is forwarded to DAO setOutputDevice for the preset identified by
     * timeCreated.
     */
    private static class SetOutputDeviceTask extends MediumPriorityAsyncTask<Void, Void, Void> {

        private final PresetDao mDao;
        private final RepeatMode mRepeatModeEnum;
        private final long mTimeCreated;

        SetOutputDeviceTask(PresetDao dao, long timeCreated, RepeatMode repeatModeEnum) {
            mDao = dao;
            mTimeCreated = timeCreated;
            mRepeatModeEnum = repeatModeEnum;
        }

        @Override
        protected Void doInBackground(Void... params) {
            mDao.setOutputDevice(mTimeCreated, mRepeatModeEnum);
            return null;
        }
    }

    /**
     * Carries one critical-listening flag for the preset identified by timeCreated.
     */
    private static class SetCriticalListeningTask extends MediumPriorityAsyncTask<Void, Void, Void> {

        private final PresetDao mDao;
        private final boolean mEnabled;
        private final long mTimeCreated;

        SetCriticalListeningTask(PresetDao dao, long timeCreated, boolean enabled) {
            mDao = dao;
            mTimeCreated = timeCreated;
            mEnabled = enabled;
        }

        @Override
        protected Void doInBackground(Void... params) {
            mDao.setCriticalListeningEnabled(mTimeCreated, mEnabled);
            return null;
        }
    }

    /**
     * Carries one volume-override flag for the preset identified by timeCreated.
     */
    private static class SetVolumeOverrideTask extends MediumPriorityAsyncTask<Void, Void, Void> {

        private final PresetDao mDao;
        private boolean mEnabled;
        private final long mTimeCreated;

        SetVolumeOverrideTask(PresetDao dao, long timeCreated, boolean enabled) {
            mDao = dao;
            mTimeCreated = timeCreated;
            mEnabled = enabled;
        }

        @Override
        protected Void doInBackground(Void... params) {
            mDao.setVolumeOverrideEnabled(mTimeCreated, mEnabled);
            return null;
        }
    }

    private static class PresetDeleteTask extends MediumPriorityAsyncTask<Preset, Void, Void> {

        private final PresetDao mDao;

        PresetDeleteTask(PresetDao dao) {
            mDao = dao;
        }

        @Override
        protected Void doInBackground(Preset... params) {
            // As in the save task, only params[0] is deleted.
            mDao.deletePreset(params[0]);
            return null;
        }
    }

    private static class PresetInsertTask extends MediumPriorityAsyncTask<Preset, Void, Void> {

        private final PresetDao mDao;

        PresetInsertTask(PresetDao dao) {
            mDao = dao;
        }

        @Override
        protected Void doInBackground(Preset... params) {
            // Unlike PresetSaveTask, this plain insert skips the duplicate check, the sort update
            // and the trim to 10.
            mDao.insertPreset(params[0]);
            return null;
        }
    }

    private static class PresetReplaceAllTask extends MediumPriorityAsyncTask<Void, Void, Void> {

        private final PresetDao mDao;
        private final List mPresets;

        PresetReplaceAllTask(PresetDao dao, List presets) {
            this.mDao = dao;
            this.mPresets = presets;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // The whole replacement is left to one DAO call. This task adds no filtering or
            // ordering.
            mDao.replaceAllPresets(mPresets);

            return null;
        }

    }
}
