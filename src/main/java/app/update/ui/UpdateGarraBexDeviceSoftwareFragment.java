/*
 * Runs a device software update screen: startUpdateFlow reads the device list from UpdateManager,
 * records per-device step totals, and starts a PollingThread whose messages reach the fragment
 * through UpdateHandler. Each tick, pollUpdateProgress refreshes the list and sends analytics;
 * once every counted device is in an end state it sets one pending flag or updateFinished.
 * processUpdateState then turns that flag into an exit, timeout or failure dialog, one automatic
 * retry, or the post-update navigation. Rear speakers are deleted before an update and a speaker
 * group is recreated after a successful one, each through a foreground service and a local
 * broadcast that resumes the flow.
 */
package app.update.ui;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.solrovia.garrabex.ActivityTransitions;
import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.DialogHelper;
import com.solrovia.garrabex.LayoutIds;
import com.solrovia.garrabex.MainActivity;
import com.solrovia.garrabex.PollingThread;
import com.solrovia.garrabex.ResourceIds;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.StyleIds;
import com.solrovia.garrabex.ViewIds;
import com.solrovia.garrabex.chromecast.ChromecastActivity;
import com.solrovia.garrabex.sdk.controller.AnalyticsEvent;
import com.solrovia.garrabex.sdk.controller.DeviceGroup;
import com.solrovia.garrabex.sdk.controller.GarraBexController;
import com.solrovia.garrabex.sdk.controller.ReportField;
import com.solrovia.garrabex.setup.SetupSuccessActivity;
import com.solrovia.garrabex.renvoro.delete.RearDeleteNotificationService;
import com.solrovia.garrabex.renvoro.setup.RearSetupNotificationService;
import com.solrovia.garrabex.sdk.update.UpdateManager;
import com.solrovia.garrabex.sdk.update.UpdateStatus;

import app.update.state.UpdateAvailability;
import app.update.state.UpdateEnum;
import app.rating.RatingPrompt;
import app.renvoro.SpeakerHelper;
import app.renvoro.SpeakerListManager;
import app.ui.BaseStaticListFragment;
import app.ui.ListItemConfig;
import app.ui.ListItemType;
import alexa2.AlexaSetupUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Retained fragment whose fields carry the update state across detach and attach; the list rows
 * are rebuilt from updatingDevices by getDummyItems each time refreshUpdateList runs.
 */
public class UpdateGarraBexDeviceSoftwareFragment extends BaseStaticListFragment {
    /**
     * Bridges PollingThread ticks back to the fragment; the weak reference lets a collected
     * fragment be dropped, and then queued messages do nothing.
     */
    private static class UpdateHandler extends Handler {
        private final WeakReference<UpdateGarraBexDeviceSoftwareFragment> activityRef;

        private UpdateHandler(UpdateGarraBexDeviceSoftwareFragment fragment) {
            this.activityRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message message) {
            // Message content is ignored; every message delivered while the fragment is still
            // reachable triggers exactly one pollUpdateProgress.
            UpdateGarraBexDeviceSoftwareFragment fragment = this.activityRef.get();
            if (fragment != null) {
                fragment.pollUpdateProgress();
            }
        }
    }

