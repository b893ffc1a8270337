package app.speaker;

import android.os.Bundle;

import com.solrovia.garrabex.ResourceIds;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.sdk.controller.ChannelInfo;
import com.solrovia.garrabex.sdk.controller.GarraBexController;
import com.solrovia.garrabex.sdk.controller.DeviceStatusListener;
import com.solrovia.garrabex.sdk.controller.OperationState;
import com.solrovia.garrabex.sdk.controller.SpeakerLayout;
import app.renvoro.SpeakerHelper;
import app.renvoro.SpeakerType;

import java.util.HashMap;
import java.util.Map;

/**
 * Level screen in decibels: only the rear-channel level update states drive it.
 */
public abstract class RearChannelLevelBase extends SurroundLevelFragment implements DeviceStatusListener {

    //mapping of the names of each speaker
    private final Map speakerLabels = new HashMap<SpeakerType, String>();

    //looks up the label of the speaker type
    @Override
    protected String getChannelName(SpeakerType speakerType) {
        // Null for the front speaker, which is never labeled, and for every type before onCreate
        // fills the map.
        return (String) speakerLabels.get(speakerType);
    }

    //convert level_db to String
    @Override
    protected String formatLevel(int level_db) {
        return SpeakerHelper.intToString(level_db);
    }

    //icon tint
    @Override
    protected int getIconTintRes() {
        return ResourceIds.level_icon_tint;
    }

    //text resource
    @Override
    protected int getHeaderTextRes() {
        return StringResourceIds.level_header;
    }

    @Override public void onDeviceStatus(SpeakerLayout newSetup, String id) {
        // Status changes from the device go straight to the shared handler.
        handleSetupChange(newSetup, id);
    }

    //lowest level
    @Override
    protected int getMinLevel() {
        // Levels run from -10 to 10 around zero, so formatLevel also receives negative values such
        // as -4.
        return -10;
    }

    //highest level
    @Override
    protected int getMaxLevel() {
        return 10;
    }

    //current level of the channel
    @Override
    protected String getDeviceLevel(ChannelInfo channel_info) {
        return channel_info.getGroupName();

    }

    //states this screen reacts to
    @Override
    protected boolean isStateRelevant(OperationState operationState) {
        // A failed update is relevant but not active, so both outcomes reach the screen while only
        // success counts as active.
        switch (operationState) {
            case STATE_REAR_CHANNEL_LEVEL_UPDATE_SUCCEED:
            case STATE_REAR_CHANNEL_LEVEL_UPDATE_FAILED:
                return true;
            default:
                return false;
        }
    }

    //the front speaker has no adjustable level here
    @Override
    protected boolean isChannelSupported(SpeakerType speakerType) {
        // The front speaker is excluded here and has no label in onCreate, so the two must change
        // together.
        return speakerType != SpeakerType.SPEAKER_TYPE_FRONT_DEVICE;
    }

    //whether the update succeeded
    @Override
    protected boolean isActiveState(OperationState operationState) {
        return operationState == OperationState.STATE_REAR_CHANNEL_LEVEL_UPDATE_SUCCEED;
    }

    //check if level is valid
    @Override
    protected boolean canSetLevel(int levelToSet, SpeakerType speakerType) {
        return SpeakerHelper.isValidLevel(levelToSet, speakerType);
    }

    //save new levels
    @Override
    protected void saveSetupLevels(SpeakerLayout layout, String controllerName, String sessionId) {
        GarraBexController.getInstance().setRearChannelLevel(layout, controllerName, sessionId, 3);
    }

    //register for level updates
    @Override
    protected void sendLevelMap(String command, Map data) {
        GarraBexController.getInstance().registerObserver(command, this, data);
    }

    //unregister from level updates
    @Override
    protected void removeDeviceListener(String controllerName) {
        GarraBexController.getInstance().unregisterObserver(controllerName);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The labels are filled only after the parent setup returns, and they have no front entry,
        // matching isChannelSupported.
        super.onCreate(savedInstanceState);
        //load labels
        speakerLabels.put(SpeakerType.SPEAKER_TYPE_SURROUND_LEFT_DEVICE, getString(StringResourceIds.surround_left_label));
        speakerLabels.put(SpeakerType.SPEAKER_TYPE_SURROUND_RIGHT_DEVICE, getString(StringResourceIds.surround_right_label));
        speakerLabels.put(SpeakerType.SPEAKER_TYPE_SURROUND_STEREO_DEVICE, getString(StringResourceIds.surround_stereo_label));

    }

    //subtitle
    @Override
    protected CharSequence getSubtitle() {
        return getString(StringResourceIds.level_subtitle);
    }
}
