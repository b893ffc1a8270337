/*
 * Holds preset-screen state across configuration changes and runs the service sign-in that
 * precedes preset playback. signIn creates a SignInTask, keeps it in a static field and executes
 * it. The task calls the authenticator in doInBackground, then broadcasts either the
 * start-playback action or the sign-in-required action with the result attached, and clears that
 * field. onCleared cancels any task still referenced. Two preset LiveData streams are taken from
 * the repository once in the constructor, and the zone, selection, source, manager, list and busy
 * values are plain fields that no method here reads itself.
 */
package viewmodel;

import android.app.Application;
import android.content.Intent;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;

import com.solrovia.garrabex.InfoListener;
import com.solrovia.garrabex.sdk.controller.DeviceGroup;
import com.solrovia.garrabex.sdk.controller.GarraBexController;
import com.solrovia.garrabex.sdk.controller.ZoneId;
import com.solrovia.garrabex.widget.PriorityAsyncTask;

import app.music.auth.ServiceAuthenticator;
import app.preset2.Preset;
import app.preset2.PresetRepository;
import app.ui.MediumPriorityAsyncTask;

import java.util.ArrayList;
import java.util.List;

public class PresetViewModel extends AndroidViewModel {

    /**
     * Static, so it holds no reference to the view model, and it reaches the shared runningTask
     * field only through setRunningTask.
     */
    private static class SignInTask extends MediumPriorityAsyncTask<Void, Void, ServiceAuthenticator.SignInResult> {
        private final ServiceAuthenticator manager;
        private final androidx.localbroadcastmanager.content.LocalBroadcastManager broadcaster;
        private final Preset presetItem;
        private final DeviceGroup source;

        SignInTask(androidx.localbroadcastmanager.content.LocalBroadcastManager broadcaster, ServiceAuthenticator manager, DeviceGroup source, Preset presetItem) {
            this.broadcaster = broadcaster;
            this.manager = manager;
            this.source = source;
            this.presetItem = presetItem;
        }

        @Override
        protected void onPostExecute(ServiceAuthenticator.SignInResult signInResult) {
            deliverResult(signInResult);
        }

        /**
         * Signs in to the given device group with the preset's username, and runs on the
         * background thread via doInBackground.
         */
        protected ServiceAuthenticator.SignInResult performSignIn(Void... params) {
            return manager.signIn(source, presetItem.getUsername());
        }

        /**
         * Starts from the start-playback action. SIGN_IN_FAILED or USER_DIFFERENT replaces it with
         * the sign-in-required action and adds the result as an extra, while any other result
         * broadcasts start-playback with no extra.
         */
        protected void deliverResult(ServiceAuthenticator.SignInResult signInResult) {
            super.onPostExecute(signInResult);

            // If we were signed in, start playback.
            Intent presetPlayIntent = new Intent();
            presetPlayIntent.setAction("com.solrovia.garrabex.preset.preset_start_playback_intent_action");
            if (signInResult == ServiceAuthenticator.SignInResult.SIGN_IN_FAILED || signInResult == ServiceAuthenticator.SignInResult.USER_DIFFERENT) {
                presetPlayIntent.putExtra("com.solrovia.garrabex.preset.sign_in_required_result_intent_extra", signInResult);
                presetPlayIntent.setAction("com.solrovia.garrabex.preset.sign_in_required_result_intent_action");
            }

            broadcaster.sendBroadcast(presetPlayIntent);

            // Clears the shared reference once the result has been broadcast, so onCleared has
            // nothing left to cancel.
            setRunningTask(null);
        }

        @Override
        protected ServiceAuthenticator.SignInResult doInBackground(Void... params) {
            return performSignIn(params);
        }
    }

    /**
     * Static, so it is shared by every PresetViewModel instance. signIn overwrites it, so
     * onCleared reaches only the most recently started task.
     */
    private static SignInTask runningTask;
    private final PresetRepository repository;
    private ZoneId zone;
    private ServiceAuthenticator presetManager;
    private ArrayList presetList;
    private Preset selectedPreset;

    private DeviceGroup presetSource;
    private boolean busy;
    private final LiveData<List<Preset>> loadedPresets;
    private final LiveData<List<Preset>> failures;

    public PresetViewModel(Application application) {
        super(application);
        repository = new PresetRepository(application);
        // Fetched once here, and the getters hand back these same instances on every call.
        loadedPresets = repository.getPrimaryPresets();
        failures = repository.getSecondaryPresets();
    }

    static void setRunningTask(SignInTask task) {
        runningTask = task;
    }

    public void setBusy(boolean busy) {
        this.busy = busy;
    }

    public void setZone(ZoneId zone) {
        this.zone = zone;
    }

    public void signIn(androidx.localbroadcastmanager.content.LocalBroadcastManager broadcaster, ServiceAuthenticator manager, DeviceGroup source, Preset presetItem) {
        runningTask = new SignInTask(broadcaster, manager, source, presetItem);
        // A new task is created on every call, and nothing here prevents two sign-ins from running
        // at once.
        runningTask.execute();
    }

    public void refreshPresets(List<Preset> presets) {
        repository.replaceAllPresets(presets);
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        // cancel a sign-in task that is still running
        PriorityAsyncTask task = runningTask;
        if (task != null) {
            // Cancels the task with the interrupt flag set to true and drops the static reference,
            // so a task that has been cancelled is not referenced again.
            task.cancel2(true);
            runningTask = null;
        }
    }

    public void addPreset(Preset preset) {
        repository.deletePreset(preset);
    }

    public LiveData<List<Preset>> getLoadedPresets() {
        return loadedPresets;
    }

    public LiveData<List<Preset>> getFailures() {
        return failures;
    }

    public ArrayList getPresetList() {
        return presetList;
    }

    public Preset getSelectedPreset() {
        return selectedPreset;
    }

    public ServiceAuthenticator getPresetManager() {
        return presetManager;
    }

    public DeviceGroup getPresetSource() {
        return presetSource;
    }

    public ZoneId getZone() {
        return zone;
    }

    public void removePreset(Preset preset) {
        repository.savePreset(preset);
        // Notifies the controller using the name InfoListener derives from the preset.
        GarraBexController.getInstance().notifyPresetRemoved(InfoListener.getPresetName(preset));
    }

    public boolean isBusy() {
        return busy;
    }

    /**
     * Stored as given, and getPresetList returns the same list object.
     */
    public void setPresetList(ArrayList presetList) {
        this.presetList = presetList;
    }

    public void setSelectedPreset(Preset preset) {
        selectedPreset = preset;
    }

    public void setPresetManager(ServiceAuthenticator manager) {
        presetManager = manager;
    }

    public void setPresetSource(DeviceGroup device) {
        presetSource = device;
    }
}
