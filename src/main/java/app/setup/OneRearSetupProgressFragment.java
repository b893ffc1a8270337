/*
 * Runs the connection step of the single rear surround setup. It reads the front device, the rear
 * device, their distances and the receiver settings from its arguments. Once the parent reports
 * pairing through onPaired, it asks the controller to connect the rear channel or channels.
 * getRequiredSources lists the channel ids the connection must produce, and the icon, animation
 * and title getters pick the art for the same setup. As on the setup screen, a rear receiver with
 * a count other than 1 or 2 makes those getters throw UnsupportedOperationException.
 */
package app.setup;

import android.os.Bundle;

import com.solrovia.garrabex.ResourceIds;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.sdk.controller.ChannelInfo;
import com.solrovia.garrabex.sdk.controller.DeviceGroup;
import com.solrovia.garrabex.sdk.controller.GarraBexController;

import app.renvoro.SpeakerHelper;
import app.renvoro.SpeakerType;

import java.util.ArrayList;
import java.util.List;

/*
 * This class constructs the connection panel using the selected device and connection type, and sends the specific
 * connect request for the single rear mode.
 */
public class OneRearSetupProgressFragment extends RearChannelSetupFragment {
    /*
     * Preserved Content
     */
    private static final String PARAMETER_FRONT_DEVICE = "FrontDevice";
    private static final String PARAMETER_REAR_DEVICE = "RearDevice";
    private static final String PARAMETER_FRONT_DISTANCE = "FrontDistance";
    private static final String PARAMETER_REAR_DISTANCE = "RearDistance";
    private static final String PARAMETER_REAR_RECEIVER = "RearReceiverDevice";
    private static final String PARAMETER_REAR_DEVICE_COUNT = "RearDeviceCount";

    /*
     * Content
     */
    private boolean rearReceiver;
    private int rearDeviceCount;
    private String frontDistance;
    private String rearDistance;
    private DeviceGroup frontDevice;
    private DeviceGroup rearDevice;

    /*
     * Data
     */
    private static final List supportedSpeakerTypes = new ArrayList();

    static {
        // Only the surround stereo speaker is listed, and createSpeakerList returns this shared
        // static list itself.
        supportedSpeakerTypes.add(SpeakerType.SPEAKER_TYPE_SURROUND_STEREO_DEVICE);
    }

    /**
     * True only with a receiver and more than one rear device: receiver with count 2 gives true,
     * while receiver with count 1 or no receiver gives false. This flag switches both onPaired and
     * getRequiredSources between the two-channel and one-channel forms.
     */
    private boolean hasTwoRearSpeakers() {
        return (rearReceiver && (rearDeviceCount > 1));
    }

    @Override
    protected int getDefaultIconRes() {
        // Progress icon chosen by the receiver and count rule; without a receiver the
        // single-speaker icon is used whatever the count.
        int res;
        if (rearReceiver) {
            switch (rearDeviceCount) {
                case 1:
                    res = ResourceIds.receiverOneRearProgress;
                    break;
                case 2:
                    res = ResourceIds.receiverTwoRearProgress;
                    break;
                default:
                    throw new UnsupportedOperationException("Unsupported Rear device count [" + rearDeviceCount + "]");
            }
        } else {
            res = ResourceIds.oneRearProgress;
        }

        return res;
    }

    @Override
    protected String getFrameNamePrefix() {
        // Animation frame name prefix, chosen by the same receiver and count rule as the icon.
        String animationName;
        if (rearReceiver) {
            switch (rearDeviceCount) {
                case 1:
                    animationName = "surround_sound_receiver_one_speaker_animation_000";
                    break;
                case 2:
                    animationName = "surround_sound_receiver_two_speaker_animation_000";
                    break;
                default:
                    throw new UnsupportedOperationException("Unsupported Rear device count [" + rearDeviceCount + "]");
            }
        } else {
            animationName = "surround_sound_one_speaker_animation_000";
        }

        return animationName;
    }

