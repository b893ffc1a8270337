/*
 * Pairs and unpairs the rear-channel zone for a multi-speaker setup and reports each outcome to a
 * SetupCallbacks view. A caller supplies either a SetupState through setAlleRen, which also builds
 * the expected channel ids, or a SpeakerLayout through setSetup, and sets the view before events
 * arrive. startPairing then asks the controller to pair and runs PairingCounterTask, which polls
 * the zone once a second and reports a failure if pairing never happens. The rear-channel connect
 * events and the artists-loaded callback compare the matching setup's channels with the expected
 * ids, unpair, and choose the view callback. areAllDevicesFound checks the controller's device
 * list against the roles a setup type needs and keeps the ones it lacks, while separate lists
 * collect the outcome of disbanding each rear master device.
 */
package app.alleren.setup2;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import app.setup3.SetupCallbacks;
import app.setup3.SetupState;
import app.ui.ListViewModel;
import app.ui.MediumPriorityAsyncTask;
import app.ui3.SoundbarUtils;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.sdk.controller.ChannelInfo;
import com.solrovia.garrabex.sdk.controller.SpeakerChannel;
import com.solrovia.garrabex.sdk.controller.ConnectionListener;
import com.solrovia.garrabex.sdk.controller.ContentListListener;
import com.solrovia.garrabex.sdk.controller.ControllerEvent;
import com.solrovia.garrabex.sdk.controller.DeviceGroup;
import com.solrovia.garrabex.sdk.controller.SpeakerLayout;
import com.solrovia.garrabex.sdk.controller.GarraBexController;
import com.solrovia.garrabex.sdk.controller.InputSource;
import com.solrovia.garrabex.sdk.controller.ZoneId;
import com.solrovia.garrabex.sdk.controller.ZoneEventListener;
import com.solrovia.garrabex.sdk.player.PlayerFacade;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class AlleRenSetupDisbandViewModel extends ListViewModel implements ConnectionListener, ZoneEventListener, ContentListListener, Serializable {
    private static String TAG = "AlleRenSetupDisbandViewModel";
    /**
     * Preferred source of the active device and of the expected channel ids; when it has a
     * subwoofer device it wins over setup in getActiveDevice and startPairing.
     */
    private SetupState alleRen;
    /**
     * Fallback layout, used only when alleRen is null or has no subwoofer device.
     */
    private SpeakerLayout setup;
    /**
     * Expected channel ids, rebuilt by setAlleRen; empty when alleRen was null and null after
     * reset, and isRearsFound treats both as not found.
     */
    private ArrayList channelIds;
    /**
     * Devices that the latest areAllDevicesFound call could not find in the controller's device
     * list.
     */
    private ArrayList missingDevices = new ArrayList();
    private SetupCallbacks view;
    /**
     * At most one timeout task is held here; starting a new one cancels the previous one first.
     */
    private PairingCounterTask pairingTask;
    private GarraBexController controller;
    private PlayerFacade player;
    private Context context;

    /**
     * Set through setGarraBexRearMasterDevices; the three lists below only collect what callers
     * add, and reset leaves all four, the current disband device and retryCount as they are.
     */
    private List garraBexRearMasterDevices = new ArrayList();
    private SpeakerLayout currentDisbandDevice;
    private List disbandSuccessDevices = new ArrayList();
    private List disbandFailureDevices = new ArrayList();
    private List disbandSkipDevices = new ArrayList();

    public int retryCount = 0;

    /**
     * Registers with the controller at once, so zone and content callbacks can arrive before
     * setAlleRen, setSetup or setView have been called, even though those callbacks assume the
     * view is set.
     */
    public AlleRenSetupDisbandViewModel(){
        controller = GarraBexController.getInstance();
        player=PlayerFacade.getInstance();
        context = ApplicationSingleton.getInstance().getContext();

        controller.addListener(this);
    }

    /**
     * Resolves the device whose paired host id identifies this setup: the subwoofer device of
     * alleRen when present, else setup, else null, in the same order startPairing uses.
     */
    private DeviceGroup getActiveDevice() {
        DeviceGroup activeDevice;
        if (alleRen != null && alleRen.getSubwooferDevice()!=null) {
            activeDevice = alleRen.getSubwooferDevice();
        } else if (setup != null) {
            activeDevice = setup;
        } else {
            activeDevice = null;
        }
        return activeDevice;
    }

    @Override
    public void onArtistsLoaded(List artists) {
        // Each item is cast to SpeakerLayout, so a list holding any other type throws
        // ClassCastException; the check below runs once the list is walked, even when it is empty.
        for (Object item : artists){
            DeviceGroup device = (SpeakerLayout) item;
            if (device!=null){
                new StringBuilder().append("#####").append(device.getSelectedName());
            }
        }
        checkRearChannelConnection();
    }

    /**
     * The event argument is not read; every call ends as unpair(false), which unpairs the
     * rear-channel zone and cancels the timeout without restarting discovery.
     */
    private void handleConnectFailure(ControllerEvent stateChangeEnum){
        unpair(false);
    }

    @Override
    public void onContainersLoaded(List albums) {

    }

    @Override
    public void onPlaylistsLoaded(List playlists) {

    }

    @Override
    public void onSongsLoaded(List songs) {

    }

    /**
     * Returns the live list, not a copy: areAllDevicesFound clears and refills it in place, while
     * reset swaps in a new list that a reference taken earlier will not see. The raw list is
     * returned as ArrayList<DeviceGroup> through an unchecked conversion.
     */
    public ArrayList<DeviceGroup> getMissingDevices(){
        return missingDevices;
    }

    // Returns true if the device is in the list; a device that is not found is recorded as missing
    private boolean addMissingDevice(List devices , DeviceGroup device){
        // A null device returns false and is not recorded, so a role whose device is null still
        // fails its check but never appears in missingDevices.
        boolean isDeviceFound = false;
        if (device!=null) {
            if (devices.contains(device)) {
                isDeviceFound = true;
            } else {
                missingDevices.add(device);
            }
        }
        return isDeviceFound;
    }

    /**
     * True only when every expected id appears in devices. For ids [A, B, C] and channel names
     * holding A and C, the count is 2 against a size of 3, so it fails; extra names in devices do
     * not matter. An empty or null id list gives false, because the count test short-circuits
     * before channelIds.size() is reached.
     */
    private boolean isRearsFound(List devices){
        int channelCount = 0;
        List channelIds = getChannelIds();
        if (channelIds != null && channelIds.size() > 0) {
            for (Object channelId : channelIds) {
                if (devices.contains(channelId)){
                    channelCount++;
                }
            }
        }

        new StringBuilder().append("##### AlleRenSetupDisbandViewModel - isRearsFound() - ").append(channelCount > 0 && channelCount == channelIds.size());
        return channelCount > 0 && channelCount == channelIds.size();
    }

    /**
     * The receiver and single-surround checks both test getExtraDevice(), the device given the
     * REAR_STEREO role in setAlleRen.
     */
    private boolean isReceiverFound(List devices){
        return addMissingDevice(devices, alleRen.getExtraDevice());
    }

    /**
     * getSoundbar() is the device given the LOW_FREQUENCY_EFFECTS role in setAlleRen, which is
     * why it stands in for the subwoofer here.
     */
    private boolean isSubwooferFound(List devices){
        return addMissingDevice(devices, alleRen.getSoundbar());
    }

    private boolean isSingleSurroundFound(List devices){
        return addMissingDevice(devices, alleRen.getExtraDevice());
    }

    private void updateView() {
        // Calls view.onUpdate without a null check; the only caller is onPairingFailed.
        view.onUpdate();
    }

    /**
     * Used for a SetupState: pairs the given device on the given source and allows maxCount
     * one-second polls.
     */
    private void startPairingTimeout(DeviceGroup device, InputSource source, int maxCount) {
        new StringBuilder().append("##### AlleRenSetupDisbandViewModel - startPairingTimeoutCounter() - device - ").append(device.getSelectedName());
        // Cancelling first keeps a single task tracked in pairingTask.
        cancelPairingTimeout();

        pairingTask = new PairingCounterTask(device, source, maxCount);
        pairingTask.execute(new Void[0]);
    }

    /**
     * Used for a bare SpeakerLayout: the task's own constructor fixes the source to REAR_CHANNEL
     * and the limit to 25 polls.
     */
    private void startPairingTimeout(SpeakerLayout setup) {
        new StringBuilder().append("##### AlleRenSetupDisbandViewModel - startPairingTimeoutCounter()2 - device - ").append(setup.getSelectedName());
        cancelPairingTimeout();

        pairingTask = new PairingCounterTask(setup);
        pairingTask.execute(new Void[0]);
    }

    /**
     * Does nothing when no task is held; otherwise it cancels the task and drops the reference, so
     * the next start creates a fresh task.
     */
    private void cancelPairingTimeout() {
        if (pairingTask != null) {
            pairingTask.cancel2(true);
            pairingTask = null;
        }
    }

    protected List getChannelIds() {
        return channelIds;
    }

    /**
     * Registers this object with the controller again; the constructor has already done so once.
     */
    public void registerListener() {
        controller.addListener(this);
    }

    public void setView(SetupCallbacks view) {
        this.view = view;
    }

    /**
     * Both results are stored before they are combined, so the aux device is checked and recorded
     * even when the main one is missing.
     */
    private boolean isTwoSubwoofersFound(List devices){
        boolean isMasterSubwooferFound = addMissingDevice(devices, alleRen.getSoundbar());
        boolean isAuxSubwooferFound = addMissingDevice(devices, alleRen.getAuxDevice());
        return isMasterSubwooferFound && isAuxSubwooferFound;
    }

    /**
     * As in isTwoSubwoofersFound, both surrounds are checked before combining, so both can land in
     * missingDevices.
     */
    private boolean isSurroundDevicesFound(List devices){
        boolean isLeftSurroundFound = addMissingDevice(devices, alleRen.getLeftSurround());
        boolean isRightSurroundFound = addMissingDevice(devices, alleRen.getRightSurround());
        return isLeftSurroundFound && isRightSurroundFound;
    }

    /**
     * Stores the layout being disbanded now; null is accepted and clears it.
     */
    public void setCurrentDisbandDevice(SpeakerLayout device){
        if (device != null) {
            new StringBuilder().append("##### AlleRenSetupDisbandViewModel - setCurrentDisbandGarraBexRearMasterDevice() - ").append(device.getSelectedName());
        }
        this.currentDisbandDevice = device;
    }

    private void checkRearChannelConnection() {

        // The connection listener is dropped before the result is known, so every path below
        // leaves this object off that listener set.
        controller.removeConnectionListener(this);
        List setups = controller.getSetups();
        new StringBuilder().append("##### setups.size : ").append(setups.size());
        // With no setups, or with no setup paired to the active device, control drops to the
        // failure path after the loop.
        if (setups.size() > 0) {
            List channels;
            // Only setups whose paired host id equals the active device's are compared, so
            // alleRen or setup must be set before any rear-channel event arrives.
            for (SpeakerLayout setupL : (List<SpeakerLayout>) setups) {
                if (setupL.getPairedHostId().equals(getActiveDevice().getPairedHostId())) {
                    channels = new ArrayList();
                    // Channels are compared by display name against the ids built in
                    // setAlleRen, so a display name must equal the paired host id followed by
                    // the role code to count.
                    for (ChannelInfo d : setupL.getDevices())
                        channels.add(d.getDisplayName());

                    // All rear channels are present here: the content-list listener is removed,
                    // the zone is unpaired, and the view gets onErrorReported with the matching
                    // setup.
                    if (isRearsFound(channels)) {
                        controller.removeContentListListener(this);
                        handleConnectFailure(ControllerEvent.STATE_REAR_CHANNEL_CONNECT_SUCCEED);
                        view.onErrorReported(setupL);
                        return;
                    }
                    // only the first setup paired to the active device is checked
                    break;
                }
            }
        }

        // Reached when no setup matches or the first matching one lacks an expected channel; the
        // zone is unpaired and the view gets onSetupFailed.
        handleConnectFailure(ControllerEvent.STATE_REAR_CHANNEL_CONNECT_FAILED);
        view.onSetupFailed();
    }

    public void setAlleRen(SetupState alleRen) {
        this.alleRen = alleRen;

        // A new list is built on every call, so ids from an earlier SetupState do not linger. A
        // setup with a subwoofer device and left and right surrounds gives three ids, in the order
        // front, rear left, rear right.
        channelIds = new ArrayList();
        if (alleRen != null) {
            new StringBuilder().append("##### AlleRenSetupDisbandViewModel - setAlleRen() - ").append(alleRen.getSetupLabel());
            // The subwoofer device is dereferenced without a check, so a non-null alleRen must
            // carry one. Its FRONT_STEREO id is always the first entry; the others follow only for
            // roles that are present.
            channelIds.add(alleRen.getSubwooferDevice().getPairedHostId() + SpeakerChannel.FRONT_STEREO.getCode());
            if (alleRen.getLeftSurround() != null) {
                channelIds.add(alleRen.getLeftSurround().getPairedHostId() + SpeakerChannel.REAR_LEFT.getCode());
            }
            if (alleRen.getRightSurround() != null) {
                channelIds.add(alleRen.getRightSurround().getPairedHostId() + SpeakerChannel.REAR_RIGHT.getCode());
            }
            if (alleRen.getSoundbar() != null) {
                channelIds.add(alleRen.getSoundbar().getPairedHostId() + SpeakerChannel.LOW_FREQUENCY_EFFECTS.getCode());
            }
            if (alleRen.getAuxDevice() != null) {
                channelIds.add(alleRen.getAuxDevice().getPairedHostId() + SpeakerChannel.LOW_FREQUENCY_EFFECTS_2.getCode());
            }
            if (alleRen.getExtraDevice() != null) {
                channelIds.add(alleRen.getExtraDevice().getPairedHostId() + SpeakerChannel.REAR_STEREO.getCode());
            }
        }
    }

    /**
     * Stores the caller's list itself, null included; getGarraBexRearMasterDevices hands the same
     * reference back.
     */
    public void setGarraBexRearMasterDevices(List devices){
        if (devices != null) {
            new StringBuilder().append("##### setGarraBexRearMasterDevices - garraBexRearMasterDevices.size() ").append(devices.size());
        }
        this.garraBexRearMasterDevices = devices;
    }

    public void setSetup(SpeakerLayout setup) {
        if (setup != null) {
            new StringBuilder().append("##### AlleRenSetupDisbandViewModel - setSetup() ").append(setup.getSelectedName());
        }
        this.setup = setup;
    }

    /**
     * Does nothing when neither alleRen with a subwoofer device nor setup is set. Both branches
     * allow 25 polls one second apart, so a failure is reported after at least about 25 seconds.
     */
    public void startPairing() {
        if (alleRen != null && alleRen.getSubwooferDevice()!=null) {
            startPairingTimeout(alleRen.getSubwooferDevice(), InputSource.REAR_CHANNEL, 25);
        } else if (setup != null) {
            startPairingTimeout(setup);
        }
    }

    public void unpair(boolean shouldStartSleep) {
        new StringBuilder().append("##### AlleRenSetupDisbandViewModel - unpair() - ").append(shouldStartSleep);
        // The unpair request and the timeout cancel happen on every call, before the flag is
        // looked at.
        controller.unpair(ZoneId.REAR_CHANNEL_ZONE);
        cancelPairingTimeout();

        // Discovery restarts only when it is asked for and no zone is left paired; a false flag or
        // a count of 1 or more returns here.
        if (!shouldStartSleep || controller.getPairedZoneCount() != 0){
            return;
        }
        new StringBuilder().append("##### Unpair request for [").append(ZoneId.REAR_CHANNEL_ZONE).append("] startSearchingForGarraBexDevices");
        controller.startSearchingForGarraBexDevices();
    }

    /**
     * Clears the setup inputs and the missing devices so the object can be reused; the disband
     * lists, the rear master list and the current disband device are kept.
     */
    public void reset() {
        pairingTask = null;
        alleRen = null;
        setup = null;
        channelIds = null;
        missingDevices = new ArrayList();
        controller.removeConnectionListener(this);
    }

    /**
     * A null device is still appended, because the null check only guards the name lookup; the
     * skip and success lists below behave the same.
     */
    public void addDisbandFailureDevice(SpeakerLayout device){
        if (device != null) {
            new StringBuilder().append("##### AlleRenSetupDisbandViewModel - addDisbandFailureGarraBexRearMasterDevice() - ").append(device.getSelectedName());
        }
        disbandFailureDevices.add(device);
    }

    public void addDisbandSkipDevice(SpeakerLayout device){
        if (device != null) {
            new StringBuilder().append("##### AlleRenSetupDisbandViewModel - addDisbandSkipGarraBexRearMasterDevice() - ").append(device.getSelectedName());
        }
        disbandSkipDevices.add(device);
    }

    public void addDisbandSuccessDevice(SpeakerLayout device){
        if (device != null) {
            new StringBuilder().append("##### AlleRenSetupDisbandViewModel - addDisbandSuccessGarraBexRearMasterDevice() - ").append(device.getSelectedName());
        }
        disbandSuccessDevices.add(device);
    }

    public List<SpeakerLayout> getGarraBexRearMasterDevices(){
        return this.garraBexRearMasterDevices;
    }

    public List getDisbandSuccessDevices(){
        return this.disbandSuccessDevices;
    }

    public List getDisbandFailureDevices(){
        return this.disbandFailureDevices;
    }

    public List getDisbandSkipDevices(){
        return this.disbandSkipDevices;
    }

    /**
     * missingDevices is emptied by reset() and at the start of each call, so it holds only the
     * devices missing in the latest call.
     */
    public boolean areAllDevicesFound() {
        missingDevices.clear();

        List devices = controller.getDevices();

        boolean isMainDeviceFound = true;
        // Nothing is checked without a SetupState or a device list, and missingDevices then stays
        // empty.
        if (alleRen == null || devices == null) {
            return false;
        } else if (alleRen.getSubwooferDevice() != null && !devices.contains(alleRen.getSubwooferDevice())) {
            missingDevices.add(alleRen.getSubwooferDevice());
            isMainDeviceFound = false;
        }

        new StringBuilder().append("##### AlleRenSetupDisbandViewModel -  mAlleRen.getSetupType() - ").append(alleRen.getSetupType());
        // combined checks use & so that every check runs and records its missing devices
        switch (alleRen.getSetupType()) {
            // Setup types not listed here give false after only the main-device check has run.
            default:
                return false;
            case SOUNDBAR_WITH_SUBWOOFER_SETUP:
                // If the subwoofer device is present but the getSoundbar() device is absent, this
                // is true & false, which is false, and that one device is left in missingDevices.
                return isMainDeviceFound & isSubwooferFound(devices);
            case SOUNDBAR_WITH_TWO_SUBWOOFERS_SETUP:
                return isMainDeviceFound & isTwoSubwoofersFound(devices);
            case LEGACY_SOUNDBAR_WITH_SURROUND_DEVICES:
            case SOUNDBAR_WITH_TWO_SURROUND_DEVICES_SETUP:
                return isMainDeviceFound & isSurroundDevicesFound(devices);
            case LEGACY_SOUNDBAR_WITH_RECEIVER_OR_SINGLE_SURROUND:
            case SOUNDBAR_WITH_SINGLE_SURROUND_DEVICE_SETUP:
                return isMainDeviceFound & isSingleSurroundFound(devices);
            case SOUNDBAR_WITH_RECEIVER_SETUP:
                return isMainDeviceFound & isReceiverFound(devices);
            case SOUNDBAR_WITH_SURROUND_DEVICES_AND_SUBWOOFER_SETUP:
                // Three checks combine here, so one call may record the main device along with any
                // surround and soundbar devices that are absent.
                return isMainDeviceFound & isSurroundDevicesFound(devices) & isSubwooferFound(devices);
            case SOUNDBAR_WITH_SINGLE_SURROUND_DEVICE_AND_SUBWOOFER_SETUP:
                return isMainDeviceFound & isSingleSurroundFound(devices) & isSubwooferFound(devices);
            case SOUNDBAR_WITH_RECEIVER_AND_SUBWOOFER_SETUP:
                return isMainDeviceFound & isReceiverFound(devices) & isSubwooferFound(devices);
            case SOUNDBAR_WITH_SURROUND_DEVICES_AND_TWO_SUBWOOFERS_SETUP:
                return isMainDeviceFound & isSurroundDevicesFound(devices) & isTwoSubwoofersFound(devices);
            case SOUNDBAR_WITH_SINGLE_SURROUND_DEVICE_AND_TWO_SUBWOOFER_SETUP:
                return isMainDeviceFound & isSingleSurroundFound(devices) & isTwoSubwoofersFound(devices);
            case SOUNDBAR_WITH_RECEIVER_AND_TWO_SUBWOOFERS_SETUP:
                return isMainDeviceFound & isReceiverFound(devices) & isTwoSubwoofersFound(devices);
        }
    }

    public void stopDiscovery() {
        this.controller.stopDiscovery();
    }

    public void sendSetupInfo() {
        // Needs alleRen with a subwoofer device; otherwise the view is told the setup failed and
        // nothing is sent.
        if (alleRen != null && alleRen.getSubwooferDevice()!=null) {
            // Arguments are the device count for the setup type and the main host id. Then, for
            // left surround, right surround, soundbar, aux and extra device in turn, come the
            // string "10" and that role's host id, or an empty string when the role has no device.
            // The setup step is last.
            controller.sendSetupInfo(SoundbarUtils.getDeviceCount(alleRen.getSetupType()),
                    alleRen.getSubwooferDevice().getPairedHostId(),
                    Integer.toString(10),
                    getDeviceId(alleRen.getLeftSurround()),
                    Integer.toString(10),
                    getDeviceId(alleRen.getRightSurround()),
                    Integer.toString(10),
                    getDeviceId(alleRen.getSoundbar()),
                    Integer.toString(10),
                    getDeviceId(alleRen.getAuxDevice()),
                    Integer.toString(10),
                    getDeviceId(alleRen.getExtraDevice()), alleRen.getSetupStep());
        } else {
            view.onSetupFailed();
        }
    }

    /**
     * Maps an absent role to an empty string, so sendSetupInfo has a value for every slot.
     */
    private String getDeviceId(DeviceGroup d) {
        return d != null ? d.getPairedHostId() : "";
    }

    @Override
    public void onZoneEvent(ControllerEvent stateChangeEnum, String reason, ZoneId zone) {
        new StringBuilder().append("##### AlleRenSetupDisbandViewModel - stateChanged() - stateChangedEnum - ").append(stateChangeEnum).append(" zone - ").append(zone);
        switch (zone) {
            case REAR_CHANNEL_ZONE:
                switch (stateChangeEnum) {
                    case STATE_REAR_CHANNEL_CONNECT_SUCCEED:
                    case STATE_REAR_CHANNEL_CONNECT_FAILED:
                    case STATE_REAR_CHANNEL_CONNECT_REAR_RESTORED:
                        new StringBuilder().append("##### stateChanged called with state = ").append(stateChangeEnum);
                        new StringBuilder().append("##### RCN Connect Status [").append(stateChangeEnum).append("]");
                        // The three connect outcomes are handled alike: the connected channels
                        // decide the view callback, then device search restarts whatever the
                        // result.
                        checkRearChannelConnection();
                        controller.startSearchingForGarraBexDevices();
                        break;
                    case STATE_REAR_CHANNEL_DELETE_SUCCEED:
                        // unpair(true) may already restart search when no zone remains paired;
                        // search is then requested again below.
                        unpair(true);
                        controller.removeConnectionListener(this);
                        controller.startSearchingForGarraBexDevices();
                        new Handler(Looper.getMainLooper());
                        // onDeviceAdded runs on the main thread 5000 ms later; view is read at
                        // that moment, and reset does not clear it.
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                           view.onDeviceAdded();
                                }
                        }, 5000);
                        break;
                    case STATE_REAR_CHANNEL_DELETE_FAILED:
                        unpair(true);
                        controller.removeConnectionListener(this);
                        // Unlike a successful delete, no search is requested here beyond what
                        // unpair(true) itself may start.
                        view.onSetupCancelled();
                        break;
                    case STATE_REAR_CHANNEL_SOFT_AP_FAILURE:
                        // A soft AP failure unpairs without the discovery restart and then reports
                        // onSpeakerFound.
                        controller.removeConnectionListener(this);
                        unpair(false);
                        view.onSpeakerFound();
                        break;
                    case STATE_PAIRED:
                        // Cancelling here stops the polling task, so a reported pairing is not
                        // followed by a timeout failure.
                        cancelPairingTimeout();
                        view.onSetupComplete();
                        break;
                    case TAKEN_OVER:
                        DeviceGroup extraDevice = getActiveDevice();
                        // Taken-over and power-off events both report the device as removed,
                        // without unpairing the zone here.
                        view.onDeviceRemoved();
                        break;
                    case POWER_OFF:
                        view.onDeviceRemoved();
                        break;
                    // Unpaired and communication-lost events on this zone cause no action.
                    case STATE_UNPAIRED:
                    case COMMUNICATION_LOST:
                        new StringBuilder().append("##### stateChanged called with state = ").append(stateChangeEnum);
                        break;
                    default:
                        break;
                }
                break;
            // Events for zone 3 and for any other zone cause no state change and no view call.
            case ZONE_3:
                switch (stateChangeEnum) {
                    case COMMUNICATION_LOST:
                    case STATE_UNPAIRED:
                    case TAKEN_OVER_MCU:
                    case TAKEN_OVER:
                    case POWER_OFF:
                        new StringBuilder().append("##### case Zone_3 stateChanged called with state = ").append(stateChangeEnum);
                        new StringBuilder().append("##### Zone3 - Connection lost [").append(stateChangeEnum).append("]");
                        break;
                    default:
                        break;
                }
                break;
            default:
                switch (stateChangeEnum) {

                    case NETWORK_HAS_CHANGED:
                    case FOUND_DEVICES:
                        new StringBuilder().append("##### stateChanged called with state = ").append(stateChangeEnum);
                        break;
                    default:
                        break;
                }
                break;
        }
    }

    /**
     * Counts pairing polls for one pair request. The request is sent from onPreExecute2, the
     * polling runs in doInBackground, and reaching the limit ends in onPairingFailed through
     * onPostExecute. The task uses the outer controller and clears the outer pairingTask.
     */
    private class PairingCounterTask extends MediumPriorityAsyncTask {

        private final InputSource source;
        private DeviceGroup device;
        private SpeakerLayout setup;
        private final int maxCount;
        private int counter = 0;

        /**
         * The counter ran out without the zone pairing: a pairing failure. A cancelled task (paired
         * or stopped) ends without one.
         */
        @Override
        protected void onPostExecute(Object o) {
            onPairingFailed((Void) o);
        }

        /**
         * Used for a SetupState device; the source decides both which pair call is made and which
         * zone is polled.
         */
        PairingCounterTask(DeviceGroup device, InputSource source, int maxCount) {
            this.device = device;
            this.source = source;
            this.maxCount = maxCount;
        }

        /**
         * Used for a bare layout; device stays null, so only the REAR_CHANNEL branches can serve
         * it.
         */
        PairingCounterTask(SpeakerLayout setup) {
            this.setup = setup;
            this.source = InputSource.REAR_CHANNEL;
            this.maxCount = 25;
        }

        @Override
        protected void onPreExecute2() {
            if (device != null) {
                new StringBuilder().append("##### Pair request for Source [").append(source).append("], Device [").append(device.getSelectedName()).append("]");
            } else if (setup != null) {
                new StringBuilder().append("##### Pair request for Source [").append(source).append("], Device [").append(setup.getSelectedName()).append("]");
            }

            // A DeviceException from the pair call is swallowed, so polling still runs and, with
            // no pairing, ends in the usual timeout failure. An unsupported source throws
            // UnsupportedOperationException, which this catch does not cover.
            try {
                new StringBuilder().append("##### AlleRenSetupDisbandViewModel - onPreExecute() - ").append(this.source);
                switch (this.source) {
                    case REAR_CHANNEL:
                        if (device != null) {
                            controller.pair(device, InputSource.REAR_CHANNEL);
                        } else if (setup != null) {
                            controller.pair(setup, InputSource.REAR_CHANNEL);
                        }
                        break;
                    case PLAY_FI:
                        // Pairs device to zone 3; the layout constructor never reaches this branch
                        // because it always uses REAR_CHANNEL.
                        controller.pairToZone(device, ZoneId.ZONE_3, InputSource.PLAY_FI);
                        break;
                    default:
                        throw new UnsupportedOperationException("Source [" + this.source + "not supported");
                }
            } catch (DeviceGroup.DeviceException ignored) {
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return countPairingAttempts((Void[]) params);
        }

        // Polls the pairing state once a second until paired, cancelled or maxCount is reached
        protected Void countPairingAttempts(Void... objects) {
            // With maxCount 25 and no pairing, counter goes from 0 to 24 with a one-second sleep
            // each time; the loop then exits with counter at 25 and returns null.
            while(!isCancelled() && this.counter < this.maxCount)
            {
                try
                {
                    new StringBuilder().append("##### PairingCounterTask - Source [").append(this.source).append("] Counter [").append(this.counter).append("]");
                    Thread.sleep(1000L);
                }
                catch (InterruptedException localInterruptedException) {}
                // An interrupted sleep is ignored and the poll still runs straight away, so an
                // interrupt shortens only that one wait.
                boolean paired=false;
                switch (this.source)
                {
                    case REAR_CHANNEL:
                        paired = controller.isZonePaired(ZoneId.REAR_CHANNEL_ZONE);
                        break;
                    case PLAY_FI:
                        paired = controller.isZonePaired(ZoneId.ZONE_3);
                        break;
                    default:
                        break;
                }
                if (paired) {
                    new StringBuilder().append("##### Paired to device [").append(this.device).append("] Source [").append(this.source).append("] Cancel PairingCounterTask");
                    // The counter is still raised after cancel2, so pairing found on the fourth
                    // poll leaves counter at 4.
                    cancel2(true);
                }
                this.counter += 1;
            }
            return null;
        }

        protected void onPairingFailed(Void result) {
            new StringBuilder().append("##### Pairing failed [").append(this).append("]");
            // The counter is zeroed and the outer task reference is cancelled and cleared, so
            // startPairing can later create a new task.
            this.counter = 0;
            cancelPairingTimeout();
            switch (this.source) {
                case REAR_CHANNEL:
                    // Only the rear-channel source unpairs and refreshes the view through
                    // view.onUpdate; a PLAY_FI timeout has no effect beyond the reset above.
                    unpair(false);
                    updateView();
                    break;
                case PLAY_FI:
                    break;
                default:
                    break;
            }
        }

    }

    /**
     * Returns whatever setCurrentDisbandDevice last stored, or null if nothing has been set.
     */
    public SpeakerLayout getCurrentDisbandDevice(){
        return this.currentDisbandDevice;
    }

    public int getRetryCount(){
        return retryCount;
    }
}
