/*
 * Shows saved presets, or recently played ones, as a list or a grid, and starts playback of a
 * tapped preset on a chosen zone and set of speakers. Preset lists arrive through the subclass
 * LiveData, pass through updatePresetList into buildRecentItems or buildPresetItems, and become
 * RecyclerListItemConfig rows. A PollingThread ticks every 2000 ms through PresetHandler into
 * refreshPresetList, which syncs the cached speaker list and rebuilds the rows. A tap runs
 * onItemClicked, which picks speakers and a zone, applies preset volumes and hands the selection
 * to PresetViewModel in hideActionBarSeparator; permission checks, sign-in and local broadcasts
 * then start playback. A local BroadcastReceiver queues intents while the fragment is paused and
 * onResume replays them, and dialog and selection state is written to and read back from the
 * saved-state Bundle.
 */
package app.preset.ui2;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.DialogHelper;
import com.solrovia.garrabex.MiscIds;
import com.solrovia.garrabex.PollingThread;
import com.solrovia.garrabex.ResourceIds;
import com.solrovia.garrabex.ResourceIdsSetOne;
import com.solrovia.garrabex.ResourceIdsSetSeven;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.ViewIds;
import com.solrovia.garrabex.preset.PresetFactory;
import com.solrovia.garrabex.sdk.controller.DeviceGroup;
import com.solrovia.garrabex.sdk.controller.SpeakerGroup;
import com.solrovia.garrabex.sdk.controller.InputSource;
import com.solrovia.garrabex.sdk.controller.GarraBexController;
import com.solrovia.garrabex.sdk.controller.SortOrder;
import com.solrovia.garrabex.sdk.controller.ZoneId;
import com.solrovia.garrabex.sdk.player.MediaSource;
import com.solrovia.garrabex.speaker.ListItemRules;
import com.solrovia.garrabex.speaker.SpeakerDialogs;
import com.solrovia.garrabex.speaker.SpeakerEventHandlers;
import com.solrovia.garrabex.speaker.SpeakerStatusResolver;
import com.solrovia.garrabex.update.ExpansionFileVerifier;

import app.music.auth.ServiceAuthenticator;
import app.preset2.Preset;
import app.ui.ActionCallbacks;
import app.ui.ItemLayoutType;
import app.ui.RecyclerListItemConfig;
import app.ui.RecyclerListFragment;
import app.ui.RuntimePermissionsHelper;
import app.zone.control.SpeakerZoneUtils;
import app.zone.control.ZoneMenuEntry;

import viewmodel.PresetViewModel;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Subclasses supply the preference key for the layout choice, the default grid setting, the
 * empty-view title and subtitle string resources (getTitleResId, getViewTypeCount2), the
 * empty-view image resource (hasAdapter), the preset LiveData and the playback type. The view-type
 * key also chooses the builder: the RecentFragment key selects buildRecentItems and any other key
 * selects the grouped buildPresetItems.
 */
public abstract class AbstractPresetFragment extends RecyclerListFragment {

    /**
     * Bundle keys shared by onSaveInstanceState and restoreState; the two methods must keep using
     * the same keys or the selection is lost on recreation.
     */
    public static String UNPAIR_BEFORE_PAIRING_KEY   = "UNPAIR_BEFORE_PAIRING";
    public static String PRESET_KEY                  = "PRESET";
    public static String AUDIO_CONTENT_SOURCE_KEY    = "AUDIO_CONTENT_SOURCE_ENUM";
    public static String PRESET_DEVICES_KEY          = "PRESET_DEVICES";
    public static String PAIR_ZONE_KEY               = "PAIR_ZONE";

    /**
     * True when no matching zone was found and ZONE_0 was used, or when the chosen zone's input
     * source disagrees with the preset's critical listening flag; it reaches the view model as the
     * busy flag and createPresetsTarget sends that flag as the unpair extra.
     */
    private boolean zoneIsDefault;
    /**
     * Created and started in onResume, then stopped and nulled in onPause, so at most one polling
     * thread runs for each resumed period.
     */
    private PollingThread refreshThread;

    public enum PlaybackType {
        START_PANEL_RECENT_PLAYBACK, START_PANEL_PRESET_PLAYBACK
    }

    /**
     * Static nested class holding the fragment only weakly, so messages still queued after the
     * fragment is gone do nothing instead of keeping it alive. The message content is not read;
     * each message simply triggers one refresh.
     */
    private static class PresetHandler extends Handler {
        private final WeakReference reference;

        @Override
        public void handleMessage(Message msg) {
            AbstractPresetFragment fragment = (AbstractPresetFragment) reference.get();
            if (fragment != null) {
                fragment.refreshPresetList();
            }
        }

        private PresetHandler(AbstractPresetFragment fragment) {
            reference = new WeakReference<>(fragment);
        }
    }

    private LocalBroadcastManager localBroadcastManager;
    private ApplicationSingleton playerController;
    private GarraBexController presetController;
    /**
     * Set in onResume and cleared in onPause; while false the receiver queues or drops intents
     * instead of acting on them.
     */
    private boolean isResumed;
    private BroadcastReceiver presetReceiver;
    /**
     * Media source resolved from the tapped preset's source description; hideActionBarSeparator
     * uses it to pick the authenticator and the in-use dialog uses it to find the zone to close.
     */
    private MediaSource playbackSource;
    /**
     * Refreshed in each onResume from the subclass; it is sent with a sign-in request and compared
     * with the playback-type extra of a queued sign-in result.
     */
    private PlaybackType playbackType;
    /**
     * Speakers kept for the tapped preset after filtering; saved in state and handed to the view
     * model as the preset list.
     */
    private ArrayList presetDevices;
    private ZoneId zone    = null;
    private Preset selectedPreset;
    /**
     * Intents received while paused, replayed and then cleared in onResume; the whole list is
     * saved in state and replaced on restore.
     */
    private ArrayList pendingIntentsQueue = new ArrayList();
    /**
     * View-type key recorded when a sign-in starts; a sign-in result received while paused is
     * queued only when this matches the current key, and the match clears it so later results are
     * not queued.
     */
    private String pendingSignInViewType;
    private SpeakerDialogs dialogHelper;
    private PresetHandler handler;
    /**
     * Written as a side effect by hasUnresolvedPresetItem and buildPresetDeviceSummary, then shown
     * as a toast by onItemClicked.
     */
    private String errorMessage;
    /**
     * Null until setupRuntimePermissions runs; onRequestPermissionsResult forwards to it, so a
     * permission flow must have created it first.
     */
    private RuntimePermissionsHelper runtimePermissionHelper;

    /**
     * Presets currently shown. updatePresetList clears this list before refilling it, which is why
     * callers that rebuild from it pass a copy: passing the list itself would empty it before
     * addAll.
     */
    protected final List            presets = new ArrayList<>();

    protected abstract String getViewTypeKey();
    protected abstract boolean isGridView();
    protected abstract int getViewTypeCount2();
    protected abstract int hasAdapter();
    protected abstract int getTitleResId();
    protected abstract LiveData getPresetLiveData();
    protected abstract PlaybackType getPlaybackTypeValue();

