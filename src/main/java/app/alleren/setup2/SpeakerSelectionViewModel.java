/*
 * Holds the speaker choices made during a multi-speaker setup and the candidate lists the setup
 * screens offer. The constructor reads the controller's device groups, sorts them into pairable,
 * front-channel, rear-channel and combined lists, publishes them through LiveData, and then
 * registers for zone events. onCleared removes that registration. Zone events that change which
 * devices are present re-read the groups, rebuild the lists and clear selected slots whose device
 * has gone. The chosen speakers live in one shared SetupState, and most setters re-post that state
 * through selectionLiveData.
 */
package app.alleren.setup2;

import androidx.lifecycle.MutableLiveData;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.sdk.controller.ControllerEvent;
import com.solrovia.garrabex.sdk.controller.DeviceGroup;
import com.solrovia.garrabex.sdk.controller.DeviceRole;
import com.solrovia.garrabex.sdk.controller.InputSource;
import com.solrovia.garrabex.sdk.controller.NetworkType;
import com.solrovia.garrabex.sdk.controller.GarraBexController;
import com.solrovia.garrabex.sdk.controller.SpeakerLayout;
import com.solrovia.garrabex.sdk.controller.ZoneEventListener;
import com.solrovia.garrabex.sdk.controller.ZoneId;
import com.solrovia.garrabex.sdk.update.UpdateManager;
import com.solrovia.garrabex.speaker.SpeakerStatusResolver;

import garrabex.setup.WifiSetupController;
import app.setup3.SetupState;
import app.setup3.SetupType;
import app.ui.ListViewModel;
import app.ui3.SoundbarUtils;

import java.util.ArrayList;
import java.util.List;

/**
 *
 * ViewModel to maintain state for the speaker/channel configurations
 *
 */

public class SpeakerSelectionViewModel extends ListViewModel implements ZoneEventListener {
    /**
     * Carries the SetupState object itself, so observers receive the same instance each time a
     * slot changes.
     */
    private MutableLiveData selectionLiveData              = new MutableLiveData();
    /**
     * These four are raw LiveData, and the getters near the end of the class expose them typed as
     * ArrayList of DeviceGroup.
     */
    private MutableLiveData pairableLiveData               = new MutableLiveData();
    private MutableLiveData frontChannelLiveData           = new MutableLiveData();
    private MutableLiveData rearChannelLiveData            = new MutableLiveData();
    private MutableLiveData allSpeakersLiveData            = new MutableLiveData();
    private final WifiSetupController speakerRepository             = WifiSetupController.getInstance();
    private final GarraBexController speakerController              = GarraBexController.getInstance();
    private final UpdateManager updateController               = UpdateManager.getInstance();
    private final ApplicationSingleton appController                   = ApplicationSingleton.getInstance();
    private final SpeakerStatusResolver speakerListAdapter             = new SpeakerStatusResolver(appController.getContext());
    private SetupState selectionState                = new SetupState();
    /**
     * Working lists rebuilt from scratch on each refreshSpeakerLists call. A device can appear in
     * more than one of them.
     */
    private ArrayList pairableSpeakers          = new ArrayList();
    private ArrayList frontChannelSpeakers      = new ArrayList();
    private ArrayList rearChannelSpeakers       = new ArrayList();
    private ArrayList allSpeakers               = new ArrayList();
    /**
     * Raw list of device groups from the controller. It is replaced on the zone events handled in
     * onZoneEvent and read by refreshSpeakerLists and removeUnavailableSpeakers.
     */
    private List speakerList;

    public SpeakerSelectionViewModel() {
        // The list must be fetched before refreshSpeakerLists, which builds everything from it.
        speakerList = speakerController.getDeviceGroups();
        refreshSpeakerLists();
        // Registration comes after the first refresh, so the lists already hold values when the
        // first event can arrive.
        speakerController.addZoneEventListener(this);
    }

    @Override
    protected void onCleared() {
        // Undoes the registration made in the constructor.
        speakerController.removeZoneEventListener(this);
        super.onCleared();
    }

    public MutableLiveData getSelectionLiveData() {
        return selectionLiveData;
    }

    public SetupState getSelectionState() {
        return selectionState;
    }

    public SetupType getSelectedGroup() {
        return selectionState.getSetupType();
    }
    public void setSelectedGroup(SetupType selectedGroup) {
        // The type is stored before updateGroupState runs, so the state passed to getSetupVariant
        // already carries it.
        this.selectionState.setSetupType(selectedGroup);
        updateGroupState(selectedGroup);
    }
    //Recompute the setup step for the selected group
    public void updateGroupState(SetupType selectedGroup) {
        selectionState.setSetupStep(SoundbarUtils.getSetupVariant(selectedGroup, selectionState));
    }

