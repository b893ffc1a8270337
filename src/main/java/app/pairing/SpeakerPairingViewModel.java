/*
 * Runs speaker pairing for one zone as an Android ViewModel. A chosen device or group gets a free
 * zone, then one device is paired through the shared controller and the others are linked into
 * that zone. Connection state lives in the zone module store, keyed by the current zone. Results
 * reach the UI through LiveData, mostly wrapped in SingleUseValue events for errors, dialogs and
 * pairing state. Controller callbacks arrive in onZoneEvent, which finishes pairing, links queued
 * group members, clears the linking bookkeeping and reloads the device lists. Selection work runs
 * on background threads, so most values are published with postValue.
 */
package app.pairing;

import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.sdk.controller.ControllerEvent;
import com.solrovia.garrabex.sdk.controller.DeviceGroup;
import com.solrovia.garrabex.sdk.controller.SpeakerGroup;
import com.solrovia.garrabex.sdk.controller.InputSource;
import com.solrovia.garrabex.sdk.controller.GarraBexController;
import com.solrovia.garrabex.sdk.controller.SortOrder;
import com.solrovia.garrabex.sdk.controller.ZoneEventListener;
import com.solrovia.garrabex.sdk.controller.ZoneId;
import com.solrovia.garrabex.sdk.player.AudioQuality;
import com.solrovia.garrabex.sdk.player.MediaSource;
import com.solrovia.garrabex.sdk.player.PlayerFacade;
import com.solrovia.garrabex.speaker.ConnectionState;
import com.solrovia.garrabex.speaker.SpeakerDialogs;
import com.solrovia.garrabex.speaker.ZoneModule;
import com.solrovia.garrabex.speaker.ZoneModuleStore;

import java.util.ArrayList;
import java.util.List;

import app.listitems.ListItem;
import app.listitems.Zone;

import playback.callback.ItemCallback;
import playback.callback.ItemUtils;
import playback.callback.SelectionFilter;

import app.zone.control.SingleUseValue;
import app.zone.control.ZoneConnectionState;
import app.zone.control.SpeakerZoneUtils;

public class SpeakerPairingViewModel extends ViewModel implements ZoneEventListener {
    /**
     * Mode requested by the last setZone call. pairWithDevice and onZoneEvent read it to choose
     * the input source and the zone type.
     */
    public Zone zoneMode;

    private final ApplicationSingleton solroviaManager;
    private final ZoneModuleStore speakerManager;
    private final GarraBexController controller;
    private final PlayerFacade player;
    /**
     * Zone that every store lookup uses, through getZoneId(). setZone and handleItemClick replace
     * it, and handleItemClick does so on a background thread.
     */
    private ZoneId currentZone;
    /**
     * Devices still to be connected in a multi-device link. linkDevices sets this list and
     * removeLinkedDevice drains it; when it becomes empty, linking ends.
     */
    private List devicesToLink; //DeviceGroup
    /**
     * Group members queued by pairWithGroup, to be linked after the chosen device pairs.
     * linkPendingDevices consumes it, onLinkAttemptComplete prunes it, and it is set back to null
     * when it empties.
     */
    private ArrayList pendingDevices; //DeviceGroup
    /**
     * True from linkDevices until removeLinkedDevice empties devicesToLink or resetState runs. It
     * decides whether completion callbacks continue the linking sequence.
     */
    private boolean isLinking;
    /**
     * Device picked by the controller from the list given to linkDevices. The delayed step in
     * linkPendingDevices reads it when it runs, so clearing it first turns that step into a no-op.
     */
    private DeviceGroup primaryDevice;

    /**
     * Seconds remaining, as recorded by the pairing countdown's last tick. It is used only in the
     * start and stop messages.
     */
    private int pairingSecondsLeft;
    private CountDownTimer pairingTimer;
    /**
     * Time of the last throttled refresh in onZoneDevicesChanged. It starts at 0, so the first
     * devices-changed event always refreshes.
     */
    private long lastUpdateTime;

    private final MutableLiveData pairingStateLive;
    private final MutableLiveData errorCodeLive;
    private final MutableLiveData connectedDevicesLive = new MutableLiveData(); //ArrayList<DeviceGroup>
    private final MutableLiveData selectMusicDevicesLive = new MutableLiveData(); //ArrayList<DeviceGroup>
    private final MutableLiveData linkStateLive; // MutableLiveData<SingleUseValue<Boolean>>
    private final MutableLiveData dialogEventsLive;
    private final MutableLiveData zoneLive;

    /**
     * Gates refreshState. While this is false, list reloads are skipped entirely.
     */
    public boolean enabled = true;

    /**
     * Filter handed to list UIs. It reports itself active while the player has a pending or busy
     * operation on the current zone, and it sends each item to shouldShowDevice.
     */
    private final SelectionFilter selectionCallbacks = new SelectionFilter() {
        @Override
        public boolean isActive() {
            return player.hasPending(currentZone) || player.isBusy(currentZone);
        }

        @Override
        public boolean accept(ListItem item, int itemSelected) {
            return shouldShowDevice(item, itemSelected);
        }
    };

    /**
     * Callback for reorderable device lists. Moves go to ItemUtils.applyAction, position and type
     * come from the controller, and change notifications are ignored.
     */
    private final ItemCallback deviceListCallback = new ItemCallback() {
        @Override
        public void onItemChanged(DeviceGroup item, int position) {

        }

        @Override
        public void onItemMoved(DeviceGroup item, int fromPosition, int toPosition) {
            ItemUtils.applyAction(this, item, fromPosition, toPosition);
        }

        @Override
        public int getItemPosition(DeviceGroup item) {
            return controller.getDevicePosition(item);
        }

        @Override
        public int getItemType(DeviceGroup item) {
            return controller.getDeviceType(item);
        }
    };