    @Override
    protected int getCompleteTitleRes() {
        // Title shown on completion, chosen by the same rule.
        int res;
        if (rearReceiver) {
            switch (rearDeviceCount) {
                case 1:
                    res = ResourceIds.receiverOneRearLabel;
                    break;
                case 2:
                    res = ResourceIds.receiverTwoRearLabel;
                    break;
                default:
                    throw new UnsupportedOperationException("Unsupported Rear device count [" + rearDeviceCount + "]");
            }
        } else {
            res = ResourceIds.oneRearLabel;
        }

        return res;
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

        // Only the surround stereo type has an image; any other type returns -1.
        switch (speakerType) {
            case SPEAKER_TYPE_SURROUND_STEREO_DEVICE:
                if (rearReceiver) {
                    switch (rearDeviceCount) {
                        case 1:
                            res = ResourceIds.receiverOneRearSurroundSpeaker;
                            break;
                        case 2:
                            res = ResourceIds.receiverTwoRearSurroundSpeaker;
                            break;
                        default:
                            throw new UnsupportedOperationException("Unsupported Rear device count [" + rearDeviceCount + "]");
                    }
                } else {
                    res = ResourceIds.oneRearSurroundSpeaker;
                }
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
        // All six values come from the bundle written by newInstance. getArguments() is null if
        // the fragment was built another way, and the first read would then throw.
        Bundle arguments = getArguments();

        frontDevice = (DeviceGroup) arguments.getSerializable(PARAMETER_FRONT_DEVICE);
        rearDevice = (DeviceGroup) arguments.getSerializable(PARAMETER_REAR_DEVICE);
        frontDistance = arguments.getString(PARAMETER_FRONT_DISTANCE);
        rearDistance = arguments.getString(PARAMETER_REAR_DISTANCE);
        rearReceiver = arguments.getBoolean(PARAMETER_REAR_RECEIVER);
        rearDeviceCount = arguments.getInt(PARAMETER_REAR_DEVICE_COUNT);
    }

    @Override
    protected void onPaired(GarraBexController controller) {
        new StringBuilder().append("Send RCN Connect Front [").append(frontDevice).append("], Rear [").append(rearDevice).append("]");
        // With two rear speakers, rearDistance carries tokens that splitTokens separates, one
        // distance per wall, and the same rear host id is passed for both walls.
        if (hasTwoRearSpeakers()) {
            List<String> twoRearDistances = SpeakerHelper.splitTokens(rearDistance);
            // get(1) throws IndexOutOfBoundsException if fewer than two tokens come back, before
            // the null check below is reached.
            String tempWall1Distance = twoRearDistances.get(0);
            String tempWall2Distance = twoRearDistances.get(1);

            // A null token stops the connection with IllegalStateException instead of sending a
            // partial request.
            if ((tempWall1Distance == null) || (tempWall2Distance == null)) {
                throw new IllegalStateException("Invalid distance param for rear receiver case");
            }

            controller.connectRearChannels(
                    frontDevice.getPairedHostId(), frontDistance,
                    rearDevice.getPairedHostId(), tempWall1Distance,
                    rearDevice.getPairedHostId(), tempWall2Distance
            );
        } else {
            // Single rear case: the one distance string is passed as given, without splitting.
            controller.connectRearChannel(
                    frontDevice.getPairedHostId(), frontDistance,
                    rearDevice.getPairedHostId(), rearDistance
            );
        }
    }

    @Override
    protected String getSourceName() {
        return "RearChannelOneRearSetupProgressFragment";
    }

    @Override
    protected DeviceGroup getDevice() {
        // Returns the front device, not the rear one, as the device this screen works with.
        return frontDevice;
    }

    @Override
    protected List getRequiredSources() {
        // Each entry is the rear host id with a channel role code appended. The two-speaker case
        // adds the left and right codes; otherwise the rear code is added. The list therefore
        // holds two entries or one.
        List<String> channels = new ArrayList<>();
        if (hasTwoRearSpeakers()) {
            channels.add(rearDevice.getPairedHostId() + ChannelInfo.ChannelRole.LEFT_CHANNEL.getCode());
            channels.add(rearDevice.getPairedHostId() + ChannelInfo.ChannelRole.RIGHT_CHANNEL.getCode());
        } else {
            channels.add(rearDevice.getPairedHostId() + ChannelInfo.ChannelRole.REAR_CHANNEL.getCode());
        }

        return channels;
    }

    public static OneRearSetupProgressFragment newInstance(
            DeviceGroup frontDevice, DeviceGroup rearDevice, String frontDistance,
            String rearDistance, boolean rearReceiver, int rearDeviceCount
    ) {
        OneRearSetupProgressFragment result = new OneRearSetupProgressFragment();

        Bundle arguments = new Bundle();
        arguments.putSerializable(PARAMETER_FRONT_DEVICE, frontDevice);
        arguments.putSerializable(PARAMETER_REAR_DEVICE, rearDevice);
        arguments.putString(PARAMETER_FRONT_DISTANCE, frontDistance);
        arguments.putString(PARAMETER_REAR_DISTANCE, rearDistance);
        arguments.putBoolean(PARAMETER_REAR_RECEIVER, rearReceiver);
        arguments.putInt(PARAMETER_REAR_DEVICE_COUNT, rearDeviceCount);
        result.setArguments(arguments);

        return result;
    }
}
