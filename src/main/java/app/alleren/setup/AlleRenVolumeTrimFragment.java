/*
 * Adapts the shared edit-list screen to per-channel volume trim. Levels range from -10 to 10, and
 * values below -10 are shown as not available. Saves of single levels, whole level maps and group
 * settings all go through the controller set in onCreate. Only the rear-channel level update
 * states count as relevant, and only the success state marks the device active. Device status
 * callbacks are passed to applySetupUpdate along with the setup and group id.
 */
package app.alleren.setup;

import android.os.Bundle;

import app.ui3.SoundbarUtils;
import com.solrovia.garrabex.R;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.sdk.controller.ChannelInfo;
import com.solrovia.garrabex.sdk.controller.DeviceStatusListener;
import com.solrovia.garrabex.sdk.controller.OperationState;
import com.solrovia.garrabex.sdk.controller.GarraBexController;
import com.solrovia.garrabex.sdk.controller.SpeakerLayout;

import java.util.Map;

/**
 * Home Theater volume trim step during setup and editing.
 */

public class AlleRenVolumeTrimFragment extends AbsAlleRenEditListFragment implements DeviceStatusListener {
    @Override
    protected CharSequence getSubtitle() {
        return getString(StringResourceIds.volumeTrimSubtitle);
    }

    @Override
    protected int getHeaderIconResource() {
        return R.drawable.volumeTrimIcon;
    }

    @Override
    protected EditMode getEditMode() {
        return EditMode.EDIT_VOLUME_TRIM;
    }

    @Override
    protected String formatLevel(int level) {
        // Only the lower bound is checked here: -10 is formatted, while -11 shows the
        // not-available text.
        if (level >= -10) {
            return SoundbarUtils.formatValue(level, null);
        } else {
            return getString(StringResourceIds.levelNotAvailable);
        }
    }

    @Override
    protected String getChannelLevelText(ChannelInfo channelInfo) {
        // A channel whose bitsPerSample is 1 shows its group name as the level text. Any other
        // value shows not available.
        if (channelInfo.getBitsPerSample() == 1) {
            return channelInfo.getGroupName();
        } else {
            return getString(StringResourceIds.levelNotAvailable);
        }
    }

    @Override
    protected int getMaxLevel() {
        return 10;
    }

    @Override
    protected int getMinLevel() {
        return -10;
    }

    @Override
    protected boolean isDeviceStateRelevant(OperationState operationState) {
        // Only the two rear-channel level update outcomes count as relevant; every other state is
        // ignored.
        switch (operationState) {
            case STATE_REAR_CHANNEL_LEVEL_UPDATE_SUCCEED:
            case STATE_REAR_CHANNEL_LEVEL_UPDATE_FAILED:
                return true;
            default:
                return false;
        }
    }

    @Override
    protected boolean isDeviceActive(OperationState operationState) {
        // A failed update counts as relevant but not active.
        return operationState == OperationState.STATE_REAR_CHANNEL_LEVEL_UPDATE_SUCCEED;
    }

    @Override
    protected boolean isLevelValid(int level, SpeakerChannel channel) {
        // Accepts -10 to 10 inclusive, so 10 is valid and 11 is not. The channel argument is not
        // consulted.
        return (level >= -10 && level <= 10) || level == -1;
    }

    @Override
    protected void saveChannelLevel(final SpeakerLayout setup, final String channel, final String level) {
        controller.updateChannelLevel(setup, channel, level, 3);
    }

    @Override
    protected void saveLevels(final String setupGroupName, final Map channelLevels) {
        // Passes this fragment, which implements DeviceStatusListener, together with the group
        // name and the level map.
        controller.updateChannelLevels(setupGroupName, this, channelLevels);
    }

    @Override
    protected void saveSetupState(final String groupName) {
        controller.saveGroupSettings(groupName);
    }

    @Override
    public void onDeviceStatus(SpeakerLayout setup, String systemGroupId) {
        applySetupUpdate(setup, systemGroupId);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The save methods use controller, so they depend on onCreate having run first.
        controller = GarraBexController.getInstance();
    }
}
