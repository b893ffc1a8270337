package app.setup;

import android.content.Intent;
import android.view.View;

import com.solrovia.garrabex.ResourceIds;
import com.solrovia.garrabex.StringResourceIds;

/**
 * This class displays the options for the user to select how they want to set up
 * surround sound: with speakers or with a receiver.
 */
public class SurroundSetupChoiceFragment extends ActionBarSeparatorFragment {
    @Override
    protected int getFirstImageRes() {
        return ResourceIds.speakerSetupOption;
    }

    @Override
    protected int getFirstLabelRes() {
        return StringResourceIds.speakerSetupLabel;
    }

    @Override
    protected int getSecondLabelRes() {
        return StringResourceIds.receiverSetupLabel;
    }

    @Override
    protected int getSecondImageRes() {
        return ResourceIds.receiverSetupOption;
    }

    @Override
    protected int getDescriptionRes() {
        return StringResourceIds.setupChoiceDescription;
    }

    @Override
    protected void onPrimaryClick(View view) {
        // Speaker based setup
        Intent intent = new Intent();
        // The speaker choice asks for the speaker setup screen by broadcast action.
        intent.setAction("com.solrovia.garrabex.surround_sound.speaker_setup_fragment");
        getBroadcastManager().sendBroadcast(intent);
    }

    @Override
    protected void onSecondaryClick(View view) {
        // Receiver based setup
        Intent intent = new Intent();
        // The receiver choice asks for the receiver setup screen. No extras are attached for
        // either choice.
        intent.setAction("com.solrovia.garrabex.surround_sound.receiver_setup_fragment");
        getBroadcastManager().sendBroadcast(intent);
    }
}
