package app.speaker;

import android.os.Bundle;

import com.solrovia.garrabex.ResourceIds;
import com.solrovia.garrabex.sdk.controller.SpeakerLayout;

/**
 * The view containing the Two Rear Channel Setup distances.
 */
public class RearChannelTwoRearEditDistanceListFragment extends RearChannelDistanceBase {

    /**
     * Method that returns a new instance of RearChannelTwoRearEditDistanceListFragment with the current setup info
     *
     * @param setupInfo The current rear channel setup data
     * @return The newly created {@link RearChannelTwoRearEditDistanceListFragment} instance
     */
    public static RearChannelTwoRearEditDistanceListFragment newInstance(SpeakerLayout setupInfo) {
        RearChannelTwoRearEditDistanceListFragment fragment = new RearChannelTwoRearEditDistanceListFragment();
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
        // Distance image for the two rear setup, drawn alongside the two rear icon.
        return ResourceIds.twoRearDistanceImage;
    }

    @Override
    protected String getDataKey() {
        // The class name keeps this key distinct from the other rear channel fragments.
        return "RearChannelTwoRearEditDistanceListFragment";
    }

}
