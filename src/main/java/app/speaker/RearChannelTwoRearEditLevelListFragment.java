package app.speaker;

import android.os.Bundle;

import com.solrovia.garrabex.ResourceIds;
import com.solrovia.garrabex.sdk.controller.SpeakerLayout;

/**
 * The view containing the Two Rear Channel Setup levels.
 */
public class RearChannelTwoRearEditLevelListFragment extends RearChannelLevelBase {

    /**
     * Method that returns a new instance of RearChannelTwoRearEditLevelListFragment with the current setup info
     *
     * @param setupInfo The current rear channel setup data
     * @return The newly created {@link RearChannelTwoRearEditLevelListFragment} instance
     */
    public static RearChannelTwoRearEditLevelListFragment newInstance(SpeakerLayout setupInfo) {
        RearChannelTwoRearEditLevelListFragment fragment = new RearChannelTwoRearEditLevelListFragment();
        Bundle args = new Bundle();
        // Passed under "SetupInfo", the same key the other rear channel fragments use.
        args.putSerializable("SetupInfo", setupInfo);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected int getIconRes() {
        return ResourceIds.twoRearIcon;
    }

    @Override
    protected int getIconTintRes() {
        // Level image for the two rear setup, drawn alongside the two rear icon.
        return ResourceIds.twoRearLevelImage;
    }

    @Override
    protected String getDataKey() {
        // The class name keeps this key distinct from the other rear channel fragments.
        return "RearChannelTwoRearEditLevelListFragment";
    }

}