    public DeviceGroup getPrimarySpeaker() {
        return selectionState.getLeftSurround();
    }
    public void setPrimarySpeaker(DeviceGroup primarySpeaker) {
        this.selectionState.setLeftSurround(primarySpeaker);
        selectionLiveData.postValue(selectionState); }

    public DeviceGroup getSecondarySpeaker() {
        return selectionState.getExtraDevice(); }
    public void setSecondarySpeaker(DeviceGroup secondarySpeaker) {
        this.selectionState.setSubwooferDevice(secondarySpeaker);
        selectionLiveData.postValue(selectionState);
        }


    public DeviceGroup getFrontSpeaker() {
        return selectionState.getRightSurround();
    }
    public void setFrontSpeaker(DeviceGroup frontSpeaker) { this.selectionState.setRightSurround(frontSpeaker);
        selectionLiveData.postValue(selectionState); }

    public DeviceGroup getRearSpeaker() { return selectionState.getSubwooferDevice(); }
    /**
     * Unlike the setters that post, this one changes the state without notifying observers of
     * selectionLiveData.
     */
    public void setRearSpeaker(DeviceGroup rearSpeaker) { this.selectionState.setExtraDevice(rearSpeaker); }

    public DeviceGroup getAuxSpeaker() { return selectionState.getAuxDevice(); }
    /**
     * Also writes without posting to selectionLiveData.
     */
    public void setAuxSpeaker(DeviceGroup auxSpeaker) { this.selectionState.setAuxDevice(auxSpeaker); }

    public DeviceGroup getSpeakerSlot() { return selectionState.getSoundbar(); }
    public void setSpeakerSlot(DeviceGroup speakerSlot) { this.selectionState.setSoundbar(speakerSlot);
        selectionLiveData.postValue(selectionState); }

    public int getSelectedIndex() { return selectionState.getChannelCount(); }
    public void setSelectedIndex(int selectedIndex) {
        // Only a real change resets anything. For example, going from 5 to 7 stores 7 and clears
        // the soundbar and aux slots, while setting 5 again leaves both slots as they are.
        if (selectionState.getChannelCount() != selectedIndex) {
            this.selectionState.setChannelCount(selectedIndex);
            selectionState.setSoundbar(null);
            selectionState.setAuxDevice(null);
        }
    }

    //Calculate speaker lists and adjust live data
    public void refreshSpeakerLists() {
        // Clearing first means every call reflects only the current speakerList. A null or empty
        // list leaves all four lists empty, and they are still published.
        pairableSpeakers.clear();
        frontChannelSpeakers.clear();
        rearChannelSpeakers.clear();
        allSpeakers.clear();

        if (speakerList != null && speakerList.size() > 0) {
            for (DeviceGroup speaker : (List<DeviceGroup>) speakerList) {
                // A speaker can land in several lists. Rear needs rear-channel support and not
                // being in use, front needs front-channel support and not being wired, and the
                // combined list takes receivers that are not wired.
                if (speaker.supportsFeature(InputSource.REAR_CHANNEL) && !speaker.isInUse()) rearChannelSpeakers.add(speaker);
                if (speaker.supportsFrontChannel() && !isWiredSpeaker(speaker)) frontChannelSpeakers.add(speaker);
                if (speaker.getDeviceType() == DeviceRole.RECEIVER && !isWiredSpeaker(speaker)) allSpeakers.add(speaker);
                try {
                    // A pairable speaker must pass every test here: the controller calls it
                    // pairable, it is not a receiver, not a SpeakerLayout, not in stereo-paired
                    // mode and not wired. A ControllerException skips only this speaker, and the
                    // loop goes on.
                    if (speakerController.isPairable(speaker)
                            && speaker.getDeviceType() != DeviceRole.RECEIVER
                            && !(speaker instanceof SpeakerLayout)
                            && !speaker.getMode().equals(DeviceGroup.GroupMode.STEREO_PAIRED_DEVICES)
                            && !isWiredSpeaker(speaker)) pairableSpeakers.add(speaker);
                } catch (DeviceGroup.ControllerException e) {
                    e.printStackTrace();
                }
            }
        }
        // Pairable and rear lists are published as fresh copies, and only when the change checks
        // say so. Front and combined lists are set on every call. setValue needs the main thread,
        // so this method must run on it.
        if (isPairableListChanged()) pairableLiveData.setValue(new ArrayList(pairableSpeakers));
        frontChannelLiveData.setValue(frontChannelSpeakers);
        if (isRearChannelListChanged()) rearChannelLiveData.setValue(new ArrayList(rearChannelSpeakers));
        // Appended after the pairable list is complete. Pairable speakers are never receivers, so
        // they do not repeat the receivers already added.
        allSpeakers.addAll(pairableSpeakers);
        allSpeakersLiveData.setValue(allSpeakers);
    }


