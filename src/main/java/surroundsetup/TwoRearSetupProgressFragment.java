package surroundsetup;

import android.os.Bundle;

import com.solrovia.garrabex.ResourceIds;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.sdk.controller.ChannelInfo;
import com.solrovia.garrabex.sdk.controller.DeviceGroup;
import com.solrovia.garrabex.sdk.controller.GarraBexController;

import app.renvoro.SpeakerType;
import app.setup.RearChannelSetupFragment;

import java.util.ArrayList;
import java.util.List;

/*
 * The connection panel for the two-rear mode: a front device with a left and a right rear
 * speaker of their own. It sends the connect request with the three devices and their distances.
 * The two-rear twin of app.setup.OneRearSetupProgressFragment.
 */
public class TwoRearSetupProgressFragment extends RearChannelSetupFragment {
    /*
     * Preserved Content
     */
    private static final String PARAMETER_FRONT_DEVICE = "FrontDevice";
    private static final String PARAMETER_LEFT_DEVICE = "LeftDevice";
    private static final String PARAMETER_RIGHT_DEVICE = "RightDevice";
    /**
     * These keys are shared by readArguments and newInstance and must stay in step.
     */
    private static final String PARAMETER_FRONT_DISTANCE = "FrontDistance";
    private static final String PARAMETER_LEFT_DISTANCE = "LeftDistance";
    private static final String PARAMETER_RIGHT_DISTANCE = "RightDistance";

    /*
     * Content
     */
    private DeviceGroup frontDevice;
    private DeviceGroup leftDevice;
    private DeviceGroup rightDevice;
    private String frontDistance;
    private String leftDistance;
    private String rightDistance;

    /*
     * Data
     */
    private static final List supportedSpeakerTypes = new ArrayList();

    static {
        supportedSpeakerTypes.add(SpeakerType.SPEAKER_TYPE_SURROUND_LEFT_DEVICE);
        supportedSpeakerTypes.add(SpeakerType.SPEAKER_TYPE_SURROUND_RIGHT_DEVICE);
    }

    @Override
    protected int getDefaultIconRes() {
        return ResourceIds.receiverTwoRearProgress;
    }

    @Override
    protected String getFrameNamePrefix() {
        return "surround_sound_receiver_two_speaker_animation_000";
    }

    @Override
    protected int getCompleteTitleRes() {
        return ResourceIds.receiverTwoRearLabel;
    }

    @Override
    protected int getFailTitleRes() {
        return StringResourceIds.connectProgressTitle;
    }

    @Override
    protected int getTroubleTitleRes() {
        return StringResourceIds.connectProgressSubtitle;
    }

    @Override
    protected int getSpeakerResource(SpeakerType speakerType) {
        int res;

        switch (speakerType) {
            case SPEAKER_TYPE_SURROUND_LEFT_DEVICE:
            case SPEAKER_TYPE_SURROUND_RIGHT_DEVICE:
                res = ResourceIds.receiverTwoRearSurroundSpeaker;
                break;
            default:
                res = -1;
                break;
        }

        return res;
    }

    @Override
    protected List createSpeakerList() {
        return supportedSpeakerTypes;
    }

    /*
     * Implementation
     */
    @Override
    public void readArguments(Bundle savedInstanceState) {
        // All six values come from the bundle that newInstance builds.
        Bundle arguments = getArguments();

        frontDevice = (DeviceGroup) arguments.getSerializable(PARAMETER_FRONT_DEVICE);
        leftDevice = (DeviceGroup) arguments.getSerializable(PARAMETER_LEFT_DEVICE);
        rightDevice = (DeviceGroup) arguments.getSerializable(PARAMETER_RIGHT_DEVICE);
        frontDistance = arguments.getString(PARAMETER_FRONT_DISTANCE);
        leftDistance = arguments.getString(PARAMETER_LEFT_DISTANCE);
        rightDistance = arguments.getString(PARAMETER_RIGHT_DISTANCE);
    }

    @Override
    protected void onPaired(GarraBexController controller) {
        new StringBuilder().append("Send RCN Connect Front [").append(frontDevice).append("], Left [").append(leftDevice)
                .append("], Right [").append(rightDevice).append("]");
        // Each rear speaker is its own device, sent with its own distance.
        controller.connectRearChannels(
                frontDevice.getPairedHostId(), frontDistance,
                leftDevice.getPairedHostId(), leftDistance,
                rightDevice.getPairedHostId(), rightDistance
        );
    }

    @Override
    protected String getSourceName() {
        return "RearChannelTwoRearSetupProgressFragment";
    }

    @Override
    protected DeviceGroup getDevice() {
        return frontDevice;
    }

    @Override
    protected List getRequiredSources() {
        // Each channel name is the rear host ID followed by the role code, left first.
        List<String> channels = new ArrayList<>();
        channels.add(leftDevice.getPairedHostId() + ChannelInfo.ChannelRole.LEFT_CHANNEL.getCode());
        channels.add(rightDevice.getPairedHostId() + ChannelInfo.ChannelRole.RIGHT_CHANNEL.getCode());
        return channels;
    }

    public static TwoRearSetupProgressFragment newInstance(
            DeviceGroup frontDevice, DeviceGroup leftDevice, DeviceGroup rightDevice,
            String frontDistance, String leftDistance, String rightDistance
    ) {
        TwoRearSetupProgressFragment result = new TwoRearSetupProgressFragment();

        Bundle arguments = new Bundle();
        arguments.putSerializable(PARAMETER_FRONT_DEVICE, frontDevice);
        arguments.putSerializable(PARAMETER_LEFT_DEVICE, leftDevice);
        arguments.putSerializable(PARAMETER_RIGHT_DEVICE, rightDevice);
        arguments.putString(PARAMETER_FRONT_DISTANCE, frontDistance);
        arguments.putString(PARAMETER_LEFT_DISTANCE, leftDistance);
        arguments.putString(PARAMETER_RIGHT_DISTANCE, rightDistance);
        result.setArguments(arguments);

        return result;
    }
}
