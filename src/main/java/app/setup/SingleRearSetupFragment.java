/*
 * Fills the two-choice screen so that both choices start the single rear setup with a rear
 * receiver. Each choice has a speaker limit of 1, so more than one speaker must be counted. The
 * choices differ only in the rear device count the base class passes on: 2 for the first and 1 for
 * the second.
 */
package app.setup;

import com.solrovia.garrabex.ResourceIds;
import com.solrovia.garrabex.StringResourceIds;

import app.renvoro.SetupType;

/**
 * This class is an implementation of the SurroundSetupFragment where both
 * choices start a single rear Surround Sound setup with a rear receiver.
 */
public class SingleRearSetupFragment extends SurroundSetupFragment {
    @Override
    protected int getFirstImageRes() {
        return ResourceIds.singleRearFirstOption;
    }

    @Override
    protected int getFirstLabelRes() {
        return StringResourceIds.singleRearFirstLabel;
    }

    @Override
    protected int getSecondLabelRes() {
        return StringResourceIds.singleRearSecondLabel;
    }

    @Override
    protected int getSecondImageRes() {
        return ResourceIds.singleRearSecondOption;
    }

    @Override
    protected int getDescriptionRes() {
        return StringResourceIds.singleRearDescription;
    }

    @Override
    protected SetupType getSingleRearSetupType() {
        return SetupType.SETUP_TYPE_ONE_REAR;
    }

    @Override
    protected int getSingleRearSpeakerLimit() {
        // Needs more than one counted speaker: a lone single device counts 1 and is refused, while
        // a stereo pair counts 2 and passes.
        return 1;
    }

    @Override
    protected SetupType getDualRearSetupType() {
        return SetupType.SETUP_TYPE_ONE_REAR;
    }

    @Override
    protected int getDualRearSpeakerLimit() {
        return 1;
    }

    @Override
    protected boolean hasRearReceiver() {
        return true;
    }
}