    /**
     * Registers this object as a zone listener; onCleared removes it. setValue, unlike postValue,
     * must run on the main thread, so this constructor has to be called there. The device lists
     * start as empty lists rather than null.
     */
    public SpeakerPairingViewModel() {
        controller = GarraBexController.getInstance();
        controller.addZoneEventListener(this);
        player = PlayerFacade.getInstance();
        speakerManager = ZoneModuleStore.getInstance();
        solroviaManager = ApplicationSingleton.getInstance();
        currentZone = ZoneId.ZONE_0;

        pairingStateLive = new MutableLiveData();
        errorCodeLive = new MutableLiveData();
        linkStateLive = new MutableLiveData();
        dialogEventsLive = new MutableLiveData();
        zoneLive = new MutableLiveData();
        zoneLive.setValue(currentZone);
        connectedDevicesLive.setValue(new ArrayList<DeviceGroup>());
        selectMusicDevicesLive.setValue(new ArrayList<DeviceGroup>());

        zoneMode = Zone.DEFAULT_ZONE;
    }

    /**
     * Zone type stored for the current zone's key. linkPendingDevices and handleItemClick use it
     * to choose audio quality and to run the pairing checks.
     */
    public ZoneModule.ZoneType getSpeakerMode() {
        return speakerManager.getZoneType(getZoneId());
    }

    public ZoneId getCurrentZone() {
        return currentZone;
    }

    public String getZoneId() {
        return ZoneModuleStore.getZoneKey(currentZone);
    }

    public SelectionFilter getSelectionCallbacks() {
        return selectionCallbacks;
    }

    public MutableLiveData getDialogEventsLive() {
        return dialogEventsLive;
    }

    public MutableLiveData getErrorCodeLive() {
        return errorCodeLive;
    }

    public ItemCallback getDeviceListCallback() {
        return deviceListCallback;
    }

    public MutableLiveData getPairingStateLive() {
        return pairingStateLive;
    }

    public MutableLiveData getZoneLive() {
        return zoneLive;
    }

    /**
     * Entry point for a fresh user action: the same as handleDeviceConnect with isDelayed set to
     * false.
     */
    public void connectDevice(DeviceGroup device, boolean skipUpdate, boolean skipMcuUpdate) {
        handleDeviceConnect(device, skipUpdate, skipMcuUpdate, false);
    }

    /**
     * Toggles a device in the current zone. When the device is already in a connected zone, a
     * delayed call does nothing, the primary speaker gets a dialog, and any other device is
     * unlinked. Otherwise the device is paired or linked. Edit mode is turned off first in every
     * case.
     */
    public void handleDeviceConnect(DeviceGroup device, boolean skipUpdate, boolean skipMcuUpdate, boolean isDelayed) {
        speakerManager.setEditMode(false, getZoneId());
        // Both conditions must hold for the toggle-off path. A device outside the zone, or any
        // device while no zone is connected, goes to the connect branch.
        if (controller.isZoneConnected(currentZone) && controller.isDeviceInZone(device, currentZone)) {
            // Delayed calls come from removeLinkedDevice while it walks devicesToLink. Devices
            // that already joined the zone must not be unlinked by that walk.
            if (isDelayed) {
                return;
            } else if (SpeakerZoneUtils.isPrimarySpeaker(device, currentZone)) {
                dialogEventsLive.postValue(new SingleUseValue(new SpeakerDialogs.DialogRequest(SpeakerDialogs.DialogType.SHOW_PRIMARY_SPEAKER_DIALOG, device)));
            } else {
                unlinkDevice(device);
            }
        } else {
            // With no zone connected, the first device is paired. Otherwise it is linked into the
            // existing zone. Stale device and group state is cleared before CONNECTING is
            // published.
            // The blocking checks run before the pair or link request is sent, and only the first
            // matching condition posts an error or dialog.
            if (SpeakerZoneUtils.isSpeakerConnected(device)) {
                getZoneId();
                postError(StringResourceIds.BT_Z5_Aux_Error);
            } else if (solroviaManager.isRearMasterBeingEdited(device)) {
                getZoneId();
                postError(StringResourceIds.special_rearmaster_Error);
            } else if (controller.isUpdating(device)) {
                getZoneId();
                postError(StringResourceIds.update_in_progress_Error);
            } else {
                if (!controller.isZoneConnected(currentZone)) {
                    speakerManager.setDevice(null, getZoneId());
                    speakerManager.setGroup(null, getZoneId());
                    speakerManager.setConnectionState(ConnectionState.CONNECTING_STATE, getZoneId());
                    // refreshState runs after CONNECTING_STATE is stored, so the lists reload for
                    // the new state before the pair request goes out.
                    refreshState();
                    pairWithDevice(device);
                } else {
                    linkWithDevice(device);
                }

                // The update dialogs follow the pair or link request and do not block it. At most
                // one dialog is posted, and the firmware update check wins over the MCU check.
                if (!skipUpdate && SpeakerZoneUtils.needsUpdate(device)) {
                    dialogEventsLive.postValue(new SingleUseValue(new SpeakerDialogs.DialogRequest(SpeakerDialogs.DialogType.SHOW_NEEDS_UPDATE_DEVICE_DIALOG, device)));
                } else if (!skipMcuUpdate && SpeakerZoneUtils.needsMcuUpdate(device)) {
                    dialogEventsLive.postValue(new SingleUseValue(new SpeakerDialogs.DialogRequest(SpeakerDialogs.DialogType.SHOW_MCU_UPDATE_DEVICE_DIALOG, device)));
                }
            }
        }
    }

