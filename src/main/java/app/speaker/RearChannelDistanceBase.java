package app.speaker;

import android.os.Bundle;

import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.sdk.controller.ChannelInfo;
import com.solrovia.garrabex.sdk.controller.GarraBexController;
import com.solrovia.garrabex.sdk.controller.DeviceEventListener;
import com.solrovia.garrabex.sdk.controller.OperationState;
import com.solrovia.garrabex.sdk.controller.SpeakerLayout;
import app.renvoro.SpeakerHelper;
import app.renvoro.SpeakerType;

import java.util.HashMap;
import java.util.Map;

/**
 * Distance screen: values are shown through formatDistance, and only the rear-channel distance
 * update states drive it.
 */
public abstract class RearChannelDistanceBase extends SurroundLevelFragment implements DeviceEventListener {

    //mapping of the names of each speaker
    private final Map speakerLabels = new HashMap<SpeakerType, String>();

    //looks up the label of the speaker type
    @Override
    protected String getChannelName(SpeakerType speakerType) {
        // Returns null for any speaker type not labeled in onCreate, and for every type before
        // onCreate has run.
        return (String) speakerLabels.get(speakerType);
    }

    //format distance for display
    @Override
    protected String formatLevel(int level_unit) {
        return SpeakerHelper.formatDistance(level_unit, getResources());
    }

    //text resource
    @Override
    protected int getHeaderTextRes() {
        return StringResourceIds.distance_header;
    }

    @Override public void onDeviceChanged(SpeakerLayout newSetup, String id) {
        // Layout changes from the device go straight to the shared handler.
        handleSetupChange(newSetup, id);
    }

    //lowest selectable distance
    @Override
    protected int getMinLevel() {
        // Together with getMaxLevel, this bounds the selectable distance to 2 through 20 units.
        return 2;
    }

    //highest selectable distance
    @Override
    protected int getMaxLevel() {
        return 20;
    }

    //current distance of the channel
    @Override
    protected String getDeviceLevel(ChannelInfo channel_info) {
        return channel_info.getGroupId();
    }

    //states this screen reacts to
    @Override
    protected boolean isStateRelevant(OperationState operationState) {
        // Both outcomes of a distance update reach this screen, but isActiveState treats only
        // success as active.
        switch (operationState) {
            case STATE_REAR_CHANNEL_DISTANCE_UPDATE_SUCCEED:
            case STATE_REAR_CHANNEL_DISTANCE_UPDATE_FAILED:
                return true;
            default:
                return false;
        }
    }

    //every speaker type can be adjusted
    @Override
    protected boolean isChannelSupported(SpeakerType speakerType) {
        // Unlike the level screen, the front speaker is included here, which is why it also gets a
        // label in onCreate.
        return true;
    }

    //whether the update succeeded
    @Override
    protected boolean isActiveState(OperationState operationState) {
        return operationState == OperationState.STATE_REAR_CHANNEL_DISTANCE_UPDATE_SUCCEED;
    }

    //check if speaker distance is valid
    @Override
    protected boolean canSetLevel(int levelToSet, SpeakerType speakerType) {
        return SpeakerHelper.isValidSpeakerCount(levelToSet);
    }

    //save new distances
    @Override
    protected void saveSetupLevels(SpeakerLayout layout, String controllerName, String sessionId) {
        GarraBexController.getInstance().setRearChannelDistance(layout, controllerName, sessionId, 3);
    }

    //register for distance updates
    @Override
    protected void sendLevelMap(String command, Map data) {
        GarraBexController.getInstance().registerPendingObserver(command, this, data);
    }

    //unregister from distance updates
    @Override
    protected void removeDeviceListener(String controllerName) {
        GarraBexController.getInstance().unregisterObserver(controllerName);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The labels are filled only after the parent setup returns, so any label lookup made
        // during super.onCreate gets null.
        super.onCreate(savedInstanceState);
        //load labels
        speakerLabels.put(SpeakerType.SPEAKER_TYPE_FRONT_DEVICE, getString(StringResourceIds.front_speaker_label));
        speakerLabels.put(SpeakerType.SPEAKER_TYPE_SURROUND_LEFT_DEVICE, getString(StringResourceIds.surround_left_label));
        speakerLabels.put(SpeakerType.SPEAKER_TYPE_SURROUND_RIGHT_DEVICE, getString(StringResourceIds.surround_right_label));
        speakerLabels.put(SpeakerType.SPEAKER_TYPE_SURROUND_STEREO_DEVICE, getString(StringResourceIds.surround_stereo_label));

    }

    //subtitle
    @Override
    protected CharSequence getSubtitle() {
        return getString(StringResourceIds.distance_subtitle);
    }
}
