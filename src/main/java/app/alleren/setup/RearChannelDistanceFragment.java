/*
 * Supplies the rear-channel distance rules to the shared speaker edit list: the valid range, how a
 * distance is shown, which device states end an update, and which controller calls store channel
 * levels, level maps and setup state. Device changes reported through DeviceEventListener are
 * passed straight to applySetupUpdate.
 */
package app.alleren.setup;

import app.ui3.SoundbarUtils;

import com.solrovia.garrabex.ResourceIds;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.sdk.controller.ChannelInfo;
import com.solrovia.garrabex.sdk.controller.DeviceEventListener;
import com.solrovia.garrabex.sdk.controller.OperationState;
import com.solrovia.garrabex.sdk.controller.SpeakerLayout;

import java.util.Map;

public class RearChannelDistanceFragment extends AbsAlleRenEditListFragment implements DeviceEventListener {

    @Override
    protected String formatLevel(int level) {
        // Any level of 0 or more is formatted as a distance, for example 5 becomes the formatted
        // text for 5. Only -1 and lower show the not-set text.
        if (level > -1) {
            return SoundbarUtils.formatDistance(level, getResources());
        }
        return getString(StringResourceIds.distanceNotSet);
    }

    @Override
    protected int getHeaderIconResource() {
        return ResourceIds.resourceId2131231138;
    }

    @Override
    protected AbsAlleRenEditListFragment.EditMode getEditMode() {
        return AbsAlleRenEditListFragment.EditMode.EDIT_DISTANCE_TO_SPEAKERS;
    }

    @Override
    public void onDeviceChanged(SpeakerLayout speakerLayout, String s) {
        applySetupUpdate(speakerLayout, s);
    }

    @Override
    protected int getMaxLevel() {
        return 20;
    }

    @Override
    protected int getMinLevel() {
        return 2;
    }

    @Override
    protected boolean isLevelValid(int level, AbsAlleRenEditListFragment.SpeakerChannel type) {
        // 2 to 20 are valid distances; -1 means not set
        return (level >= 2 && level <= 20) || (level == -1);
    }

    @Override
    protected boolean isDeviceStateRelevant(OperationState state) {
        // Both the success and the failure of a distance update are relevant. isDeviceActive
        // accepts only the success, so a failed update counts as relevant but not active.
        switch (state) {
            case STATE_REAR_CHANNEL_DISTANCE_UPDATE_SUCCEED:
            case STATE_REAR_CHANNEL_DISTANCE_UPDATE_FAILED:
                return true;
            default:
                return false;
        }
    }

    @Override
    protected boolean isDeviceActive(OperationState state) {
        return state == OperationState.STATE_REAR_CHANNEL_DISTANCE_UPDATE_SUCCEED;
    }

    @Override
    protected void saveChannelLevel(SpeakerLayout speakerLayout, String groupId, String deviceId) {
        controller.setRearChannelDistance(speakerLayout, groupId, deviceId, 3);
    }

    @Override
    protected void saveLevels(String speakerPrefix, Map levels) {
        controller.setLevels(speakerPrefix, this, levels);
    }

    @Override
    protected void saveSetupState(String groupId) {
        controller.updateSetupState(groupId);
    }

    @Override
    protected String getChannelLevelText(ChannelInfo channelInfo) {
        // Only channels whose bits-per-sample value is exactly 1 show their group id. Every other
        // value shows the not-set text.
        if (channelInfo.getBitsPerSample() == 1) {
            return channelInfo.getGroupId();
        } else {
            return getString(StringResourceIds.distanceNotSet);
        }
    }

    @Override
    protected CharSequence getSubtitle() {
        return getString(StringResourceIds.rearChannelSubtitle);
    }
}