    /**
     * Registers the receiver for five actions, creates the dialog helper and handler, and starts
     * observing the preset LiveData; playerController, presetController and localBroadcastManager
     * are already set because onAttach runs first.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so the grid and list menu items handled in onOptionsItemSelected appear.
        setHasOptionsMenu(true);

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.solrovia.garrabex.preset.preset_start_playback_intent_action");
        filter.addAction("com.solrovia.garrabex.preset.sign_in_required_result_intent_action");
        filter.addAction("com.solrovia.garrabex.preset.playback.preset_sign_in_result_intent_action");
        filter.addAction("com.solrovia.garrabex.preset.ui.switch_list_to_grid_vice_versa_intent_action");
        filter.addAction("com.solrovia.garrabex.speaker.action.garrabex_group_created_deleted_intent_action");

        presetReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // While the fragment is not resumed, intents are queued and processed in onResume.
                if (!isResumed) {
                    // Start-playback and sign-in-required intents are matched by substring; when
                    // either arrives while paused it is dropped, not queued. Any other action
                    // falls to the checks below.
                    if (!intent.getAction().contains("com.solrovia.garrabex.preset.preset_start_playback_intent_action") &&
                            !intent.getAction().contains("com.solrovia.garrabex.preset.sign_in_required_result_intent_action")) {
                        // A sign in result is queued only for the view type that started the sign in.
                        if (intent.getAction().equalsIgnoreCase("com.solrovia.garrabex.preset.playback.preset_sign_in_result_intent_action") &&
                                (pendingSignInViewType != null) && pendingSignInViewType.equals(getViewTypeKey())) {
                            pendingIntentsQueue.add(intent);
                            pendingSignInViewType = null;
                        } else if (!intent.getAction().equalsIgnoreCase("com.solrovia.garrabex.preset.playback.preset_sign_in_result_intent_action")) {
                            pendingIntentsQueue.add(intent);
                        }
                    }
                    return;
                }

                String action = intent.getAction();
                switch (action) {
                    // Stores the boolean extra, defaulting to true when missing, under the
                    // view-type key, the same preference that getLayoutType and getAddMode read,
                    // then rebuilds the views, menu and rows from a copy of presets.
                    case "com.solrovia.garrabex.preset.ui.switch_list_to_grid_vice_versa_intent_action":
                        boolean isInListMode = intent.getBooleanExtra("com.solrovia.garrabex.preset.ui.intent_extra_boolean_is_in_list_mode", true);
                        playerController.putBooleanPref(getViewTypeKey(), isInListMode);
                        setupViews();
                        invalidateMenu();
                        updatePresetList(new ArrayList<>(presets));
                        break;
                    // The playback data was already stored in the view model by
                    // hideActionBarSeparator, so only the wait dialog is closed before
                    // createPresetsTarget reads that data.
                    case "com.solrovia.garrabex.preset.preset_start_playback_intent_action":
                        dismissPleaseWaitDialog();
                        createPresetsTarget();
                        break;
                    case "com.solrovia.garrabex.preset.sign_in_required_result_intent_action":
                        dismissPleaseWaitDialog();

                        ServiceAuthenticator.SignInResult signInEnum = (ServiceAuthenticator.SignInResult) intent.getSerializableExtra("com.solrovia.garrabex.preset.sign_in_required_result_intent_extra");
                        String.format(Locale.getDefault(),
                                "PRESET_SIGN_IN_REQUIRED_RESULT_INTENT_ACTION - signInEnum: %s",
                                signInEnum);
                        // USER_DIFFERENT opens the log-in-needed dialog and SIGN_IN_FAILED the
                        // unable-to-log-in dialog, both naming the service resolved from the
                        // selected preset's source description; other results only close the wait
                        // dialog above.
                        switch (signInEnum) {
                            case USER_DIFFERENT:
                                MediaSource presetSource = MediaSource.fromDisplayName(((PresetViewModel) viewModel).getSelectedPreset().getAudioContentSourceDescription());
                                ApplicationSingleton.MusicServiceType pairedServiceType = ApplicationSingleton.getServiceForSource(presetSource);
                                String displayName = playerController.getServiceInfo(pairedServiceType).getTitle();
                                showLogInNeededDialogFor(displayName);
                                break;
                            case SIGN_IN_FAILED:
                                presetSource = MediaSource.fromDisplayName(((PresetViewModel) viewModel).getSelectedPreset().getAudioContentSourceDescription());
                                pairedServiceType = ApplicationSingleton.getServiceForSource(presetSource);
                                displayName = playerController.getServiceInfo(pairedServiceType).getTitle();
                                showUnableToLogInDialogFor(displayName);
                                break;
                            default:
                                break;
                        }
                        break;
                    // Playback goes on only when the result extra is true and the signed-in
                    // username equals the preset's stored username; a false result or another user
                    // shows a toast, closes the wait dialog and broadcasts a dismissal for the
                    // loading dialog. With no selected preset in the view model the intent is
                    // ignored.
                    case "com.solrovia.garrabex.preset.playback.preset_sign_in_result_intent_action":
                        Preset preset = ((PresetViewModel) viewModel).getSelectedPreset();
                        if (preset != null) {
                            boolean signInResult = intent.getBooleanExtra("com.solrovia.garrabex.preset.playback.preset_sign_in_result_intent_extra_result", false);
                            String signInUsername = intent.getStringExtra("com.solrovia.garrabex.preset.playback.preset_sign_in_result_intent_extra_username");
                            if (signInResult && preset.getUsername().equals(signInUsername)) {
                                // User logged in successfully.
                                createPresetsTarget();
                            } else {
                                Context thisContext = requireActivity();
                                String status = getString(StringResourceIds.log_in_needed_message);
                                Toast.makeText(thisContext, status, Toast.LENGTH_SHORT).show();
                                dismissPleaseWaitDialog();

                                // Dismiss the loading dialog
                                Intent sendIntent = new Intent();
                                sendIntent.setAction("com.solrovia.garrabex.recent_and_scenes_loading_dialog_dismiss");
                                localBroadcastManager.sendBroadcast(sendIntent);
                            }
                        }
                        break;
                    // Speaker groups decide the headers built by buildPresetItems, so a group
                    // change needs the same full rebuild as a layout switch.
                    case "com.solrovia.garrabex.speaker.action.garrabex_group_created_deleted_intent_action":
                        setupViews();
                        invalidateMenu();
                        updatePresetList(new ArrayList<>(presets));
                        break;
                    default:
                        break;
                }
            }
        };

        // Registered once per fragment instance and unregistered in onDestroy.
        getLastTaskReason().registerReceiver(presetReceiver, filter);

        // Used by the MCU and software update flows; restoreState recreates it if those flows are
        // restored before it exists.
        dialogHelper = new SpeakerDialogs(getContext());
        // The no-argument Handler binds to the looper of the thread running onCreate, the main
        // thread, so refreshes posted from the polling thread run on the main thread.
        handler = new PresetHandler(this);
        getPresetLiveData().observe(this, new Observer<List<Preset>>() {
            @Override
            public void onChanged(List<Preset> presetList) {
                String.format("onChanged - All Presets: %d", presetList != null ? presetList.size() : null);
                // The speaker cache is reset to the full alphabetical list for ZONE_0 on each
                // LiveData change, before rows are built; refreshPresetList later compares against
                // this cache.
                allPresets.clear();
                List<DeviceGroup> allDevices = presetController.getSortedDevices(ZoneId.ZONE_0, SortOrder.ALPHABETICAL);
                if (allDevices != null) {
                    allPresets.addAll(allDevices);
                }

                // The recent view and the preset view report emptiness through different broadcast
                // actions; a null list counts as empty in both.
                if (getViewTypeKey().equalsIgnoreCase("com.solrovia.garrabex.preset.ui.RecentFragment.current_view_type_key")) {
                    if (presetList != null) {
                        notifyRecentListEmpty(presetList.size() == 0);
                    } else {
                        notifyRecentListEmpty(true);
                    }
                } else {
                    if (presetList != null) {
                        notifyPresetListEmpty(presetList.size() == 0);
                    } else {
                        notifyPresetListEmpty(true);
                    }
                }

                // The LiveData list is passed directly; updatePresetList copies its contents into
                // presets, so the LiveData list itself is never cleared.
                updatePresetList(presetList);
            }
        });

    }

    /**
     * Runs before onCreate, so the singletons and the broadcast manager exist before the receiver
     * and observer that use them are set up.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        playerController = ApplicationSingleton.getInstance();
        presetController = GarraBexController.getInstance();
        localBroadcastManager = LocalBroadcastManager.getInstance(context);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set before the replay so that replayed broadcasts, delivered later on the main thread,
        // hit the live branch of the receiver instead of being queued again.
        isResumed = true;
        // Refreshed before the loop because queued sign-in results are filtered against it.
        playbackType = getPlaybackTypeValue();
        for (Intent intent : (ArrayList<Intent>) pendingIntentsQueue) {
            String.format("onResume() - Process pending intent [%s]", intent);
            if (intent.getAction().equals("com.solrovia.garrabex.preset.playback.preset_sign_in_result_intent_action")) {
                // A sign in result is only delivered to the playback type that requested it.
                PlaybackType intentPlaybackType = (PlaybackType) intent.getSerializableExtra("com.solrovia.garrabex.preset.playback.preset_sign_in_result_intent_extra_playback_type");
                // A queued sign-in result is replayed only if its playback-type extra equals this
                // fragment's type; a missing or different type drops it.
                if (intentPlaybackType != null && intentPlaybackType == playbackType) {
                    getLastTaskReason().sendBroadcast(intent);
                }
                continue;
            }
            getLastTaskReason().sendBroadcast(intent);
        }
        // Cleared after the loop, so intents skipped by the filter above are discarded rather than
        // kept for a later resume.
        pendingIntentsQueue.clear();

        // The null check keeps a single thread; onPause nulls the field, so each resume starts a
        // fresh thread that posts to handler every 2000 ms.
        if (refreshThread == null) {
            refreshThread = new PollingThread(handler, 2000L, "PresetFragment Thread");
            refreshThread.start();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Throws if no permission flow has created the helper yet, so a request must come from a
        // helper built by setupRuntimePermissions.
        runtimePermissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate; the receiver stays registered while the
        // fragment is paused, which is what lets paused intents be queued.
        LocalBroadcastManager localBroadcastManager = getLastTaskReason();
        if (localBroadcastManager != null) {
            localBroadcastManager.unregisterReceiver(presetReceiver);
        }
    }

    @Override
    public void onDestroyView() {
        // Each dialog is dismissed and nulled so none outlives the view; the permission helper is
        // kept and only its dialogs are closed.
        super.onDestroyView();

        if (musicServiceDisabledDialog != null) {
            musicServiceDisabledDialog.dismiss();
            musicServiceDisabledDialog = null;
        }

        if (musicServiceInUseDialog != null) {
            musicServiceInUseDialog.dismiss();
            musicServiceInUseDialog = null;
        }

        if (noDevicesDialog != null) {
            noDevicesDialog.dismiss();
            noDevicesDialog = null;
        }

        if (maxZonesDialog != null) {
            maxZonesDialog.dismiss();
            maxZonesDialog = null;
        }

        if (unableToLogInDialog != null) {
            unableToLogInDialog.dismiss();
            unableToLogInDialog = null;
        }

        if (logInNeededDialog != null) {
            logInNeededDialog.dismiss();
            logInNeededDialog = null;
        }

        if (pleaseWaitDialog != null) {
            pleaseWaitDialog.dismiss();
            pleaseWaitDialog = null;
        }

        if (mcuUpdateDialog != null) {
            mcuUpdateDialog.dismiss();
            mcuUpdateDialog = null;
        }

        if (softwareUpdateDialog != null) {
            softwareUpdateDialog.dismiss();
            softwareUpdateDialog = null;
        }

        if (runtimePermissionHelper != null) {
            runtimePermissionHelper.dismissDialogs();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // The grid item stores true and the list item stores false under the view-type key,
        // followed by the same rebuild the layout-switch broadcast performs.
        if (itemId == ViewIds.menu_grid_view) {
            playerController.putBooleanPref(getViewTypeKey(), true);
            setupViews();
            invalidateMenu();
            updatePresetList(new ArrayList<>(presets));
            return true;
        } else if (itemId == ViewIds.menu_list_view) {
            playerController.putBooleanPref(getViewTypeKey(), false);
            setupViews();
            invalidateMenu();
            updatePresetList(new ArrayList<>(presets));
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Tells other screens whether the preset list is empty; onChanged sends it with true for a
     * null or empty list.
     */
    public void notifyPresetListEmpty(boolean isEmpty) {
        Intent sendIntent = new Intent();
        sendIntent.putExtra("com.solrovia.garrabex.preset.ui.intent_extra_boolean_is_empty", isEmpty);
        sendIntent.setAction("com.solrovia.garrabex.preset.ui.is_preset_list_empty_intent_action");
        localBroadcastManager.sendBroadcast(sendIntent);
    }

    public void notifyRecentListEmpty(boolean isEmpty) {
        Intent sendIntent = new Intent();
        sendIntent.putExtra("com.solrovia.garrabex.preset.ui.intent_extra_boolean_is_empty", isEmpty);
        sendIntent.setAction("com.solrovia.garrabex.preset.ui.is_recent_list_empty_intent_action");
        localBroadcastManager.sendBroadcast(sendIntent);
    }

    /**
     * Sent by refreshPresetList on each polling tick while a non-recent list is empty.
     */
    public void deleteLastItem() {
        Intent sendIntent = new Intent();
        sendIntent.setAction("com.solrovia.garrabex.preset.ui.delete_last_item_action");
        localBroadcastManager.sendBroadcast(sendIntent);
    }

    @Override
    protected void onHeaderImageUrl() {
        ((PresetViewModel) viewModel).refreshPresets(presets);
    }

