package app.speaker;

import android.os.Bundle;

import com.solrovia.garrabex.ResourceIds;
import com.solrovia.garrabex.sdk.controller.SpeakerLayout;

/**
 * The view containing the One Rear Channel Setup distances.
 */
public class RearChannelOneRearEditDistanceListFragment extends RearChannelDistanceBase {

    /**
     * Method that returns a new instance of RearChannelOneRearEditDistanceListFragment with the current setup info
     *
     * @param setupInfo The current rear channel setup data
     * @return The newly created {@link RearChannelOneRearEditDistanceListFragment} instance
     */
    public static RearChannelOneRearEditDistanceListFragment newInstance(SpeakerLayout setupInfo) {
        RearChannelOneRearEditDistanceListFragment fragment = new RearChannelOneRearEditDistanceListFragment();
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
        // Distance image for the one rear setup, drawn alongside the one rear icon.
        return ResourceIds.oneRearDistanceImage;
    }

    @Override
    protected String getDataKey() {
        // The class name keeps this key distinct from the other rear channel fragments.
        return "RearChannelOneRearEditDistanceListFragment";
    }

}