    /**
     * Pairs a group only when no zone is connected; otherwise the call does nothing. Members with
     * AUX input, a rear master being edited or an update in progress are skipped. Members that
     * need an update stay in supportedList but are removed from the group's device list.
     */
    public void connectGroup(SpeakerGroup group, boolean skipUpdate, boolean skipMcuUpdate) {
        if (!controller.isZoneConnected(currentZone)) {
            speakerManager.setEditMode(false, getZoneId());
            List<DeviceGroup> supportedList = new ArrayList<>();
            List<DeviceGroup> restrictedList = new ArrayList<>();

            List<DeviceGroup> deviceList = group.getDevices();
            boolean isAux = false;
            boolean isRearMaster = false;
            boolean isUpdating = false;
            // Null entries are ignored. Each non-null member lands in exactly one branch, so it
            // either raises one flag or counts as supported.
            for (DeviceGroup device : deviceList) {
                if (device != null) {
                    if (SpeakerZoneUtils.isSpeakerConnected(device)) {
                        getZoneId();
                        new StringBuilder().append("handleConnecting group - device is a speaker with AUX-IN! ")
                                .append(device.getName());
                        isAux = true;
                    } else if (solroviaManager.isRearMasterBeingEdited(device)) {
                        getZoneId();
                        new StringBuilder()
                                .append("handleConnecting group - device is a rear master speaker being edited! ")
                                .append(device.getName());
                        isRearMaster = true;
                    } else if (controller.isUpdating(device)) {
                        getZoneId();
                        new StringBuilder().append("handleConnecting group - device is being updated! ").append(device.getName());
                        isUpdating = true;
                    } else {
                        supportedList.add(device);

                        if (SpeakerZoneUtils.needsUpdate(device)) {
                            restrictedList.add(device);
                        }
                    }
                }
            }

            // Removes the members that need an update from the list that getDevices() returns,
            // before pairWithGroup reads that list.
            group.getDevices().removeAll(restrictedList);
            // An error is posted only when no member is usable, and the flags are checked in a
            // fixed order. Example: with one AUX member and one member updating, supportedList
            // stays empty and the AUX error is posted.
            if (supportedList.isEmpty()) {
                if (isAux) {
                    postError(StringResourceIds.BT_Z5_Aux_Error);
                } else if (isRearMaster) {
                    postError(StringResourceIds.special_rearmaster_Error);
                } else if (isUpdating) {
                    postError(StringResourceIds.update_in_progress_Error);
                }
            } else {
                // This error does not stop the flow; pairing below can still go ahead after it is
                // posted.
                if (!skipUpdate && SpeakerZoneUtils.areAllDevicesIdle(group)) {
                    postError(StringResourceIds.Speaker_Group_Running_Update);
                }

                // When the check fires, the group dialog is posted instead of pairing. A later
                // call with skipMcuUpdate set to true skips this check and pairs.
                if (!skipMcuUpdate && SpeakerZoneUtils.areAnyDevicesPlaying(group)) {
                    dialogEventsLive.postValue(new SingleUseValue(new SpeakerDialogs.DialogRequest(SpeakerDialogs.DialogType.SHOW_MCU_UPDATE_GROUP_DIALOG, group)));
                } else {
                    speakerManager.setDevice(null, getZoneId());
                    speakerManager.setGroup(null, getZoneId());
                    // sendUpdate is false here, so pairWithGroup never filters members by
                    // media-source support on this path. supportedList becomes its filter and its
                    // first pick.
                    pairWithGroup(group, false, supportedList);
                }
            }
        }
    }