    @Override
    public void onPause() {
        // Cleared first so broadcasts arriving from here on are queued; the polling thread is
        // stopped and nulled so the next onResume starts a new one, and super runs last.
        isResumed = false;

        if (refreshThread != null) {
            refreshThread.stopPolling();
            refreshThread = null;
        }

        super.onPause();
    }

    @Override
    protected void onItemClicked(View view, int position, RecyclerListItemConfig configItem) {
        // Rows without a Preset tag, such as group headers, do nothing when tapped.
        if (configItem.getTag() instanceof Preset) {
            selectedPreset = ((Preset) configItem.getTag());

            // isUseDefaults is true only for rows where every speaker was found unplayable while
            // building. If every speaker is active the software update flow starts, else if every
            // speaker is grouped the MCU flow starts, else the stored error message is shown; the
            // tap ends there in all three cases.
            if (configItem.isUseDefaults()) {
                if (allPresetsAreUnplayable(PresetFactory.getPresetDevices(selectedPreset))) {
                    startSoftwareUpdateFlow();
                } else if (allPresetsAreNotPlayable(PresetFactory.getPresetDevices(selectedPreset))) {
                    startMcuUpdateFlow();
                } else {
                    showToast(errorMessage);
                }
                return;
            } else if (hasUnresolvedPresetItem(PresetFactory.getPresetDevices(selectedPreset)))
                showToast(errorMessage);

            playbackSource = MediaSource.fromDisplayName(selectedPreset.getAudioContentSourceDescription());
            ApplicationSingleton.MusicServiceType pairedServiceType = ApplicationSingleton.getServiceForSource(playbackSource);
            ZoneMenuEntry serviceInfo = playerController.getServiceInfo(pairedServiceType);

            // A service hidden from the menu stops the flow at the disabled dialog.
            if (!playerController.isServiceShownInMenu(pairedServiceType)) {
                showMusicServiceDisabledDialog(serviceInfo.getTitle());
            } else {
                // Keeps only speakers that checkPresetDevices leaves playable, that is, not
                // rejected by the status resolver and neither active nor grouped.
                presetDevices = buildPresetDevicesFiltered(PresetFactory.getPresetDevices(selectedPreset));
                if (presetDevices.size() == 0) {
                    // There are no available speakers for that preset.
                    showNoDevicesDialog();
                } else {
                    // Zone where this preset's service already plays, or null; it decides whether
                    // a busy zone can be reused and whether the in-use dialog appears.
                    ZoneId zoneServiceIsPlaying = playerController.getZoneForService(pairedServiceType);
                    zone = null;
                    // Look through all the zones...
                    for (int zoneIndex = 0; zoneIndex < 4; zoneIndex++) {
                        // Zones 0 to 3 are checked in order and the first that qualifies wins.
                        // Example: preset speakers {A, B}, zone 0 busy with {A, B}, service
                        // playing in zone 2: zone 0 is skipped because the service plays
                        // elsewhere; if zone 1 is free it is taken, zoneServiceIsPlaying stays
                        // zone 2 and the in-use check below can fire.
                        ZoneId zoneEnum = playerController.getZoneAt(zoneIndex);
                        String.format("zoneEnum: %s", zoneEnum);

                        // A free zone is taken at once. Only busy zones are compared
                        // with the preset speakers.
                        if (presetController.isZoneFree(zoneEnum)) {
                            zone = zoneEnum;
                            break;
                        } else {
                            List<DeviceGroup> currentlyGroupedDevices = presetController.getSortedDevices(zoneEnum, SortOrder.CONNECTED_TO_ZONE);
                            if (currentlyGroupedDevices != null) {
                                // Check if all the currently grouped devices are the same as the preset speakers.
                                boolean haveSameSpeakers = PresetFactory.haveSameSpeakers(presetDevices, currentlyGroupedDevices);

                                String.format("haveSameSpeakers: %b; zoneServiceIsPlaying: %s", haveSameSpeakers, zoneServiceIsPlaying);

                                if (haveSameSpeakers) {
                                    // A busy zone with the same speakers is reused only when the
                                    // service plays nowhere or in that very zone; clearing the
                                    // playing zone records that no conflict remains.
                                    if (zoneServiceIsPlaying == null
                                            || (zoneServiceIsPlaying == zoneEnum)) {
                                        zone = zoneEnum;
                                        zoneServiceIsPlaying = null;
                                        break;
                                    }
                                }
                            }
                        }
                    }

                    if (zone == null) {
                        // No zone qualified, so ZONE_0 is used and marked default, which makes
                        // playback unpair first.
                        zone = ZoneId.ZONE_0;
                        zoneIsDefault = true;
                    } else {
                        // Example: the zone's input is CRITICAL_LISTENING and the preset has
                        // critical listening disabled, giving true; PLAY_FI with it enabled also
                        // gives true; any other input source gives false.
                        InputSource inputSource = GarraBexController.getInstance().getInputSource(zone);
                        // Unpair when the zone's input source does not match the preset's critical listening setting.
                        zoneIsDefault = ((inputSource == InputSource.CRITICAL_LISTENING) && !selectedPreset.isCriticalListeningEnabled()) ||
                                ((inputSource == InputSource.PLAY_FI) && selectedPreset.isCriticalListeningEnabled());
                    }

                    // The service still plays in another zone and this source needs a zone switch,
                    // so the user must close that zone first; the dialog's close action continues
                    // the flow.
                    if ((zoneServiceIsPlaying != null) &&
                            PresetFactory.requiresZoneSwitch(playbackSource)) {
                        showMusicServiceInUseDialog(serviceInfo.getTitle());
                    } else {
                        // The service cannot use the chosen zone, so a confirm dialog is shown and
                        // nothing is played.
                        if (!SpeakerZoneUtils.isZoneAvailable(serviceInfo, zone)) {
                            SpeakerDialogs speakerDialog = new SpeakerDialogs(getContext());
                            speakerDialog.showConfirmDialog();
                            return;
                        }

                        // Preset volumes are set on the speakers before hideActionBarSeparator
                        // stores the selection and starts sign-in and playback.
                        applyVolumeOverrides(presetDevices, zone, selectedPreset);

                        hideActionBarSeparator();
                    }
                }
            }
        }
    }

    @Override
    protected View createEmptyView(LayoutInflater inflater) {
        View titleView = inflater.inflate(ResourceIdsSetOne.preset_empty_view, null, false);
        TextView emptyText = titleView.findViewById(ViewIds.empty_title);
        TextView subText = titleView.findViewById(ViewIds.empty_subtitle);
        emptyText.setText(getTitleResId());
        subText.setText(getViewTypeCount2());
        ImageView underImage = titleView.findViewById(ViewIds.empty_image);
        underImage.setImageResource(hasAdapter());
        return titleView;
    }

    @Override
    protected RecyclerListFragment.AddMode getAddMode() {
        // The stored preference wins; the subclass isGridView value is only the default when
        // nothing is stored. Grid layout enables the ADD mode and the list layout disables it.
        boolean isGridView = playerController.getBooleanPref(getViewTypeKey(), isGridView());
        return isGridView ? RecyclerListFragment.AddMode.ADD : RecyclerListFragment.AddMode.NO_ADD;
    }

    @Override
    protected RecyclerListFragment.LayoutType getLayoutType() {
        boolean isGridView = playerController.getBooleanPref(getViewTypeKey(), isGridView());
        return isGridView ? RecyclerListFragment.LayoutType.STAGGERED_GRID : RecyclerListFragment.LayoutType.LIST_VERTICAL;
    }

    @Override
    protected int getStyleResId() {
        return ResourceIdsSetSeven.preset_fragment;
    }

    @Override
    protected int getLayoutId3() {
        return ResourceIdsSetOne.preset_title;
    }

    @Override
    protected Class getViewModelClass() {
        return PresetViewModel.class;
    }

    protected boolean isRefreshEnabled() {
        return false;
    }

    @Override
    protected boolean isSameItem(RecyclerListItemConfig oldItem, RecyclerListItemConfig newItem) {
        // Adds a null-safe subtitle comparison to the base check, so a subtitle change such as the
        // loading text becoming speaker names counts as a different item; two null subtitles match
        // through ==.
        boolean sameContents = super.isSameItem(oldItem, newItem);
        boolean sameSubtitle = oldItem.getSubtitle() == newItem.getSubtitle()
                || (oldItem.getSubtitle() != null && oldItem.getSubtitle().equals(newItem.getSubtitle()));
        return sameContents && sameSubtitle;
    }

    protected int isMultiTypeList() {
        // -1 means no sort order is set on rows; a subclass returning any other value has that
        // value set as every row's sort order.
        return -1;
    }

    /**
     * One row per preset in list order, each with the creation time as its id. Grid rows show the
     * first speaker and a count, so three speakers read "Den (+2)"; list rows join all names,
     * "Den, Hall, Patio". A preset whose speakers are all unplayable gets default styling and the
     * summary subtitle instead.
     */
    protected void buildRecentItems(List items, List presets) {
        boolean isGridView;
        isGridView = playerController.getBooleanPref(getViewTypeKey(), isGridView());
        RecyclerListItemConfig item;
        for (Preset preset : (List<Preset>) presets) {
            if (isGridView) {
                item = new RecyclerListItemConfig(ItemLayoutType.PRESET_GRID_ITEM_CARD_VIEW_ART_ART2_TEXT_SUBTEXT_CONTEXT_MENU_PLAY_BUTTON_MODULAR, Long.toString(preset.getTimeCreated()));
            } else {
                item = new RecyclerListItemConfig(ItemLayoutType.PRESET_LIST_ITEM_ART_ART2_TEXT_SUBTEXT_CONTEXT_MENU_PLAY_BUTTON_MODULAR, Long.toString(preset.getTimeCreated()));
            }
            item.setTitle(preset.getPresetName());
            List<DeviceGroup> presetDevices = PresetFactory.getPresetDevices(preset);
            StringBuilder stringBuilder = new StringBuilder();
            if (presetDevices.size() > 0) {
                if (allPresetsHaveRecentPlayback(presetDevices)) {
                    item.applyDefaults(getContext());
                    item.setSubtitle(buildPresetDeviceSummary(presetDevices));

                }
                if (isGridView) {
                    stringBuilder.append(presetDevices.get(0).getSelectedName());
                    if (presetDevices.size() > 1) {
                        stringBuilder.append(" (+");
                        stringBuilder.append(((presetDevices.size() - 1)));
                        stringBuilder.append(")");
                    }
                } else {
                    stringBuilder.append(presetDevices.get(0).getSelectedName());
                    for (int i = 1; i < presetDevices.size(); i++) {
                        stringBuilder.append(", ");
                        stringBuilder.append(presetDevices.get(i).getSelectedName());
                    }
                }
            } else {
                // loadCount grows by one per polling tick, so the loading text shows until the
                // sixth refresh, about 12 s at 2000 ms, after which an empty speaker list reads as
                // no devices.
                if (loadCount > 5) {
                    stringBuilder.append(getString(StringResourceIds.no_devices));
                } else {
                    stringBuilder.append(getString(StringResourceIds.devices_loading));
                }
            }
            // Rows given defaults keep the summary subtitle set above; only the others take the
            // built speaker names.
            if (!item.isUseDefaults()) {
                item.setSubtitle(stringBuilder.toString());
            }
            item.setIconUrl(preset.getPresetArtUrl());

            MediaSource audioSourceEnum = MediaSource.fromDisplayName(preset.getAudioContentSourceDescription());
            item.setBadgeResId(ApplicationSingleton.getIconResId(audioSourceEnum));
            ApplicationSingleton.MusicServiceType serviceType = ApplicationSingleton.getServiceForSource(audioSourceEnum);
            // The menu resource comes from the service entry's title resource for the preset's
            // media source.
            int menuDrawableResId = playerController.getServiceInfo(serviceType).getTitleRes();
            item.setMenuResId(menuDrawableResId);
            if (isMultiTypeList() != -1) {
                item.setSortOrder(isMultiTypeList());
            }
            // onItemClicked reads the preset back from this tag.
            item.setTag(preset);
            items.add(item);
        }
    }

