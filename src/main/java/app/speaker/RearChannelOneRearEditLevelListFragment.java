package app.speaker;

import android.os.Bundle;

import com.solrovia.garrabex.ResourceIds;
import com.solrovia.garrabex.sdk.controller.SpeakerLayout;

/**
 * The view containing the One Rear Channel Setup levels.
 */
public class RearChannelOneRearEditLevelListFragment extends RearChannelLevelBase {

    /**
     * Method that returns a new instance of RearChannelOneRearEditLevelListFragment with the current setup info
     *
     * @param setupInfo The current rear channel setup data
     * @return The newly created {@link RearChannelOneRearEditLevelListFragment} instance
     */
    public static RearChannelOneRearEditLevelListFragment newInstance(SpeakerLayout setupInfo) {
        RearChannelOneRearEditLevelListFragment fragment = new RearChannelOneRearEditLevelListFragment();
        Bundle args = new Bundle();
        // Passed under "SetupInfo", the same key the other rear channel fragments use.
        args.putSerializable("SetupInfo", setupInfo);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected int getIconRes() {
        return ResourceIds.oneRearIcon;
    }

    @Override
    protected int getIconTintRes() {
        // Level image for the one rear setup, drawn alongside the one rear icon.
        return ResourceIds.oneRearLevelImage;
    }

    @Override
    protected String getDataKey() {
        // The class name keeps this key distinct from the other rear channel fragments.
        return "RearChannelOneRearEditLevelListFragment";
    }

}