    //Return true if the pairable list differs from the published one or a speaker became pairable
    public boolean isPairableListChanged() {
        GarraBexController garraBexController = GarraBexController.getInstance();
        if (pairableLiveData != null && pairableLiveData.getValue() != null
                && pairableSpeakers != null
                && ((ArrayList) pairableLiveData.getValue()).size() == pairableSpeakers.size()) {
            for (DeviceGroup speaker : (ArrayList<DeviceGroup>) pairableSpeakers) {
                for (DeviceGroup pairableSpeaker : (ArrayList<DeviceGroup>) pairableLiveData.getValue()) {
                    // Entries are matched by paired host id, not by object identity.
                    if (pairableSpeaker.getPairedHostId().equals(speaker.getPairedHostId())) {
                        try {
                            if (!garraBexController.isPairable(pairableSpeaker)
                                    && garraBexController.isPairable(speaker)) {
                                return true;
                            }
                        } catch (DeviceGroup.ControllerException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            return false;
        }
        // No published value or a size mismatch counts as a change.
        return true;
    }

    //Return true if the rear channel list differs from the published one or a speaker became a layout
    public boolean isRearChannelListChanged() {
        if (rearChannelLiveData != null && rearChannelLiveData.getValue() != null
                && rearChannelSpeakers != null
                && ((ArrayList) rearChannelLiveData.getValue()).size() == rearChannelSpeakers.size()) {
            for (DeviceGroup speaker : (ArrayList<DeviceGroup>) rearChannelSpeakers) {
                for (DeviceGroup rearChannelSpeaker : (ArrayList<DeviceGroup>) rearChannelLiveData.getValue()) {
                    if (rearChannelSpeaker.getPairedHostId().equals(speaker.getPairedHostId())
                            && !(rearChannelSpeaker instanceof SpeakerLayout)
                            && speaker instanceof SpeakerLayout) {
                        return true;
                    }
                }
            }
            return false;
        }
        return true;
    }

    public MutableLiveData<ArrayList<DeviceGroup>> getPairableLiveData() { return pairableLiveData; }
    public MutableLiveData<ArrayList<DeviceGroup>> getFrontChannelLiveData() { return frontChannelLiveData; }
    public MutableLiveData<ArrayList<DeviceGroup>> getRearChannelLiveData() { return rearChannelLiveData; }
    public MutableLiveData<ArrayList<DeviceGroup>> getAllSpeakersLiveData() { return allSpeakersLiveData; }

    @Override
    public void onZoneEvent(ControllerEvent event, String msg, ZoneId zone) {
        // Only these five events rebuild anything. All other events are ignored.
        switch (event) {
            case POWER_OFF:
            case COMMUNICATION_LOST:
            case TAKEN_OVER:
            case NETWORK_HAS_CHANGED:
            case FOUND_DEVICES:
                // Fresh groups first, then the lists rebuilt from them, then pruning of selections
                // against the same new list.
                speakerList = speakerController.getDeviceGroups();
                refreshSpeakerLists();
                removeUnavailableSpeakers();
                break;
            default:
                break;
        }
    }

    //Remove speakers from state that are no longer in the speaker list
    public void removeUnavailableSpeakers() {
        if (speakerList != null) {
            if (getRearSpeaker() != null && !speakerList.contains(getRearSpeaker())) {
                selectionState.setSubwooferDevice(null);
                selectionLiveData.setValue(selectionState);
            }
            if (getPrimarySpeaker() != null && !speakerList.contains(getPrimarySpeaker())) {
                selectionState.setLeftSurround(null);
                selectionLiveData.setValue(selectionState);
            }
            if (getFrontSpeaker() != null && !speakerList.contains(getFrontSpeaker())) {
                selectionState.setRightSurround(null);
                selectionLiveData.setValue(selectionState);
            }
            if (getSpeakerSlot() != null && !speakerList.contains(getSpeakerSlot())) {
                selectionState.setSoundbar(null);
                selectionLiveData.setValue(selectionState);
            }
        }
    }
    /**
     * Looks up the speaker's NetworkType by its own paired host id. A missing entry returns null,
     * which counts as not wired.
     */
    boolean isWiredSpeaker(DeviceGroup speaker) {
        NetworkType networkType = speaker.getSettingsByName(speaker.getPairedHostId());
        return networkType != null && networkType == NetworkType.WIRED;
    }
}