    /**
     * Builds one row the same way as buildRecentItems, but also turns on the context menu for each
     * row that is not given default styling.
     */
    protected void addPresetItem(List items, Preset preset) {
        boolean isGridView;
        isGridView = playerController.getBooleanPref(getViewTypeKey(), isGridView());
        RecyclerListItemConfig item;
        if (isGridView) {
            item = new RecyclerListItemConfig(ItemLayoutType.PRESET_GRID_ITEM_CARD_VIEW_ART_ART2_TEXT_SUBTEXT_CONTEXT_MENU_PLAY_BUTTON_MODULAR, Long.toString(preset.getTimeCreated()));
        } else {
            item = new RecyclerListItemConfig(ItemLayoutType.PRESET_LIST_ITEM_ART_ART2_TEXT_SUBTEXT_CONTEXT_MENU_PLAY_BUTTON_MODULAR, Long.toString(preset.getTimeCreated()));
        }
        item.setTitle(preset.getPresetName());
        List<DeviceGroup> presetDevices = PresetFactory.getPresetDevices(preset);
        StringBuilder stringBuilder = new StringBuilder();
        if (presetDevices.size() > 0) {
            if (allPresetsHaveRecentPlayback(presetDevices)) {
                item.applyDefaults(getContext());
                item.setSubtitle(buildPresetDeviceSummary(presetDevices));
            } else {
                item.setContextMenuEnabled(true);
            }
            if (isGridView) {
                stringBuilder.append(presetDevices.get(0).getSelectedName());
                if (presetDevices.size() > 1) {
                    stringBuilder.append(" (+");
                    stringBuilder.append(((presetDevices.size() - 1)));
                    stringBuilder.append(")");
                }
            } else {
                stringBuilder.append(presetDevices.get(0).getSelectedName());
                for (int i = 1; i < presetDevices.size(); i++) {
                    stringBuilder.append(", ");
                    stringBuilder.append(presetDevices.get(i).getSelectedName());
                }
            }
        } else {
            if (loadCount > 5) {
                stringBuilder.append(getString(StringResourceIds.no_devices));
            } else {
                stringBuilder.append(getString(StringResourceIds.devices_loading));
            }
        }
        if (!item.isUseDefaults()) {
            item.setSubtitle(stringBuilder.toString());
            item.setContextMenuEnabled(true);
        }
        item.setIconUrl(preset.getPresetArtUrl());

        MediaSource audioSourceEnum = MediaSource.fromDisplayName(preset.getAudioContentSourceDescription());
        item.setBadgeResId(ApplicationSingleton.getIconResId(audioSourceEnum));
        ApplicationSingleton.MusicServiceType serviceType = ApplicationSingleton.getServiceForSource(audioSourceEnum);
        int menuDrawableResId = playerController.getServiceInfo(serviceType).getTitleRes();
        item.setMenuResId(menuDrawableResId);
        if (isMultiTypeList() != -1) {
            item.setSortOrder(isMultiTypeList());
        }
        item.setTag(preset);
        items.add(item);
    }

