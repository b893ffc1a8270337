/*
 * Runs a setup step that takes a list of speakers needing an update and disbands each one in turn
 * through a shared view model, showing progress in a static list. The device list comes from the
 * controller's speaker layouts and keeps non-MCU speakers whose update is not yet downloaded and
 * whose fetch reports UPDATE. The view model's retry count doubles as the index of the speaker
 * being processed. advanceToNextSpeaker starts pairing on that speaker and arms a one-minute
 * timeout; the SetupCallbacks methods then advance, record a failure or broadcast a restart
 * request. Once the list is exhausted, a summary dialog names channels whose devices are absent
 * from the controller's device groups, and the continue button broadcasts the next screen.
 */
package app.alleren.setup;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProviders;

import com.solrovia.garrabex.DrawableIds;
import com.solrovia.garrabex.PollingThread;
import com.solrovia.garrabex.ResourceIdsSetOne;
import com.solrovia.garrabex.ResourceIdsSetSeven;
import com.solrovia.garrabex.ResourceIdsSetThree;
import com.solrovia.garrabex.StringIds;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.ViewIds;
import com.solrovia.garrabex.sdk.controller.ChannelInfo;
import com.solrovia.garrabex.sdk.controller.DeviceGroup;
import com.solrovia.garrabex.sdk.controller.GarraBexController;
import com.solrovia.garrabex.sdk.controller.SpeakerLayout;
import com.solrovia.garrabex.sdk.update.UpdateManager;
import com.solrovia.garrabex.speaker.SpeakerStatusResolver;
import com.solrovia.garrabex.speaker.SpeakerViewUtils;
import app.ui3.SoundbarUtils;
import app.alleren.setup2.AlleRenSetupDisbandViewModel;
import app.ui.BaseStaticListFragment;
import app.ui.ListItemConfig;
import app.ui.ListItemType;
import app.setup3.SetupCallbacks;
import app.setup3.SetupOptions;
import app.update.state.UpdateStatus;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AlleRenDisbandSpeakerListFragment extends BaseStaticListFragment implements SetupCallbacks {

    /**
     * Static table marking which speaker status list-item rules are enabled (true) or disabled
     * (false), filled once when the class loads.
     */
    private static final Map ruleEnabledMap = new HashMap();

    static {
        ruleEnabledMap.put(SpeakerStatusResolver.ListItemRule.LIST_ITEM_AUX_SOLROVIA_RECEIVER_RULE, false);
        ruleEnabledMap.put(SpeakerStatusResolver.ListItemRule.LIST_ITEM_AUX_SOLROVIA_SPEAKER_RULE, false);
        ruleEnabledMap.put(SpeakerStatusResolver.ListItemRule.LIST_ITEM_MCU_UPDATE_RULE, false);
        ruleEnabledMap.put(SpeakerStatusResolver.ListItemRule.LIST_ITEM_CAPRICA_OPTIONAL_UPDATE_RULE, false);
        ruleEnabledMap.put(SpeakerStatusResolver.ListItemRule.LIST_ITEM_CAPRICA_MANDATORY_UPDATE_RULE, true);
        ruleEnabledMap.put(SpeakerStatusResolver.ListItemRule.LIST_ITEM_CAPRICA_NO_LONGER_SUPPORTED_RULE, true);
        ruleEnabledMap.put(SpeakerStatusResolver.ListItemRule.LIST_ITEM_SPOTIFY_RULE, true);
        ruleEnabledMap.put(SpeakerStatusResolver.ListItemRule.LIST_ITEM_BLUETOOTH_RULE, true);
        ruleEnabledMap.put(SpeakerStatusResolver.ListItemRule.LIST_ITEM_PAIRED_RULE, true);
        ruleEnabledMap.put(SpeakerStatusResolver.ListItemRule.LIST_ITEM_LINKED_RULE, true);
        ruleEnabledMap.put(SpeakerStatusResolver.ListItemRule.LIST_ITEM_LINE_IN_RULE, true);
        ruleEnabledMap.put(SpeakerStatusResolver.ListItemRule.LIST_ITEM_REAR_CHANNEL_RULE, true);
        ruleEnabledMap.put(SpeakerStatusResolver.ListItemRule.LIST_ITEM_TV_MULTIROOM_RULE, true);
        ruleEnabledMap.put(SpeakerStatusResolver.ListItemRule.LIST_ITEM_IN_UPDATE_RULE, true);
        ruleEnabledMap.put(SpeakerStatusResolver.ListItemRule.LIST_ITEM_EXTERNAL_SOURCE_RULE, false);
        ruleEnabledMap.put(SpeakerStatusResolver.ListItemRule.LIST_ITEM_NAME_BASED_RULE, true);
        ruleEnabledMap.put(SpeakerStatusResolver.ListItemRule.LIST_ITEM_STEREO_RULE, false);
        ruleEnabledMap.put(SpeakerStatusResolver.ListItemRule.LIST_ITEM_STEREO_MISSING_SPEAKER_RULE, false);
        ruleEnabledMap.put(SpeakerStatusResolver.ListItemRule.LIST_ITEM_DEFAULT_RULE, true);
    }

    /**
     * Controller and update singletons, fetched in onCreate, that supply speaker layouts, device
     * groups and update status for building the list.
     */
    GarraBexController speakerController;
    UpdateManager updateManager;
    /**
     * Holds the device list, retry count, current device and the success, failure and skip sets;
     * either injected through setDisbandViewModel or obtained in createContentView.
     */
    AlleRenSetupDisbandViewModel disbandViewModel;

    private TextView statusText;
    private Button continueButton;
    private Button cancelButton;
    /**
     * Polling thread used only by the retry flow; it is non-null while polling and cleared when
     * the retry wait ends.
     */
    private PollingThread disbandTask;
    /**
     * True between onResume and onPause; sendRestartRequired does nothing while this is false.
     */
    private boolean resumed;
    private androidx.localbroadcastmanager.content.LocalBroadcastManager localBroadcastManager;
    /**
     * Target of the polling thread's messages; each message rebuilds the update list.
     */
    private DisbandHandler handler;
    /**
     * One-minute timeout, armed for each speaker in advanceToNextSpeaker and cancelled when a
     * restart is requested.
     */
    private CountDownTimer timeoutTimer;
    /**
     * Created lazily on first use and reused for every later wait.
     */
    private ProgressDialog progressDialog;
    /**
     * Eight-second timer from the most recent retry or wait; cancelled in onDestroyView.
     */
    private CountDownTimer waitTimer;
    /**
     * Set by setDisbandViewModel; makes createContentView skip list building and makes onResume
     * run its restore branch once.
     */
    private boolean needsRestore;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        speakerController = GarraBexController.getInstance();
        updateManager = UpdateManager.getInstance();
        // Used for every navigation and restart broadcast; LocalBroadcastManager delivers these
        // only inside the app process.
        localBroadcastManager = androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(getContext());
    }

    @Override
    protected int getLayoutId2() {
        return ResourceIdsSetOne.disbandSpeakerList;
    }

    @Override
    protected int getThemeResId() {
        return ResourceIdsSetSeven.disbandTheme;
    }

    public void setDisbandViewModel(AlleRenSetupDisbandViewModel viewModel) {
        // Set before the view is created so createContentView keeps this model instead of building
        // a new list, and onResume resumes from its progress.
        needsRestore = true;
        disbandViewModel = viewModel;
    }

    @Override
    protected String getDataKey() {
        return "AlleRenDisbandSpeakerListFragment";
    }

    /**
     * Inflates through the base class, then wires both buttons and, unless a view model was
     * injected, builds the device list.
     */
    @Override
    protected View createContentView(Context context, ViewGroup root, Bundle savedInstanceState) {
        View view = super.createContentView(context, root, savedInstanceState);
        statusText = (TextView) view.findViewById(ViewIds.statusText);
        statusText.setText(getString(StringResourceIds.disbandIntro));
        continueButton = (Button) view.findViewById(ViewIds.continueButton);
        continueButton.setText(getString(StringResourceIds.continueLabel));
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The retry count equals the list size only after the last speaker has passed
                // through onDeviceAdded, so this is the finish path. For example, with 3 devices
                // retryCount reaches 3 and the update-software screen is requested.
                if (disbandViewModel.getGarraBexRearMasterDevices().size() == disbandViewModel.getRetryCount()) {
                    Intent intent = new Intent();
                    intent.setAction("com.solrovia.garrabex.speaker.ui.update.update_garrabex_device_software_fragment");
                    localBroadcastManager.sendBroadcast(intent);
                } else {
                    // Otherwise missing channels block progress: the dialog's Retry or Skip takes
                    // over, and the next speaker starts directly only when nothing is missing.
                    if (!showMissingSpeakerDialog()) {
                        advanceToNextSpeaker();
                    }
                }
            }
        });
        cancelButton = (Button) view.findViewById(ViewIds.cancelButton);
        // Labelled as a retry action and hidden until the summary dialog's dismiss choice reveals
        // it; it reruns the eight-second wait that ends in the summary dialog.
        cancelButton.setText(getString(StringResourceIds.retryLabel));
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startDisbandWait();
            }
        });
        cancelButton.setVisibility(View.GONE);
        // Fresh start: the fragment-scoped view model is linked to this fragment, its list and
        // failure set are cleared, and the list is then refilled.
        if (!needsRestore) {
            disbandViewModel = ViewModelProviders.of(this).get(AlleRenSetupDisbandViewModel.class);
            disbandViewModel.setView(this);
            resetDisbandState();
            List devicesList = new ArrayList();
            for (SpeakerLayout speaker : speakerController.getSpeakerLayouts()) {
                boolean isMcu = speaker.isMcuDevice();
                // Keeps only non-MCU speakers whose update is not yet downloaded and whose fetch
                // reports UPDATE; refreshUpdateList applies the same filter.
                if (!isMcu && !UpdateManager.getInstance().isDownloaded(speaker.getDeviceId()) && updateManager.fetchUpdate(speaker) == UpdateStatus.UPDATE) {
                    devicesList.add(speaker);
                }
            }
            disbandViewModel.setGarraBexRearMasterDevices(devicesList);
        }
        // The title is set last because updateActionBar reads the view model's counts and the
        // continue button's visibility, which must be settled first.
        getListView().setDivider(null);
        updateActionBar();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
        // The handler is recreated on every resume; the timeout timer is created once.
        handler = new DisbandHandler(this);
        // Creating the timer only once keeps the same instance across pause and resume, so a later
        // start or cancel acts on the timer that is already running.
        if (timeoutTimer == null) {
            timeoutTimer = createTimeoutTimer();
        }
        // Restore runs once per injected view model and picks up from its saved progress.
        if (needsRestore) {
            needsRestore = false;
            // All speakers are already processed, so this goes straight to the wait that ends in
            // the summary dialog.
            if (disbandViewModel.getRetryCount() == disbandViewModel.getGarraBexRearMasterDevices().size()) {
                disbandViewModel.setCurrentDisbandDevice(null);
                startDisbandWait();
                updateActionBar();
            } else if (speakerController.getSpeakerLayouts().size() == 0) {
                if (countPendingUpdates() == 0) {
                    Intent intent = new Intent();
                    intent.setAction("com.solrovia.garrabex.speaker.ui.update.update_available_fragment");
                    localBroadcastManager.sendBroadcast(intent);
                } else {
                    disbandViewModel.setCurrentDisbandDevice(null);
                    startDisbandWait();
                    updateActionBar();
                }
            } else {
                // A speaker with missing channels means the chain is incomplete. Only the rows are
                // drawn, and the continue button then raises the missing-speaker dialog.
                boolean bCableInChain = false;
                for (SpeakerLayout speaker : disbandViewModel.getGarraBexRearMasterDevices()) {
                    if (speaker.getMissingChannels().size() > 0) {
                        bCableInChain = true;
                        break;
                    }
                }
                if (bCableInChain) {
                    disbandViewModel.setCurrentDisbandDevice(null);
                    setItems2(getDummyItems());
                } else {
                    // Otherwise the speaker at the current retry index starts.
                    advanceToNextSpeaker();
                }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        resumed = false;
    }

    @Override
    public void onDestroyView() {
        // Cancelling keeps an eight-second callback from touching the dialog and list after the
        // view is gone.
        if (waitTimer != null) {
            waitTimer.cancel();
            waitTimer = null;
        }
        super.onDestroyView();
    }

    @Override
    protected void onListItemClick(AdapterView parent, View view, int position, long id, ListItemConfig listItemConfig) {
    }

    @Override
    protected List getDummyItems() {
        ArrayList items = new ArrayList();
        for (SpeakerLayout speaker : disbandViewModel.getGarraBexRearMasterDevices()) {
            ListItemConfig item = new ListItemConfig(ListItemType.LIST_ITEM_ICON_TEXT_SUBTEXT_PROGRESSBAR_IMAGE_VIEW);
            // The spinner shows only on the row whose unique id matches the device being
            // disbanded.
            boolean progressBarVisibility = (disbandViewModel.getCurrentDisbandDevice() != null && disbandViewModel.getCurrentDisbandDevice().getUniqueId().equals(speaker.getUniqueId()));
            item.setProgressBarVisible(progressBarVisibility);
            // The image view marks finished rows, whether they succeeded or were skipped.
            boolean imageViewVisibility = (disbandViewModel.getDisbandSuccessDevices().contains(speaker) || disbandViewModel.getDisbandSkipDevices().contains(speaker));
            item.setImageViewVisible(imageViewVisibility);
            Drawable speakerIcon = getSpeakerIcon(speaker);
            item.setIcon(SpeakerViewUtils.tintDrawable(speakerIcon, ContextCompat.getColor(getThemedContext(), StringIds.iconTint)));
            item.setProgressTint(false, ContextCompat.getColor(getThemedContext(), StringIds.progressTint));
            int count = speaker.getChannelCount();
            // The default subtitle is the plural channel count; a count of 2 yields the
            // speakerCount quantity string for 2, and zero channels give an empty subtitle. Later
            // checks overwrite it in this order: in progress, failed, skipped, not found, so the
            // last match wins.
            String listItemSubTitle = (count > 0) ? getResources().getQuantityString(ResourceIdsSetThree.speakerCount, count, count) : "";
            if (disbandViewModel.getCurrentDisbandDevice() != null && disbandViewModel.getCurrentDisbandDevice().getUniqueId().equals(speaker.getUniqueId())) {
                listItemSubTitle = getString(StringResourceIds.disbandingTitle) + "...";
            }
            if (disbandViewModel.getDisbandFailureDevices().contains(speaker)) {
                listItemSubTitle = getString(StringResourceIds.failedStatus);
            }
            if (disbandViewModel.getDisbandSkipDevices().contains(speaker)) {
                listItemSubTitle = getString(StringResourceIds.skippedStatus);
            }
            // Once no speaker is current and at least one has succeeded, any channel whose device
            // id is absent from the controller's device groups marks the row as not found,
            // overriding every earlier subtitle.
            if (disbandViewModel.getCurrentDisbandDevice() == null && disbandViewModel.getDisbandSuccessDevices().size() > 0) {
                List<DeviceGroup> groups = speakerController.getDeviceGroups();
                List groupCsvs = new ArrayList();
                for (DeviceGroup group : groups) {
                    groupCsvs.add(group.getDeviceId());
                }
                for (ChannelInfo speakerDevice : speaker.getChannels()) {
                    if (!groupCsvs.contains(speakerDevice.getDeviceId())) {
                        listItemSubTitle = getString(StringResourceIds.speakerNotFound);
                    }
                }
            }
            item.setTitle(speaker.getName());
            item.setSubtitle(listItemSubTitle);
            item.setEnabled(true);
            item.setCheckable(false);
            // The speaker object is kept as the row's data.
            item.setData(speaker);
            items.add(item);
        }
        return items;
    }

    private Drawable getSpeakerIcon(SpeakerLayout speaker) {
        Drawable speakerIcon;
        // MCU devices get the plain speaker icon even when they report being a soundbar.
        if (!speaker.isMcuDevice() && speaker.isSoundbar()) {
            speakerIcon = ContextCompat.getDrawable(getContext(), DrawableIds.soundbarIcon);
        } else {
            speakerIcon = ContextCompat.getDrawable(getContext(), DrawableIds.speakerIcon);
        }
        return speakerIcon;
    }

    /**
     * Retry for missing speakers: polls so the list refreshes, then re-checks for missing channels
     * after eight seconds.
     */
    private void startDisbandRetry() {
        // Only one polling thread exists at a time; a second retry reuses the running thread.
        if (disbandTask == null) {
            // Each message the thread sends to handler triggers refreshUpdateList, so handler must
            // already exist; onResume creates it.
            disbandTask = new PollingThread(handler, 2000L, "AlleRenDisbandSpeakerListFragment Thread");
            disbandTask.start();
        }
        // Runs 8000 ms in total with 1000 ms ticks; the ticks are ignored and only the finish
        // matters.
        waitTimer = new CountDownTimer(8000, 1000) {
            public void onTick(long millisUntilFinished) {
            }
            public void onFinish() {
                // Polling ends with the wait, then the rows are redrawn and the missing-channel
                // check repeats. If channels are still missing the dialog shows again; otherwise
                // the next speaker starts.
                if (disbandTask != null) {
                    disbandTask.stopPolling();
                    disbandTask = null;
                }
                progressDialog.dismiss();
                setItems2(getDummyItems());
                if (!showMissingSpeakerDialog()) {
                    advanceToNextSpeaker();
                }
            }
        }.start();
        // The dialog is shown after the timer starts, and onFinish dismisses it; this relies on
        // showProgressDialog having created the dialog.
        showProgressDialog();
    }

    /**
     * Plain eight-second wait with no polling that always ends in the summary dialog.
     */
    private void startDisbandWait() {
        waitTimer = new CountDownTimer(8000, 1000) {
            public void onTick(long millisUntilFinished) {
            }
            public void onFinish() {
                progressDialog.dismiss();
                showDisbandFailureDialog();
            }
        }.start();
        showProgressDialog();
    }

    private void showProgressDialog() {
        if (progressDialog == null) {
            FragmentActivity context = getActivity();
            progressDialog = new ProgressDialog(context);
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            // The dialog is not cancelable. This listener also consumes the first press of the
            // search key (repeat count 0) by returning true, and lets every other key through.
            progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode,
                                     KeyEvent event) {
                    return (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0);
                }
            });
            progressDialog.setMessage(getString(StringResourceIds.progressMessage));
        }
        progressDialog.show();
    }

    /**
     * Clears only the device list, the failure set and the current device; the success and skip
     * sets and the retry count are left as they are.
     */
    private void resetDisbandState() {
        disbandViewModel.getGarraBexRearMasterDevices().clear();
        disbandViewModel.getDisbandFailureDevices().clear();
        disbandViewModel.setCurrentDisbandDevice(null);
    }

    private void advanceToNextSpeaker() {
        // The retry count is the index of the next speaker: with 3 devices and retryCount 1, the
        // speaker at index 1 starts. Once the count reaches the list size, the summary dialog is
        // shown instead.
        if (disbandViewModel.getGarraBexRearMasterDevices().size() > disbandViewModel.getRetryCount()) {
            disbandViewModel.setCurrentDisbandDevice(disbandViewModel.getGarraBexRearMasterDevices().get(disbandViewModel.getRetryCount()));
            disbandViewModel.reset();
            // The button is hidden before updateActionBar runs, so the title switches to its
            // in-progress form.
            continueButton.setVisibility(View.GONE);
            updateActionBar();
            statusText.setText(getString(StringResourceIds.disbandInProgress));
            setItems2(getDummyItems());
            // Listener registration, the setup target and pairing run in this order, and then the
            // one-minute timeout is armed; when it finishes it either advances or requests a
            // restart.
            disbandViewModel.registerListener();
            disbandViewModel.setSetup(disbandViewModel.getCurrentDisbandDevice());
            disbandViewModel.startPairing();
            timeoutTimer.start();
        } else {
            showDisbandFailureDialog();
        }
    }

    /**
     * Counts channels, not speakers, whose device id is absent from the controller's device
     * groups, skipping speakers in the skip set. For example, two unskipped speakers with one
     * absent channel each give 2.
     */
    private int countPendingUpdates() {
        List<DeviceGroup> garraBexDevices = speakerController.getDeviceGroups();
        List device2CsvList = new ArrayList();
        for (DeviceGroup device : garraBexDevices) {
            device2CsvList.add(device.getDeviceId());
        }
        int pendingUpdates = 0;
        for (SpeakerLayout garrabexSpeaker : disbandViewModel.getGarraBexRearMasterDevices()) {
            if (disbandViewModel.getDisbandSkipDevices().contains(garrabexSpeaker)) {
                continue;
            }
            for (ChannelInfo channelInfo : garrabexSpeaker.getChannels()) {
                if (!device2CsvList.contains(channelInfo.getDeviceId())) {
                    pendingUpdates++;
                }
            }
        }
        return pendingUpdates;
    }

    @Override
    public void onDeviceAdded() {
        // Records the current speaker as succeeded before deciding what comes next.
        disbandViewModel.addDisbandSuccessDevice(disbandViewModel.getCurrentDisbandDevice());
        // Advances while speakers remain. With 3 devices and retryCount 0, success size 1 differs
        // from 3 and 0 differs from 2, so retryCount becomes 1 and index 1 starts. At retryCount
        // 2, the last index, the count is still bumped, so it reaches the list size that the
        // continue button and onResume treat as finished.
        if (disbandViewModel.getGarraBexRearMasterDevices().size() != disbandViewModel.getDisbandSuccessDevices().size() && disbandViewModel.getRetryCount() != disbandViewModel.getGarraBexRearMasterDevices().size() - 1) {
            disbandViewModel.retryCount++;
            advanceToNextSpeaker();
        } else {
            disbandViewModel.retryCount++;
            // Clearing the current device before the summary lets getDummyItems show not-found
            // subtitles. It also limits later restart requests to the missing-speaker error.
            disbandViewModel.setCurrentDisbandDevice(null);
            showDisbandFailureDialog();
            updateActionBar();
        }
    }

    @Override
    public void onDeviceRemoved() {
        // Losing the device during a disband counts as a disbanding failure; sendRestartRequired
        // ignores it when no speaker is current or the fragment is paused.
        sendRestartRequired(SetupOptions.DisbandingError.SETUP_DISBANDING_FAILURE);
    }

    @Override
    public void onSetupFailed() {
    }

    @Override
    public void onStepChanged() {
        // A step change during a disband also requests a restart, under the same conditions as
        // device removal.
        sendRestartRequired(SetupOptions.DisbandingError.SETUP_DISBANDING_FAILURE);
    }

    @Override
    public void onErrorReported(SpeakerLayout speaker) {

    }

    @Override
    public void onSpeakerFound() {
    }

    @Override
    public void onSetupComplete() {
        // Only stops discovery; it neither advances nor redraws the list.
        disbandViewModel.stopDiscovery();
    }

    @Override
    public void onUpdate() {
    }

    @Override
    public void onSetupCancelled() {
        // The failure is recorded first so that getDummyItems shows it whenever the rows are
        // rebuilt.
        disbandViewModel.addDisbandFailureDevice(disbandViewModel.getCurrentDisbandDevice());
        sendRestartRequired(SetupOptions.DisbandingError.SETUP_DISBANDING_FAILURE);
    }

    // Refreshes the update list on each tick of the polling thread.
    private static class DisbandHandler extends Handler {
        /**
         * The weak reference lets the fragment be garbage-collected while messages are pending;
         * messages that arrive after that are dropped.
         */
        private final WeakReference fragmentRef;

        private DisbandHandler(AlleRenDisbandSpeakerListFragment fragment) {
            fragmentRef = new WeakReference(fragment);
        }

        @Override
        public void handleMessage(Message m) {
            AlleRenDisbandSpeakerListFragment fragment = (AlleRenDisbandSpeakerListFragment) fragmentRef.get();
            if (fragment != null) {
                fragment.refreshUpdateList();
            }
        }
    }

    /**
     * Rebuilds the device list from the controller with the same filter as createContentView, so
     * speakers whose update becomes downloaded drop out. The success, failure and skip sets are
     * not touched.
     */
    private void refreshUpdateList() {
        List devicesList = new ArrayList();
        for (SpeakerLayout speaker : speakerController.getSpeakerLayouts()) {
            boolean isMcu = speaker.isMcuDevice();
            if (!isMcu && !UpdateManager.getInstance().isDownloaded(speaker.getDeviceId()) && updateManager.fetchUpdate(speaker) == UpdateStatus.UPDATE) {
                devicesList.add(speaker);
            }
        }
        disbandViewModel.setGarraBexRearMasterDevices(devicesList);
        setItems2(getDummyItems());
    }

    /**
     * Builds a channel's display label followed by one space, so callers can append the speaker
     * name in parentheses.
     */
    private String buildSpeakerLabel(final SpeakerLayout garrabexSpeaker, final ChannelInfo channelInfo) {
        // The plain left, right and default labels are used only by the role-based fallback branch
        // below.
        String speakerString = getString(StringResourceIds.leftLabel);
        String str2Left = speakerString;
        speakerString = getString(StringResourceIds.rightLabel);
        String str2Right = speakerString;
        speakerString = getString(StringResourceIds.defaultChannelLabel);
        String str2Center = speakerString;
        String str2CurrentChannel;
        List<ChannelInfo> rearChannelList = garrabexSpeaker.getRearChannels();
        boolean is2R = garrabexSpeaker.getSetupType() == SpeakerLayout.SetupType.SINGLE_RECEIVER_TWO_REAR_SETUP;
        // Speakers that are set up and are either AlleRen or MCU devices are labelled by channel
        // position; all others fall back to their channel role.
        if (garrabexSpeaker.getSetupType() != SpeakerLayout.SetupType.NOT_YET_SETUP && (garrabexSpeaker.isAlleRen() || garrabexSpeaker.isMcuDevice())) {
            switch (channelInfo.getChannel()) {
                case LEFT:
                    str2CurrentChannel = garrabexSpeaker.isSoundbar() ? getString(StringResourceIds.leftSpeakerLabel) : getString(StringResourceIds.frontLeftLabel);
                    break;
                case RIGHT:
                    str2CurrentChannel = garrabexSpeaker.isSoundbar() ? getString(StringResourceIds.rightSpeakerLabel) : getString(StringResourceIds.frontRightLabel);
                    break;
                case CENTER:
                    str2CurrentChannel = getString(StringResourceIds.centerLabel);
                    break;
                case REAR_STEREO:
                    str2CurrentChannel = getString(StringResourceIds.rearStereoLabel);
                    break;
                case REAR_LEFT:
                case REAR_LEFT_HEIGHT:
                    str2CurrentChannel = getString(StringResourceIds.rearLeftLabel);
                    break;
                case REAR_RIGHT:
                case REAR_RIGHT_HEIGHT:
                    str2CurrentChannel = getString(StringResourceIds.rearRightLabel);
                    break;
                case LOW_FREQUENCY_EFFECTS:
                    // With fewer than two rear channels the subwoofer gets an unnumbered label;
                    // with two or more it becomes the first of a numbered pair.
                    if (rearChannelList.size() < 2) {
                        str2CurrentChannel = getString(StringResourceIds.subwooferLabel);
                    } else {
                        str2CurrentChannel = getString(StringResourceIds.firstSubwooferLabel);
                    }
                    break;
                case LOW_FREQUENCY_EFFECTS_2:
                    str2CurrentChannel = getString(StringResourceIds.secondSubwooferLabel);
                    break;
                case LEFT_HEIGHT:
                    str2CurrentChannel = getString(StringResourceIds.frontLeftLabel);
                    break;
                case RIGHT_HEIGHT:
                    str2CurrentChannel = getString(StringResourceIds.frontRightLabel);
                    break;
                case FRONT_STEREO:
                    // A front stereo channel reads as center when the speaker has a center
                    // channel, and as the soundbar otherwise.
                    str2CurrentChannel = garrabexSpeaker.hasCenterChannel() ? getString(StringResourceIds.centerLabel) : getString(StringResourceIds.soundbarLabel);
                    break;
                case SOUNDBAR_2CH:
                case SOUNDBAR_202CH:
                case SOUNDBAR_21CH:
                case SOUNDBAR_212CH:
                case SOUNDBAR_3CH:
                case SOUNDBAR_302CH:
                case SOUNDBAR_31CH:
                case SOUNDBAR_312CH:
                case SOUNDBAR_5CH:
                case SOUNDBAR_51CH:
                case SOUNDBAR_512CH:
                case SOUNDBAR_7CH:
                case SOUNDBAR_71CH:
                case SOUNDBAR_712CH:
                    str2CurrentChannel = getString(StringResourceIds.soundbarLabel);
                    break;
                default:
                    str2CurrentChannel = "";
                    break;
            }
        } else {
            switch (channelInfo.getChannelRole()) {
                case LEFT_CHANNEL:
                    // In a single-receiver two-rear setup, both the left and right roles use the
                    // default channel label.
                    str2CurrentChannel = is2R ? str2Center : str2Left;
                    break;
                case RIGHT_CHANNEL:
                    str2CurrentChannel = is2R ? str2Center : str2Right;
                    break;
                case REAR_CHANNEL:
                    str2CurrentChannel = str2Center;
                    break;
                default:
                    str2CurrentChannel = "";
                    break;
            }
        }
        return String.format("%s ", str2CurrentChannel);
    }

    private CountDownTimer createTimeoutTimer() {
        // Runs 60 s with 1 s ticks; the ticks are ignored. The method also stores the timer in the
        // field before returning it.
        timeoutTimer = new CountDownTimer(60000, 1000) {
            public void onTick(long millisUntilFinished) {
            }
            public void onFinish() {
                // If the current speaker is already recorded as a success when the minute runs
                // out, the next index is tried; otherwise a timeout restart is requested.
                if (disbandViewModel.getDisbandSuccessDevices().contains(disbandViewModel.getCurrentDisbandDevice())) {
                    advanceToNextSpeaker();
                } else {
                    sendRestartRequired(SetupOptions.DisbandingError.DISBANDING_PROCESS_TIMEOUT);
                }
            }
        };
        return timeoutTimer;
    }

    private void sendRestartRequired(SetupOptions.DisbandingError errorMessage) {
        // Fires only while the fragment is resumed, and only when a speaker is current. The
        // exception is the missing-speaker error, which the summary dialog sends after the current
        // device has been cleared.
        if (resumed && (disbandViewModel.getCurrentDisbandDevice() != null || errorMessage == SetupOptions.DisbandingError.MISSING_SPEAKER_AFTER_SUCCESSFULLY_DISBANDING)) {
            disbandViewModel.reset();
            // Cancelling the timeout keeps it from firing onFinish after this restart request has
            // been sent.
            timeoutTimer.cancel();
            Intent intent = new Intent();
            Bundle extras = new Bundle();
            // The error, the current device and the whole view model travel as serializable
            // extras. The key strings must match the receiver exactly, including the trailing
            // space in the device key.
            extras.putSerializable("alleRenSetupDisbandingErrorEnum", errorMessage);
            extras.putSerializable("alleRenSetupGarraBexRearMasterDevice ", disbandViewModel.getCurrentDisbandDevice());
            extras.putSerializable("alleRenSetupDisbandViewModel", disbandViewModel);
            intent.putExtras(extras);
            intent.setAction("com.solrovia.garrabex.alleren.action.home_theater_restart_required_fragment");
            localBroadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Returns true when a dialog was shown, so callers start the next speaker only when nothing is
     * missing.
     */
    private boolean showMissingSpeakerDialog() {
        boolean shown = false;
        StringBuilder sb = new StringBuilder(getString(StringResourceIds.missingSpeakersMessage));
        sb.append("\n\n");
        int speakerCount = 0;
        // Lists every missing channel of every device, one line each as the channel label plus the
        // speaker name. For example, 3 missing channels across two speakers give three lines and a
        // title for 3.
        for (SpeakerLayout garrabexSpeaker : disbandViewModel.getGarraBexRearMasterDevices()) {
            for (ChannelInfo device : garrabexSpeaker.getMissingChannels()) {
                speakerCount++;
                String str = buildSpeakerLabel(garrabexSpeaker, device);
                sb.append("\n" + str + "(" + garrabexSpeaker.getName() + ")");
            }
        }
        if (speakerCount != 0) {
            SoundbarUtils.showTitledDialog(getContext(), getResources().getQuantityString(ResourceIdsSetThree.speakerCount, speakerCount, speakerCount), sb.toString(), StringResourceIds.retryLabel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Retry polls and waits, then repeats this check.
                    startDisbandRetry();
                }
            }, StringResourceIds.skipLabel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // Skip moves to the speaker at the current retry index; the skip set is not
                    // changed here.
                    advanceToNextSpeaker();
                }
            });
            shown = true;
        }
        return shown;
    }

    /**
     * Summarizes channels still absent from the device groups after disbanding, or shows only the
     * finish button when none are absent.
     */
    private void showDisbandFailureDialog() {
        boolean shown = false;
        StringBuilder sb = new StringBuilder(getString(StringResourceIds.speakersNotFoundMessage));
        sb.append("\n\n");
        List<DeviceGroup> groups = speakerController.getDeviceGroups();
        List groupCsvs = new ArrayList();
        for (DeviceGroup group : groups) {
            groupCsvs.add(group.getDeviceId());
        }
        // The rows are refreshed first so their subtitles match the dialog.
        setItems2(getDummyItems());
        for (SpeakerLayout garrabexSpeaker : disbandViewModel.getGarraBexRearMasterDevices()) {
            // Skipped speakers are left out, matching countPendingUpdates.
            if (disbandViewModel.getDisbandSkipDevices().contains(garrabexSpeaker)) {
                continue;
            }
            for (ChannelInfo device : garrabexSpeaker.getChannels()) {
                if (!groupCsvs.contains(device.getDeviceId())) {
                    String str = buildSpeakerLabel(garrabexSpeaker, device);
                    sb.append("\n" + str + "(" + garrabexSpeaker.getName() + ")");
                    shown = true;
                }
            }
        }
        if (shown) {
            SoundbarUtils.showThreeButtonDialog(getContext(), StringResourceIds.speakerNotFound,
                    sb.toString(), StringResourceIds.retryLabel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Retry waits eight seconds and then shows this dialog again.
                            startDisbandWait();
                        }
                    }, StringResourceIds.dismissLabel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // Dismiss reveals both buttons, so the user can retry later or finish.
                            cancelButton.setVisibility(View.VISIBLE);
                            continueButton.setVisibility(View.VISIBLE);
                            continueButton.setText(getString(StringResourceIds.finishLabel));
                        }
                    }, StringResourceIds.restartLabel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Restart uses the missing-speaker error, the only error
                            // sendRestartRequired accepts without a current device.
                            sendRestartRequired(SetupOptions.DisbandingError.MISSING_SPEAKER_AFTER_SUCCESSFULLY_DISBANDING);
                        }
                    });
        } else {
            // Nothing is missing, so only the finish button shows.
            cancelButton.setVisibility(View.GONE);
            continueButton.setVisibility(View.VISIBLE);
            continueButton.setText(getString(StringResourceIds.finishLabel));
        }
    }


    /**
     * Sets the title and up navigation from progress: an in-progress title while the continue
     * button is hidden, and a done or normal title otherwise.
     */
    private void updateActionBar() {
        FragmentActivity activity = getActivity();
        if (activity instanceof AppCompatActivity) {
            ActionBar actionBar = ((AppCompatActivity) activity).getSupportActionBar();
            if (actionBar == null) {
                return;
            }
            final ColorDrawable bgActionBarDrawable = new ColorDrawable(ContextCompat.getColor(getActivity(), android.R.color.transparent));
            actionBar.setStackedBackgroundDrawable(bgActionBarDrawable);
            actionBar.setDisplayShowHomeEnabled(true);
            if (continueButton.getVisibility() == View.VISIBLE) {
                // Done when every speaker succeeded, or when the list holds more than one speaker
                // and the retry count is on the last index. For example, 3 devices with retryCount
                // 2 give done, while a single device needs its success recorded.
                if (disbandViewModel.getGarraBexRearMasterDevices().size() == disbandViewModel.getDisbandSuccessDevices().size() || (disbandViewModel.getGarraBexRearMasterDevices().size() - 1 != 0 && disbandViewModel.getRetryCount() == disbandViewModel.getGarraBexRearMasterDevices().size() - 1)) {
                    actionBar.setTitle(StringResourceIds.disbandDoneTitle);
                    actionBar.setDisplayHomeAsUpEnabled(false);
                    actionBar.setHomeButtonEnabled(false);
                } else {
                    actionBar.setTitle(StringResourceIds.disbandTitle);
                    actionBar.setDisplayHomeAsUpEnabled(true);
                    actionBar.setHomeButtonEnabled(true);
                }
            } else {
                actionBar.setTitle(StringResourceIds.disbandingTitle);
                actionBar.setDisplayHomeAsUpEnabled(false);
                actionBar.setHomeButtonEnabled(false);
            }
            // A value of -1 means no title color; otherwise a span colors the whole title.
            if (getTitleColor() != -1) {
                SpannableString spanString = new SpannableString(actionBar.getTitle());
                spanString.setSpan(new ForegroundColorSpan(getResources().getColor(getTitleColor())), 0, spanString.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                actionBar.setTitle(spanString);
            }
            // When a logo is wanted, it replaces the action bar background.
            if (shouldShowLogo()) {
                Drawable logo = getLogo();
                actionBar.setBackgroundDrawable(logo);
            }
        }
    }

}