    /**
     * Reloads state for a devices-changed event, at most once per 3000 ms. Example: events at t,
     * t+2000 and t+3500 refresh at t and at t+3500 only. The device list is fetched on every
     * event, even throttled ones.
     */
    public void onZoneDevicesChanged(ZoneId zone) {
        //Refreshes are limited to one every three seconds.
        long now = System.currentTimeMillis();
        List devices = controller.getDevicesInZone(zone, SortOrder.ALPHABETICAL);
        if (now - lastUpdateTime > 3000) {
            lastUpdateTime = now;
            refreshState();

            // The device count is tracked only when the zone has devices and analytics are
            // enabled.
            if (devices != null && devices.size() > 0) {
                int deviceCount = devices.size();
                if (deviceCount > 0) {
                    if (solroviaManager.isAnalyticsEnabled()) {
                        controller.trackEvent("devices", "com.solrovia.garrabex", "total device count", deviceCount);
                    }
                }
            }
        }
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Asks the controller to link the device into the current zone. When the controller accepts,
     * every id of the device is added to the store's linking set, which completion callbacks later
     * clear. A rejection posts the max-device dialog.
     */
    public void linkWithDevice(DeviceGroup device) {
        getZoneId();
        new StringBuilder().append("linkWithDevice - ").append(device.getName());
        try {
            if (controller.linkDevice(device, currentZone)) {
                List temp = device.getIds();
                for (Object name : temp) {
                    speakerManager.addLinkingDevice((String)name);
                }
            } else {
                dialogEventsLive.postValue(new SingleUseValue(new SpeakerDialogs.DialogRequest(SpeakerDialogs.DialogType.SHOW_MAX_DEVICE_DIALOG)));
            }
        } catch (DeviceGroup.ControllerException ce) {

        }
    }

    /**
     * Marks the current zone as connected with no footer. Linking flows call this when there is
     * nothing left to link.
     */
    public void showIdleState() {
        speakerManager.setZoneConnectionState(ZoneConnectionState.CONNECTED_NO_FOOTER, getZoneId());
    }

    /**
     * Runs after the paired event. It first fixes audio quality: HIGH when the zone type is
     * critical listening or the player is already at HIGH, otherwise STANDARD. It then links the
     * group members queued by pairWithGroup. With nothing queued, it either continues a
     * multi-device link or shows the idle state.
     */
    public void linkPendingDevices() {
        final ZoneModule.ZoneType speakerMode = getSpeakerMode();
        AudioQuality quality = AudioQuality.STANDARD;

        if (speakerMode == ZoneModule.ZoneType.CRITICAL_LISTENING_ZONE || player.getAudioQuality(getCurrentZone()) == AudioQuality.HIGH) {
            quality = AudioQuality.HIGH;
        }

        player.setAudioQuality(getCurrentZone(), quality);

        ConnectionState state = speakerManager.getConnectionState(getZoneId());
        // Each queued device is sent with the controller's linking flag set. The controller's
        // return value is not checked here, unlike in linkWithDevice. The queue is pruned later,
        // as link results arrive.
        if (pendingDevices != null && pendingDevices.size() > 0) {
            for (Object d : pendingDevices) {
                DeviceGroup device = (DeviceGroup)d;
                try {
                    if (device != null) {
                        controller.setLinking(true);
                        controller.linkDevice(device, currentZone);
                    }
                } catch (DeviceGroup.ControllerException ce) {

                }
            }
        } else if (state == ConnectionState.CONNECTED_SELECT_MUSIC_WITH_NO_SOURCE
            || state == ConnectionState.CONNECTED_OR_CONNECTING_SWITCH_DEVICE) {
            if (isLinking) {
                // The 300 ms delay runs on the main looper. primaryDevice is read when the task
                // runs, not when it is posted.
                Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        DeviceGroup device = primaryDevice;
                        if (device != null) {
                            removeLinkedDevice(device.getId());
                        }
                    }
                  }, 300);
            } else {
                showIdleState();
            }
        }
    }

    /**
     * Handles a link result for one device id. The id leaves the store's linking set, and every
     * queued device carrying that id is dropped. When the queue empties, the zone switches to
     * connected with no footer. A null id clears the whole linking set instead.
     */
    public void onLinkAttemptComplete(String deviceUuid) {
        new StringBuilder().append("onLinkAttemptComplete() called with: extra = [").append(deviceUuid).append("]");
        if (deviceUuid != null) {
            speakerManager.removeLinkingDevice(deviceUuid);
            if (pendingDevices != null && pendingDevices.size() > 0) {
                for (int i = 0; i < pendingDevices.size(); i++) {
                    DeviceGroup d = (DeviceGroup)pendingDevices.get(i);
                    List temp = d.getIds();
                    for (Object name : temp) {
                        // String.contentEquals compares character content, so any id that equals
                        // deviceUuid marks the device as done.
                        if (((String)name).contentEquals(deviceUuid)) {
                            pendingDevices.remove(d);
                            break;
                        }
                    }
                }

                // Setting the field back to null, not leaving an empty list, sends the next paired
                // event's linkPendingDevices to its no-queue branch.
                if (pendingDevices.size() == 0) {
                    pendingDevices = null;
                    showConnectedNoFooter();
                }
            }

            // In a multi-device link, the completed device also leaves devicesToLink, and
            // removeLinkedDevice then reconnects the devices that remain.
            if (isLinking) {
                removeLinkedDevice(deviceUuid);
            }
        } else {
            speakerManager.clearLinkingDevices();
        }
    }

    /**
     * Claims a free zone and stores its type, then handles the selection on a new thread, because
     * handleItemClick can sleep. When no zone is free, currentZone does not change, the type is
     * written to the old zone, and the thread returns at once because zone is null.
     */
    public void setZone(final Object item, final Zone mode) {
        zoneMode = mode;
        ZoneId zone = findFreeZone();
        if (zone != null) {
            currentZone = zone;
        }

        if (zoneMode == Zone.CRITICAL_LISTENING_ZONE) {
            speakerManager.setZoneType(ZoneModule.ZoneType.CRITICAL_LISTENING_ZONE, getZoneId());
        } else {
            speakerManager.setZoneType(ZoneModule.ZoneType.DEFAULT_ZONE, getZoneId());
        }

        new Thread(() -> handleItemClick(item, zone)).start();
    }

    /**
     * Starts a multi-device link. The list that devicesToLink held before is cleared in place,
     * then replaced by the caller's list, which later calls modify directly. The controller's
     * primary pick happens on a background thread.
     */
    public void linkDevices(List devices) {
        isLinking = true;
        if (devicesToLink != null) {
            devicesToLink.clear();
        }
        devicesToLink = devices;

        new Thread(() -> setupDevices(devices)).start();
    }

    /**
     * Handles a link-complete event. The same as onLinkAttemptComplete, except that pendingDevices
     * is left alone.
     */
    public void onLinkComplete(String deviceUuid) {
        if (deviceUuid != null) {
            speakerManager.removeLinkingDevice(deviceUuid);
            if (isLinking) {
                removeLinkedDevice(deviceUuid);
            }
        } else {
            speakerManager.clearLinkingDevices();
        }
    }

    /**
     * Runs off the main thread, so it publishes with postValue. It acts only when the zone's state
     * is LAUNCH_A_SPEAKER_OR_GROUP once the controller has stopped processing.
     */
    private void handleItemClick(Object item, ZoneId zone) {
        if (item != null && zone != null) {
            currentZone = zone;
            zoneLive.postValue(zone);
            linkStateLive.postValue(new SingleUseValue(true));

            //Wait up to five seconds while the controller is still busy.
            int maxWait = 10;

            while (controller.isProcessing() && maxWait > 0) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException ie) {
                    ie.printStackTrace();
                }

                maxWait--;
            }

            ConnectionState state = speakerManager.getConnectionState(getZoneId());
            if (state == ConnectionState.LAUNCH_A_SPEAKER_OR_GROUP) {
                if (item instanceof DeviceGroup) {
                    getZoneId();
                    new StringBuilder().append(state).append(" - onItemClick GarraBexDevice");
                    DeviceGroup device = (DeviceGroup) item;
                    // This starting value is replaced in critical listening mode. In any other
                    // mode isUnsupported stays false and the device connects without checks.
                    int errorCode = StringResourceIds.BT_Speaker_Update_Recommended;

                    boolean isUnsupported = false;
                    // Only critical listening zones run getPairingErrorCode. Any result other than
                    // -1 blocks the connection and is posted as the error.
                    if (getSpeakerMode() == ZoneModule.ZoneType.CRITICAL_LISTENING_ZONE) {
                        errorCode = getPairingErrorCode(device);
                        if (errorCode != -1) {
                            isUnsupported = true;
                        }
                    }

                    if (isUnsupported) {
                        postError(errorCode);
                    } else {
                        connectDevice(device, false, false);
                    }
                } else if (item instanceof SpeakerGroup) {
                    SpeakerGroup group = (SpeakerGroup) item;
                    getZoneId();
                    new StringBuilder().append(state).append(" - onItemClick GarraBexDeviceGroup - ").append(group.getName());
                    connectGroup(group, false , false);
                }
            }
        }
    }

    /**
     * Pairs a single device as the zone's first member. The device and devicesToLink are recorded
     * in the zone store, the zone group name is cleared, and a pairing-started event is posted
     * before the controller request.
     */
    public void pairWithDevice(DeviceGroup device) {
        getZoneId();
        new StringBuilder().append("pairWithDevice - ").append(device.getName());
        speakerManager.setDevice(device, getZoneId());
        speakerManager.setLinkDevices(devicesToLink, getZoneId());
        solroviaManager.setZoneGroupName(null, solroviaManager.getZoneIndex(currentZone));
        setConnectingMode();

        try {
            pairingStateLive.postValue(new SingleUseValue(true));

            // PLAY_FI is the source unless the requested mode is critical listening.
            InputSource source = InputSource.PLAY_FI;
            if (zoneMode == Zone.CRITICAL_LISTENING_ZONE) {
                source = InputSource.CRITICAL_LISTENING;
                getZoneId();
                new StringBuilder().append("pairWithDevice - sourceEnum: ").append(source);
            }

            // Stereo pairs use the stereo-pairing call, which takes no input source.
            if (device.isStereoPair()) {
                controller.setStereoPairingDevice(device, currentZone);
            } else {
                controller.pairDevice(device, currentZone, source);
            }
        } catch (DeviceGroup.ControllerException ce) {}
    }

    /**
     * Background part of linkDevices. The controller-chosen primary becomes the selected item, on
     * the default zone mode.
     */
    private void setupDevices(List list) {
        primaryDevice = controller.selectPrimaryDevice(list);
        setZone(primaryDevice, Zone.DEFAULT_ZONE);
    }

    private void showConnectedNoFooter() {
        speakerManager.setZoneConnectionState(ZoneConnectionState.CONNECTED_NO_FOOTER, getZoneId());
    }

    /**
     * Chooses one group member to pair and queues the rest for linking. The parameter
     * pendingDevices shadows the field: the parameter filters members, and this.pendingDevices
     * receives the queue.
     */
    private void pairWithGroup(SpeakerGroup group, boolean sendUpdate, List pendingDevices) {
        getZoneId();
        new StringBuilder().append("pairWithGroup - ").append(group.getName());
        List deviceList = group.getDevices();

        if (deviceList != null && deviceList.size() > 0) {
            MediaSource source = player.getMediaSource(currentZone);
            DeviceGroup deviceToPairWith = null;
            // Counts leading members of deviceList that the comparison loop below skips. It is 1
            // when the default candidate is deviceList's first element, so that element is not
            // compared with itself.
            int minimum = 0;

            //If passed, pair with the first item.
            if(pendingDevices != null && !pendingDevices.isEmpty()) {
                deviceToPairWith = (DeviceGroup) pendingDevices.get(0);
            } else {
                //Otherwise, default to the first device in the group.
                deviceToPairWith = (DeviceGroup) deviceList.get(0);
                minimum++;
            }

            if (sendUpdate) {
                //Prefer the first device that the current source supports.
                for (Object item : deviceList) {
                    DeviceGroup tempDevice = (DeviceGroup) item;
                    // The candidate must be supported for the zone's media source and, when a
                    // filter list exists, appear in it. Every member checked before the match adds
                    // to minimum.
                    if (player.isDeviceSupported(tempDevice, source, currentZone) && (pendingDevices == null || pendingDevices.contains(item))) {
                        deviceToPairWith = tempDevice;
                        getZoneId();
                        new StringBuilder().append("pairWithGroup - isDeviceSupported - current: ").append(deviceToPairWith.getName());
                        break;
                    }

                    minimum++;
                }
            }

            for (int i = minimum; i < deviceList.size(); i++) {
                DeviceGroup tempDevice = (DeviceGroup) deviceList.get(i);

                // With sendUpdate set, members the current source does not support are never
                // considered.
                if (sendUpdate && !player.isDeviceSupported(tempDevice, source, currentZone)) {
                    continue;
                }

                if (pendingDevices == null || pendingDevices.contains(tempDevice)) {
                    // Integer.parseInt throws NumberFormatException when a major version is not a
                    // plain decimal integer.
                    int deviceMajor = Integer.parseInt(tempDevice.getMajorVersion());
                    int currentMajor = Integer.parseInt(deviceToPairWith.getMajorVersion());
                    // RSSI is compared only when the candidate is on major version 3 or later, or
                    // the contender is below 3. Example: candidate version 3 at -60, contender
                    // version 3 at -50. Since -50 > -60 and the contender is supported, it
                    // replaces the candidate.
                    if (currentMajor >= 3 || deviceMajor < 3) {
                        int rssi = controller.getRssi(tempDevice);
                        int highestRssi = controller.getRssi(deviceToPairWith);

                        getZoneId();
                        new StringBuilder().append("pairWithGroup - Check RSSI - current: ").append(tempDevice.getName()).append(", ")
                                .append(rssi).append("; current highest: ").append(deviceToPairWith.getName()).append(", ").append(highestRssi);

                        //Keep the current candidate unless the contender has a stronger RSSI and is supported.
                        if (rssi <= highestRssi || ApplicationSingleton.isUnsupportedDevice(tempDevice)) {
                            continue;
                        }
                    }

                    //A contender on major version 3 or later always replaces an older candidate.
                    deviceToPairWith = tempDevice;
                }
            }

            getZoneId();
            new StringBuilder().append("pairWithGroup - deviceToPairWith is ").append(deviceToPairWith.getName());
            if (this.pendingDevices == null) {
                this.pendingDevices = new ArrayList();
            }

            // The queue is rebuilt from scratch on each call, so devices queued for an earlier
            // group never carry over.
            this.pendingDevices.clear();

            //Queue the other devices for linking, skipping unsupported ones.
            for (int i = 0; i < deviceList.size(); i++) {
                DeviceGroup device = (DeviceGroup)deviceList.get(i);
                if (!device.equals(deviceToPairWith) && !ApplicationSingleton.isUnsupportedDevice(device) &&
                    (pendingDevices == null || pendingDevices.contains(device)))
                {
                    this.pendingDevices.add(device);
                }
            }

            // The group and its name are stored before the pairing request, so the paired event
            // can link this.pendingDevices against this group.
            speakerManager.setGroup(group, getZoneId());
            String name = group.getName();
            solroviaManager.setZoneGroupName(name, solroviaManager.getZoneIndex(currentZone));
            setConnectingMode();

            try {
                pairingStateLive.postValue(new SingleUseValue(true));

                if (deviceToPairWith.isStereoPair()) {
                    controller.setStereoPairingDevice(deviceToPairWith,  currentZone);
                } else {
                    // The group-pairing flag is set only on the non-stereo path.
                    controller.setGroupPairing(true);
                    controller.pairGroupDevice(deviceToPairWith,  currentZone);
                }
            } catch (DeviceGroup.ControllerException ce) {}

            // The parameter is read here, not the field.
            if (pendingDevices != null) {
                int differentDeviceCount = deviceList.size() - pendingDevices.size();
                getZoneId();
                new StringBuilder().append("pairWithGroup - difference in list is ").append(differentDeviceCount);
            }
        }
    }

    /**
     * Drops every device in devicesToLink that carries uuid, then runs the next step. Each
     * remaining device goes back through handleDeviceConnect with isDelayed true, so members
     * already in the zone are skipped and the others are linked. Callers reach this method only
     * while isLinking is true, which linkDevices sets along with devicesToLink.
     */
    private void removeLinkedDevice(String uuid) {
        for (int i = 0; i < devicesToLink.size(); i++) {
            DeviceGroup d = (DeviceGroup)devicesToLink.get(i);
            List names = d.getIds();
            for (Object name : names) {
                if (((String)name).contentEquals(uuid)) {
                    devicesToLink.remove(d);
                    break;
                }
            }
        }

        if (devicesToLink.size() != 0) {
            for (Object d : devicesToLink) {
                DeviceGroup temp = (DeviceGroup)d;
                handleDeviceConnect(temp, false, false, true);
            }
        } else {
            isLinking = false;
            primaryDevice = null;
            showIdleState();
        }
    }

    /**
     * Moves the zone connection state from NONE to CONNECTING only. Any other state is left
     * unchanged.
     */
    private void setConnectingMode() {
        new StringBuilder().append("setConnectedOrConnectingSelectMusicMode() ").append(getZoneId());
        if (speakerManager.getZoneConnectionState(getZoneId()) == ZoneConnectionState.NONE) {
            speakerManager.setZoneConnectionState(ZoneConnectionState.CONNECTING, getZoneId());
        }
    }

    public MutableLiveData loadSelectMusicList() {
        // Posts the controller's groups to the select-music LiveData and returns that same
        // LiveData object on every call. postValue delivers the value later, on the main thread.
        synchronized (selectMusicDevicesLive) {
            List devices = controller.getGroups();

            // This cast requires getGroups() to return an ArrayList. Any other List type
            // throws ClassCastException.
            ArrayList<DeviceGroup> array = (ArrayList<DeviceGroup>) devices;
            selectMusicDevicesLive.postValue(array);
        }

        return selectMusicDevicesLive;
    }

    /**
     * Posts the zone's devices in alphabetical order. When the connected list is disabled, an
     * empty list is posted instead of the controller's result.
     */
    public MutableLiveData loadConnectedList(ZoneId zone) {
        synchronized (connectedDevicesLive) {
            List<DeviceGroup> temp;
            temp = controller.getDevicesInZone(zone, SortOrder.ALPHABETICAL);
            if (!solroviaManager.isConnectedListEnabled()) {
                temp = new ArrayList<DeviceGroup>();
            }

            connectedDevicesLive.postValue(temp);
        }

        return connectedDevicesLive;
    }

    /**
     * Posts a final pairing-stopped event, unregisters the listener added in the constructor, and
     * cancels any countdown that is running.
     */
    @Override
    protected void onCleared() {
        super.onCleared();
        pairingStateLive.postValue(new SingleUseValue(false));
        controller.removeZoneEventListener(this);
        stopPairingTimeout();
    }

    @Override
    public void onZoneEvent(ControllerEvent event, String uuid, ZoneId zone) {
        new StringBuilder().append("stateChanged - ").append(event).append(", ").append(uuid).append(", ").append(zone);

        // Dispatch uses the enum's declaration order, so reordering ControllerEvent constants
        // changes which branch runs. Ordinal 4 and any value above 6 are ignored.
        switch (event.ordinal()) {
            case 0:
                onZoneDevicesChanged(zone);
                break;
            case 1:
                stopPairingTimeout();
                ConnectionState state = speakerManager.getConnectionState(getZoneId());

                // Stores the select-music state unless preset playback initialization is in
                // progress.
                if (state != ConnectionState.PRESET_PLAYBACK_INITIALIZATION_IN_PROGRESS) {
                    speakerManager.setConnectionState(ConnectionState.CONNECTED_SELECT_MUSIC_WITH_NO_SOURCE, getZoneId());
                }

                new StringBuilder().append("STATE_PAIRED with ").append(getSpeakerMode());
                // The zone type is stored before linkPendingDevices, because that method reads it
                // back through getSpeakerMode to choose audio quality.
                if (zoneMode == Zone.CRITICAL_LISTENING_ZONE ||
                    player.getAudioQuality(zone) == AudioQuality.HIGH) {
                    speakerManager.setZoneType(ZoneModule.ZoneType.CRITICAL_LISTENING_ZONE, getZoneId());
                } else {
                    speakerManager.setZoneType(ZoneModule.ZoneType.DEFAULT_ZONE, getZoneId());
                }

                linkPendingDevices();

                refreshState();

                // Clears the controller's stereo-pairing device once pairing has been handled.
                controller.setStereoPairingDevice(null, zone);
                break;
            case 2:
                // Stops the countdown and clears the stereo-pairing and linking flags before the
                // per-device link result is applied.
                stopPairingTimeout();
                refreshState();
                controller.setStereoPairingDevice(null, zone);
                controller.setLinking(false);
                onLinkAttemptComplete(uuid);
                refreshState();
                break;
            case 3:
                refreshState();
                break;
            case 5:
                controller.setLinking(false);
                onLinkAttemptComplete(uuid);
                refreshState();
                break;
            case 6:
                onLinkComplete(uuid);
                refreshState();
                break;
            default:
                break;
        }
    }

    /**
     * Returns -1 when the device may join a critical listening zone; otherwise it returns the
     * error string id. Checks run in order and the first match wins: stereo-paired group, an
     * attribute value of "1", rear master being edited, update in progress, then lack of critical
     * listening support.
     */
    public int getPairingErrorCode(DeviceGroup device) {
        int code = -1;

        if (device.getMode() == DeviceGroup.GroupMode.STEREO_PAIRED_DEVICES) {
            code = StringResourceIds.W10_Paired_Error;
        } else {
            // The attribute looked up by the device's own id must not be null, since equals is
            // called on it.
            final String firmwareVersion = device.getAttribute(device.getId());
            if (firmwareVersion.equals("1")) {
                code = StringResourceIds.BT_Speaker_Update_Recommended;
            } else if (solroviaManager.isRearMasterBeingEdited(device)) {
                code = StringResourceIds.rearmaster_critical_listening_Error;
            } else if (controller.isUpdating(device)) {
                code = StringResourceIds.update_in_progress_Error;
            } else if (!device.isCriticalListeningSupported()) {
                //Fall back to the known list of critical listening models.
                String name = device.getModelName();
                // Model names are lowercased with the default locale before the lookup, so the set
                // must hold lowercase entries. Example: model "XYZ" is looked up as "xyz".
                if (!ApplicationSingleton.CRITICAL_LISTENING_MODELS.contains(name.toLowerCase())) {
                    code = StringResourceIds.BT_Speaker_Update_Recommended;
                }
            }
        }

        return code;
    }

    public void setEnabled(boolean isActive) {
        enabled = isActive;
    }

    public boolean shouldShowDevice(ListItem item, int itemSelected) {
        return false;
    }

    public MutableLiveData getLinkStateLive() {
        return linkStateLive;
    }

    /**
     * Every error is wrapped in a new SingleUseValue, so the same code posted twice still counts
     * as two separate events.
     */
    public void postError(final int errorCode) {
        errorCodeLive.postValue(new SingleUseValue(errorCode));
    }

    /**
     * Shows the firmware update dialog for mandatory, recovery and no-longer-supported results,
     * and the PR5 dialog for the utility-updatable case. Any other result shows nothing.
     */
    public void handleUpdateStatus(DeviceGroup device) {
        switch (SpeakerZoneUtils.getUpdateInfo(device)) {
            case MANDATORY_UPDATE:
            case RECOVERY_UPDATE:
            case NO_LONGER_SUPPORTED:
                postDeviceDialog(SpeakerDialogs.DialogType.SHOW_NEEDS_UPDATE_DEVICE_DIALOG, device);
                break;
            case NO_LONGER_SUPPORTED_UPDATEABLE_PR5_UTILITY:
                postDeviceDialog(SpeakerDialogs.DialogType.SHOW_PR5_UPDATE_DEVICE_DIALOG, device);
                break;
            default:
                break;
        }
    }

    public void postDeviceDialog(SpeakerDialogs.DialogType dialog, DeviceGroup device) {
        dialogEventsLive.postValue(new SingleUseValue(new SpeakerDialogs.DialogRequest(dialog, device)));
    }

    public void postGroupDialog(SpeakerDialogs.DialogType dialog, SpeakerGroup deviceGroup) {
        dialogEventsLive.postValue(new SingleUseValue(new SpeakerDialogs.DialogRequest(dialog, deviceGroup)));
    }

    /**
     * Reloads both device lists only in the launch, connecting, select-music and speaker-control
     * states, and never while disabled. Many flows call it after changing state, so the UI follows
     * the store.
     */
    public void refreshState() {
        if (!isEnabled()) {
            return;
        }

        ConnectionState state = speakerManager.getConnectionState(getZoneId());
        switch (state) {
            case LAUNCH_A_SPEAKER_OR_GROUP:
            case CONNECTING_STATE:
            case CONNECTED_SELECT_MUSIC_WITH_NO_SOURCE:
            case CONNECTED_SELECT_MUSIC_WITH_NO_CONTENT:
            case CONNECTED_SELECT_MUSIC_WITH_STARTING:
            case CONNECTED_SELECT_MUSIC_WITH_ACTIVE:
            case CONNECTED_SPEAKER_CONTROL:
                loadConnectedList(currentZone);
                loadSelectMusicList();
                break;
            default:
                break;
        }
    }

    /**
     * Posts a pairing-stopped event, then counts down 25 s in 1 s ticks and refreshes state when
     * the countdown finishes. onZoneEvent cancels it on a paired or link-result event.
     */
    public void startPairingTimeout() {
        new StringBuilder().append("startPairingTimeoutCounter - ").append(pairingSecondsLeft);

        pairingStateLive.postValue(new SingleUseValue(false));

        // The duration is always 25 s. A second call creates a new timer without cancelling the
        // previous one.
        pairingTimer = new CountDownTimer(25 * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // The long is cast to int before dividing. That is harmless at this range: 23980
                // ms gives 23.
                pairingSecondsLeft = (int) millisUntilFinished / 1000;
            }

            @Override
            public void onFinish() {
                pairingSecondsLeft = 0;
                refreshState();
            }
        };

        pairingTimer.start();
    }

    public void stopPairingTimeout() {
        new StringBuilder().append("stopPairingTimeoutCounter - ").append(pairingSecondsLeft);

        // pairingSecondsLeft is not reset here and keeps the last recorded value.
        if (pairingTimer != null) {
            pairingTimer.cancel();
        }
    }

    /**
     * Asks the controller to unlink the device, then adds its ids to the linking set, the same
     * bookkeeping linkWithDevice uses. Completion callbacks then clear the ids the same way.
     */
    public void unlinkDevice(DeviceGroup device) {
        getZoneId();
        new StringBuilder().append("unlinkWithDevice - ").append(device.getName());
        try {
            controller.unlinkDevice(device, currentZone);

            List temp = device.getIds();
            for (Object name : temp) {
                speakerManager.addLinkingDevice((String)name);
            }
        } catch (DeviceGroup.ControllerException ce) {}
    }

    public void onVisibilityChanged(boolean visible) {}

    /**
     * Abandons a multi-device link. The list object passed to linkDevices is cleared in place, and
     * the delayed step in linkPendingDevices becomes a no-op because primaryDevice is null.
     */
    public void resetState() {
        if (devicesToLink != null) {
            devicesToLink.clear();
        }
        isLinking = false;
        primaryDevice = null;
    }

    /**
     * Scans zone indices 0 to 3 and claims the first zone without a module by adding a module for
     * it. When all four have modules, it posts the max-zones dialog and returns null.
     */
    public ZoneId findFreeZone() {
        for (int i = 0; i < 4; i++) {
            ZoneId zone = solroviaManager.getZone(i);
            if (speakerManager.hasModule(ZoneModuleStore.getZoneKey(zone))) {
                //Skip the zone that is in use.
                continue;
            } else {
                if (!speakerManager.hasModule(ZoneModuleStore.getZoneKey(zone))) {
                    speakerManager.addModule(ZoneModuleStore.getZoneKey(zone));
                }

                return zone;
            }
        }

        dialogEventsLive.postValue(new SingleUseValue(new SpeakerDialogs.DialogRequest(SpeakerDialogs.DialogType.SHOW_MAX_ZONES_DIALOG)));
        return null;
    }
}