    @Override
    protected void restoreState(Bundle savedState) {
        // Restores the selection fields from the keys written by onSaveInstanceState, then reopens
        // at most one dialog and, if needed, recreates the permission helper.
        super.restoreState(savedState);
        playbackSource = (MediaSource) savedState.getSerializable(AUDIO_CONTENT_SOURCE_KEY);
        presetDevices = (ArrayList) savedState.getSerializable(PRESET_DEVICES_KEY);
        zone = (ZoneId) savedState.getSerializable(PAIR_ZONE_KEY);
        zoneIsDefault = savedState.getBoolean(UNPAIR_BEFORE_PAIRING_KEY);
        selectedPreset = (Preset) savedState.getSerializable(PRESET_KEY);
        pendingSignInViewType = savedState.getString("need_to_add_sign_in_intent_for_current_view_type_key");
        pendingIntentsQueue = (ArrayList) savedState.getSerializable("pending_intents_queue");
        String serviceName = savedState.getString("music_service_name", "");
        boolean musicServiceDisabledShown = savedState.getBoolean("music_service_disabled_dialog", false);
        boolean musicServiceInUseShown = savedState.getBoolean("music_service_in_use_dialog", false);
        boolean noDevicesShown = savedState.getBoolean("no_devices_dialog", false);
        boolean maxZonesShown = savedState.getBoolean("max_zones_dialog", false);
        boolean unableToLogInShown = savedState.getBoolean("unable_to_log_in_dialog", false);
        boolean logInNeededShown = savedState.getBoolean("log_in_needed_dialog", false);
        boolean pleaseWaitShown = savedState.getBoolean("please_wait_dialog", false);
        boolean mcuUpdateShown = savedState.getBoolean("mcu_update_dialog", false);
        boolean softwareUpdateShown = savedState.getBoolean("software_update_dialog", false);

        // Show again the dialog that was visible when the state was saved.
        if (pleaseWaitShown) {
            showPleaseWaitDialog();
        } else if (musicServiceDisabledShown) {
            showMusicServiceDisabledDialog(serviceName);
        } else if (musicServiceInUseShown) {
            showMusicServiceInUseDialog(serviceName);
        } else if (noDevicesShown) {
            showNoDevicesDialog();
        } else if (maxZonesShown) {
            showMaxZonesDialogWithSpeaker();
        } else if (unableToLogInShown) {
            showUnableToLogInDialogFor(serviceName);
        } else if (logInNeededShown) {
            showLogInNeededDialogFor(serviceName);
        } else if (mcuUpdateShown) {
            if (dialogHelper == null) {
                dialogHelper = new SpeakerDialogs(getContext());
            }
            // The update flows read selectedPreset, so the preset saved with that dialog is
            // restored before the flow restarts.
            selectedPreset = (Preset) savedState.get("mcu_update_dialog_extra_preset");
            startMcuUpdateFlow();
        } else if (softwareUpdateShown) {
            if (dialogHelper == null) {
                dialogHelper = new SpeakerDialogs(getContext());
            }
            selectedPreset = (Preset) savedState.get("preset_software_update_dialog_extra_preset");
            startSoftwareUpdateFlow();
        }

        // The helper is rebuilt from the view model's authenticator permissions before its own
        // saved state is applied; without an authenticator or permissions nothing is restored.
        if (savedState.getBoolean("runtime_permission_helper_exists", false)) {
            ServiceAuthenticator authenticator = ((PresetViewModel) viewModel).getPresetManager();
            if (authenticator != null) {
                String[] permissions = authenticator.getRequiredPermissions();
                if (permissions != null) {
                    setupRuntimePermissions(permissions);
                    runtimePermissionHelper.restoreState(savedState);
                }
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Writes the selection and queue, then a flag per dialog. The service name key is written
        // by whichever of four dialogs exists and always carries the single musicServiceName
        // field.
        super.onSaveInstanceState(outState);
        outState.putSerializable(AUDIO_CONTENT_SOURCE_KEY, playbackSource);
        outState.putSerializable(PRESET_DEVICES_KEY, presetDevices);
        outState.putSerializable(PAIR_ZONE_KEY, zone);
        outState.putBoolean(UNPAIR_BEFORE_PAIRING_KEY, zoneIsDefault);
        outState.putSerializable(PRESET_KEY, selectedPreset);
        outState.putString("need_to_add_sign_in_intent_for_current_view_type_key", pendingSignInViewType);
        outState.putParcelableArrayList("pending_intents_queue", pendingIntentsQueue);

        // A flag is written only when the dialog object exists, and it records whether it is
        // actually showing; a missing flag reads back as false.
        if (pleaseWaitDialog != null) {
            outState.putBoolean("please_wait_dialog", pleaseWaitDialog.isShowing());
        }

        if (musicServiceDisabledDialog != null) {
            outState.putBoolean("music_service_disabled_dialog", musicServiceDisabledDialog.isShowing());
            outState.putString("music_service_name", musicServiceName);
        }

        if (musicServiceInUseDialog != null) {
            outState.putBoolean("music_service_in_use_dialog", musicServiceInUseDialog.isShowing());
            outState.putString("music_service_name", musicServiceName);
        }

        if (noDevicesDialog != null) {
            outState.putBoolean("no_devices_dialog", noDevicesDialog.isShowing());
        }

        if (maxZonesDialog != null) {
            outState.putBoolean("max_zones_dialog", maxZonesDialog.isShowing());
        }

        if (unableToLogInDialog != null) {
            outState.putBoolean("unable_to_log_in_dialog", unableToLogInDialog.isShowing());
            outState.putString("music_service_name", musicServiceName);
        }

        if (logInNeededDialog != null) {
            outState.putBoolean("log_in_needed_dialog", logInNeededDialog.isShowing());
            outState.putString("music_service_name", musicServiceName);
        }

        if (runtimePermissionHelper != null) {
            outState.putBoolean("runtime_permission_helper_exists", true);
            runtimePermissionHelper.saveState(outState);
        }

        // The update dialogs are saved only while showing, together with the preset their flow
        // needs.
        if (mcuUpdateDialog != null && mcuUpdateDialog.isShowing()) {
            outState.putBoolean("mcu_update_dialog", true);
            outState.putSerializable("mcu_update_dialog_extra_preset", selectedPreset);
        }

        if (softwareUpdateDialog != null && softwareUpdateDialog.isShowing()) {
            outState.putBoolean("software_update_dialog", true);
            outState.putSerializable("preset_software_update_dialog_extra_preset", selectedPreset);
        }

    }

    /**
     * Groups presets under headers. The first pass walks each speaker group: a preset whose
     * speaker count equals the group size and that contains any of the group's speaker ids,
     * compared ignoring case, goes under the group's name. The second pass takes each preset still
     * unplaced, titles a header with its speaker names, and gathers under it every unplaced preset
     * of the same size that shares one of its ids.
     */
    protected void buildPresetItems(List items) {
        List<SpeakerGroup> groups = GarraBexController.getInstance().getGroups();
        // A copy is iterated, since addPresetItem and other code read and refill presets; the
        // Preset objects are shared, so selected flags set here mark the real presets.
        List presets = new ArrayList<>(this.presets);
        if (presets.size() > 0 && groups.size() > 0) {
            for (SpeakerGroup deviceGroup : groups) {
                RecyclerListItemConfig headerItem = new RecyclerListItemConfig(ItemLayoutType.LIST_ITEM_TEXT_PRESET_HEADER, "modular_header_item_id");
                headerItem.setHighlighted(true);
                String headerString = deviceGroup.getName();
                headerItem.setTitle(headerString);
                List<DeviceGroup> deviceList = deviceGroup.getDevices();
                boolean foundIt = false;
                for (DeviceGroup device : deviceList) {
                    Iterator iterator = presets.iterator();
                    while (iterator.hasNext()) {
                        Preset preset = (Preset) iterator.next();
                        // Example: group "Living" holds speakers X and Y; preset P has ids [x, z].
                        // Sizes match at 2, and X's paired host id equals x ignoring case, so P
                        // goes under "Living" and is marked selected.
                        if (deviceList.size() == preset.getDeviceIds().size()) {
                            foundIt = false;
                            for (String deviceId : (List<String>) preset.getDeviceIds()) {
                                foundIt = foundIt || device.getPairedHostId().equalsIgnoreCase(deviceId);
                            }

                            if (foundIt && !preset.selected) {
                                // Keeps this header from being added more than once while several
                                // presets are placed under the same group.
                                if (!items.contains(headerItem)) {
                                    items.add(headerItem);
                                }
                                addPresetItem(items, preset);
                                preset.selected = true;
                            }
                        }
                    }
                }
            }
        }
        // Runs whenever there are presets, so it also places presets that the group pass skipped
        // or that ran with no groups.
        if (presets.size() > 0) {
            for (Preset noGroupPreset : (List<Preset>) presets) {
                RecyclerListItemConfig headerItem = new RecyclerListItemConfig(ItemLayoutType.LIST_ITEM_TEXT_PRESET_HEADER, "modular_header_item_id");
                headerItem.setHighlighted(true);
                List<DeviceGroup> presetDeviceList = PresetFactory.getPresetDevices(noGroupPreset);
                StringBuilder nameString = new StringBuilder();
                if (presetDeviceList.size() > 0) {
                    nameString.append(presetDeviceList.get(0).getSelectedName());
                    for (int i = 1; i < presetDeviceList.size(); i++) {
                        nameString.append(", ");
                        nameString.append(presetDeviceList.get(i).getSelectedName());
                    }
                } else {
                    if (loadCount > 5) {
                        nameString.append(getString(StringResourceIds.no_devices));
                    } else {
                        nameString.append(getString(StringResourceIds.devices_loading));
                    }
                }
                String headerString = nameString.toString();
                headerItem.setTitle(headerString);
                List<String> deviceIds = noGroupPreset.getDeviceIds();
                // A preset placed earlier is skipped here; when an unplaced preset is reached, its
                // own ids match itself, so it is added under its own header along with any others.
                if (!noGroupPreset.selected) {
                    boolean foundIt = false;
                    for (String deviceId : deviceIds) {
                        Iterator iterator = presets.iterator();
                        while (iterator.hasNext()) {
                            Preset preset = (Preset) iterator.next();
                            if (noGroupPreset.getDeviceIds().size() == preset.getDeviceIds().size()) {
                                foundIt = false;
                                for (String presetDeviceId : (List<String>) preset.getDeviceIds()) {
                                    foundIt = foundIt || deviceId.equalsIgnoreCase(presetDeviceId);
                                }

                                if (foundIt && !preset.selected) {
                                    if (!items.contains(headerItem)) {
                                        items.add(headerItem);
                                    }
                                    addPresetItem(items, preset);
                                    preset.selected = true;
                                }
                            }
                        }
                    }
                }
                // Each preset's flag is reset as the loop passes it, after the check above, so
                // when the method returns every flag is false and the next rebuild starts clean.
                noGroupPreset.selected = false;
            }
        }
    }

    private void invalidateMenu() {
        // Rebuilds the options menu so the grid and list items reflect the new layout preference.
        getActivity().invalidateOptionsMenu();
    }

    private void dismissPleaseWaitDialog() {
        // Nulled after dismissal so showPleaseWaitDialog builds a new dialog next time.
        if (pleaseWaitDialog != null) {
            pleaseWaitDialog.dismiss();
            pleaseWaitDialog = null;
        }
    }

    /**
     * Returns the speakers that checkPresetDevices leaves playable and that are not active; the
     * flag is reset per speaker because checkPresetDevices only ever sets it. An ArrayList is
     * returned so it can go into the saved-state Bundle.
     */
    private ArrayList buildPresetDevicesFiltered(List<DeviceGroup> presetDevices) {
        ArrayList unPresetDevices = new ArrayList();
        AtomicBoolean isUnplayable = new AtomicBoolean(false);
        AtomicBoolean isTryAgain = new AtomicBoolean(false);
        StringBuilder deviceNames = new StringBuilder();
        for (DeviceGroup device : presetDevices) {
            isUnplayable.set(false);
            checkPresetDevices(device, isUnplayable, isTryAgain, deviceNames);
            if (!isUnplayable.get()) {
                if (!SpeakerZoneUtils.isDeviceActive(device)) {
                    unPresetDevices.add(device);
                }
            }
        }
        return unPresetDevices;
    }

    /**
     * Stops at the first speaker with a problem and records a message for it: unplayable with an
     * update available gives the update text, otherwise the unavailable text. A grouped speaker
     * stops the loop without a new message. An empty list returns false.
     */
    private boolean hasUnresolvedPresetItem(List<DeviceGroup> presetDevices) {
        AtomicBoolean isUnplayable = new AtomicBoolean(false);
        AtomicBoolean isTryAgain = new AtomicBoolean(false);
        StringBuilder deviceNames = new StringBuilder();
        boolean result = false;

        for (DeviceGroup device : presetDevices) {
            checkPresetDevices(device, isUnplayable, isTryAgain, deviceNames);
            if (isUnplayable.get()) {
                result = true;
                if (playerController.canRetrieveUpdate(device))
                    errorMessage = getString(StringResourceIds.preset_speaker_update_available);
                else
                    errorMessage = getString(StringResourceIds.preset_speaker_unavailable);

                break;
            } else {
                if (SpeakerZoneUtils.isDeviceActive(device)) {
                    result = true;
                    errorMessage = getString(StringResourceIds.preset_speaker_unavailable);
                    break;
                }
            }
            if (SpeakerZoneUtils.isDeviceGrouped(device)) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * True only when every speaker is unplayable by checkPresetDevices; the loop stops at the
     * first playable one. An empty list returns true, so callers check the size first.
     */
    private boolean allPresetsHaveRecentPlayback(List<DeviceGroup> presetDevices) {
        boolean result = true;
        AtomicBoolean isUnplayable = new AtomicBoolean(false);
        AtomicBoolean isTryAgain = new AtomicBoolean(false);
        StringBuilder deviceNames = new StringBuilder();
        for (DeviceGroup device : presetDevices) {
            isUnplayable.set(false);
            checkPresetDevices(device, isUnplayable, isTryAgain, deviceNames);
            if (!isUnplayable.get()) {
                result = false;
                break;
            }
        }
        return result;
    }

    /**
     * Only when every speaker is unplayable: if the first speaker can retrieve an update, the
     * update message and summary are used; otherwise the names the status resolver collects for
     * the first speaker become both the summary and errorMessage. In any other case the summary is
     * empty and errorMessage is left unchanged.
     */
    private String buildPresetDeviceSummary(List<DeviceGroup> presetDevices) {
        String deviceSummary = "";
        if (allPresetsHaveRecentPlayback(presetDevices)) {
            if (playerController.canRetrieveUpdate(presetDevices.get(0))) {
                errorMessage = getString(StringResourceIds.preset_speaker_update_message);
                deviceSummary = getString(StringResourceIds.preset_speaker_update_summary);
            } else {
                AtomicBoolean isUnplayable = new AtomicBoolean(false);
                AtomicBoolean isTryAgain = new AtomicBoolean(false);
                StringBuilder deviceNames = new StringBuilder();

                checkPresetDevices(presetDevices.get(0), isUnplayable, isTryAgain, deviceNames);
                errorMessage = deviceNames.toString();
                deviceSummary = errorMessage;
            }
        }
        return deviceSummary;
    }

    private void checkPresetDevices(DeviceGroup device,
                                    AtomicBoolean isUnplayable,
                                    AtomicBoolean isTryAgain,
                                    StringBuilder deviceNames) {
        // Resolves status with the first entry of the resolver's type list and all rules enabled;
        // the factory-reset and MCU flags it fills are local and not used here.
        int statusString = SpeakerStatusResolver.speakerTypeIdsView.get(0);
        AtomicBoolean isFactoryReset = new AtomicBoolean(false);
        AtomicBoolean isMcuRequired = new AtomicBoolean(false);

        SpeakerStatusResolver speakerStatusCollector = new SpeakerStatusResolver(getDefaultLimit());
        speakerStatusCollector.resolveDrawable(device, statusString, isFactoryReset, isMcuRequired, deviceNames, isUnplayable, isTryAgain, null, SpeakerStatusResolver.allRulesEnabledView, ListItemRules.getListItemSettings());

        // An active or grouped speaker also counts as unplayable.
        if (!isUnplayable.get() && SpeakerZoneUtils.isDeviceActive(device)) {
            // This method only ever sets the flags, never clears them, so callers that check
            // several speakers must reset isUnplayable between speakers.
            isUnplayable.getAndSet(true);
        }

        if (!isUnplayable.get() && (SpeakerZoneUtils.isDeviceGrouped(device))) {
            isUnplayable.getAndSet(true);
        }
    }

    /**
     * True when every speaker is active, and true for an empty list; onItemClicked uses it to
     * start the software update flow.
     */
    private boolean allPresetsAreUnplayable(List<DeviceGroup> presetDevices) {
        boolean result = true;
        for (DeviceGroup speakers : presetDevices) {
            if (!SpeakerZoneUtils.isDeviceActive(speakers)) {
                result = false;
                break;
            }
        }
        return result;
    }

    /**
     * True when every speaker is grouped, and true for an empty list; it is reached only after the
     * active check above is false.
     */
    private boolean allPresetsAreNotPlayable(List<DeviceGroup> presetDevices) {
        boolean result = true;
        for (DeviceGroup device : presetDevices) {
            if (!SpeakerZoneUtils.isDeviceGrouped(device)) {
                result = false;
                break;
            }
        }
        return result;
    }

    /**
     * Replaces any earlier instance, records the service name for saved state and the primary
     * speaker id for the cancel broadcast, and shows the dialog after a 1000 ms delay.
     */
    private void showUnableToLogInDialogFor(String musicServiceName) {
        if (unableToLogInDialog != null) {
            unableToLogInDialog.dismiss();
            unableToLogInDialog = null;
        }

        AbstractPresetFragment.this.musicServiceName = musicServiceName;
        AbstractPresetFragment.this.primarySpeakerId = ((PresetViewModel) viewModel).getPresetSource().getPairedHostId();

        AlertDialog.Builder builder = DialogHelper.createDialogBuilder(getActivity());
        builder.setTitle(StringResourceIds.unable_to_log_in_title);
        String message = getString(StringResourceIds.unable_to_log_in_message, musicServiceName);
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
                // The first search key press is consumed so it does not interrupt the dialog;
                // repeats and other keys pass through.
                if ((keyCode == KeyEvent.KEYCODE_SEARCH) && (keyEvent.getRepeatCount() == 0)) {
                    // Don't do anything.
                    return true;
                }
                return false;
            }
        });

        builder.setPositiveButton(StringResourceIds.try_again,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Retries the same sign-in used by the log-in-needed dialog.
                        signInAndStartPlayback();
                    }
                }
        );

