/*
 * Shows an instruction screen for one device group and moves the flow on through broadcasts.
 * Binding the view announces the switch to the left/right speaker screen, and the view becoming
 * ready re-broadcasts the intent handed in at creation. The primary action asks the device to
 * identify its left channel. The device and that intent come only from the arguments bundle filled
 * by newInstance.
 */
package app.setup;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.solrovia.garrabex.ResourceIds;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.sdk.controller.ChannelInfo;
import com.solrovia.garrabex.sdk.controller.DeviceGroup;

/**
 * This class displays the steps for getting the Left and Right Surround
 * speakers identified and ready for configuration by the user.
 */
public class DistanceSetupFragment extends BindingFragment {
    /*
     * Preserved Content
     */
    private static final String PARAMETER_LAUNCH_INTENT = "com.solrovia.garrabex.surround_sound.distance_launch_intent_arg";
    private static final String PARAM_DEVICE = "Device";

    /*
     * Content
     */
    private DeviceGroup device;
    private Intent launchIntent;

    @Override
    protected int getActionBarTitleResId() {
        return StringResourceIds.distanceActionBarTitle;
    }

    @Override
    protected int getBindingVariableId() {
        return StringResourceIds.distanceDescription;
    }

    @Override
    protected int getIconResId() {
        return ResourceIds.distanceIcon;
    }

    @Override
    protected int getBackgroundResId() {
        return ResourceIds.distanceBackground;
    }

    @Override
    protected int getLayoutResId() {
        return StringResourceIds.distanceInstructions;
    }

    @Override
    protected int getEmptyTextResId() {
        return StringResourceIds.distanceEmptyText;
    }

    @Override
    protected int getHintResId() {
        return StringResourceIds.distanceHint;
    }

    @Override
    protected boolean isDismissible() {
        return true;
    }

    @Override
    protected void onPrimaryAction(View view) {
        // Passes the left-channel role code as the channel, so ChannelAssignTask issues a channel
        // request rather than a plain device request; its default onResult ignores the outcome.
        new ChannelAssignTask(device, ChannelInfo.ChannelRole.LEFT_CHANNEL.getCode()).execute(new Void[0]);
    }

    /*
     * Fragment
     */

    @Override
    protected void onViewBound(View view) {
        // Flag the next frame to display
        Intent intent = new Intent();
        // Sent through the local broadcast manager, so only receivers registered inside this app
        // process see it.
        intent.setAction("com.solrovia.garrabex.surround_sound.switch_left_right_speaker_fragment");
        getLocalBroadcastManager().sendBroadcast(intent);
    }

    @Override
    protected void onViewReady(View view) {
        // Send the launch intent
        getLocalBroadcastManager().sendBroadcast(launchIntent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getArguments() is null for a fragment not built through newInstance, and the reads below
        // would then throw a NullPointerException.
        Bundle arguments = getArguments();
        // The cast assumes the Serializable stored under the device key is a DeviceGroup, which
        // newInstance ensures.
        device = (DeviceGroup) arguments.getSerializable(PARAM_DEVICE);
        launchIntent = arguments.getParcelable(PARAMETER_LAUNCH_INTENT);
    }

    /*
     * Static
     */

    public static DistanceSetupFragment newInstance(Intent launchIntent, DeviceGroup device) {
        // Both values travel in the arguments bundle, so onCreate can read them back when the fragment
        // is re-created.
        DistanceSetupFragment result = new DistanceSetupFragment();

        Bundle arguments = new Bundle();
        arguments.putParcelable(PARAMETER_LAUNCH_INTENT, launchIntent);
        arguments.putSerializable(PARAM_DEVICE, device);
        result.setArguments(arguments);

        return result;
    }
}
