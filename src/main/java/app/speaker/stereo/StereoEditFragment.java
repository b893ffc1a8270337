/*
 * Edits one stereo pair or multi-channel speaker setup: master volume, balance, per-subwoofer
 * levels, rename, left/right switch and pairing removal. onAttach reads the device from the
 * arguments; when it is a SpeakerLayout it also becomes `setup`, whose channel levels live in
 * channelLevels keyed by ChannelPosition. getDummyItems rebuilds every list row from these fields,
 * and setItems2 is called with it after most changes and from RefreshHandler messages unless a
 * drag is in progress. A level edit runs scheduleLevelApply, then applyLevelIfValid, then
 * saveLevel and pushChannelLevels; results return through onOperationResult to handleLevelUpdate,
 * which resends a bounded number of times. Removal and switching run as loaders 2002 and 2003
 * whose started flags survive saveResultSet/restoreResultSet, while rear-channel pairing uses
 * PairingTask plus zone events.
 */
package app.speaker.stereo;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.ListPopupWindow;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.DialogHelper;
import com.solrovia.garrabex.PollingThread;
import com.solrovia.garrabex.ResourceIds;
import com.solrovia.garrabex.ResourceIdsSetOne;
import com.solrovia.garrabex.ResourceIdsSetSeven;
import com.solrovia.garrabex.ResourceIdsSetThree;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.ViewIds;
import com.solrovia.garrabex.sdk.controller.ChannelInfo;
import com.solrovia.garrabex.sdk.controller.ContentListListener;
import com.solrovia.garrabex.sdk.controller.ControllerEvent;
import com.solrovia.garrabex.sdk.controller.DeviceGroup;
import com.solrovia.garrabex.sdk.controller.DeviceStatusListener;
import com.solrovia.garrabex.sdk.controller.InputSource;
import com.solrovia.garrabex.sdk.controller.OperationListener;
import com.solrovia.garrabex.sdk.controller.OperationState;
import com.solrovia.garrabex.sdk.controller.GarraBexController;
import com.solrovia.garrabex.sdk.controller.SpeakerChannel;
import com.solrovia.garrabex.sdk.controller.SpeakerLayout;
import com.solrovia.garrabex.sdk.controller.ZoneEventListener;
import com.solrovia.garrabex.sdk.controller.ZoneId;

import app.ui3.SoundbarUtils;
import app.stereo.loaders.StereoDeleteLoader;
import app.stereo.loaders.StereoSwitchLoader;
import alexa.stereo.DeleteStereoPairLoader;
import app.renvoro.SpeakerHelper;
import app.renvoro.SpeakerType;
import app.toast.OperationToaster;
import app.ui.BaseStaticListFragment;
import app.ui.ListItemConfig;
import app.ui.ListItemType;
import app.ui.MediumPriorityAsyncTask;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * <p>This fragment displays the UI for editing the levels of a stereo pair or setup.</p>
 */
