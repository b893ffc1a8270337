/*
 * Configures SurroundSetupFragment to offer a two-rear or a one-rear layout without a rear
 * receiver. The first option uses the two-rear image and label and the second the one-rear ones.
 * The limits 1 and 2 map to SETUP_TYPE_ONE_REAR and SETUP_TYPE_TWO_REAR.
 */
package app.setup;

import app.renvoro.SetupType;

import com.solrovia.garrabex.ResourceIds;
import com.solrovia.garrabex.StringResourceIds;

public class RearSetupTypeFragment extends SurroundSetupFragment {

    @Override
    protected int getFirstImageRes() {
        return ResourceIds.rear_setup_two_rear_image;
    }

    @Override
    protected int getFirstLabelRes() {
        return StringResourceIds.rear_setup_two_rear;
    }

    @Override
    protected int getDescriptionRes() {
        return StringResourceIds.rear_setup_title;
    }

    @Override
    protected int getSecondImageRes() {
        return ResourceIds.rear_setup_one_rear_image;
    }

    @Override
    protected int getSecondLabelRes() {
        return StringResourceIds.rear_setup_one_rear;
    }

    /**
     * The single limit returns 1 and the dual limit 2; the dual values are listed first by the
     * image and label getters.
     */
    @Override
    protected int getSingleRearSpeakerLimit() {
        return 1;
    }

    @Override
    protected int getDualRearSpeakerLimit() {
        return 2;
    }

    @Override
    protected SetupType getSingleRearSetupType() {
        return SetupType.SETUP_TYPE_ONE_REAR;
    }

    @Override
    protected SetupType getDualRearSetupType() {
        return SetupType.SETUP_TYPE_TWO_REAR;
    }

    @Override
    protected boolean hasRearReceiver() {
        return false;
    }
}