    private AlertDialog createSurroundDialog;
    private AlertDialog deleteSurroundDialog;
    /**
     * Visibility flags written by saveDialogs in onDetach and consumed by restoreDialogs in
     * onAttach; null when nothing is waiting to be restored.
     */
    private Bundle savedDialogState;
    private GarraBexController deviceController;
    /**
     * Set in onAttach and cleared in onDetach; the dialog builders return without showing anything
     * while it is null.
     */
    private Context hostContext;
    private AlertDialog exitDialog;
    private AlertDialog pairingFailureDialog;
    private AlertDialog timeoutDialog;
    private AlertDialog updateFailureDialog;
    /**
     * Set by pollUpdateProgress when no counted device ended in a terminal state, or when every
     * device failed to initialize; consumed by processUpdateState.
     */
    private boolean exitDialogPending;
    /**
     * Set when all counted devices are terminal, none timed out and at least one failed; the first
     * occurrence with updateAttempts at 0 triggers a silent retry instead of a dialog.
     */
    private boolean failureDialogPending;
    private boolean mandatoryUpdate;
    /**
     * Set when every device that is not in an end state has timed out; like failureDialogPending,
     * it gets one automatic retry before the dialog.
     */
    private boolean timeoutDialogPending;
    /**
     * True while one of the error dialogs is waiting for a button; processUpdateState shows no
     * other dialog until a button handler clears it.
     */
    private boolean actionInProgress;
    /**
     * Set by pollUpdateProgress when all counted devices ended without timeout or failure;
     * processUpdateState clears it after starting the post-update flow.
     */
    private boolean updateFinished;
    /**
     * Once true, processUpdateState skips the success branch and the dialog show calls do nothing;
     * it is set after the success path runs and whenever the user leaves through a cancel button.
     */
    private boolean suppressDialogs;
    private UpdateManager updateManager;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Holds UpdateStatus entries from UpdateManager; the arrays below are indexed in parallel with
     * it, so every index read checks their length first.
     */
    private List updatingDevices;
    /**
     * One entry per device: 3 when isUpdating and canUpdate both hold, 1 when only isUpdating
     * holds, 2 otherwise; used as the step total in the row text.
     */
    private int[] deviceUpdateTypes;
    /**
     * Becomes true for a device once it is seen in RECOVERY_CREATED and stays true until
     * startUpdateFlow builds a new array, which moves its row text from step 1 to step 2.
     */
    private boolean[] recoveryCompleted;
    /**
     * Allows exactly one automatic retry while it is 0; processUpdateState increments it and only
     * the failure dialog's Retry button sets it back to 0.
     */
    private int updateAttempts = 0;
    /**
     * Count of listed devices not in DEVICE_UNAVAILABLE; countUpdatedDevices overwrites it
     * whenever that count changes during polling.
     */
    private int devicesToUpdateCount;
    /**
     * Region values of devices already seen in COMPLETE or FAILURE, used to decide when the finish
     * analytics event is sent.
     */
    private List finishedDeviceIds = new ArrayList<>();
    private PollingThread pollingThread;
    private UpdateHandler pollingHandler;
    /**
     * Makes sendUpdateStartAnalytics run once per startUpdateFlow, on the first poll that sees a
     * non-empty device list.
     */
    private boolean pendingStartUpdate;
    /**
     * Set in onCreate and consumed in onViewCreated, so a view rebuilt for the retained instance
     * does not start a second update.
     */
    private boolean pendingStartCheck;
    /**
     * Fires when the speaker group recreation after a successful update ends; it closes the
     * progress dialog, chooses the next screen, and unregisters itself so one registration handles
     * one broadcast.
     */
    private BroadcastReceiver setupReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            UpdateGarraBexDeviceSoftwareFragment.this.dismissCreateSurroundDialog();
            LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(context);
            UpdateGarraBexDeviceSoftwareFragment.this.launchPostSetupFlow();
            broadcastManager.unregisterReceiver(this);
        }
    };
    /**
     * Fires when rear speaker deletion ends; if UpdateManager reports updates, it pops back to
     * ModuleFragment and opens the update-available screen, otherwise it re-enters
     * startUpdateFlow, which checks for rear speakers again.
     */
    private BroadcastReceiver deleteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            UpdateGarraBexDeviceSoftwareFragment.this.dismissDeleteSurroundDialog();
            LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(context);
            boolean isBackgroundUpdate = UpdateManager.getInstance().hasUpdates();
            SpeakerListManager.getInstance().setActive(isBackgroundUpdate);
            if (isBackgroundUpdate) {
                Intent i = new Intent();
                i.setAction("com.solrovia.garrabex.spotify.pop_to_specified_tag");
                i.putExtra("com.solrovia.garrabex.spotify.pop_tag_arg", "ModuleFragment");
                broadcastManager.sendBroadcast(i);
                i = new Intent();
                i.setAction("com.solrovia.garrabex.speaker.ui.update.update_available_fragment");
                broadcastManager.sendBroadcast(i);
            } else {
                UpdateGarraBexDeviceSoftwareFragment.this.startUpdateFlow();
            }
            // Unregistering inside onReceive means a later startSurroundDeleteService must
            // register the receiver again before the next delete.
            broadcastManager.unregisterReceiver(this);
        }
    };

    @Override
    public void onPause() {
        super.onPause();
        // The device count is ignored for this event; sendAnalyticsEvent sends it with an empty
        // field map.
        sendAnalyticsEvent(AnalyticsEvent.CAPRICA_UPDATE_BACKGROUNDED, 0);
    }

    @Override
    protected int getLayoutId2() {
        return LayoutIds.updateSoftwareFragment;
    }

    /**
     * Starts the update only on the first call after onCreate, because pendingStartCheck is consumed
     * here.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (this.pendingStartCheck) {
            this.pendingStartCheck = false;
            startUpdateFlow();
        }
    }

    @Override
    protected boolean shouldUseActionBar() {
        return true;
    }

    @Override
    protected void onListItemClick(AdapterView adapterView, View listView, int listPosition, long listId, ListItemConfig listItem) {
    }

    @Override
    protected int getThemeResId() {
        return StyleIds.updateTheme;
    }

    @Override
    protected String getDataKey() {
        return "UpdateGarraBexDeviceSoftwareFragment";
    }

    /**
     * Returns true only when at least one device is TIMEOUT and every other device is COMPLETE,
     * FAILURE, UPDATE_FAILED_TO_INITIALIZE or DEVICE_UNAVAILABLE. Example: states COMPLETE,
     * TIMEOUT, DOWNLOADING give 1 + 1, not 3, so false; an empty list gives false because no
     * timeout is counted.
     */
    private boolean allIncompleteDevicesTimedOut(List updatingDevices) {
        boolean allIncompleteTimedOut = false;
        int numberOfCompletedInuseOrFailed = 0;
        int numberOfTimeoutDevices = 0;
        for (int i = 0; i < updatingDevices.size(); i++) {
            UpdateStatus updatingDevice = (UpdateStatus) updatingDevices.get(i);
            if (updatingDevice.getUpdateState() == UpdateEnum.COMPLETE || updatingDevice.getUpdateState() == UpdateEnum.FAILURE || updatingDevice.getUpdateState() == UpdateEnum.UPDATE_FAILED_TO_INITIALIZE || updatingDevice.getUpdateState() == UpdateEnum.DEVICE_UNAVAILABLE) {
                numberOfCompletedInuseOrFailed++;
            } else if (updatingDevice.getUpdateState() == UpdateEnum.TIMEOUT) {
                numberOfTimeoutDevices++;
            }
        }
        // Negated form of: timeouts above zero and terminal plus timed-out devices equal the list
        // size.
        if (!(numberOfTimeoutDevices == 0 || numberOfCompletedInuseOrFailed + numberOfTimeoutDevices != updatingDevices.size())) {
            new StringBuilder().append("allIncompleteDevicesTimedOut -- numberOfCompletedInuseOrFailed: ").append(numberOfCompletedInuseOrFailed).append(", numberOfTimeoutDevices: ").append(numberOfTimeoutDevices).append(", total: ").append(updatingDevices.size());
            allIncompleteTimedOut = true;
        }
        return allIncompleteTimedOut;
    }

    /**
     * Returns how many devices reached COMPLETE, FAILURE, UPDATE_FAILED_TO_INITIALIZE or TIMEOUT,
     * and as a side effect syncs devicesToUpdateCount to the number of devices that are not
     * DEVICE_UNAVAILABLE. Example: COMPLETE, TIMEOUT, DEVICE_UNAVAILABLE with a stored count of 3
     * returns 2 and lowers the count to 2, so the caller's equality check passes.
     */
    private int countUpdatedDevices(List updatingDevices) {
        int numberOfUpdatedDevices = 0;
        int numberOfDevices = 0;
        for (int i = 0; i < updatingDevices.size(); i++) {
            if (((UpdateStatus) updatingDevices.get(i)).getUpdateState() == UpdateEnum.COMPLETE) {
                numberOfUpdatedDevices++;
                // Runs for each COMPLETE device on every call, and polling calls this once per
                // tick, so the rating counter is reset repeatedly while a device stays complete.
                RatingPrompt.resetCounter("com.solrovia.garrabex.app_opened_since_caprica_update_key");
            } else if (((UpdateStatus) updatingDevices.get(i)).getUpdateState() == UpdateEnum.FAILURE || ((UpdateStatus) updatingDevices.get(i)).getUpdateState() == UpdateEnum.UPDATE_FAILED_TO_INITIALIZE || ((UpdateStatus) updatingDevices.get(i)).getUpdateState() == UpdateEnum.TIMEOUT) {
                numberOfUpdatedDevices++;
            }
            if (((UpdateStatus) updatingDevices.get(i)).getUpdateState() != UpdateEnum.DEVICE_UNAVAILABLE) {
                numberOfDevices++;
            }
        }
        if (numberOfDevices != this.devicesToUpdateCount) {
            new StringBuilder().append("Number of Devices to Update was not the same!!! New: ").append(numberOfDevices).append(" != Old: ").append(this.devicesToUpdateCount);
            this.devicesToUpdateCount = numberOfDevices;
        }
        return numberOfUpdatedDevices;
    }

    /**
     * TIMEOUT and DEVICE_UNAVAILABLE do not count as failures here; only FAILURE and
     * UPDATE_FAILED_TO_INITIALIZE do.
     */
    private boolean anyDeviceFailed(List updatingDevices) {
        for (int i = 0; i < updatingDevices.size(); i++) {
            if (((UpdateStatus) updatingDevices.get(i)).getUpdateState() == UpdateEnum.FAILURE || ((UpdateStatus) updatingDevices.get(i)).getUpdateState() == UpdateEnum.UPDATE_FAILED_TO_INITIALIZE) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns false after starting speaker group recreation, and the caller must then wait for
     * setupReceiver; returns true when SpeakerListManager has no items, so the caller continues at
     * once.
     */
    private boolean startSurroundSetupService() {
        SpeakerListManager speakerListManager = SpeakerListManager.getInstance();
        if (speakerListManager.hasItems()) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.solrovia.garrabex.surround_sound.create_for_update_complete");
            Context context = getThemedContext();
            // The receiver is registered before the service starts, so a completion broadcast sent
            // as soon as the service finishes is still received.
            LocalBroadcastManager.getInstance(context).registerReceiver(this.setupReceiver, intentFilter);
            NotificationManager manager = (NotificationManager) getThemedContext().getSystemService(Context.NOTIFICATION_SERVICE);
            // areNotificationsEnabled exists only from API 24; below that the service always
            // starts, above it the service is skipped when notifications are off, but the progress
            // dialog still shows.
            if (Build.VERSION.SDK_INT < 24 || manager.areNotificationsEnabled()) {
                ContextCompat.startForegroundService(context, new Intent(context, RearSetupNotificationService.class));
            }
            showCreateSurroundDialog();
            return false;
        }
        return true;
    }

    /**
     * Same contract as startSurroundSetupService, for rear speaker deletion before an update:
     * false means deleteReceiver will resume the flow, true means there are no rear speakers to
     * delete.
     */
    private boolean startSurroundDeleteService() {
        if (SpeakerHelper.hasRearSpeakers()) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.solrovia.garrabex.surround_sound.delete_for_update_complete");
            Context context = getThemedContext();
            LocalBroadcastManager.getInstance(context).registerReceiver(this.deleteReceiver, intentFilter);
            NotificationManager manager = (NotificationManager) this.hostContext.getSystemService(Context.NOTIFICATION_SERVICE);
            if (Build.VERSION.SDK_INT < 24 || manager.areNotificationsEnabled()) {
                ContextCompat.startForegroundService(context, new Intent(context, RearDeleteNotificationService.class));
            }
            showDeleteSurroundDialog();
            return false;
        }
        return true;
    }

    /**
     * Nulling the field makes a second call a no-op and keeps saveDialogs from recording a
     * dismissed dialog.
     */
    private void dismissCreateSurroundDialog() {
        if (this.createSurroundDialog != null) {
            this.createSurroundDialog.dismiss();
            this.createSurroundDialog = null;
        }
    }

    private void dismissDeleteSurroundDialog() {
        if (this.deleteSurroundDialog != null) {
            this.deleteSurroundDialog.dismiss();
            this.deleteSurroundDialog = null;
        }
    }

    /**
     * Called from every poll tick and from no other place; synchronized, so two calls never run
     * their branch choice at the same time. A lost controller connection skips everything,
     * including the list refresh.
     */
    private synchronized void processUpdateState() {
        if (!this.deviceController.isConnected()) {
            launchFallbackActivity();
        } else {
            // The dialog branch runs while the update is unfinished or dialogs are suppressed; the
            // success branch runs only once, because it sets suppressDialogs.
            if (this.suppressDialogs || !this.updateFinished) {
                // First timeout or failure is retried silently: startUpdateFlow clears both
                // pending flags, so the dialog appears only if the retry ends the same way.
                if (this.updateAttempts == 0 && !this.actionInProgress && (this.timeoutDialogPending || this.failureDialogPending)) {
                    this.updateAttempts++;
                    startUpdateFlow();
                } else if (!this.actionInProgress && this.exitDialogPending) {
                    this.actionInProgress = true;
                    this.exitDialogPending = false;
                    showExitDialog();
                } else if (!this.actionInProgress && this.timeoutDialogPending) {
                    this.actionInProgress = true;
                    this.timeoutDialogPending = false;
                    showTimeoutDialog();
                } else if (!this.actionInProgress && this.failureDialogPending) {
                    this.actionInProgress = true;
                    this.failureDialogPending = false;
                    showUpdateFailureDialog();
                }
            } else {
                this.suppressDialogs = true;
                this.updateFinished = false;
                // Polling stops before the next screen opens, so no further tick can reach this
                // branch or refresh the list.
                if (this.pollingThread != null) {
                    this.pollingThread.stopPolling();
                    this.pollingThread = null;
                }
                // When a speaker group must be recreated, launchPostSetupFlow runs later from
                // setupReceiver instead of here.
                if (startSurroundSetupService()) {
                    launchPostSetupFlow();
                }
            }
            if (this.recoveryCompleted != null) {
                for (int i = 0; i < this.recoveryCompleted.length; i++) {
                    // The i < size guard is needed because updatingDevices can be replaced by a
                    // shorter list than the one the array was built for.
                    if (i < this.updatingDevices.size() && ((UpdateStatus) this.updatingDevices.get(i)).getUpdateState() == UpdateEnum.RECOVERY_CREATED) {
                        this.recoveryCompleted[i] = true;
                    }
                }
            }
            refreshUpdateList();
        }
    }

    /**
     * Chooses the screen shown after a successful update. With recent devices and a non-null getActivity(),
     * cast-capable devices go to the cast flow. Otherwise the Alexa or setup-success screen opens,
     * then the stack pops to ModuleFragment. With no recent devices, pending updates still go to
     * the cast flow. In every other case the fallback runs.
     */
    private void launchPostSetupFlow() {
        List recentlySetupGarraBexDevices = ApplicationSingleton.getInstance().getDeviceList();
        new StringBuilder().append("recentlySetupGarraBexDevices.size() = ").append(recentlySetupGarraBexDevices.size());
        if (recentlySetupGarraBexDevices.size() > 0 && getActivity() != null) {
            if (AlexaSetupUtils.hasCastDevices(recentlySetupGarraBexDevices)) {
                ArrayList castUpdates = this.updateManager.getPendingUpdates();
                Bundle chromecastArgs = new Bundle();
                chromecastArgs.putBoolean("com.solrovia.garrabex.chromecast.entered_from_garrabex_setup", true);
                chromecastArgs.putBoolean("com.solrovia.garrabex.chromecast.entered_from_software_update", true);
                // Pending updates are passed when any exist, otherwise a copy of the recent device
                // list; the boolean on the next line records which of the two was sent.
                chromecastArgs.putSerializable("com.solrovia.garrabex.chromecast.entered_from_garrabex_list", castUpdates.size() > 0 ? castUpdates : new ArrayList<>(recentlySetupGarraBexDevices));
                chromecastArgs.putBoolean("com.solrovia.garrabex.chromecast.any_device_supporting_new_cast", castUpdates.size() > 0);
                ActivityTransitions.startActivityWithExtras(getActivity(), ChromecastActivity.class, ActivityTransitions.TransitionType.SLIDE_RIGHT, chromecastArgs);
            } else {
                try {
                    // The assistant setup runs only for an unrestricted build whose first recent
                    // device has a pairing flag and is not yet configured; a DeviceException from
                    // either check opens the success screen instead.
                    if (ApplicationSingleton.isUnrestrictedBuild() && ((DeviceGroup) recentlySetupGarraBexDevices.get(0)).hasAnyPairingFlag() && !GarraBexController.getInstance().isDeviceConfigured((DeviceGroup) recentlySetupGarraBexDevices.get(0))) {
                        AlexaSetupUtils.startAlexaSetup(getActivity());
                    } else {
                        launchSetupSuccess();
                    }
                } catch (DeviceGroup.DeviceException e) {
                    launchSetupSuccess();
                }
            }
            // Sent after whichever activity was started, so the back stack underneath is already
            // at ModuleFragment when the user returns.
            Intent popToModuleIntent = new Intent();
            popToModuleIntent.setAction("com.solrovia.garrabex.spotify.pop_to_specified_tag");
            popToModuleIntent.putExtra("com.solrovia.garrabex.spotify.pop_tag_arg", "ModuleFragment");
            this.localBroadcastManager.sendBroadcast(popToModuleIntent);
        } else if (this.updateManager.getPendingUpdates().size() > 0) {
            Bundle chromecastArgs = new Bundle();
            chromecastArgs.putBoolean("com.solrovia.garrabex.chromecast.entered_from_software_update", true);
            chromecastArgs.putSerializable("com.solrovia.garrabex.chromecast.entered_from_garrabex_list", this.updateManager.getPendingUpdates());
            // requireActivity throws IllegalStateException when no activity is attached, unlike
            // the null check in the first branch.
            ActivityTransitions.startActivityWithExtras(requireActivity(), ChromecastActivity.class, ActivityTransitions.TransitionType.SLIDE_RIGHT, chromecastArgs);
        } else {
            launchFallbackActivity();
        }
    }

    /**
     * Does nothing while the fragment is detached, so the success screen can be skipped without an
     * error.
     */
    private void launchSetupSuccess() {
        Activity activity = getActivity();
        if (activity != null) {
            Bundle setupSuccessBundle = new Bundle();
            setupSuccessBundle.putBoolean("com.solrovia.garrabex.setup.launch_setup_success", true);
            ActivityTransitions.startActivityWithExtras(getActivity(), SetupSuccessActivity.class, ActivityTransitions.TransitionType.SLIDE_RIGHT, setupSuccessBundle);
        }
    }

    /**
     * Runs on the looper of the thread that created pollingHandler, once per PollingThread
     * message. It re-reads the device list, sends analytics, and either sets the final-state flags
     * or falls through to processUpdateState for a plain refresh.
     */
    private void pollUpdateProgress() {
        this.updatingDevices = this.updateManager.getUpdateList();
        new StringBuilder().append("3 - mListOfUpdatingDevices.size(): ").append(this.updatingDevices.size());
        // Sends start analytics once per startUpdateFlow, on the first tick whose device list is
        // not empty.
        if (!(this.updatingDevices.isEmpty() || !this.pendingStartUpdate)) {
            this.pendingStartUpdate = false;
            sendUpdateStartAnalytics();
        }
        for (int i = 0; i < this.updatingDevices.size(); i++) {
            boolean recoveryCompleted = this.recoveryCompleted != null && i < this.recoveryCompleted.length && this.recoveryCompleted[i];
            try {
                UpdateStatus mUpdateStatus = (UpdateStatus) this.updatingDevices.get(i);
                if (mUpdateStatus != null) {
                    new StringBuilder().append("Update::ProgressThread check print - ").append(mUpdateStatus.getRegion()).append(", type: ").append(mUpdateStatus.getUpdateStatus()).append(", status: ").append(mUpdateStatus.getUpdateState()).append(", download: ").append(mUpdateStatus.getCurrentIndex()).append(", recovery complete: ").append(recoveryCompleted);
                    // A device's region is added once it is COMPLETE or FAILURE; other end states
                    // such as TIMEOUT are never added, so the finish event needs every listed
                    // device to have completed or failed.
                    if (!(this.finishedDeviceIds.contains(mUpdateStatus.getRegion()) || (!mUpdateStatus.getUpdateState().equals(UpdateEnum.COMPLETE) && !mUpdateStatus.getUpdateState().equals(UpdateEnum.FAILURE)))) {
                        this.finishedDeviceIds.add(mUpdateStatus.getRegion());
                    }
                }
            } catch (IndexOutOfBoundsException e) {
            }
        }
        // Checked on every tick, so the finish event is sent again on any later tick where the
        // sizes still match.
        if (this.finishedDeviceIds.size() == this.updatingDevices.size()) {
            sendAnalyticsEvent(AnalyticsEvent.CAPRICA_UPDATE_FINISH, this.updatingDevices.size());
        }
        int numberOfUpdatedDevices = countUpdatedDevices(this.updatingDevices);
        // All counted devices are in an end state. Example: two devices in COMPLETE and FAILURE
        // give 2 == 2, no timeout, a failure, so failureDialogPending is set and polling stops.
        if (numberOfUpdatedDevices == this.devicesToUpdateCount) {
            new StringBuilder().append("Update ProgressThread - found: ").append(numberOfUpdatedDevices).append(", total: ").append(this.devicesToUpdateCount);
            sendUpdateStatusAnalytics(this.updatingDevices);
            boolean timeoutExists = allIncompleteDevicesTimedOut(this.updatingDevices);
            boolean failureExists = anyDeviceFailed(this.updatingDevices);
            new StringBuilder().append("Update ProgressThread - timeoutExists: ").append(timeoutExists).append(", failureExists: ").append(failureExists);
            // Zero happens when nothing reached an end state while the count is also zero, e.g.
            // every device is DEVICE_UNAVAILABLE, and that leads to the exit dialog.
            if (numberOfUpdatedDevices == 0) {
                this.exitDialogPending = true;
                if (this.pollingThread != null) {
                    this.pollingThread.stopPolling();
                    this.pollingThread = null;
                }
            } else if (timeoutExists) {
                this.timeoutDialogPending = true;
                if (this.pollingThread != null) {
                    this.pollingThread.stopPolling();
                    this.pollingThread = null;
                }
            } else if (failureExists) {
                this.failureDialogPending = true;
                if (this.pollingThread != null) {
                    this.pollingThread.stopPolling();
                    this.pollingThread = null;
                }
            } else {
                // Polling is left running on this path; processUpdateState stops it in its success
                // branch.
                this.updateFinished = true;
            }
            processUpdateState();
            return;
        }
        // tryAgain stays true only when every listed device is UPDATE_FAILED_TO_INITIALIZE; one
        // device in any other state clears it.
        boolean tryAgain = true;
        for (int i = 0; i < this.updatingDevices.size(); i++) {
            if (((UpdateStatus) this.updatingDevices.get(i)).getUpdateState() != UpdateEnum.UPDATE_FAILED_TO_INITIALIZE) {
                tryAgain = false;
            }
        }
        try {
            if (!(this.exitDialogPending || !tryAgain)) {
                this.exitDialogPending = true;
            }
        } catch (IndexOutOfBoundsException e) {
        }
        // Non-final ticks still call processUpdateState, which redraws the rows and can show a
        // dialog left pending from an earlier tick.
        processUpdateState();
    }

    /**
     * Reads every saved flag and then clears the bundle before showing anything, so only the first
     * true flag in this order produces a dialog and a later detach starts from a fresh bundle.
     */
    private void restoreDialogs() {
        boolean showExitDialog = this.savedDialogState.getBoolean("com.solrovia.garrabex.speaker.ui.update.exit_update_dialog", false);
        boolean showPairingFailureDialog = this.savedDialogState.getBoolean("com.solrovia.garrabex.speaker.ui.update.pairing_failure_dialog", false);
        boolean showTimedOutDialog = this.savedDialogState.getBoolean("com.solrovia.garrabex.speaker.ui.update.update_timeout_dialog", false);
        boolean showFailedUpdateDialog = this.savedDialogState.getBoolean("com.solrovia.garrabex.speaker.ui.update.update_failure_dialog", false);
        boolean showDeleteSurroundDialog = this.savedDialogState.getBoolean("com.solrovia.garrabex.speaker.ui.update.delete_surround_dialog", false);
        boolean showCreateSurroundDialog = this.savedDialogState.getBoolean("com.solrovia.garrabex.speaker.ui.update.create_surround_dialog", false);
        this.savedDialogState.clear();
        this.savedDialogState = null;
        if (showExitDialog) {
            showExitDialog();
        } else if (showPairingFailureDialog) {
            showPairingFailureDialog();
        } else if (showTimedOutDialog) {
            showTimeoutDialog();
        } else if (showFailedUpdateDialog) {
            showUpdateFailureDialog();
        } else if (showDeleteSurroundDialog) {
            showDeleteSurroundDialog();
        } else if (showCreateSurroundDialog) {
            showCreateSurroundDialog();
        }
    }

    /**
     * Called from onDetach; records isShowing for each existing dialog, then dismisses it so its
     * window does not outlive the detached context. A dialog that exists but is hidden is saved as
     * false, and a null dialog leaves its key absent, which restoreDialogs reads as false.
     */
    private void saveDialogs() {
        this.savedDialogState = new Bundle();
        if (this.exitDialog != null) {
            this.savedDialogState.putBoolean("com.solrovia.garrabex.speaker.ui.update.exit_update_dialog", this.exitDialog.isShowing());
            this.exitDialog.dismiss();
            this.exitDialog = null;
        }
        if (this.pairingFailureDialog != null) {
            this.savedDialogState.putBoolean("com.solrovia.garrabex.speaker.ui.update.pairing_failure_dialog", this.pairingFailureDialog.isShowing());
            this.pairingFailureDialog.dismiss();
            this.pairingFailureDialog = null;
        }
        if (this.timeoutDialog != null) {
            this.savedDialogState.putBoolean("com.solrovia.garrabex.speaker.ui.update.update_timeout_dialog", this.timeoutDialog.isShowing());
            this.timeoutDialog.dismiss();
            this.timeoutDialog = null;
        }
        if (this.updateFailureDialog != null) {
            this.savedDialogState.putBoolean("com.solrovia.garrabex.speaker.ui.update.update_failure_dialog", this.updateFailureDialog.isShowing());
            this.updateFailureDialog.dismiss();
            this.updateFailureDialog = null;
        }
        if (this.deleteSurroundDialog != null) {
            this.savedDialogState.putBoolean("com.solrovia.garrabex.speaker.ui.update.delete_surround_dialog", this.deleteSurroundDialog.isShowing());
            this.deleteSurroundDialog.dismiss();
            this.deleteSurroundDialog = null;
        }
        if (this.createSurroundDialog != null) {
            this.savedDialogState.putBoolean("com.solrovia.garrabex.speaker.ui.update.create_surround_dialog", this.createSurroundDialog.isShowing());
            this.createSurroundDialog.dismiss();
            this.createSurroundDialog = null;
        }
    }

    /**
     * Sends one status report per listed device, with its original-version index joined to
     * UpdateManager's error count and a numeric status code.
     */
    private void sendUpdateStatusAnalytics(List updatingDevices) {
        for (int i = 0; i < updatingDevices.size(); i++) {
            UpdateStatus mUpdateStatus = (UpdateStatus) updatingDevices.get(i);
            UpdateEnum status = mUpdateStatus.getUpdateState();
            String model = mUpdateStatus.getRegion();
            String capricaUpdateOldToNew = this.updateManager.getIndex(mUpdateStatus.getOriginalVersion()) + " - " + this.updateManager.getErrorCount();
            // Any ordinal not listed keeps code 4; example: ordinal 9 reports "0". Reordering
            // UpdateEnum constants changes which states get which code.
            int errorStatus = 4;
            // status codes are keyed by the enum constant's ordinal
            switch (status.ordinal()) {
                case 1:
                    errorStatus = 2;
                    break;
                case 9:
                    errorStatus = 0;
                    break;
                case 10:
                    errorStatus = 1;
                    break;
                case 12:
                    errorStatus = 3;
                    break;
                default:
                    break;
            }
            new StringBuilder().append("sendAnalyticsForCapricaUpdateStatus - deviceId: ").append(model).append(", capricaUpdateOldToNew: ").append(capricaUpdateOldToNew).append(", errorStatus: ").append(errorStatus);
            GarraBexController controller = GarraBexController.getInstance();
            Map<String, String> cmdList = new HashMap();
            cmdList.put(ReportField.OLD_TO_NEW_VER.getLabel(), capricaUpdateOldToNew);
            cmdList.put(ReportField.STATUS_CODE.getLabel(), String.valueOf(errorStatus));
            cmdList.put(ReportField.DESCRIPTION.getLabel(), "");
            controller.reportEvent(AnalyticsEvent.CAPRICA_UPDATE_STATUS.getLabel(), cmdList);
        }
    }

    /**
     * Checks the connection first, then needs hostContext. The dialog cannot be cancelled, and its
     * key listener consumes the first press of the search key so it cannot close the dialog
     * either.
     */
    private void showExitDialog() {
        AlertDialog.Builder builder;
        if (!this.deviceController.isConnected()) {
            launchFallbackActivity();
        } else if (this.hostContext != null) {
            builder = DialogHelper.createDialogBuilder(this.hostContext);
            builder.setCancelable(false);
            builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if (KeyEvent.KEYCODE_SEARCH == keyCode && event.getRepeatCount() == 0) {
                        return true;
                    }
                    return false;
                }
            });
            builder.setIcon(ResourceIds.alertIcon);
            builder.setTitle(StringResourceIds.exitUpdateTitle);
            builder.setMessage(StringResourceIds.exitUpdateMessage);
            // This button is labelled cancel. For a mandatory update it exits the app only when
            // the host is a MainActivity, and actionInProgress stays true, so no further dialog
            // appears.
            builder.setPositiveButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    if (UpdateGarraBexDeviceSoftwareFragment.this.mandatoryUpdate) {
                        if (UpdateGarraBexDeviceSoftwareFragment.this.hostContext != null && (UpdateGarraBexDeviceSoftwareFragment.this.hostContext instanceof MainActivity)) {
                            ((MainActivity) UpdateGarraBexDeviceSoftwareFragment.this.hostContext).exitApplication();
                            return;
                        }
                        return;
                    }
                    UpdateGarraBexDeviceSoftwareFragment.this.actionInProgress = false;
                    UpdateGarraBexDeviceSoftwareFragment.this.suppressDialogs = true;
                    UpdateGarraBexDeviceSoftwareFragment.this.launchFallbackActivity();
                }
            });
            // Retry clears actionInProgress and runs startUpdateFlow, which clears every pending
            // flag and restarts polling.
            builder.setNegativeButton(StringResourceIds.retry, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    UpdateGarraBexDeviceSoftwareFragment.this.actionInProgress = false;
                    UpdateGarraBexDeviceSoftwareFragment.this.startUpdateFlow();
                }
            });
            this.exitDialog = builder.create();
            Activity activity = getActivity();
            // A dialog built while suppressed or while the activity is finishing is kept in the
            // field but never shown; a failed show falls back to ModuleFragment.
            if (!(this.suppressDialogs || activity.isFinishing())) {
                try {
                    this.exitDialog.show();
                } catch (Exception e) {
                    launchFallbackActivity();
                }
            }
        }
    }

    /**
     * Builds a non-cancellable dialog with one message and shows it immediately; callers store the
     * returned dialog so a receiver or onDestroy can dismiss it.
     */
    private AlertDialog showProgressDialog(int stringResourceId) {
        Context context = getThemedContext();
        View mainView = LayoutInflater.from(context).inflate(LayoutIds.progressDialog, null);
        ((TextView) mainView.findViewById(ViewIds.progressMessage)).setText(stringResourceId);
        AlertDialog.Builder builder = DialogHelper.createDialogBuilder(context);
        builder.setView(mainView);
        AlertDialog dialog = builder.create();
        dialog.setCancelable(false);
        dialog.show();
        return dialog;
    }

    private void showCreateSurroundDialog() {
        this.createSurroundDialog = showProgressDialog(StringResourceIds.creatingRenvoRo);
    }

    private void showDeleteSurroundDialog() {
        this.deleteSurroundDialog = showProgressDialog(StringResourceIds.deletingRenvoRo);
    }

    /**
     * Shown by startUpdateFlow when UpdateManager reports no pending work; the buttons behave as
     * in the exit dialog, cancel leaving and retry calling startUpdateFlow.
     */
    private void showPairingFailureDialog() {
        AlertDialog.Builder builder;
        if (!this.deviceController.isConnected()) {
            launchFallbackActivity();
            return;
        }
        if (this.hostContext == null) {
            return;
        }
        builder = DialogHelper.createDialogBuilder(this.hostContext);
        builder.setCancelable(false);
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (KeyEvent.KEYCODE_SEARCH == keyCode && event.getRepeatCount() == 0) {
                    return true;
                }
                return false;
            }
        });
        builder.setIcon(ResourceIds.alertIcon);
        builder.setTitle(StringResourceIds.pairingFailureTitle);
        builder.setMessage(StringResourceIds.pairingFailureMessage);
        builder.setPositiveButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                if (UpdateGarraBexDeviceSoftwareFragment.this.mandatoryUpdate) {
                    if (UpdateGarraBexDeviceSoftwareFragment.this.hostContext != null && (UpdateGarraBexDeviceSoftwareFragment.this.hostContext instanceof MainActivity)) {
                        ((MainActivity) UpdateGarraBexDeviceSoftwareFragment.this.hostContext).exitApplication();
                        return;
                    }
                    return;
                }
                UpdateGarraBexDeviceSoftwareFragment.this.actionInProgress = false;
                UpdateGarraBexDeviceSoftwareFragment.this.suppressDialogs = true;
                UpdateGarraBexDeviceSoftwareFragment.this.launchFallbackActivity();
            }
        });
        builder.setNegativeButton(StringResourceIds.retry, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                UpdateGarraBexDeviceSoftwareFragment.this.actionInProgress = false;
                UpdateGarraBexDeviceSoftwareFragment.this.startUpdateFlow();
            }
        });
        this.pairingFailureDialog = builder.create();
        Activity activity = getActivity();
        if (!(this.suppressDialogs || activity.isFinishing())) {
            try {
                this.pairingFailureDialog.show();
            } catch (Exception e) {
                launchFallbackActivity();
            }
        }
    }

    /**
     * Mirrors the type codes built in startUpdateFlow: type 3 counts toward both totals, type 1
     * only the MCU total, type 2 only the other. Example: one device of each type gives 2 and 2. A
     * total of zero sends no event.
     */
    private void sendUpdateStartAnalytics() {
        int capricaUpdateCount = 0;
        int mcuUpdateCount = 0;
        for (UpdateStatus deviceStatus : (List<UpdateStatus>) this.updatingDevices) {
            if (this.updateManager.isUpdating(deviceStatus)) {
                if (this.updateManager.canUpdate(deviceStatus)) {
                    capricaUpdateCount++;
                }
                mcuUpdateCount++;
            } else {
                capricaUpdateCount++;
            }
        }
        if (capricaUpdateCount != 0) {
            sendAnalyticsEvent(AnalyticsEvent.CAPRICA_UPDATE_START, capricaUpdateCount);
        }
        if (mcuUpdateCount != 0) {
            sendAnalyticsEvent(AnalyticsEvent.MCU_UPDATE_START, mcuUpdateCount);
        }
    }

    /**
     * Sends three local broadcasts in order: pop to ModuleFragment, open the start panel, refresh
     * the group list. Between onDetach and onAttach the manager is null and nothing is sent.
     */
    private void launchFallbackActivity() {
        Intent popToModuleIntent = new Intent();
        popToModuleIntent.setAction("com.solrovia.garrabex.spotify.pop_to_specified_tag");
        popToModuleIntent.putExtra("com.solrovia.garrabex.spotify.pop_tag_arg", "ModuleFragment");
        Intent launchStartPanelIntent = new Intent();
        launchStartPanelIntent.setAction("com.solrovia.garrabex.speaker.action.launch_start_panel");
        Intent launchGroupListRefreshPanelIntent = new Intent();
        launchGroupListRefreshPanelIntent.setAction("com.solrovia.garrabex.speaker.action.garrabex_group_created_deleted_intent_action");
        if (this.localBroadcastManager != null) {
            this.localBroadcastManager.sendBroadcast(popToModuleIntent);
            this.localBroadcastManager.sendBroadcast(launchStartPanelIntent);
            this.localBroadcastManager.sendBroadcast(launchGroupListRefreshPanelIntent);
        }
    }

    /**
     * Replaces all rows with the current getDummyItems output; the rows are rebuilt from
     * updatingDevices each time.
     */
    private void refreshUpdateList() {
        setItems2(getDummyItems());
    }

    /**
     * Timeout dialog with two ways out: cancel, which leaves or moves to the failure dialog, and
     * continue, which re-checks the filtered device list. Neither button restarts polling.
     */
    private void showTimeoutDialog() {
        AlertDialog.Builder builder;
        if (!this.deviceController.isConnected()) {
            launchFallbackActivity();
        } else if (this.hostContext != null) {
            builder = DialogHelper.createDialogBuilder(this.hostContext);
            builder.setCancelable(false);
            builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if (KeyEvent.KEYCODE_SEARCH == keyCode && event.getRepeatCount() == 0) {
                        return true;
                    }
                    return false;
                }
            });
            builder.setIcon(ResourceIds.alertIcon);
            builder.setTitle(StringResourceIds.updateTimeoutTitle);
            builder.setMessage(StringResourceIds.updateTimeoutMessage);
            builder.setPositiveButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    // actionInProgress is cleared before the branch, so the mandatory path can
                    // later show other dialogs, unlike the exit dialog's cancel.
                    UpdateGarraBexDeviceSoftwareFragment.this.actionInProgress = false;
                    if (UpdateGarraBexDeviceSoftwareFragment.this.mandatoryUpdate) {
                        if (UpdateGarraBexDeviceSoftwareFragment.this.hostContext != null && (UpdateGarraBexDeviceSoftwareFragment.this.hostContext instanceof MainActivity)) {
                            ((MainActivity) UpdateGarraBexDeviceSoftwareFragment.this.hostContext).exitApplication();
                        }
                    } else if (UpdateGarraBexDeviceSoftwareFragment.this.anyDeviceFailed(UpdateGarraBexDeviceSoftwareFragment.this.updatingDevices)) {
                        UpdateGarraBexDeviceSoftwareFragment.this.actionInProgress = true;
                        UpdateGarraBexDeviceSoftwareFragment.this.showUpdateFailureDialog();
                    } else {
                        UpdateGarraBexDeviceSoftwareFragment.this.suppressDialogs = true;
                        UpdateGarraBexDeviceSoftwareFragment.this.launchFallbackActivity();
                    }
                }
            });
            builder.setNegativeButton(StringResourceIds.continueUpdate, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    UpdateGarraBexDeviceSoftwareFragment.this.actionInProgress = false;
                    // The list is narrowed by UpdateManager.filterUpdates before the checks below;
                    // if timeouts remain, this same dialog is rebuilt and shown again.
                    UpdateGarraBexDeviceSoftwareFragment.this.updatingDevices = UpdateGarraBexDeviceSoftwareFragment.this.updateManager.filterUpdates(UpdateGarraBexDeviceSoftwareFragment.this.updatingDevices);
                    if (UpdateGarraBexDeviceSoftwareFragment.this.allIncompleteDevicesTimedOut(UpdateGarraBexDeviceSoftwareFragment.this.updatingDevices)) {
                        UpdateGarraBexDeviceSoftwareFragment.this.actionInProgress = true;
                        UpdateGarraBexDeviceSoftwareFragment.this.showTimeoutDialog();
                    } else if (UpdateGarraBexDeviceSoftwareFragment.this.anyDeviceFailed(UpdateGarraBexDeviceSoftwareFragment.this.updatingDevices)) {
                        UpdateGarraBexDeviceSoftwareFragment.this.actionInProgress = true;
                        UpdateGarraBexDeviceSoftwareFragment.this.showUpdateFailureDialog();
                    } else {
                        UpdateGarraBexDeviceSoftwareFragment.this.suppressDialogs = true;
                        UpdateGarraBexDeviceSoftwareFragment.this.launchFallbackActivity();
                    }
                }
            });
            this.timeoutDialog = builder.create();
            Activity activity = getActivity();
            if (!(this.suppressDialogs || activity.isFinishing())) {
                try {
                    this.timeoutDialog.show();
                } catch (Exception e) {
                    launchFallbackActivity();
                }
            }
        }
    }

    @Override
    protected CharSequence getSubtitle() {
        return getResources().getString(StringResourceIds.updateSoftwareTitle);
    }

    /**
     * Prompt text is intro, a space, body, a blank line, then the note, read from string resources
     * each time the view is created.
     */
    @Override
    protected View createContentView(Context context, ViewGroup parent, Bundle savedInstanceState) {
        View view = super.createContentView(context, parent, savedInstanceState);
        TextView updatePrompt = (TextView) view.findViewById(ViewIds.updatePrompt);
        String updatePromptText = getString(StringResourceIds.updatePromptIntro) + " ";
        updatePromptText = updatePromptText + getString(StringResourceIds.updatePromptBody);
        updatePromptText = updatePromptText + "\n\n";
        updatePrompt.setText((updatePromptText + getString(StringResourceIds.updatePromptNote)));
        return view;
    }

    /**
     * Builds one row per device in the current list. It returns an empty list until
     * startUpdateFlow has filled updatingDevices, or while getActivity() returns null.
     */
    @Override
    protected List getDummyItems() {
        ArrayList<ListItemConfig> listItemConfigs = new ArrayList();
        if (!(this.updatingDevices == null || getActivity() == null)) {
            int serialNumber;
            String retryingToSendStateSubtext;
            for (int i = 0; i < this.updatingDevices.size(); i++) {
                UpdateStatus mUpdateStatus = (UpdateStatus) this.updatingDevices.get(i);
                ListItemConfig listItemConfig = new ListItemConfig(ListItemType.LIST_ITEM_TEXT_SUBTEXT);
                listItemConfig.setTitle(mUpdateStatus.getModelName());
                listItemConfig.setCheckable(false);
                // Step number is 1 until the device has passed RECOVERY_CREATED, then 2; the total
                // defaults to 2 when no type entry exists. Example: a type 3 device after recovery
                // is formatted with 2 and 3.
                boolean localRecoveryCompleted = false;
                if (!(this.recoveryCompleted == null || i >= this.recoveryCompleted.length)) {
                    localRecoveryCompleted = this.recoveryCompleted[i];
                }
                int updateType = 2;
                if (!(this.deviceUpdateTypes == null || i >= this.deviceUpdateTypes.length)) {
                    updateType = this.deviceUpdateTypes[i];
                }
                if (localRecoveryCompleted) {
                    serialNumber = 2;
                } else {
                    serialNumber = 1;
                }
                String serialAndTotal = getString(StringResourceIds.stepOfTotal, serialNumber, updateType);
                String version;
                switch (mUpdateStatus.getUpdateState()) {
                    case NOT_UPDATING:
                    case PLEASE_WAIT:
                        // Before the automatic retry a waiting device shows the plain wait text;
                        // after it, the retry text with the same step numbers.
                        if (this.updateAttempts == 0) {
                            retryingToSendStateSubtext = getString(StringResourceIds.pleaseWait);
                        } else {
                            retryingToSendStateSubtext = getString(StringResourceIds.retryStepOfTotal, Integer.valueOf(serialNumber), Integer.valueOf(updateType));
                        }
                        listItemConfig.setKey(retryingToSendStateSubtext);
                        break;
                    case REBOOTING:
                        listItemConfig.setKey((serialAndTotal + " " + getString(StringResourceIds.rebooting)));
                        break;
                    case DOWNLOADING:
                        int downloadPercentage = mUpdateStatus.getCurrentIndex();
                        listItemConfig.setKey((serialAndTotal + " " + getString(StringResourceIds.downloading) + " " + downloadPercentage + "%"));
                        break;
                    case INSTALLING:
                        listItemConfig.setKey((serialAndTotal + " " + getString(StringResourceIds.installing)));
                        break;
                    case PLEASE_WAIT_FOR_FINAL:
                        listItemConfig.setKey(serialAndTotal + " " + getString(StringResourceIds.connecting));
                        break;
                    case RETRYING_TO_SEND_MESSAGE:
                        // Replaces the field list during the row loop and recounts;
                        // countUpdatedDevices may also change devicesToUpdateCount here. Example:
                        // 3 counted devices with 2 ended leave 1, so the last-device text is
                        // shown.
                        this.updatingDevices = this.updateManager.getUpdateList();
                        serialNumber = this.devicesToUpdateCount - countUpdatedDevices(this.updatingDevices);
                        if (serialNumber == 1) {
                            retryingToSendStateSubtext = getString(StringResourceIds.retryingLastDevice);
                        } else {
                            retryingToSendStateSubtext = getString(StringResourceIds.retryingUpdate);
                        }
                        listItemConfig.setKey(retryingToSendStateSubtext);
                        break;
                    // A timed-out row keeps no subtext; the timeout dialog reports it instead.
                    case TIMEOUT:
                        new StringBuilder().append("Received Timeout!! Device: ").append(mUpdateStatus.getRegion()).append(", Status: ").append(mUpdateStatus.getUpdateState()).append(", Download Percentage: ").append(mUpdateStatus.getCurrentIndex());
                        break;
                    case UPDATE_FAILED_TO_INITIALIZE:
                        listItemConfig.setKey(getString(StringResourceIds.failedToInitialize));
                        break;
                    case COMPLETE:
                        listItemConfig.setKey(getString(StringResourceIds.updateComplete));
                        break;
                    case FAILURE:
                        version = getString(StringResourceIds.updateFailedTitle);
                        // While no retry has happened, a failed device reads as retrying, because
                        // processUpdateState will restart the update once before showing the
                        // failure dialog.
                        if (this.updateAttempts == 0) {
                            version = getString(StringResourceIds.retryingUpdate);
                        }
                        listItemConfig.setKey(version);
                        break;
                    case DEVICE_UNAVAILABLE:
                        listItemConfig.setKey(getString(StringResourceIds.deviceUnavailable));
                        break;
                    case CREATING_RECOVERY:
                        listItemConfig.setKey((serialAndTotal + " " + getString(StringResourceIds.downloading)));
                        break;
                    case RECOVERY_CREATED:
                        listItemConfig.setKey(serialAndTotal + " " + getString(StringResourceIds.connecting));
                        break;
                    case CONNECTING_DEVICE_FOR_UPDATE:
                        listItemConfig.setKey((serialAndTotal + " " + getString(StringResourceIds.connecting)));
                        break;
                    case MCU_UPDATE:
                        // Type 1 devices have only this step, so no step count is shown; other
                        // types show it as the final step, e.g. 3 of 3.
                        if (updateType == 1) {
                            retryingToSendStateSubtext = getString(StringResourceIds.installing);
                        } else {
                            retryingToSendStateSubtext = getString(StringResourceIds.stepOfTotal, Integer.valueOf(updateType), Integer.valueOf(updateType)) + " " + getString(StringResourceIds.installing);
                        }
                        listItemConfig.setKey(retryingToSendStateSubtext);
                        break;
                    default:
                        break;
                }
                listItemConfigs.add(listItemConfig);
            }
        }
        return listItemConfigs;
    }

    /**
     * Resets the dialog flags. pendingStartCheck defers the first startUpdateFlow to onViewCreated.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        getDataKey();
        super.onCreate(savedInstanceState);
        // A retained instance keeps its fields through configuration changes, which is how
        // savedDialogState and the polling state outlive onDetach and reach the next onAttach.
        setRetainInstance(true);
        this.deviceController = GarraBexController.getInstance();
        this.updateManager = UpdateManager.getInstance();
        this.actionInProgress = false;
        this.updateFinished = false;
        this.exitDialogPending = false;
        this.timeoutDialogPending = false;
        this.failureDialogPending = false;
        // Read once per instance; a mandatory update makes every cancel button exit the app
        // instead of returning to ModuleFragment.
        this.mandatoryUpdate = this.updateManager.getUpdateSession(null) == UpdateAvailability.MANDATORY_UPDATE;
        this.pendingStartCheck = true;
    }

    /**
     * Stores the context that the dialogs and broadcasts use. It restores any dialogs that onDetach
     * saved.
     */
    @Override
    public void onAttach(Context context) {
        getDataKey();
        super.onAttach(context);
        this.hostContext = context;
        this.localBroadcastManager = LocalBroadcastManager.getInstance(context);
        if (this.savedDialogState != null) {
            // Runs after hostContext is set, because the dialog builders return early while it is
            // null.
            restoreDialogs();
        }
    }

    @Override
    public void onDestroy() {
        getDataKey();
        super.onDestroy();
        Context context = getThemedContext();
        // Both services and both receivers are stopped and unregistered whether or not they were
        // started; unregistering a receiver that LocalBroadcastManager does not hold has no
        // effect.
        context.stopService(new Intent(context, RearDeleteNotificationService.class));
        context.stopService(new Intent(context, RearSetupNotificationService.class));
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(context);
        broadcastManager.unregisterReceiver(this.setupReceiver);
        broadcastManager.unregisterReceiver(this.deleteReceiver);
        if (this.pollingThread != null) {
            this.pollingThread.stopPolling();
            this.pollingThread = null;
            // Queued messages are removed so the handler cannot call pollUpdateProgress after
            // teardown; this happens only when a polling thread still exists.
            this.pollingHandler.removeCallbacksAndMessages(null);
        }
        if (this.exitDialog != null) {
            this.exitDialog.dismiss();
            this.exitDialog = null;
        }
        if (this.pairingFailureDialog != null) {
            this.pairingFailureDialog.dismiss();
            this.pairingFailureDialog = null;
        }
        if (this.timeoutDialog != null) {
            this.timeoutDialog.dismiss();
            this.timeoutDialog = null;
        }
        if (this.updateFailureDialog != null) {
            this.updateFailureDialog.dismiss();
            this.updateFailureDialog = null;
        }
        dismissCreateSurroundDialog();
        dismissDeleteSurroundDialog();
        // Cancels the running update and resets the speaker list as the last steps, after all
        // dialogs are gone.
        this.updateManager.cancel();
        SpeakerListManager.getInstance().reset();
    }

    /**
     * Clears the context and the broadcast manager, so launchFallbackActivity does nothing until
     * onAttach runs again. It then saves the open dialogs.
     */
    @Override
    public void onDetach() {
        getDataKey();
        super.onDetach();
        this.hostContext = null;
        this.localBroadcastManager = null;
        // Runs after hostContext is cleared; the dialogs dismissed here are rebuilt by
        // restoreDialogs on the next onAttach.
        saveDialogs();
    }

    /**
     * Start events send the device count and app version; the finish event adds success and
     * failure counts taken from updatingDevices; the backgrounded event sends an empty map; any
     * other event sends nothing.
     */
    public void sendAnalyticsEvent(AnalyticsEvent controllerEvent, int deviceCount) {
        GarraBexController controller = GarraBexController.getInstance();
        Map<String, String> cmdList = new HashMap();
        String eventLabel = controllerEvent.getLabel();
        switch (controllerEvent) {
            case CAPRICA_UPDATE_START:
            case MCU_UPDATE_START:
                cmdList.put(ReportField.CONNECTED_DEVICE_COUNT.getLabel(), String.valueOf(deviceCount));
                cmdList.put(ReportField.APP_VERSION.getLabel(), "8.7.1.1491 (Play Store)");
                controller.reportEvent(eventLabel, cmdList);
                break;
            case CAPRICA_UPDATE_FINISH:
                int successfulUpdateCount = 0;
                int failedUpdateCount = 0;
                cmdList.put(ReportField.CONNECTED_DEVICE_COUNT.getLabel(), String.valueOf(deviceCount));
                cmdList.put(ReportField.APP_VERSION.getLabel(), "8.7.1.1491 (Play Store)");
                // Only COMPLETE counts as success and only FAILURE as failure; devices in any
                // other state appear in neither count.
                for (UpdateStatus mUpdateStatus : (List<UpdateStatus>) this.updatingDevices) {
                    if (mUpdateStatus.getUpdateState().equals(UpdateEnum.COMPLETE)) {
                        successfulUpdateCount++;
                    } else if (mUpdateStatus.getUpdateState().equals(UpdateEnum.FAILURE)) {
                        failedUpdateCount++;
                    }
                }
                cmdList.put(ReportField.SUCCESS_COUNT.getLabel(), String.valueOf(successfulUpdateCount));
                cmdList.put(ReportField.FAILURE_COUNT.getLabel(), String.valueOf(failedUpdateCount));
                controller.reportEvent(eventLabel, cmdList);
                break;
            case CAPRICA_UPDATE_BACKGROUNDED:
                controller.reportEvent(eventLabel, cmdList);
                break;
            default:
                break;
        }
    }

    /**
     * Resets the flags and the count and then, only when no rear speakers need deleting, rebuilds
     * the per-device arrays and restarts polling. With rear speakers present it returns after
     * starting the delete, and deleteReceiver calls it again. updateAttempts is not reset here.
     */
    private void startUpdateFlow() {
        this.updateFinished = false;
        this.exitDialogPending = false;
        this.timeoutDialogPending = false;
        this.failureDialogPending = false;
        this.devicesToUpdateCount = 0;
        if (startSurroundDeleteService()) {
            // No pending work skips all list setup and shows the pairing failure dialog.
            boolean hasPendingWork = this.updateManager.hasPendingWork();
            this.pendingStartUpdate = true;
            this.finishedDeviceIds.clear();
            if (hasPendingWork) {
                this.updatingDevices = this.updateManager.getUpdateList();
                int numberOfUpdatingDevices = this.updatingDevices.size();
                new StringBuilder().append("numberOfUpdatingDevices: ").append(numberOfUpdatingDevices);
                this.recoveryCompleted = new boolean[numberOfUpdatingDevices];
                this.deviceUpdateTypes = new int[numberOfUpdatingDevices];
                for (int i = 0; i < this.deviceUpdateTypes.length; i++) {
                    UpdateStatus mUpdateStatus = (UpdateStatus) this.updatingDevices.get(i);
                    if (this.updateManager.isUpdating(mUpdateStatus)) {
                        if (this.updateManager.canUpdate(mUpdateStatus)) {
                            this.deviceUpdateTypes[i] = 3;
                        } else {
                            this.deviceUpdateTypes[i] = 1;
                        }
                    } else {
                        this.deviceUpdateTypes[i] = 2;
                    }
                }
                // Excludes DEVICE_UNAVAILABLE devices, matching the count that countUpdatedDevices
                // keeps in sync while polling.
                this.devicesToUpdateCount = 0;
                for (int j = 0; j < this.updatingDevices.size(); j++) {
                    if (((UpdateStatus) this.updatingDevices.get(j)).getUpdateState() != UpdateEnum.DEVICE_UNAVAILABLE) {
                        this.devicesToUpdateCount++;
                    }
                }
                new StringBuilder().append("Number of Devices to Update: ").append(this.devicesToUpdateCount);
                refreshUpdateList();
                // Any earlier thread is stopped before a new one starts, so only one PollingThread
                // feeds the handler; the handler itself is created once and reused.
                if (this.pollingThread != null) {
                    this.pollingThread.stopPolling();
                    this.pollingThread = null;
                }
                if (this.pollingHandler == null) {
                    this.pollingHandler = new UpdateHandler(this);
                }
                if (this.pollingThread == null) {
                    // Each tick of this thread posts through pollingHandler, and the 1000L
                    // argument sets the tick interval.
                    this.pollingThread = new PollingThread(this.pollingHandler, 1000L, "UpdateGarraBexDeviceSoftwareFragment PollingThread");
                    this.pollingThread.start();
                    return;
                }
                return;
            }
            showPairingFailureDialog();
        }
    }

    /**
     * Failure dialog with an error icon; its retry is the only place that sets updateAttempts back
     * to 0, which allows one more silent retry.
     */
    private void showUpdateFailureDialog() {
        AlertDialog.Builder builder;
        if (!this.deviceController.isConnected()) {
            launchFallbackActivity();
        } else if (this.hostContext != null) {
            builder = DialogHelper.createDialogBuilder(this.hostContext);
            builder.setCancelable(false);
            builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if (KeyEvent.KEYCODE_SEARCH == keyCode && event.getRepeatCount() == 0) {
                        return true;
                    }
                    return false;
                }
            });
            builder.setIcon(ResourceIds.errorIcon);
            builder.setTitle(StringResourceIds.updateFailedTitle);
            builder.setMessage(StringResourceIds.updateFailedMessage);
            builder.setPositiveButton(StringResourceIds.retry, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    UpdateGarraBexDeviceSoftwareFragment.this.updateAttempts = 0;
                    UpdateGarraBexDeviceSoftwareFragment.this.actionInProgress = false;
                    UpdateGarraBexDeviceSoftwareFragment.this.startUpdateFlow();
                }
            });
            // Opens the troubleshooting page, then rebuilds and shows this same dialog, since
            // pressing a button closes an AlertDialog; actionInProgress ends up true again.
            builder.setNeutralButton(StringResourceIds.troubleshoot, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    UpdateGarraBexDeviceSoftwareFragment.this.actionInProgress = false;
                    ApplicationSingleton.openUri(UpdateGarraBexDeviceSoftwareFragment.this.hostContext, Uri.parse("https://www.vendor.example/support/trouble_shooting_2.html"));
                    UpdateGarraBexDeviceSoftwareFragment.this.actionInProgress = true;
                    UpdateGarraBexDeviceSoftwareFragment.this.showUpdateFailureDialog();
                }
            });
            // Cancel behaves as in the exit dialog: a mandatory update exits through MainActivity,
            // otherwise the user returns to ModuleFragment with dialogs suppressed.
            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    if (UpdateGarraBexDeviceSoftwareFragment.this.mandatoryUpdate) {
                        if (UpdateGarraBexDeviceSoftwareFragment.this.hostContext != null && (UpdateGarraBexDeviceSoftwareFragment.this.hostContext instanceof MainActivity)) {
                            ((MainActivity) UpdateGarraBexDeviceSoftwareFragment.this.hostContext).exitApplication();
                            return;
                        }
                        return;
                    }
                    UpdateGarraBexDeviceSoftwareFragment.this.actionInProgress = false;
                    UpdateGarraBexDeviceSoftwareFragment.this.suppressDialogs = true;
                    UpdateGarraBexDeviceSoftwareFragment.this.launchFallbackActivity();
                }
            });
            this.updateFailureDialog = builder.create();
            Activity activity = getActivity();
            if (!(this.suppressDialogs || activity.isFinishing())) {
                try {
                    this.updateFailureDialog.show();
                } catch (Exception e) {
                    launchFallbackActivity();
                }
            }
        }
    }
}