        builder.setNegativeButton(StringResourceIds.cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Drops queued sign-in-required intents, then sends the start-panel
                        // broadcast with the primary speaker id.
                        for (Intent intent : (ArrayList<Intent>) pendingIntentsQueue) {
                            if ((intent.getAction() != null) && intent.getAction().equals("com.solrovia.garrabex.preset.sign_in_required_result_intent_action")) {
                                pendingIntentsQueue.remove(intent);
                            }
                        }

                        Intent intent = new Intent();
                        intent.setAction("com.solrovia.garrabex.recent_and_scenes_loading_dialog_showing_start_panel");
                        intent.putExtra("com.solrovia.garrabex.recent_and_scenes_loading_dialog_primary_speaker_id", primarySpeakerId);
                        AbstractPresetFragment.this.localBroadcastManager.sendBroadcast(intent);
                    }
                }
        );

        unableToLogInDialog = builder.create();
        unableToLogInDialog.setCanceledOnTouchOutside(false);
        new Handler().postDelayed(() -> showUnableToLogInDialog(), 1000);
    }

    private void showUnableToLogInDialog() {
        // onDestroyView may null the dialog before the delayed show runs, so the check prevents
        // showing a dialog that was already dismissed.
        if (unableToLogInDialog != null) {
            unableToLogInDialog.show();
        }
    }

    /**
     * Replaces any earlier instance and shows it at once; its close action asks for the zone now
     * playing the service to be closed and then continues to playback.
     */
    private void showMusicServiceInUseDialog(String musicServiceName) {

        if (musicServiceInUseDialog != null) {
            musicServiceInUseDialog.dismiss();
            musicServiceInUseDialog = null;
        }

        AbstractPresetFragment.this.musicServiceName = musicServiceName;
        AlertDialog.Builder builder = DialogHelper.createDialogBuilder(getActivity());
        String title = getString(StringResourceIds.music_service_in_use_title, musicServiceName);
        builder.setTitle(title);
        String message = getString(StringResourceIds.music_service_in_use_message, musicServiceName);
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
                if ((keyCode == KeyEvent.KEYCODE_SEARCH) && (keyEvent.getRepeatCount() == 0)) {
                    // Don't do anything.
                    return true;
                }
                return false;
            }
        });

        builder.setPositiveButton(StringResourceIds.close_zone,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ApplicationSingleton.MusicServiceType serviceType = ApplicationSingleton.getServiceForSource(playbackSource);
                        // The zone is looked up again when the button is pressed, from the service
                        // of the current playbackSource.
                        ZoneId zonelEnum = playerController.getZoneForService(serviceType);
                        Intent intent = new Intent();
                        intent.putExtra("com.solrovia.garrabex.preset.ui.intent_extra_zone_enum", zonelEnum);
                        intent.setAction("com.solrovia.garrabex.preset.ui.close_zone");
                        localBroadcastManager.sendBroadcast(intent);
                        hideActionBarSeparator();
                    }
                }
        );

        builder.setNegativeButton(StringResourceIds.cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // do nothing
                    }
                }
        );

        musicServiceInUseDialog = builder.create();
        musicServiceInUseDialog.show();
    }

    private void showPleaseWaitDialog() {
        // The dialog is built once and reused; dismissPleaseWaitDialog and onDestroyView null it
        // so a later call builds a new one.
        if (pleaseWaitDialog == null) {
            pleaseWaitDialog = new ProgressDialog(getActivity());
            pleaseWaitDialog.setIndeterminate(true);
            pleaseWaitDialog.setCancelable(false);
            pleaseWaitDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
                    if ((keyCode == KeyEvent.KEYCODE_SEARCH) && (keyEvent.getRepeatCount() == 0)) {
                        // Don't do anything.
                        return true;
                    }
                    return false;
                }
            });
            pleaseWaitDialog.setMessage(getString(StringResourceIds.please_wait));
        }
        pleaseWaitDialog.show();
    }

    /**
     * Picks the first preset speaker that needs an MCU update; when none does, no dialog opens and
     * mcuUpdateDialog keeps its previous value.
     */
    private void startMcuUpdateFlow() {
        List<DeviceGroup> device = PresetFactory.getPresetDevices(selectedPreset);
        DeviceGroup deviceToRetrieve = null;
        for (DeviceGroup deviceList : device) {
            if (playerController.needsMcuUpdate(deviceList)) {
                deviceToRetrieve = deviceList;
                break;
            }
        }

        if (deviceToRetrieve != null) {
            mcuUpdateDialog = dialogHelper.showSpeakerDialog(deviceToRetrieve, new SpeakerDialogs.DialogCallback() {
                @Override
                public void onSkip() {
                    // Each callback passes itself, the callback object, to the shared speaker
                    // event handlers.
                    SpeakerEventHandlers.handleDisconnected(this);
                }

                @Override
                public void onCancel() {
                }

                @Override
                public void onConfirm() {
                    SpeakerEventHandlers.handleError(this);
                }

                @Override
                public void onDismiss() {
                    SpeakerEventHandlers.handleConnecting(this);
                }
            });
        }
    }

    private void startSoftwareUpdateFlow() {
        // Confirm opens the update screen through openSoftwareUpdate; skip and dismiss go to the
        // shared speaker event handlers and cancel does nothing.
        softwareUpdateDialog = dialogHelper.showRecoveryDialog(new SpeakerDialogs.DialogCallback() {
            @Override
            public void onSkip() {
                SpeakerEventHandlers.handleDisconnected(this);
            }

            @Override
            public void onCancel() {
            }

            @Override
            public void onConfirm() {
                openSoftwareUpdate();
            }

            @Override
            public void onDismiss() {
                SpeakerEventHandlers.handleConnecting(this);
            }
        });
    }

    /**
     * If the GarraBex controller is not active, the user is sent back to ModuleFragment. Otherwise
     * the update screen opens, unless expansion files are expected and not yet delivered.
     */
    private void openSoftwareUpdate() {
        if (!presetController.isGarraBexActive()) {
            Intent intent = new Intent();
            intent.setAction("com.solrovia.garrabex.spotify.pop_to_specified_tag");
            intent.putExtra("com.solrovia.garrabex.spotify.pop_tag_arg", "ModuleFragment");
            if (localBroadcastManager != null) {
                localBroadcastManager.sendBroadcast(intent);
            }
        } else {
            // The app's bool resource tells whether expansion files must be checked first.
            boolean bIsUsingExpansionFile = getResources().getBoolean(MiscIds.IS_USING_EXPANSION_FILE);
            String.format("bIsUsingExpansionFile: %s", bIsUsingExpansionFile);
            if (bIsUsingExpansionFile) {
                // Only when the resource says expansion files are in use; if they are not
                // delivered the prompt is shown and the update screen is not opened.
                boolean expansionFilesDelivered = ExpansionFileVerifier.verifyExpansions(getActivity());
                String.format("expansionFilesDelivered: %s", expansionFilesDelivered);
                if (!expansionFilesDelivered) {
                    showSoftwareUpdatePrompt();
                    return;
                }
            }
            Intent intent = new Intent();
            // The update screen is requested by local broadcast, so some listener must handle this
            // action.
            intent.setAction("com.solrovia.garrabex.speaker.ui.update.update_garrabex_device_software_fragment");
            localBroadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * The OK button clears the local flag and returns to the ModuleFragment tag; this dialog is
     * kept in no field, so it is not saved, restored or dismissed with the others.
     */
    private void showSoftwareUpdatePrompt() {
        AlertDialog.Builder builder = DialogHelper.createDialogBuilder(getActivity());
        builder.setIcon(ResourceIds.dialog_warning_icon);
        builder.setTitle(StringResourceIds.expansion_file_missing_title);
        builder.setMessage(StringResourceIds.expansion_file_missing_message);
        builder.setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ApplicationSingleton.getInstance().setLocalFlag(false);
                        Intent intent = new Intent();
                        intent.setAction("com.solrovia.garrabex.spotify.pop_to_specified_tag");
                        intent.putExtra("com.solrovia.garrabex.spotify.pop_tag_arg", "ModuleFragment");
                        localBroadcastManager.sendBroadcast(intent);
                    }
                });
        builder.show();
    }

    private void showToast(String text) {
        Toast toast = Toast.makeText(getContext(), text, Toast.LENGTH_SHORT);
        toast.show();
    }

    /**
     * Replaces any earlier instance; it can be cancelled and its OK button only closes it.
     */
    private void showNoDevicesDialog() {
        if (noDevicesDialog != null) {
            noDevicesDialog.dismiss();
            noDevicesDialog = null;
        }
        AlertDialog.Builder builder = DialogHelper.createDialogBuilder(getActivity());
        builder.setTitle(StringResourceIds.no_devices);
        builder.setMessage(StringResourceIds.no_devices_message);
        builder.setCancelable(true);
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
                if ((keyCode == KeyEvent.KEYCODE_SEARCH) && (keyEvent.getRepeatCount() == 0)) {
                    // Don't do anything.
                    return true;
                }
                return false;
            }
        });

        builder.setPositiveButton(StringResourceIds.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }
        );

        noDevicesDialog = builder.create();
        noDevicesDialog.show();
    }

    /**
     * Records the service name for saved state and replaces any earlier instance; OK only closes
     * it.
     */
    private void showMusicServiceDisabledDialog(String displayName) {
        if (musicServiceDisabledDialog != null) {
            musicServiceDisabledDialog.dismiss();
            musicServiceDisabledDialog = null;
        }

        AbstractPresetFragment.this.musicServiceName = displayName;

        AlertDialog.Builder builder = DialogHelper.createDialogBuilder(getActivity());

        String title = getString(StringResourceIds.music_service_disabled_title, displayName);
        builder.setTitle(title);
        String message = getString(StringResourceIds.music_service_disabled_message, displayName);
        builder.setMessage(message);
        builder.setCancelable(true);
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
                if ((keyCode == KeyEvent.KEYCODE_SEARCH) && (keyEvent.getRepeatCount() == 0)) {
                    // Do nothing.
                    return true;
                }

                return false;
            }
        });

        builder.setPositiveButton(StringResourceIds.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Do nothing.
                    }
                }
        );

        musicServiceDisabledDialog = builder.create();
        musicServiceDisabledDialog.show();
    }

    /**
     * Same pattern as the unable-to-log-in dialog: records the name and primary speaker id and
     * shows after a 1000 ms delay. Log in retries the sign-in; cancel sends the start-panel
     * broadcast without touching the queue.
     */
    private void showLogInNeededDialogFor(String musicServiceName) {
        if (logInNeededDialog != null) {
            logInNeededDialog.dismiss();
            logInNeededDialog = null;
        }

        AbstractPresetFragment.this.musicServiceName = musicServiceName;
        AbstractPresetFragment.this.primarySpeakerId = ((PresetViewModel) viewModel).getPresetSource().getPairedHostId();

        AlertDialog.Builder builder = DialogHelper.createDialogBuilder(getActivity());
        builder.setTitle(StringResourceIds.log_in_needed_title);
        String message = getString(StringResourceIds.log_in_needed_message, musicServiceName);
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface,
                                 int keyCode, KeyEvent keyEvent) {
                if ((keyCode == KeyEvent.KEYCODE_SEARCH) && (keyEvent.getRepeatCount() == 0)) {
                    // Don't do anything.
                    return true;
                }
                return false;
            }
        });

        builder.setPositiveButton(StringResourceIds.log_in,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        signInAndStartPlayback();
                    }
                }
        );

        builder.setNegativeButton(StringResourceIds.cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent();
                        intent.setAction("com.solrovia.garrabex.recent_and_scenes_loading_dialog_showing_start_panel");
                        intent.putExtra("com.solrovia.garrabex.recent_and_scenes_loading_dialog_primary_speaker_id", primarySpeakerId);
                        localBroadcastManager.sendBroadcast(intent);
                    }
                }
        );

        logInNeededDialog = builder.create();
        new Handler().postDelayed(() -> showLogInNeededDialog(), 1000);
    }

    /**
     * Records the current view type so the result is queued only for this view if it arrives while
     * paused, then starts a sign-in for the preset's stored username. The action and extra names
     * given here are the ones the receiver reads, and playbackType travels with the request for
     * the filter in onResume.
     */
    private void signInAndStartPlayback() {
        ServiceAuthenticator authenticator = ((PresetViewModel) viewModel).getPresetManager();
        DeviceGroup presetDevice = ((PresetViewModel) viewModel).getPresetSource();
        Preset preset = ((PresetViewModel) viewModel).getSelectedPreset();
        Context context = getActivity();
        ApplicationSingleton.MusicServiceType serviceType = ApplicationSingleton.getServiceForSource(MediaSource.fromDisplayName(preset.getAudioContentSourceDescription()));

        ZoneMenuEntry serviceInfo = playerController.getServiceInfo(serviceType);
        pendingSignInViewType = getViewTypeKey();
        authenticator.startSignInWithCredentials(context.getApplicationContext(),
                presetDevice, preset.getUsername(),
                "com.solrovia.garrabex.preset.playback.preset_sign_in_result_intent_action",
                "com.solrovia.garrabex.preset.playback.preset_sign_in_result_intent_extra_result",
                "com.solrovia.garrabex.preset.playback.preset_sign_in_result_intent_extra_username",
                playbackType, serviceInfo.getTitle());
    }

    private void showLogInNeededDialog() {
        // Runs 1000 ms after showLogInNeededDialogFor built the dialog.
        logInNeededDialog.show();
    }

    /**
     * Replaces any earlier instance, records the primary speaker id for the OK broadcast, shows
     * the dialog and calls show again after 1000 ms.
     */
    private void showMaxZonesDialogWithSpeaker() {
        if (maxZonesDialog != null) {
            maxZonesDialog.dismiss();
            maxZonesDialog = null;
        }

        AbstractPresetFragment.this.primarySpeakerId = ((PresetViewModel) viewModel).getPresetSource().getPairedHostId();

        AlertDialog.Builder builder = DialogHelper.createDialogBuilder(getActivity());
        builder.setTitle(StringResourceIds.max_zones_title);
        builder.setMessage(StringResourceIds.max_zones_message);
        builder.setCancelable(true);
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
                if ((keyCode == KeyEvent.KEYCODE_SEARCH) && (keyEvent.getRepeatCount() == 0)) {
                    // Don't do anything.
                    return true;
                }
                return false;
            }
        });

        builder.setPositiveButton(StringResourceIds.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent();
                        intent.setAction("com.solrovia.garrabex.recent_and_scenes_loading_dialog_showing_start_panel");
                        intent.putExtra("com.solrovia.garrabex.recent_and_scenes_loading_dialog_primary_speaker_id", primarySpeakerId);
                        localBroadcastManager.sendBroadcast(intent);
                    }
                }
        );

        maxZonesDialog = builder.create();
        maxZonesDialog.show();
        new Handler().postDelayed(() -> showMaxZonesDialog(), 1000);
    }

    private void showMaxZonesDialog() {
        maxZonesDialog.show();
    }

    /**
     * Does nothing unless signed in and the view model holds an authenticator, a primary speaker
     * and a preset.
     */
    private void startPresetPlaybackIfReady(boolean isSignedIn) {
        if (!isSignedIn) {
            return;
        }

        PresetViewModel presetViewModel = ((PresetViewModel) viewModel);
        ServiceAuthenticator authenticator = presetViewModel.getPresetManager();
        DeviceGroup presetPrimaryDevice = presetViewModel.getPresetSource();
        Preset preset = presetViewModel.getSelectedPreset();
        if (authenticator != null && presetPrimaryDevice != null && preset != null) {
            presetViewModel.signIn(this.getLastTaskReason(), authenticator, presetPrimaryDevice, preset);
        }
    }

    /**
     * Reads the selection from the view model, where hideActionBarSeparator stored it, not from
     * the fragment fields. With a selected preset it broadcasts the playback request with every
     * stored value, the busy flag as the unpair extra, and then asks to return to the
     * ModuleFragment tag.
     */
    private void createPresetsTarget() {
        PresetViewModel viewModel = ((PresetViewModel) this.viewModel);
        ServiceAuthenticator presetManager = viewModel.getPresetManager();
        ArrayList presetDevices = viewModel.getPresetList();
        DeviceGroup device = viewModel.getPresetSource();
        ZoneId zone = viewModel.getZone();
        Preset selectedPreset = viewModel.getSelectedPreset();
        boolean isBusy = viewModel.isBusy();

        if (selectedPreset != null) {
            Intent intent = new Intent();
            intent.setAction("com.solrovia.garrabex.preset.start_preset_playback_service");
            intent.putExtra("com.solrovia.garrabex.preset.start_preset_playback_service_intent_extra_callback", presetManager);
            intent.putExtra("com.solrovia.garrabex.preset.start_preset_playback_service_intent_extra_device_list", presetDevices);
            intent.putExtra("com.solrovia.garrabex.preset.start_preset_playback_service_intent_extra_primary_device", device);
            intent.putExtra("com.solrovia.garrabex.preset.start_preset_playback_service_intent_extra_zone", zone);
            intent.putExtra("com.solrovia.garrabex.preset.start_preset_playback_service_intent_extra_preset", selectedPreset);
            intent.putExtra("com.solrovia.garrabex.preset.start_preset_playback_service_intent_extra_unpair", isBusy);
            getLastTaskReason().sendBroadcast(intent);

            Intent sendIntent = new Intent();
            sendIntent.setAction("com.solrovia.garrabex.spotify.pop_to_specified_tag");
            sendIntent.putExtra("com.solrovia.garrabex.spotify.pop_tag_arg", "ModuleFragment");
            getLastTaskReason().sendBroadcast(sendIntent);
        }
    }

    /**
     * Stored under a fixed preference key for other code to read.
     */
    private void saveManageStoragePermission(boolean enabled) {
        ApplicationSingleton.getInstance().putBooleanPref("ManageStoragePermission", enabled);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any request code is handled this way. On Android 11 and later the all-files access state
        // decides: granted stores the preference and starts playback, denied stores false and
        // shows a toast. Earlier versions only pass the result to super.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (Environment.isExternalStorageManager()) {
                saveManageStoragePermission(true);
                getStartAction();
                startPresetPlayback();
            } else {
                saveManageStoragePermission(false);
                Context context = ApplicationSingleton.getInstance().getContext();
                int status = StringResourceIds.permission_denied;
                Toast.makeText(context, status, Toast.LENGTH_SHORT).show();
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Same sign-in and loading steps as hideActionBarSeparator, but with the primary speaker and
     * authenticator from the view model; the authenticator must be set or this throws. The
     * loading-dialog broadcast is sent whether or not sign-in succeeded.
     */
    private void startPresetPlayback() {
        PresetViewModel viewModel = ((PresetViewModel) this.viewModel);
        ServiceAuthenticator authenticator = viewModel.getPresetManager();
        DeviceGroup presetPrimaryDevice = viewModel.getPresetSource();
        Preset preset = viewModel.getSelectedPreset();
        Context context = getActivity();
        boolean isSignedIn = authenticator.checkSignedIn(context.getApplicationContext(), presetPrimaryDevice, preset);
        startPresetPlaybackIfReady(isSignedIn);

        // Show the loading dialog
        Intent intent = new Intent();
        intent.setAction("com.solrovia.garrabex.recent_and_scenes_loading_dialog_show");
        intent.putExtra("com.solrovia.garrabex.preset.start_preset_playback_service_intent_extra_zone", zone);
        intent.putExtra("com.solrovia.garrabex.recent_and_scenes_loading_dialog_primary_speaker_id", viewModel.getPresetSource().getPairedHostId());
        intent.putExtra("com.solrovia.garrabex.preset.start_preset_playback_service_intent_extra_preset", selectedPreset);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Does nothing when the source has no authenticator. Otherwise it stores the selection in the
     * view model for createPresetsTarget and the sign-in handlers, then checks sign-in and
     * broadcasts the loading dialog with the zone, primary speaker id and preset.
     */
    private void hideActionBarSeparator() {
        ServiceAuthenticator authenticator = PresetFactory.getAuthenticator(playbackSource);

        if (authenticator != null) {
            DeviceGroup PresetZoneSpeaker = PresetFactory.getPlayerGroup(presetDevices);
            Context context = getActivity();
            PresetViewModel viewModel = ((PresetViewModel) this.viewModel);
            viewModel.setPresetManager(authenticator);
            viewModel.setPresetList(presetDevices);
            viewModel.setPresetSource(PresetZoneSpeaker);
            viewModel.setZone(zone);
            viewModel.setSelectedPreset(selectedPreset);
            viewModel.setBusy(zoneIsDefault);

            String[] permissions = authenticator.getRequiredPermissions();

            if (permissions != null) {
                setupRuntimePermissions(permissions);
                // A provider id of -1 falls back to the generic rationale string.
                int providerId = authenticator.getProviderId() != -1 ? authenticator.getProviderId() : StringResourceIds.permission_rationale;

                // If permissions are not yet granted nothing more happens here; playback resumes
                // through actionCallbacks.onDataChanged or through onActivityResult, both of which
                // call startPresetPlayback.
                if (runtimePermissionHelper.checkPermissions(providerId)) {
                    boolean isSignedIn = authenticator.checkSignedIn(context.getApplicationContext(), PresetZoneSpeaker, selectedPreset);
                    startPresetPlaybackIfReady(isSignedIn);
                    // Show the loading dialog here.
                    Intent intent = new Intent();
                    intent.setAction("com.solrovia.garrabex.recent_and_scenes_loading_dialog_show");
                    intent.putExtra("com.solrovia.garrabex.preset.start_preset_playback_service_intent_extra_zone", zone);
                    intent.putExtra("com.solrovia.garrabex.recent_and_scenes_loading_dialog_primary_speaker_id", PresetZoneSpeaker.getPairedHostId());
                    intent.putExtra("com.solrovia.garrabex.preset.start_preset_playback_service_intent_extra_preset", selectedPreset);
                    this.localBroadcastManager.sendBroadcast(intent);
                }
            } else {
                boolean isSignedIn = authenticator.checkSignedIn(context.getApplicationContext(), PresetZoneSpeaker, selectedPreset);
                startPresetPlaybackIfReady(isSignedIn);

                // Show the loading dialog here.
                Intent intent = new Intent();
                intent.setAction("com.solrovia.garrabex.recent_and_scenes_loading_dialog_show");
                intent.putExtra("com.solrovia.garrabex.preset.start_preset_playback_service_intent_extra_zone", zone);
                intent.putExtra("com.solrovia.garrabex.recent_and_scenes_loading_dialog_primary_speaker_id", PresetZoneSpeaker.getPairedHostId());
                intent.putExtra("com.solrovia.garrabex.preset.start_preset_playback_service_intent_extra_preset", selectedPreset);
                this.localBroadcastManager.sendBroadcast(intent);
            }
        }
    }

    private void setupRuntimePermissions(String[] requiredPermissions) {
        // Each call replaces the previous helper, so restoreState and hideActionBarSeparator each
        // work on a fresh one tied to actionCallbacks.
        runtimePermissionHelper = new RuntimePermissionsHelper(this, requiredPermissions, actionCallbacks, false, "com.solrovia.garrabex.preset.ui.AbsPresetFragment");
    }

    /**
     * The preset's id, volume and override lists are read as parallel lists by index. For each
     * speaker, the first of its names found in the id list with its override on sets that volume
     * and ends the search for that speaker. Example: ids [a, b], volumes [30, 50], overrides
     * [false, true]; a speaker named b is set to 50, while a speaker named a keeps its volume.
     */
    private void applyVolumeOverrides(ArrayList<DeviceGroup> devices, ZoneId zoneEnum, Preset preset) {
        List<String> presetDevices = preset.getDeviceIds();
        List<Integer> presetDeviceVolumes = preset.getDeviceVolumes();
        List<Boolean> volumeOverrideList = preset.getDeviceVolumeOverrideEnabled();

        for (DeviceGroup device : devices) {
            for (String deviceId : device.getAllNames()) {
                int index = presetDevices.indexOf(deviceId);
                int volume = 0;
                if ((index != -1) && volumeOverrideList.get(index)) {
                    volume = presetDeviceVolumes.get(index);
                    try {
                        String.format("PresetPlaybackAsyncTask - Volume Override [%s] with [%d]",
                                device.getSelectedName(),
                                volume);

                        // A controller failure skips only this speaker; the rest are still set.
                        presetController.setDeviceVolume(device, volume, zoneEnum);
                    } catch (DeviceGroup.ControllerException e) {
                        // That's ok.
                    }
                    break;
                }
            }
        }
    }

    /**
     * Synchronized so a rebuild from onChanged and one from the polling handler do not interleave.
     * A null or empty list clears presets and reloads instead of building rows; otherwise the
     * recent builder gets the given list while the grouped builder reads a copy of presets.
     */
    private synchronized void updatePresetList(List presetList) {
        presets.clear();
        if ((presetList != null) && (presetList.size() != 0)) {
            presets.addAll(presetList);
            ArrayList items = new ArrayList();
            if (getViewTypeKey().equalsIgnoreCase("com.solrovia.garrabex.preset.ui.RecentFragment.current_view_type_key")) {
                buildRecentItems(items, presetList);
            } else {
                buildPresetItems(items);
            }
            setItems(items);
        } else {
            reloadItems();
        }
    }

    private void refreshPresetList() {
        // Syncs the speaker cache under its own lock. It is cleared when the controller reports no
        // speakers, and replaced when the sizes differ or any name at the same index differs.
        // Example: cache [Den, Kitchen] and new list [Den, Patio] differ at index 1, so the cache
        // becomes [Den, Patio].
        synchronized (allPresets) {
            List<DeviceGroup> allDevices = presetController.getSortedDevices(ZoneId.ZONE_0, SortOrder.ALPHABETICAL);
            if ((allPresets.size() > 0) && ((allDevices == null) || (allDevices.size() == 0))) {
                allPresets.clear();
            } else if (allDevices != null) {
                if (allPresets.size() == allDevices.size()) {
                    for (int i = 0; i < allDevices.size(); i++) {
                        if (!allDevices.get(i).getSelectedName().equals(allPresets.get(i).getSelectedName())) {
                            allPresets.clear();
                            allPresets.addAll(allDevices);
                            break;
                        }
                    }
                } else {
                    allPresets.clear();
                    allPresets.addAll(allDevices);
                }
            }
        }
        // One increment per tick; buildRecentItems, addPresetItem and buildPresetItems compare it
        // with 5 to pick between the loading and no-devices text.
        this.loadCount = ++loadCount;
        updatePresetList(new ArrayList<>(presets));

        // Non-recent views send the delete-last-item broadcast on each tick while their list is
        // empty.
        if (!getViewTypeKey().equalsIgnoreCase("com.solrovia.garrabex.preset.ui.RecentFragment.current_view_type_key")) {
            if (presets.size() == 0) {
                deleteLastItem();
            }
        }
    }

    /**
     * Created with the fragment, before any permission helper uses it. The first two callbacks
     * show a permission-denied toast; onDataChanged starts playback.
     */
    private ActionCallbacks actionCallbacks = new ActionCallbacks() {
        @Override
        public void onBindActions() {
            Toast.makeText(getActivity().getApplicationContext(), StringResourceIds.permission_denied, Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onUnbindActions() {
            Toast.makeText(getActivity().getApplicationContext(), StringResourceIds.permission_denied, Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onDataChanged() {
            startPresetPlayback();
        }
    };

    /**
     * Counts refresh ticks and is not reset anywhere in this class, so it keeps growing across
     * pauses and resumes.
     */
    private int loadCount = 0;
    /**
     * Speaker cache from the ZONE_0 alphabetical listing, filled by onChanged and synced by
     * refreshPresetList; access in refreshPresetList is synchronized on it.
     */
    private final List<DeviceGroup> allPresets = new ArrayList<>();
    private AlertDialog musicServiceDisabledDialog;
    private AlertDialog musicServiceInUseDialog;
    private AlertDialog noDevicesDialog;
    private AlertDialog maxZonesDialog;
    private AlertDialog unableToLogInDialog;
    private AlertDialog logInNeededDialog;
    private ProgressDialog pleaseWaitDialog;
    /**
     * Captured when the log-in and max-zones dialogs are built, and sent in their start-panel
     * broadcasts.
     */
    private String primarySpeakerId;
    private AlertDialog mcuUpdateDialog;
    private AlertDialog softwareUpdateDialog = null;
    /**
     * Service name shown by the last service dialog; it is saved in state so restoreState can
     * rebuild that dialog with the same text.
     */
    private String musicServiceName;
}