public class StereoEditFragment extends BaseStaticListFragment
        implements DeviceStatusListener, ContentListListener, OperationListener, ZoneEventListener {
    /**
     * Also returned by getDataKey, so it doubles as the key for this fragment's saved result set.
     */
    private static String TAG = "StereoEditFragment";

    /**
     * Status callbacks arrive because onResume registers this listener, but they change nothing
     * here.
     */
    @Override
    public void onDeviceStatus(SpeakerLayout device, String deviceName) { }

    /**
     * When the loaded list contains the current setup, onSetupDeleted shows a toast and broadcasts
     * the pop action for this screen.
     */
    @Override
    public void onContainersLoaded(List sectionList) {
        // onSetupDeleted needs getActivity and the broadcast manager, so a detached fragment
        // returns first.
        if (!isAdded()) return;
        if(sectionList.contains(setup)) {
            onSetupDeleted();
        }
    }

    @Override
    public void onOperationResult(OperationState state, String id) {
        // Results for ids that are not display names of the current setup's devices are dropped.
        // Without a setup, every result is dropped.
        boolean ignore = id != null && (setup == null || isNewDevice(id));
        // Ids that belong to the setup pass the filter, and of those only the two rear-channel
        // level-update states reach handleLevelUpdate.
        if(!isAdded() || id == null || ignore) return;
        // Any other operation state, such as a delete result, is dropped here.
        if(isLevelUpdateState(state)) {
            handleLevelUpdate(isLevelSucceeded(state), id);
        }
    }

    @Override
    public void onArtistsLoaded(List sectionList) { }

    @Override
    public void onPlaylistsLoaded(List sectionList) { }

    /**
     * Looks for the setup's newer copy in a freshly loaded list. matchesSetup compares paired host
     * ids, so the first element on the same host wins. Every element must be a SpeakerLayout
     * because of the cast. setup must already be set when the list is non-empty, since
     * matchesSetupName reads its host id.
     */
    @Override
    public void onSongsLoaded(List sectionList) {
        if (!isAdded()) return;
        SpeakerLayout matched = null;
        for(Object object : sectionList) {
            if(matchesSetup((SpeakerLayout) object)) {
                matched = (SpeakerLayout) object;
                break;
            }
        }
        if(matched != null) {
            // setCurrentSetup reloads channelLevels from the matched copy, pushes them to the host
            // and rebuilds the rows. device keeps pointing at the object from the arguments.
            setCurrentSetup(matched);
        }
    }

    @Override
    public void onZoneEvent(ControllerEvent event, String hostId, ZoneId zoneId) {
        // Events for other zones are ignored; the listener is added only by
        // startRearChannelPairing.
        if (zoneId == ZoneId.REAR_CHANNEL_ZONE) {
            switch(event) {
                case STATE_PAIRED:
                    // Not cancelled: onCancelled would run onPairingFailed. The task sees the zone
                    // paired and ends by itself.
                    pairingTask = null;
                    // After pairing, the device list is refreshed so the newly paired speaker
                    // shows up.
                    controller.refreshDevices();
                    break;
                // Failure resets the rear zone, which also stops any pairing task, then drops the
                // spinner and unregisters, so later zone events no longer reach this fragment.
                case STATE_REAR_CHANNEL_DELETE_FAILED:
                    resetRearChannelZoneState();
                    dismissProgressDialog();
                    controller.removeZoneEventListener(this);
                    break;
                // Success resets the zone the same way, asks the controller for fresh setups, and
                // then leaves this screen.
                case STATE_REAR_CHANNEL_DELETE_SUCCEED:
                    resetRearChannelZoneState();
                    dismissProgressDialog();
                    controller.refreshSetups();
                    controller.removeZoneEventListener(this);

                    Toast.makeText(getThemedContext(), getString(StringResourceIds.rear_channel_deleted), Toast.LENGTH_LONG).show();
                    // Same action that onSetupDeleted broadcasts; the receiver pops this edit
                    // screen.
                    Intent intent = new Intent("com.solrovia.garrabex.speaker.ui.stereo.pop_stereo_edit_fragment");
                    getLocalBroadcastManager().sendBroadcast(intent);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Holds the fragment only weakly, so a queued message cannot keep a destroyed fragment in
     * memory; a cleared reference turns the message into a no-op. onAttach creates it, so its
     * Handler() binds to that thread's looper and handleMessage runs there.
     */
    private static final class RefreshHandler extends Handler {
        private final WeakReference activity;

        @Override
        public void handleMessage(Message message) {
            StereoEditFragment fragment = (StereoEditFragment) activity.get();
            if (fragment != null) {
                // The message content is ignored; each message is just a refresh tick.
                fragment.refreshIfNotDragging();
            }
        }

        private RefreshHandler(StereoEditFragment fragment) {
            this.activity = new WeakReference<>(fragment);
        }
    }

    /**
     * Rebuilding replaces every row, which would reset a seek bar the user is moving. onItemMove
     * and onItemDismiss set dragging; setBalance and successful volume changes clear it.
     */
    private void refreshIfNotDragging() {
        if(!dragging) {
            setItems2(getDummyItems());
        }
    }

    /**
     * Payloads of the clickable rows. onListItemClick switches on them; MASTER_VOLUME and BALANCE
     * do nothing on click and are handled in onItemSwap instead.
     */
    private static enum MenuAction {
        SWITCH_LEFT_AND_RIGHT,
        RENAME,
        REMOVE_PAIRING,
        BALANCE,
        MASTER_VOLUME,
        MISSING_SPEAKER
    }

    /**
     * Key for channelLevels, channelSettled, progressRunnables and PendingLevel, independent of
     * the controller's SpeakerChannel type.
     */
    public static enum ChannelPosition {
        LEFT, RIGHT, LOW_FREQUENCY_EFFECTS, LOW_FREQUENCY_EFFECTS_2;
    }

    /**
     * One-to-one for the four SpeakerChannel values listed. Any other channel maps to null, and
     * the callers then use null as a map key, which HashMap accepts.
     */
    private static final Map CHANNEL_MAP = new HashMap();
    static {
        CHANNEL_MAP.put(SpeakerChannel.LEFT, ChannelPosition.LEFT);
        CHANNEL_MAP.put(SpeakerChannel.RIGHT, ChannelPosition.RIGHT);
        CHANNEL_MAP.put(SpeakerChannel.LOW_FREQUENCY_EFFECTS, ChannelPosition.LOW_FREQUENCY_EFFECTS);
        CHANNEL_MAP.put(SpeakerChannel.LOW_FREQUENCY_EFFECTS_2, ChannelPosition.LOW_FREQUENCY_EFFECTS_2);
    }

    /**
     * The object from the fragment arguments; every menu action and row type depends on whether it
     * is a SpeakerLayout or a plain stereo pair.
     */
    private DeviceGroup device;
    private ApplicationSingleton app;
    private GarraBexController controller;
    private ListPopupWindow popupWindow;

    private ProgressDialog progressDialog;
    private AlertDialog pairRemoveDialog;
    private AlertDialog missingSpeakerDialog;
    private AlertDialog infoDialog;
    private AlertDialog renameInfoDialog;

    private boolean busy = false;
    /**
     * Balance as seek progress with 50 at centre. getDummyItems, onItemSwipe and onItemExpand all
     * end up using this value rather than the setup's stored position.
     */
    private int balanceValue;
    /**
     * Same object as device when device is a SpeakerLayout, later swapped for a newer copy by
     * setCurrentSetup; stays null for a plain stereo pair, so level pushing and monitoring are
     * skipped.
     */
    private SpeakerLayout setup;

    private PollingThread refreshThread;
    private RefreshHandler refreshHandler;
    private View headerView;
    /**
     * Shared with DeleteStereoPairLoader and read by OperationToaster when that delete fails; a
     * new one is made per attempt.
     */
    private AtomicInteger pendingLoaderId;
    private PairingTask pairingTask;
    /**
     * The repeat stepper posted by adjustLevelText. scheduleLevelApply and onPause remove it from
     * mainHandler.
     */
    private Runnable levelRunnable;
    /**
     * Every delayed runnable in this class is posted here, so all run on the main thread and touch
     * fields without locking.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Current level per channel within -10..10, as stored by applyLevelIfValid, shown on the rows
     * and pushed by pushChannelLevels.
     */
    private final Map<ChannelPosition, Integer> channelLevels = new HashMap<>();
    private final Map<ChannelPosition, ProgressRunnable> progressRunnables = new HashMap<>();
    /**
     * Set true when a level is sent for a channel and false once its result is handled in
     * handleLevelUpdate.
     */
    private final Map<ChannelPosition, Boolean> channelSettled = new HashMap<>();
    /**
     * Keyed by device display name; each entry holds the last level sent to that device and how
     * many sends have happened since the last reset.
     */
    private final Map pendingLevels = new HashMap<>();
    /**
     * Debounce runnables keyed by ChannelPosition; each removes its own entry when it runs, and
     * onPause cancels the rest.
     */
    private final Map speakerRunnables = new HashMap<>();
    private long lastUpdateTime = -1;
    private int missingSpeakerCount;
    private List listItems;
    private boolean deleteLoaderInitialized, switchLoaderInitialized;
    private boolean dragging = false;
    /**
     * 255 marks a volume not yet known: the volume row builders then read a stored value instead,
     * and onItemDismiss falls back to 255 for disabled rows.
     */
    private int masterVolume;

    /**
     * Retry bookkeeping for one device. Example: a first send makes count 1; failure resends,
     * count 2; failure resends, count 3; a third failure reaches the limit in handleLevelUpdate,
     * which resets the count and stops, so three sends in all.
     */
    private static final class PendingLevel {
        private int level;
        private int count = 0;
        private final ChannelPosition channel;

        PendingLevel(ChannelPosition channel) {
            this.channel = channel;
        }

        int getCount() {
            return count;
        }

        int getPendingLevel() {
            return level;
        }

        ChannelPosition getChannel() {
            return channel;
        }

        void increment() {
            count++;
        }

        void resetCount() {
            this.count = 0;
        }

        void setPendingLevel(int level) {
            this.level = level;
        }
    }

    /**
     * Dismisses any earlier spinner first, so the progressDialog field always refers to the one on
     * screen.
     */
    private void showProgress() {
        dismissProgressDialog();
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(getString(StringResourceIds.please_wait));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // Not cancelable, so the user cannot dismiss it while a loader or pairing task is still
        // working.
        progressDialog.setCancelable(false);
        progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
                // Consumes only the first search key press, keeping the search UI from opening
                // over the spinner.
                if (keyCode == KeyEvent.KEYCODE_SEARCH && keyEvent.getRepeatCount() == 0) {
                    return true;
                }
                return false;
            }
        });
        progressDialog.show();
    }

    /**
     * onAttach has already set setup, so initChannelLevels can read levels from it here.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initChannelLevels();
        // Marks every channel unsettled even when there is no setup, in which case
        // initChannelLevels leaves channelSettled empty.
        for(ChannelPosition pos : ChannelPosition.values()) {
            channelSettled.put(pos, false);
        }
    }

    /**
     * Restarts interrupted work after recreation. initLoader with an id that is still live
     * reconnects the new callbacks to the existing loader and skips onCreateLoader, so its spinner
     * is restored through the please_wait flag instead.
     */
    @Override
    protected void restoreResultSet(Bundle results, String dataKey) {
        super.restoreResultSet(results, dataKey);
        deleteLoaderInitialized = results.getBoolean("delete_loader_initialized");
        switchLoaderInitialized = results.getBoolean("switch_loader_initialized");
        // deleteStereoPair chooses the loader again from the device's current state; both choices
        // use id 2002.
        if(deleteLoaderInitialized && device != null) {
            deleteStereoPair(device);
        }

        if(switchLoaderInitialized && device != null) {
            switchPairing(device);
        }

        // --- get the existing pending dialog --- //
        boolean pleaseWait = results.getBoolean("please_wait_dialog", false);
        boolean removePair = results.getBoolean("remove_pair_dialog", false);
        boolean removeMissingPair = results.getBoolean("remove_missing_pair_dialog", false);
        boolean switchPair = results.getBoolean("switch_pair_dialog", false);

        // At most one dialog is reopened, in this priority order.
        if(pleaseWait) {
            showProgress();
        } else if(removePair) {
            showRemovePairDialog();
        } else if(removeMissingPair) {
            showRemovePairingDialog();
        } else if(switchPair) {
            showSwitchPairDialog();
        }

    }

    /**
     * Keys are written only for dialogs that were ever created; restoreResultSet reads missing
     * keys as false.
     */
    @Override
    protected void saveResultSet(Bundle results, String dataKey) {
        results.putBoolean("delete_loader_initialized", deleteLoaderInitialized);
        results.putBoolean("switch_loader_initialized", switchLoaderInitialized);

        // --- save the dialog if it's visible --- //
        if(progressDialog != null)
            results.putBoolean("please_wait_dialog", progressDialog.isShowing());

        if(pairRemoveDialog != null)
            results.putBoolean("remove_pair_dialog", pairRemoveDialog.isShowing());

        if(missingSpeakerDialog != null)
            results.putBoolean("remove_missing_pair_dialog", missingSpeakerDialog.isShowing());

        if(infoDialog != null)
            results.putBoolean("switch_pair_dialog", infoDialog.isShowing());


        super.saveResultSet(results, dataKey);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only one polling thread is started. onPause and onDestroy stop it and clear the field, so the next
        // call makes a new one.
        if (refreshThread == null) {
            // The handler is handed over with 2000; RefreshHandler turns each message into
            // refreshIfNotDragging.
            refreshThread = new PollingThread(refreshHandler, 2000, "StereoEditFragment Thread");
            refreshThread.start();
        }
        // Picks up a newer copy of the setup that may have arrived while the screen was paused.
        selectCurrentSetup();
        controller.addDeviceStatusListener(this);
        controller.addOperationListener(this);
        // Sends the master volume for the left device and stored levels for the others, then
        // pushChannelLevels sends channelLevels for every device of the setup, in that order.
        applyMultiChannelLevels();
        pushChannelLevels();
    }

    /**
     * Matches by paired host id, because a refreshed layout for the same host is a different
     * object. It replaces setup only when equals says the copy differs, which avoids a needless
     * rebuild and push.
     */
    private void selectCurrentSetup() {
        if (setup != null) {
            for (Object object : controller.getSpeakerLayouts()) {
                SpeakerLayout s = (SpeakerLayout) object;
                if (s.getPairedHostId().equals(setup.getPairedHostId())) {
                    if(!s.equals(setup)) {
                        setCurrentSetup(s);
                    }
                    break;
                }
            }
        }
    }

    /**
     * Removes every runnable this fragment posted to mainHandler so none runs after this point.
     * Listeners are always removed; monitoring is stopped only when a setup exists.
     */
    @Override
    public void onPause() {
        // POLLING THREAD //
        if (refreshThread != null) {
            // Cleared so onResume starts a new thread next time.
            refreshThread.stopPolling();
            refreshThread = null;
        }

        if(levelRunnable != null) {
            mainHandler.removeCallbacks(levelRunnable);
        }

        if(!progressRunnables.isEmpty()) {
            for(ProgressRunnable r : progressRunnables.values()) {
                mainHandler.removeCallbacks(r);
            }
        }

        // Cancels debounced sends that have not fired yet, so no level goes out while paused;
        // their entries stay in speakerRunnables.
        if(!speakerRunnables.isEmpty()) {
            for(Runnable runnable : (Collection<Runnable>) speakerRunnables.values()) {
                mainHandler.removeCallbacks(runnable);
            }
        }

        controller.removeDeviceStatusListener(this);
        controller.removeOperationListener(this);
        if(setup != null) {
            String hostId = setup.getPairedHostId();
            // onResume does not start monitoring here; this only stops it for the setup's host.
            controller.stopMonitoring(hostId);
        }

        super.onPause();
    }

    /**
     * Each device's level is parsed from its group name with Integer.valueOf, which throws
     * NumberFormatException for text that is not a decimal integer. Without a setup nothing
     * changes.
     */
    private void initChannelLevels() {
        if(setup != null) {
            for(ChannelInfo info : setup.getDevices()) {
                ChannelPosition channel = (ChannelPosition) CHANNEL_MAP.get(info.getSpeakerChannel());
                channelLevels.put(channel, Integer.valueOf(info.getGroupName()));
            }

            for(ChannelPosition channel : ChannelPosition.values()) {
                channelSettled.put(channel, Boolean.FALSE);
            }
        }
    }

    @Override
    protected boolean shouldUseActionBar() {
        return true;
    }

    /**
     * Only rows with a MenuAction payload react; headers and subwoofer rows carrying a
     * ChannelState are ignored here.
     */
    @Override
    protected void onListItemClick(AdapterView parent, View view, int position, long id, ListItemConfig item) {
        if (!(item.getPayload() instanceof MenuAction))
            return;

        MenuAction selectedMenuAction = (MenuAction) item.getPayload();

        switch (selectedMenuAction) {
            case REMOVE_PAIRING:
                if (device != null) {
                    // A complete two-speaker pair, or a layout with no missing main devices, gets
                    // the plain remove dialog; any other case gets the missing-speaker variant.
                    // Both confirm buttons run the same branch: delete for a paired group,
                    // rear-channel pairing for a layout.
                    if((device.getMode() == DeviceGroup.GroupMode.STEREO_PAIRED_DEVICES
                            && device.getAllNames().size() == 2) || (device instanceof SpeakerLayout
                            && ((SpeakerLayout) device).countMainDevices() == 0)) {
                        showRemovePairDialog();

                    } else {
                        showRemovePairingDialog();
                    }
                }
                break;
            case RENAME:
                // A stereo pair is renamed through the standard extra, a layout with a left device
                // through the multi-channel extra; everything else, including a pair while busy,
                // only explains that renaming is unavailable.
                if (!busy && device.getMode() == DeviceGroup.GroupMode.STEREO_PAIRED_DEVICES) {
                    openRenameFragment(device, false);

                } else if (device instanceof SpeakerLayout && getLeftChannelSetting() != null) {
                    openRenameFragment(device, true);

                } else {
                    showInfoDialog();
                }
                break;
            case SWITCH_LEFT_AND_RIGHT:
                if (!busy) {
                    showSwitchPairDialog();
                }
                break;
            case MASTER_VOLUME:
                break;

            case BALANCE:
                break;
            case MISSING_SPEAKER:
                showMissingSpeakersDialog();
                break;
        }
    }

    /**
     * Displays the list of missing speakers.
     */
    private void showMissingSpeakersDialog() {
        // Builds one bullet line per main device from its map index; the quantity string gives a
        // singular or plural title from the same count.
        if(device instanceof SpeakerLayout) {
            List devices = ((SpeakerLayout) device).getMainDevices();
            StringBuilder allMissingSpeakers = new StringBuilder(getString(StringResourceIds.missing_speakers_message));
            allMissingSpeakers.append("\n\n");
            for(Object device : devices) {
                String device2String = "\n- " + ((ChannelInfo) device).getMapIndex();
                allMissingSpeakers.append(device2String);
            }

            String title = getResources().getQuantityString(ResourceIdsSetThree.missing_speakers, devices.size(), devices.size());
            String message = allMissingSpeakers.toString();
            int buttonText = StringResourceIds.missing_speakers_ok;
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            };
            SoundbarUtils.showTitledDialog(getContext(), title, message, buttonText, listener, -1, null);
        }
    }

    /**
     * Offers the 21 levels -10..10. List position i maps to level i - 10, so position 0 is -10 and
     * position 13 is 3, and state.level + 10 preselects the current one.
     */
    @Override
    protected void onTextClick(final ListItemConfig item, int pos, final TextView view) {
        final ChannelState state = (ChannelState) item.getPayload();
        Context context = view.getContext();
        List<String> items = new ArrayList<String>();
        for(int level = -10; level <= 10; level++) {
            items.add(String.valueOf(level));
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, ResourceIdsSetOne.popup_list_item, items);
        popupWindow = new ListPopupWindow(context);
        popupWindow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView parent, View result, int i, long psn) {
                int newLevel = i - 10;
                // Picking the current level does nothing. Otherwise the text changes at once and
                // the send is debounced by 500 ms.
                if(state.level != newLevel) {
                    updateLevelDisplay(item, view, newLevel);
                    scheduleLevelApply(item, newLevel);
                }

                popupWindow.dismiss();
                // Cleared so onDestroyView does not dismiss the popup a second time.
                popupWindow = null;
            }
        });
        popupWindow.setModal(true);
        popupWindow.setAnchorView(view);
        // 2 is PopupWindow.INPUT_METHOD_NOT_NEEDED, so the popup never waits for a soft keyboard.
        popupWindow.setInputMethodMode(2);
        popupWindow.setAdapter(adapter);
        popupWindow.setHeight(ApplicationSingleton.dpToPx(240));
        popupWindow.show();
        popupWindow.setSelection(state.level + 10);
    }

    /**
     * A long press starts the decrementing repeat; returning true consumes the event.
     */
    @Override
    protected boolean onTextLongClick(final ListItemConfig item, final int itemPosition, final TextView boundView) {
        if(isAdded()) {
            startLevelRepeat(item, boundView, false);
        }

        return true;
    }

    @Override
    protected int getThemeResId() {
        return ResourceIdsSetSeven.stereo_edit_theme;
    }

    /**
     * dragging is set first so polling cannot rebuild mid-change. A disabled row uses 255; an
     * enabled one uses the stored limit for a layout's host or the controller's stored pair
     * volume.
     */
    @Override
    protected void onItemDismiss(ListItemConfig item, int itemPosition) {
        dragging = true;
        int seekBarValue = 255;
        if (item.isEnabled()) {
            if (this.device instanceof SpeakerLayout) {
                seekBarValue = SpeakerHelper.getLevelLimit(setup.getPairedHostId());
            } else {
                seekBarValue = controller.getStoredVolume(this.device);
            }
        }

        if (device instanceof SpeakerLayout) {

            // For layouts the value must pass applyMasterVolume's validity check; on failure
            // dragging stays true and masterVolume keeps its old value.
            if (applyMasterVolume(seekBarValue, true)) {
                dragging = false;
                enableLeftChannel();
            }

        } else {
            // A controller error is only printed; masterVolume and dragging then stay as they
            // were, but the rows are still rebuilt below.
            try {
                controller.setVolume(device, seekBarValue);

                // Set the master volume.
                masterVolume = seekBarValue;
                dragging = false;

            } catch (DeviceGroup.ControllerException e) {
                e.printStackTrace();
            }
        }
        setItems2(getDummyItems());
    }

    @Override
    protected boolean onItemMove(final ListItemConfig item, final int from, final int too) {
        dragging = true;
        return true;
    }

    /**
     * to is the value the row reports. For layouts the volume goes through applyMasterVolume's
     * check and save; a stereo pair gets it straight from setVolume.
     */
    @Override
    protected boolean onItemSwap(ListItemConfig item, int from, int to) {
        if (item.getPayload() == MenuAction.MASTER_VOLUME) {
            if (device instanceof SpeakerLayout) {
                if(applyMasterVolume(to, true)) {
                    setItems2(getDummyItems());
                    enableLeftChannel();
                    dragging = false;
                }

            } else {
                // If editing a stereo pair, adjust the pair's volume level.
                if (device.getMode() == DeviceGroup.GroupMode.STEREO_PAIRED_DEVICES) {
                    try {
                        controller.setVolume(device, to);
                        this.masterVolume = to;
                        setItems2(getDummyItems());
                        dragging = false;
                    } catch (DeviceGroup.ControllerException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        // The balance row passes its seek progress, which setBalance turns into a signed balance.
        if (item.getPayload() == MenuAction.BALANCE) {
            setBalance(to);
        }

        return true;
    }

    @Override
    protected boolean onItemSwipe(ListItemConfig item, int itemPosition) {
        if(isAdded()) {
            if(item.getType() == ListItemType.LIST_ITEM_TEXT_SEEKBAR_TEXT) {
                // The ternary yields balanceValue either way, so a swipe moves one step right of
                // it; from 50 this gives 51, which setBalance sends as 2.
                int newBalance = convertBalanceToSeek(((SpeakerLayout) device).getPosition());
                newBalance = balanceValue != newBalance ? balanceValue : newBalance;
                newBalance++;
                setBalance(newBalance);
            } else {
                ChannelState state = (ChannelState) item.getPayload();
                // The new level is not range-checked here; applyLevelIfValid drops it if it leaves
                // -10..10.
                int newValue = state.level + 1;
                scheduleLevelApply(item, newValue);
            }
        }

        return true;
    }

    /**
     * A touch starts the incrementing repeat, the counterpart of the long press.
     */
    @Override
    protected boolean onTextTouch(final ListItemConfig item, final int itemPosition, final TextView boundView) {
        if(isAdded()) {
            startLevelRepeat(item, boundView, true);
        }

        return true;
    }

    @Override
    protected boolean onItemExpand(ListItemConfig item, int itemPosition) {
        if(isAdded()) {
            if(item.getType() == ListItemType.LIST_ITEM_TEXT_SEEKBAR_TEXT) {
                // Same as onItemSwipe in the other direction: from 50 this gives 49, sent as -2.
                int newBalance = convertBalanceToSeek(((SpeakerLayout) device).getPosition());
                newBalance = balanceValue != newBalance ? balanceValue : newBalance;
                newBalance--;
                setBalance(newBalance);
            } else {
                ChannelState state = (ChannelState) item.getPayload();
                int newValue = state.level - 1;
                scheduleLevelApply(item, newValue);
            }
        }

        return true;
    }

    /**
     * Opens a fragment to change the name of the speaker.
     */
    private void openRenameFragment(DeviceGroup md, boolean isMultiChMode) {
        Intent intent = new Intent();

        intent.setAction("com.solrovia.garrabex.speaker.ui.stereo.stereo_choose_name_fragment"); // Specify the action to navigate to the requested fragment tab.

        // Pass along the device being edited.
        if(isMultiChMode) {
            intent.putExtra("com.solrovia.garrabex.speaker.ui.stereo.garrabex_mode3_device_intent_extra", md);
        } else {
            intent.putExtra("com.solrovia.garrabex.speaker.ui.stereo.garrabex_device_intent_extra", md);
        }

        // Designate the tag of the fragment that should be navigated back to.
        intent.putExtra("com.solrovia.garrabex.speaker.ui.stereo.return_fragment_tag_intent_extra", "StereoSetupFragment");

        getLocalBroadcastManager().sendBroadcast(intent);
    }

    /**
     * Creates the entry on the first send to a device; that entry keeps its first channel. Each
     * call overwrites the pending level and adds one to the count.
     */
    private void recordPendingLevel(String id, int level, ChannelPosition channel) {
        PendingLevel pendingLevel = (PendingLevel) pendingLevels.get(id);
        if(pendingLevel == null) {
            pendingLevel = new PendingLevel(channel);
            pendingLevels.put(id, pendingLevel);
        }

        pendingLevel.setPendingLevel(level);
        pendingLevel.increment();
    }

    /**
     * <p/>
     * A background task to poll for paired speakers for a rear channel setup.
     */
    private class PairingTask extends MediumPriorityAsyncTask<Void, Void, Void> {

        private int attempts = 0;

        private final int maxAttempts;

        private DeviceGroup pairedDevice;

        PairingTask(DeviceGroup selectedDevice, int maxAttempts) {
            this.pairedDevice = selectedDevice;
            this.maxAttempts = maxAttempts;
        }

        @Override
        protected void onPreExecute2() {
            // If startPairing throws, the task is cancelled so polling ends at once.
            try {
                // Starts pairing before the background loop, so a failure here means nothing is
                // polled.
                controller.startPairing(pairedDevice, InputSource.REAR_CHANNEL);

            } catch(DeviceGroup.ControllerException e) {
                cancel2(true);
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            boolean paired = false;
            // isCancelled is checked before each sleep, so cancellation takes effect within about
            // a second.
            while(!isCancelled() && attempts < maxAttempts) {
                try {
                    // Sleeps before the first check, so the zone is never queried right after
                    // startPairing.
                    Thread.sleep(1000);

                } catch (InterruptedException ignored) { }

                paired = controller.isZonePaired(ZoneId.REAR_CHANNEL_ZONE);
                if(paired) {
                    // Pairing succeeded, so polling ends without running onPairingFailed.
                    break;
                }

                attempts++;
            }

            return null;
        }

        /**
         * Resets attempts, shows the failure toast, resets the rear zone (which calls
         * stopPairingTask again harmlessly) and drops the spinner.
         */
        protected void onPairingFailed(Void v) {
            attempts = 0;
            stopPairingTask();
            Toast.makeText(getThemedContext(), StringResourceIds.pairing_failed, Toast.LENGTH_SHORT).show();
            resetRearChannelZoneState();
            dismissProgressDialog();
        }

        @Override
        protected void onCancelled(Void v) {
            onPairingFailed(v);
        }
    }

    /**
     * The flag is stored and the rows rebuilt at once; trackProgressRunnable then adds a rebuild
     * 500 ms later when enabling, or settles the pending one when disabling.
     */
    private void setChannelEnabled(ChannelPosition channel, boolean enabled) {
        channelSettled.put(channel, enabled);
        setItems2(getDummyItems());
        trackProgressRunnable(channel, enabled);
    }

    /**
     * Enabling posts a new ProgressRunnable and stores it for the channel. Disabling rebuilds
     * again if the stored one already ran, and otherwise removes it from the queue.
     */
    private void trackProgressRunnable(ChannelPosition channel, boolean elapse) {
        if(elapse) {
            ProgressRunnable progressRunnable = new ProgressRunnable();
            progressRunnables.put(channel, progressRunnable);
            mainHandler.postDelayed(progressRunnable, 500);
        } else {
            ProgressRunnable r = progressRunnables.get(channel);
            if(r != null && r.isDone()) {
                setItems2(getDummyItems());
            } else {
                mainHandler.removeCallbacks(r);
            }
        }
    }

    /**
     * Also records the time of the latest successful level send.
     */
    private void markChannelUpdatedNow(ChannelPosition channel) {
        setChannelEnabled(channel, true);
        lastUpdateTime = System.currentTimeMillis();
    }

    private void setMasterVolume(int level) {
        masterVolume = level;
    }

    /**
     * The value must be valid for a front device and the layout must have a left device; otherwise
     * nothing is sent and false is returned. With saving, the level goes to the left device and
     * applyMultiChannelLevels pushes the full level map.
     */
    private boolean applyMasterVolume(int seekBarValue, boolean isSavingNeeded) {
        if(SpeakerHelper.isValidLevel(seekBarValue, SpeakerType.SPEAKER_TYPE_FRONT_DEVICE)
                && getLeftChannelSetting() != null) {
            if(isSavingNeeded) {
                sendChannelLevel(getLeftChannelSetting().getDisplayName(),
                        seekBarValue,
                        SpeakerType.SPEAKER_TYPE_FRONT_DEVICE);

                applyMultiChannelLevels();
            }

            setMasterVolume(seekBarValue);
            return true;
        }

        return false;
    }

    /**
     * Marks the left channel as updating after a master volume change.
     */
    private void enableLeftChannel() {
        setChannelEnabled(ChannelPosition.LEFT, true);
    }

    /**
     * Needs headerView, so it runs in createContentView only after the inflate. The text view is
     * hidden, leaving just the image.
     */
    private void updateHeader() {
        ImageView headerImage = (ImageView) headerView.findViewById(ViewIds.header_image);
        headerImage.setImageResource(getHeaderImageResource());
        TextView header = (TextView) headerView.findViewById(ViewIds.header_text);
        header.setVisibility(View.GONE);
    }

    /**
     * Only the two subwoofer setup types get their own images; any other type, or no setup, uses
     * the default.
     */
    private int getHeaderImageResource() {
        SpeakerLayout.SetupType setupType = getSetupType();

        if (setupType != null) {
            if (setupType == SpeakerLayout.SetupType.TWO_FRONT_SPEAKERS_WITH_SUBWOOFER_SETUP) {
                return ResourceIds.stereo_setup_subwoofer;
            } else if (setupType == SpeakerLayout.SetupType.TWO_FRONT_SPEAKERS_WITH_TWO_SUBWOOFERS_SETUP) {
                return ResourceIds.stereo_setup_two_subwoofers;
            }
        }

        return ResourceIds.stereo_setup_default;
    }

    private SpeakerLayout.SetupType getSetupType() {
        return setup != null ? setup.getSetupType() : null;
    }

    /**
     * Null unless device is a layout that has a LEFT device; callers use null to mean the master
     * volume cannot be applied.
     */
    private ChannelInfo getLeftChannelSetting() {

        if(device != null && device instanceof SpeakerLayout && ((SpeakerLayout) device).findDeviceByType(SpeakerChannel.LEFT) != null) {
            return ((SpeakerLayout) device).findDeviceByType(SpeakerChannel.LEFT);
        }
        return null;
    }

    @Override
    protected String getDataKey() {
        return StereoEditFragment.TAG;
    }

    /**
     * Builds the full row list from current state: an optional missing-speaker warning, the setup
     * header, then either the layout rows (volume, balance, and a subwoofer header with one or two
     * level rows by setup type) or the pair's volume row, then the options header, switch (pairs
     * only), rename and remove.
     */
    @Override
    protected List getDummyItems() {
        List retVal = new ArrayList();

        // Builds the warning twice, once to test and once to add; each call can also set
        // missingSpeakerCount.
        if (createMissingSpeakerItem() != null) {
            retVal.add(createMissingSpeakerItem());
        }

        ListItemConfig setupHeader = new ListItemConfig(ListItemType.LIST_ITEM_HEADER_UNDERLINE);
        setupHeader.setTitle(getString(StringResourceIds.setup_header));
        setupHeader.setCheckable(false);
        retVal.add(setupHeader);

        if (device instanceof SpeakerLayout) {
            // VOLUME FOR THE SPEAKERS //
            retVal.add(createSetupVolumeItem(getLeftChannelSetting(), masterVolume));

            // BALANCE //
            ListItemConfig balance = new ListItemConfig(ListItemType.LIST_ITEM_TEXT_SEEKBAR_TEXT);
            balance.setUrl(getString(StringResourceIds.balance_left));
            balance.setPreviewUrl(getString(StringResourceIds.balance_right));
            balance.setTitle(getString(StringResourceIds.balance));
            // Carries the balance seek value on the item through setMinWidth.
            int newBalance = convertBalanceToSeek(((SpeakerLayout) device).getPosition());
            newBalance = balanceValue != newBalance ? balanceValue : newBalance;
            balance.setMinWidth(newBalance);

            balance.setPayload(MenuAction.BALANCE);
            retVal.add(balance);

            if (getSetupType() == SpeakerLayout.SetupType.TWO_FRONT_SPEAKERS_WITH_SUBWOOFER_SETUP
                    || getSetupType() == SpeakerLayout.SetupType.TWO_FRONT_SPEAKERS_WITH_TWO_SUBWOOFERS_SETUP) {

                ListItemConfig subHeader = new ListItemConfig(ListItemType.LIST_ITEM_HEADER_UNDERLINE);
                subHeader.setTitle(getString(StringResourceIds.subwoofer_header));
                subHeader.setCheckable(false);
                retVal.add(subHeader);

                ListItemConfig lfe = new ListItemConfig(ListItemType.HOME_THEATER_LIST_ITEM_TEXT_INC_DEC_COUNTERBOX);
                lfe.setTitle((getSetupType() == SpeakerLayout.SetupType.TWO_FRONT_SPEAKERS_WITH_SUBWOOFER_SETUP ?
                        getString(StringResourceIds.subwoofer) : getString(StringResourceIds.subwoofer_1) + ":"));
                // The setup must have a LOW_FREQUENCY_EFFECTS device for this setup type. The
                // payload ties the row to that device's display name, current level and channel
                // for the level handlers.
                lfe.setPayload(new ChannelState(setup.findDeviceByType(SpeakerChannel.LOW_FREQUENCY_EFFECTS).getDisplayName(),
                        channelLevels.get(ChannelPosition.LOW_FREQUENCY_EFFECTS),
                        ChannelPosition.LOW_FREQUENCY_EFFECTS));
                lfe.setDescription(String.valueOf(channelLevels.get(ChannelPosition.LOW_FREQUENCY_EFFECTS)));
                lfe.setCheckable(true);
                lfe.setLayoutRes(-333);
                retVal.add(lfe);

                if(getSetupType() == SpeakerLayout.SetupType.TWO_FRONT_SPEAKERS_WITH_TWO_SUBWOOFERS_SETUP) {
                    ListItemConfig lfe2 = new ListItemConfig(ListItemType.HOME_THEATER_LIST_ITEM_TEXT_INC_DEC_COUNTERBOX);
                    lfe2.setTitle(getString(StringResourceIds.subwoofer_2) + ":");
                    lfe2.setPayload(new ChannelState(setup.findDeviceByType(SpeakerChannel.LOW_FREQUENCY_EFFECTS_2).getDisplayName(),
                            channelLevels.get(ChannelPosition.LOW_FREQUENCY_EFFECTS_2),
                            ChannelPosition.LOW_FREQUENCY_EFFECTS_2));
                    lfe2.setDescription(String.valueOf(channelLevels.get(ChannelPosition.LOW_FREQUENCY_EFFECTS_2)));
                    lfe2.setCheckable(true);
                    lfe2.setLayoutRes(-333);
                    retVal.add(lfe2);
                }
            }
        } else {
            retVal.add(createStereoVolumeItem(masterVolume));
        }

        ListItemConfig optionsHeader = new ListItemConfig(ListItemType.LIST_ITEM_HEADER_UNDERLINE);
        optionsHeader.setTitle(getString(StringResourceIds.options_header));
        optionsHeader.setCheckable(false);
        retVal.add(optionsHeader);

        if (!(device instanceof SpeakerLayout)) {
            ListItemConfig switchLeftAndRight = new ListItemConfig(ListItemType.SETTINGS_LIST_ITEM_TEXT);
            switchLeftAndRight.setTitle(getString(StringResourceIds.switch_left_and_right));
            switchLeftAndRight.setPayload(MenuAction.SWITCH_LEFT_AND_RIGHT);
            // Selected and clickable state both follow busy.
            switchLeftAndRight.setSelected(busy);
            switchLeftAndRight.setClickable(busy);
            retVal.add(switchLeftAndRight);
        }

        ListItemConfig rename = new ListItemConfig(ListItemType.SETTINGS_LIST_ITEM_TEXT);
        rename.setTitle(getString(StringResourceIds.rename));
        rename.setPayload(MenuAction.RENAME);
        retVal.add(rename);

        ListItemConfig removePairing = new ListItemConfig(ListItemType.SETTINGS_LIST_ITEM_TEXT);
        removePairing.setTitle(getString(StringResourceIds.remove_pairing));
        removePairing.setPayload(MenuAction.REMOVE_PAIRING);
        retVal.add(removePairing);

        return retVal;
    }

    /**
     * 255 means no volume known yet: the row is enabled and shows the level limit stored for the
     * speaker. Any other value is saved as that speaker's channel default, so masterVolume 12
     * stores and shows 12.
     */
    private ListItemConfig createSetupVolumeItem(ChannelInfo speaker, int newVolume) {
        ListItemConfig item = new ListItemConfig(ListItemType.LIST_ITEM_TEXT_VOLUME_BUTTON);
        if(newVolume == 255) {
            int seekBarValue;
            item.setEnabled(true);
            seekBarValue = SpeakerHelper.getLevelLimit(speaker.getDisplayName());
            newVolume = seekBarValue;
        } else {
            SpeakerHelper.setChannelDefault(speaker.getDisplayName(), newVolume);
        }

        item.setMinWidth(newVolume);
        item.setPayload(MenuAction.MASTER_VOLUME);
        return item;
    }

    /**
     * 255 makes the row show the controller's stored volume; any other value is sent with
     * setVolume on every rebuild, and controller errors are only printed.
     */
    private ListItemConfig createStereoVolumeItem(int newVolume) {
        ListItemConfig item = new ListItemConfig(ListItemType.LIST_ITEM_TEXT_VOLUME_BUTTON);
        if(newVolume == 255) {
            item.setEnabled(true);
            newVolume = controller.getStoredVolume(device);
        } else {
            try {
                controller.setVolume(device, newVolume);
            } catch (DeviceGroup.ControllerException e) {
                e.printStackTrace();
            }
        }

        item.setMinWidth(newVolume);
        item.setPayload(MenuAction.MASTER_VOLUME);
        return item;
    }

    /**
     * For a layout, countMainDevices is the number shown as missing and any positive count gives a
     * warning row. For a pair, a name list of exactly one means one speaker is gone. Returns null
     * when no warning applies.
     */
    private ListItemConfig createMissingSpeakerItem() {
        ListItemConfig item = null;
        int icon = ResourceIds.exclamation_triangle_sml_w_o_h;
        if (device instanceof SpeakerLayout) {
            int numMissingSpeakers = ((SpeakerLayout) device).countMainDevices();
            if (numMissingSpeakers > 0) {
                String title = getResources().getQuantityString(ResourceIdsSetThree.missing_speakers, numMissingSpeakers, numMissingSpeakers);
                item = new ListItemConfig(ListItemType.PADDED_LIST_ITEM_ICON_TEXT);
                item.setTitle(title);
                item.setIconRes(icon);
                item.setPayload(MenuAction.MISSING_SPEAKER);
            }
        } else {
            List missingSpeakers = device.getAllNames();
            if (missingSpeakers.size() == 1) {
                missingSpeakerCount = 1;
                String title = getResources().getQuantityString(ResourceIdsSetThree.missing_speakers, 1, 1);
                item = new ListItemConfig(ListItemType.PADDED_LIST_ITEM_ICON_TEXT);
                item.setTitle(title);
                item.setIconRes(icon);
                item.setPayload(MenuAction.MISSING_SPEAKER);
            }
        }
        return item;
    }

    @Override
    protected CharSequence getSubtitle() {
        if (device != null) {
            return device.getSelectedName();
        } else {
            return "";
        }
    }

    /**
     * The header is inflated without a parent and added as a non-selectable list header.
     * updateHeader and initMasterVolume depend on headerView, setup and device, which onAttach has
     * already set.
     */
    @Override
    protected View createContentView(Context context, ViewGroup container, Bundle savedInstanceState) {
        View view = super.createContentView(context, container, savedInstanceState);
        ListView listView = getListView();
        listView.setDivider(null);

        // CUSTOM GUI ELEMENTS //
        LayoutInflater inflator = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        headerView = inflator.inflate(ResourceIdsSetOne.stereo_edit_header, null);

        listItems = new ArrayList();
        updateHeader();
        initMasterVolume();
        listView.addHeaderView(headerView, null, false);
        return view;
    }

    /**
     * Runs before onCreate and onResume, so controller, device, setup and refreshHandler are ready
     * for them.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        controller = GarraBexController.getInstance();
        app = ApplicationSingleton.getInstance();

        device = null;
        Bundle args = getArguments();
        if (args != null) {
            device = (DeviceGroup) args.getSerializable("com.solrovia.garrabex.speaker.ui.stereo.garrabex_device_intent_extra");
        }
        if(device instanceof SpeakerLayout) {
            // For a layout, setup is the same object as device, and the seek balance is computed
            // from its stored position.
            setup = (SpeakerLayout) device;
            balanceValue = convertBalanceToSeek(((SpeakerLayout) device).getPosition());
        }

        // With no device, the user is told and a broadcast asks to pop back to ModuleFragment, but
        // this method still goes on to create the handler.
        if (device == null) {
            Toast.makeText(getActivity().getApplicationContext(),
                StringResourceIds.device_not_found,
                Toast.LENGTH_SHORT)
                .show();
            popToModuleFragment();
        }

        // onResume passes this handler to the polling thread, so it must exist before then.
        this.refreshHandler = new RefreshHandler(this);
    }

    /**
     * Finishes the current fragment off the fragment stack.
     */
    private void finishCurrentFragment() {
        Intent intent = new Intent();
        intent.setAction("com.solrovia.garrabex.speaker.finish_current_fragment");

        getLocalBroadcastManager().sendBroadcast(intent);
    }

    /**
     * Displays a dialog shown when the edited device cannot be renamed.
     */
    private void showInfoDialog() {
        if(renameInfoDialog == null) {
            AlertDialog.Builder builder = DialogHelper.createDialogBuilder(getActivity());
            builder.setTitle(StringResourceIds.rename_info_title);
            builder.setMessage(StringResourceIds.rename_info_message);
            builder.setCancelable(true);
            builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
                    if (keyCode == KeyEvent.KEYCODE_SEARCH && keyEvent.getRepeatCount() == 0) {
                        return true;
                    }
                    return false;
                }
            });
            builder.setPositiveButton(android.R.string.ok, null);
            renameInfoDialog = builder.create();
        }
        renameInfoDialog.show();
    }

    /**
     * Built once on first use; the confirm button deletes a paired group or starts rear-channel
     * pairing for a layout.
     */
    private void showRemovePairingDialog() {
        if(missingSpeakerDialog == null) {
            AlertDialog.Builder builder = DialogHelper.createDialogBuilder(getActivity());
            builder.setTitle(StringResourceIds.remove_missing_pair_title);
            builder.setMessage(StringResourceIds.remove_missing_pair_message);
            builder.setCancelable(true);
            builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
                    if (keyCode == KeyEvent.KEYCODE_SEARCH && keyEvent.getRepeatCount() == 0) {
                        return true;
                    }
                    return false;
                }
            });
            builder.setPositiveButton(StringResourceIds.remove_pairing, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if(device != null) {
                        if (device.getMode() == DeviceGroup.GroupMode.STEREO_PAIRED_DEVICES) {
                            deleteStereoPair(device);

                        } else if (device instanceof SpeakerLayout) {
                            startRearChannelPairing();
                        }
                    }
                }
            });
            builder.setNegativeButton(android.R.string.cancel, null);
            missingSpeakerDialog = builder.create();
        }

        missingSpeakerDialog.show();
    }

    /**
     * <p>Initiates pairing search for a rear channel speaker.</p>
     */
    private void startRearChannelPairing() {
        showProgress();
        controller.addZoneEventListener(this);
        startPairingTask(device, InputSource.REAR_CHANNEL, 25);
    }

    /**
     * <p>Starts background pairing search task.</p>
     *
     * @param device the speaker or setup to pair
     * @param inputSource the {@link InputSource } of the setup
     * @param maxAttempts the maximum number of search attempts to perform.
     */
    private void startPairingTask(DeviceGroup device, InputSource inputSource, int maxAttempts) {
		stopPairingTask();
        pairingTask = new StereoEditFragment.PairingTask(device, maxAttempts);
        pairingTask.execute();
    }

    /**
     * Stops the background pairing search task started in {@link StereoEditFragment#startPairingTask}
     */
    private void stopPairingTask() {
        if( pairingTask != null ) {
            pairingTask.cancel2(true);
            pairingTask = null;
        }
    }


    /**
     * Maps seek progress to a signed balance around 50: (progress - 50) * 2, so 75 gives 50 and 20
     * gives -60. Stores the progress, sends the balance, rebuilds and ends any drag.
     */
    private void setBalance(int progress) {
        int balance;
        if (progress == 50) {
            balance = 0;

        } else {
            balance = (progress - 50) * 2;
        }

        balanceValue = progress;
        controller.setBalance(device, balance);
        setItems2(getDummyItems());
        dragging = false;
    }

    /**
     * Inverse of setBalance with integer division truncating toward zero: 60 gives 80 and -7 gives
     * 47. Odd positions do not round-trip, since 47 is sent back as -6.
     */
    public int convertBalanceToSeek(int position) {
        if(position != 0) {
            position = 50 + position / 2;
        } else {
            position = 50;
        }

        return position;
    }

    /**
     * Pops to the appropriate ModuleFragment.
     */
    private void popToModuleFragment() {
        Intent intent = new Intent();
        intent.setAction("com.solrovia.garrabex.spotify.pop_to_specified_tag");
        intent.putExtra("com.solrovia.garrabex.spotify.pop_tag_arg", "ModuleFragment");
        getLocalBroadcastManager().sendBroadcast(intent);
    }

    /**
     * Reads setup's name for the toast, so setup must be non-null when this runs.
     */
    private void onSetupDeleted() {
        Toast.makeText(getActivity(), "Rear Channel Setup [" + setup.getSelectedName() + "] has been deleted", Toast.LENGTH_SHORT).show();
        Intent intent = new Intent();
        intent.setAction("com.solrovia.garrabex.speaker.ui.stereo.pop_stereo_edit_fragment");
        getLocalBroadcastManager().sendBroadcast(intent);
    }

    /**
     * Sends the level as a decimal string to the named device in the current setup.
     */
    private void sendChannelLevel(String device, int level, SpeakerType speakerType) {
        controller.setChannelLevel(setup, device, String.valueOf(level), 3);
    }

    private void updateLevelDisplay(ListItemConfig item,
                                    final TextView view,
                                    int level) {
        adjustLevelText(item, view, false, false, level);
    }

    /**
     * Passes -1 only to fill the parameter; repeat mode never reads it.
     */
    private void startLevelRepeat(final ListItemConfig item,
                                    final TextView view,
                                    boolean level) {
        adjustLevelText(item, view, level, true, -1);
    }

    private void adjustLevelText(final ListItemConfig item,
                                 final TextView view,
                                 final boolean increment,
                                 boolean repeat,
                                 int val) {
        final ChannelState state = (ChannelState) item.getPayload();
        // In repeat mode the level is stepped locally every 500 ms and never sent. The loop
        // stops only when the level leaves -10..10, or when levelRunnable is removed in
        // scheduleLevelApply or onPause.
        if(repeat) {
            // Steps the level every 500 ms, the first after 500 ms, for as long as it stays valid. The
            // release (onItemSwipe, onItemExpand) steps once more, so a tap moves one step.
            levelRunnable = new Runnable() {
                @Override
                public void run() {
                    int next = state.level + (increment ? 1 : -1);
                    // Passing false stores each step in channelLevels without sending it.
                    if(applyLevelIfValid(item, state.channel, next, false)) {
                        state.level = next;
                        view.setText(String.valueOf(next));
                        mainHandler.postDelayed(this, 500);
                    }
                }
            };
            mainHandler.postDelayed(levelRunnable, 500);
        } else if(applyLevelIfValid(item, state.channel, val, false)) {
            state.level = val;
            view.setText(String.valueOf(state.level));
        }
    }

    private void saveSetupLevel(SpeakerLayout setup, String name, String value) {
        controller.setChannelLevel(setup, name, value, 3);
    }

    /**
     * The map goes from device display name to level string, and this fragment is passed as the
     * listener for the result.
     */
    protected void pushLevelMap(String host, Map map) {
        controller.setChannelLevels(host, this, map);
    }

    /**
     * Debounces a level change. Any running repeat from adjustLevelText is cancelled, and the
     * level is sent 500 ms later. The runnable is kept in speakerRunnables by channel so onPause can
     * cancel it.
     */
    private void scheduleLevelApply(final ListItemConfig item, final int level) {
        final ChannelState state = (ChannelState) item.getPayload();
        // Stops any running repeat so it cannot keep changing the level after this value is
        // chosen.
        mainHandler.removeCallbacks(levelRunnable);
        Runnable r = new Runnable() {
            @Override
            public void run() {
                if(applyLevelIfValid(item, state.channel, level, true)) {
                    markChannelUpdatedNow(state.channel);
                }
                // Removes its own entry so onPause only cancels runnables that are still pending.
                speakerRunnables.remove(state.channel);
            }
        };

        speakerRunnables.put(state.channel, r);
        mainHandler.postDelayed(r, 500);
    }

    /**
     * The only range check for channel levels. If the level is outside -10..10, nothing is stored
     * or sent and false is returned. The level is stored in channelLevels, then with
     * runLevelSetting it is recorded as pending and sent.
     */
    private boolean applyLevelIfValid(final ListItemConfig item,
                                        final ChannelPosition channel,
                                        int level,
                                        boolean runLevelSetting) {
        ChannelState state = (ChannelState) item.getPayload();
        String id = state.deviceId;
        if(isValidLevel(level, channel)) {
            channelLevels.put(channel, level);
            if(runLevelSetting) {
                saveLevel(id, level, channel);
                pushChannelLevels();
            }

            return true;
        }

        return false;
    }

    /**
     * Sends every device's current level for the setup's host in one map, for example {left: "0",
     * sub: "3"}. Without a setup nothing is sent.
     */
    private void pushChannelLevels() {
        if(setup != null) {
            Map levels = new HashMap();
            String host = setup.getPairedHostId();
            for(ChannelInfo speaker : setup.getDevices()) {
                ChannelPosition channel = (ChannelPosition) CHANNEL_MAP.get(speaker.getChannelRole());
                levels.put(speaker.getDisplayName(), String.valueOf(channelLevels.get(channel)));
            }

            pushLevelMap(host, levels);
        }
    }

    private boolean matchesSetup(SpeakerLayout s) {
        return matchesSetupName(s, null);
    }

    /**
     * True for the same host when no name is given or the name equals the host id; another name
     * counts only while the controller still has pending requests.
     */
    private boolean matchesSetupName(SpeakerLayout s, String name) {
        String setupHost = setup.getPairedHostId();
        if(s.getPairedHostId().equals(setupHost)) {
            if(name == null || name.equals(setupHost)) {
                return true;

            } else {
                return controller.getPendingRequestCount() > 0;
            }
        }

        return false;
    }

    /**
     * For a layout, LEFT carries masterVolume and the other listed channels carry the level parsed
     * from their group name; devices without a channel are skipped. Example: master 12 and a right
     * device named with group "3" give {left: "12", right: "3"}. Other devices send nothing.
     */
    private void applyMultiChannelLevels() {
        if(device instanceof SpeakerLayout) {
            Map values = new HashMap();
            String hostId = setup.getPairedHostId();
            for(ChannelInfo i : setup.getDevices()) {
                if(i.getSpeakerChannel() == null) {
                    continue;
                }

                int level;
                switch (i.getSpeakerChannel()) {
                    case LEFT:
                        level = masterVolume;
                        break;
                    case RIGHT:
                    case LOW_FREQUENCY_EFFECTS:
                    case LOW_FREQUENCY_EFFECTS_2:
                        level = Integer.parseInt(i.getGroupName());
                        break;

                    default:
                        level = 0;
                }

                values.put(i.getDisplayName(), String.valueOf(level));
            }

            controller.setChannelLevels(hostId, this, values);

        } else if (device.getMode() == DeviceGroup.GroupMode.SINGLE_DEVICE) {
        }
    }

    /**
     * Built once; confirming runs switchPairing on the current device.
     */
    private void showSwitchPairDialog() {
        if(infoDialog == null) {
            AlertDialog.Builder builder = DialogHelper.createDialogBuilder(getActivity());
            builder.setTitle(StringResourceIds.switch_pair_title);
            builder.setMessage(StringResourceIds.switch_pair_message);
            builder.setCancelable(true);
            builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
                    if (keyCode == KeyEvent.KEYCODE_SEARCH && keyEvent.getRepeatCount() == 0) {
                        return true;
                    }
                    return false;
                }
            });
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    if(device != null) {
                        switchPairing(device);
                    }
                }
            });
            builder.setNegativeButton(android.R.string.cancel, null);
            infoDialog = builder.create();
        }

        infoDialog.show();
    }

    /**
     * The flag is set before initLoader so saveResultSet records the running switch. When it
     * finishes, the loader is destroyed so a later switch builds a fresh one, and the screen
     * closes whatever the result.
     */
    private void switchPairing(final DeviceGroup stereoPair) {
        switchLoaderInitialized = true;
        getLoaderManager().initLoader(2003, null, new LoaderManager.LoaderCallbacks<Boolean>() {
            @Override
            public Loader<Boolean> onCreateLoader(int id, Bundle args) {
                showProgress();
                return new StereoSwitchLoader(getActivity(), stereoPair);
            }

            @Override
            public void onLoadFinished(Loader<Boolean> loader, Boolean result) {
                dismissProgressDialog();
                switchLoaderInitialized = false;
                getLoaderManager().destroyLoader(2003);
                finishCurrentFragment();
            }

            @Override
            public void onLoaderReset(Loader<Boolean> loader) {

            }
        });
    }

    /**
     * Built once; same confirm logic as showRemovePairingDialog with the plain remove texts.
     */
    private void showRemovePairDialog() {
        if(pairRemoveDialog == null) {
            AlertDialog.Builder builder = DialogHelper.createDialogBuilder(getActivity());
            builder.setTitle(StringResourceIds.remove_pair_title);
            builder.setMessage(StringResourceIds.remove_pair_message);
            builder.setCancelable(true);
            builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
                    if (keyCode == KeyEvent.KEYCODE_SEARCH && keyEvent.getRepeatCount() == 0) {
                        return true;
                    }
                    return false;
                }
            });
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if(device != null) {
                        if (device.getMode() == DeviceGroup.GroupMode.STEREO_PAIRED_DEVICES) {
                            deleteStereoPair(device);

                        } else if (device instanceof SpeakerLayout) {
                            startRearChannelPairing();
                        }
                    }
                }
            });
            builder.setNegativeButton(android.R.string.cancel, null);
            pairRemoveDialog = builder.create();
        }
        pairRemoveDialog.show();
    }

    /**
     * A group with an auto-connect device whose pairing the controller can remove goes through
     * DeleteStereoPairLoader; every other case uses StereoDeleteLoader. Both share id 2002, so
     * only one delete runs at a time.
     */
    private void deleteStereoPair(DeviceGroup stereoPair) {
        if(isStereoCapable(stereoPair) && canRemovePairing(stereoPair)) {
            removePairingWithLoader(stereoPair);

        } else {
            removeStereoPairLoader(stereoPair);
        }
    }

    /**
     * A fresh counter per attempt is shared with the loader; on a false result OperationToaster
     * reads it to report the failure. The screen closes either way.
     */
    private void removePairingWithLoader(final DeviceGroup stereoPair) {
        deleteLoaderInitialized = true;
        pendingLoaderId = new AtomicInteger(-1);
        getLoaderManager().initLoader(2002, null, new LoaderManager.LoaderCallbacks<Boolean>() {
            @Override
            public Loader<Boolean> onCreateLoader(int id, Bundle args) {
                showProgress();
                return new DeleteStereoPairLoader(getActivity(), stereoPair.getSelectedName(), stereoPair, pendingLoaderId, false);
            }

            @Override
            public void onLoadFinished(Loader<Boolean> loader, Boolean result) {
                dismissProgressDialog();
                deleteLoaderInitialized = false;
                getLoaderManager().destroyLoader(2002);
                if(!result) {
                    new OperationToaster().showOperationResult(getActivity(), "DELETE", pendingLoaderId);
                }
                finishCurrentFragment();
            }

            @Override
            public void onLoaderReset(Loader<Boolean> loader) {

            }
        });
    }

    /**
     * Same lifecycle as removePairingWithLoader, but no failure toast is shown.
     */
    private void removeStereoPairLoader(final DeviceGroup stereoPair) {
        deleteLoaderInitialized = true;
        getLoaderManager().initLoader(2002, null, new LoaderManager.LoaderCallbacks<Boolean>() {
            @Override
            public Loader<Boolean> onCreateLoader(int id, Bundle args) {
                showProgress();
                return new StereoDeleteLoader(getActivity(), stereoPair);
            }

            @Override
            public void onLoadFinished(Loader<Boolean> loader, Boolean result) {
                dismissProgressDialog();
                deleteLoaderInitialized = false;
                getLoaderManager().destroyLoader(2002);

                finishCurrentFragment();
            }

            @Override
            public void onLoaderReset(Loader<Boolean> loader) {

            }
        });
    }

    private boolean isStereoCapable(DeviceGroup stereoPair) {
        return stereoPair.hasAutoConnectDevice();
    }

    /**
     * A controller error counts as not removable, which sends deleteStereoPair down the
     * StereoDeleteLoader path.
     */
    private boolean canRemovePairing(DeviceGroup stereoPair) {
        try {
            return GarraBexController.getInstance().isPairingRemovable(stereoPair);
        } catch (DeviceGroup.ControllerException e) {
            e.printStackTrace();
        }

        return false;
    }

    private void dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Also stops the pairing task, so a later pairing starts from a reset zone.
     */
    private void resetRearChannelZoneState() {
        controller.resetZone(ZoneId.REAR_CHANNEL_ZONE);
        stopPairingTask();
    }

    private boolean isLevelSucceeded(OperationState state) {
        return state == OperationState.STATE_REAR_CHANNEL_LEVEL_UPDATE_SUCCEED;
    }

    /**
     * Case-sensitive match against the setup's display names; handleLevelUpdate compares the left
     * name ignoring case.
     */
    private boolean isNewDevice(String id) {
        for(ChannelInfo info : setup.getDevices()) {
            if(id.equals(info.getDisplayName())) {
                return false;
            }
        }

        return true;
    }

    private boolean isLevelUpdateState(OperationState state) {
        boolean levelUpdate;
        switch(state) {
            case STATE_REAR_CHANNEL_LEVEL_UPDATE_SUCCEED:
            case STATE_REAR_CHANNEL_LEVEL_UPDATE_FAILED:
                levelUpdate = true;
                break;

            default:
                levelUpdate = false;
                break;
        }

        return levelUpdate;
    }

    /**
     * Inclusive -10..10, the same 21 values the popup offers; the channel does not affect the
     * range.
     */
    private boolean isValidLevel(int newValue, ChannelPosition channel) {
        return newValue >= -10 && newValue <= 10;
    }

    /**
     * For a layout, the master volume is the LEFT device's group-name level; for a pair, it comes
     * from the controller.
     */
    private void initMasterVolume() {
        if(setup != null) {
            for(ChannelInfo c : setup.getDevices()) {
                if(c.getSpeakerChannel() != null && c.getSpeakerChannel() == SpeakerChannel.LEFT) {
                    masterVolume = Integer.parseInt(c.getGroupName());
                    break;
                }
            }
        } else {
            masterVolume = controller.getMasterVolume(device);
        }
    }

    /**
     * Handles a level result for one device. A successful result for the left channel only clears
     * its pending flag. For other devices, the pending flag is cleared on success or once three or
     * more sends are counted. On failure below that count the stored pending level is sent again,
     * which adds to the count.
     */
    private void handleLevelUpdate(boolean succeed, String deviceId) {
        boolean hitMax;
        PendingLevel pendingLevel = (PendingLevel) pendingLevels.get(deviceId);
        if(succeed && getLeftChannelSetting() != null
            && getLeftChannelSetting().getDisplayName().equalsIgnoreCase(deviceId)) {

            // A left-channel success only clears its settled flag; any PendingLevel for that
            // device is left as it is.
            setChannelEnabled(ChannelPosition.LEFT, false);

        } else if(pendingLevel != null) {
            // The count includes the first send: counts 1 and 2 retry on failure, and at 3 the
            // retries stop.
            hitMax = pendingLevel.getCount() >= 3;
            if(succeed || hitMax) {
                pendingLevel.resetCount();
                setChannelEnabled(pendingLevel.getChannel(), false);
                // Rebuilds again after setChannelEnabled so the row reflects the settled state.
                setItems2(getDummyItems());
            }

            if(!succeed && !hitMax) {
                saveLevel(deviceId, pendingLevel.getPendingLevel(), pendingLevel.getChannel());
            }
        }
    }

    /**
     * Records first so the count already includes this send when the result arrives.
     */
    private void saveLevel(String id, int level, ChannelPosition channel) {
        recordPendingLevel(id, level, channel);
        saveSetupLevel(setup, id, String.valueOf(level));
    }

    /**
     * Dismisses an open level popup, which is anchored to a view that is going away.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if(popupWindow != null) {
            popupWindow.dismiss();
            popupWindow = null;
        }
    }

    /**
     * Dismisses every dialog still held and stops polling in case onPause did not.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if(progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }

        if(pairRemoveDialog != null) {
            pairRemoveDialog.dismiss();
            pairRemoveDialog = null;
        }

        if(missingSpeakerDialog != null) {
            missingSpeakerDialog.dismiss();
            missingSpeakerDialog = null;
        }

        if(infoDialog != null) {
            infoDialog.dismiss();
            infoDialog = null;
        }

        if(renameInfoDialog != null) {
            renameInfoDialog.dismiss();
            renameInfoDialog = null;
        }

        if (refreshThread != null) {
            refreshThread.stopPolling();
            refreshThread = null;
        }

        if(progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }

        if(pairRemoveDialog != null) {
            pairRemoveDialog.dismiss();
            pairRemoveDialog = null;
        }

        if(missingSpeakerDialog != null) {
            missingSpeakerDialog.dismiss();
            missingSpeakerDialog = null;
        }

    }

    /**
     * device is not updated here, so rows that read device still use the object from the
     * arguments.
     */
    private void setCurrentSetup(SpeakerLayout newSetup) {
        setup = newSetup;
        initChannelLevels();
        pushChannelLevels();
        setItems2(getDummyItems());
    }

    /**
     * A delayed rebuild whose done flag lets trackProgressRunnable tell whether it already ran.
     */
    private final class ProgressRunnable implements Runnable {
        boolean done = false;
        boolean isDone() {
            return done;
        }

        @Override
        public void run() {
            setItems2(getDummyItems());
            done = true;
        }
    }

    /**
     * Payload of the subwoofer rows. level changes as the user steps or picks values, while
     * deviceId and channel fix which device and channel the row edits.
     */
    private static final class ChannelState {
        private int level;
        private final String deviceId;
        private final ChannelPosition channel;

        private ChannelState(String deviceId, int level, ChannelPosition channel) {
            this.deviceId = deviceId;
            this.level = level;
            this.channel = channel;
        }
    }
}
