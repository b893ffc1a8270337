/*
 * Configures the speaker-picking screen for the single rear surround mode: which images, labels,
 * names and icons to show, and which speaker a tapped pixel colour means. Each resource choice
 * depends on two arguments read in onCreate: whether a rear receiver is used and how many rear
 * devices it has. With a receiver only counts 1 and 2 are accepted and any other count throws
 * UnsupportedOperationException; without a receiver the count is ignored. Only front and surround
 * stereo speakers are supported, and the surround stereo one is treated as the rear speaker.
 */
package app.setup;

import android.graphics.Color;
import android.os.Bundle;

import com.solrovia.garrabex.ResourceIds;
import com.solrovia.garrabex.StringResourceIds;

import app.renvoro.SetupType;
import app.renvoro.SpeakerType;

import java.util.ArrayList;
import java.util.List;

/**
 * This class configures the proper images for the single
 * rear Surround Sound mode.
 */
public class OneRearSetupFragment extends RenvoRoSetupFragment {
    /*
     * Preserved Content
     */
    private static final String PARAMETER_REAR_RECEIVER = "RearReceiverDevice";
    private static final String PARAMETER_REAR_DEVICE_COUNT = "RearDeviceCount";

    /**
     * Identifies supported speaker types
     */
    private static final List supportedSpeakerTypes;

    static {
        // Filled once when the class loads; loadSupportedSpeakerTypes hands this same list to
        // every instance.
        supportedSpeakerTypes = new ArrayList();
        supportedSpeakerTypes.add(SpeakerType.SPEAKER_TYPE_FRONT_DEVICE);
        supportedSpeakerTypes.add(SpeakerType.SPEAKER_TYPE_SURROUND_STEREO_DEVICE);
    }

    /*
     * Content
     */
    private boolean rearReceiver;
    private int rearDeviceCount;

    /**
     * Picks the front speaker label. For example, receiver with count 2 gives
     * receiverTwoRearFrontSpeaker, no receiver gives oneRearFrontSpeaker whatever the count, and
     * receiver with count 3 throws.
     */
    private static int getFrontLabelRes(boolean rearReceiver, int rearDeviceCount) {
        int res;
        if (rearReceiver) {
            switch (rearDeviceCount) {
                case 1:
                    res = ResourceIds.receiverOneRearFrontSpeaker;
                    break;
                case 2:
                    res = ResourceIds.receiverTwoRearFrontSpeaker;
                    break;
                default:
                    throw new UnsupportedOperationException("Unsupported rear devices [" + rearDeviceCount + "]");
            }
        } else {
            res = ResourceIds.oneRearFrontSpeaker;
        }

        return res;
    }

    /**
     * Same receiver and count rule as getFrontLabelRes, applied to the surround speaker labels.
     */
    private static int getSurroundLabelRes(boolean rearReceiver, int rearDeviceCount) {
        int res;
        if (rearReceiver) {
            switch (rearDeviceCount) {
                case 1:
                    res = ResourceIds.receiverOneRearSurroundSpeaker;
                    break;
                case 2:
                    res = ResourceIds.receiverTwoRearSurroundSpeaker;
                    break;
                default:
                    throw new UnsupportedOperationException("Unsupported rear devices [" + rearDeviceCount + "]");
            }
        } else {
            res = ResourceIds.oneRearSurroundSpeaker;
        }

        return res;
    }

    /**
     * Method to configure background image resource
     *
     * @return Resource
     */
    @Override
    protected int getBackgroundResId() {
        // The background follows the same receiver and count rule as the labels, so an unsupported
        // count fails as soon as the background is requested.
        int res;
        if (rearReceiver) {
            switch (rearDeviceCount) {
                case 1:
                    res = ResourceIds.receiverOneRearSetup;
                    break;
                case 2:
                    res = ResourceIds.receiverTwoRearSetup;
                    break;
                default:
                    throw new UnsupportedOperationException("Unsupported rear devices [" + rearDeviceCount + "]");
            }
        } else {
            res = ResourceIds.oneRearSetup;
        }

        return res;
    }

    @Override
    protected int getCustomSpeakerNameResId(SpeakerType speakerType) {
        // Keeps the parent's name unless the speaker is the rear one and a receiver is used, in
        // which case the receiver name replaces it.
        int customNameResId = super.getCustomSpeakerNameResId(speakerType);
        if (isRearSpeaker(speakerType) && hasRearReceiver()) {
            customNameResId = StringResourceIds.rearReceiverName;
        }

        return customNameResId;
    }

    @Override
    protected int getCustomSpeakerIconResId(SpeakerType speakerType) {
        // Same rule as the name override: only the rear speaker in a receiver setup gets the
        // receiver icon.
        int customIconResId = super.getCustomSpeakerIconResId(speakerType);
        if (isRearSpeaker(speakerType) && hasRearReceiver()) {
            customIconResId = StringResourceIds.rearReceiverIcon;
        }

        return customIconResId;
    }

    @Override
    protected SpeakerType getSpeakerTypeAt(int pixel) {
        // Blue is tested before red with the same tolerance of 25, so a pixel close to both
        // resolves to the front device. A pixel near neither colour yields null, meaning no
        // speaker was hit.
        boolean isBlue = isColorSimilar(Color.BLUE, pixel, 25);
        if (isBlue) {
            return SpeakerType.SPEAKER_TYPE_FRONT_DEVICE;
        }

        boolean isRed = isColorSimilar(Color.RED, pixel, 25);
        if (isRed) {
            return SpeakerType.SPEAKER_TYPE_SURROUND_STEREO_DEVICE;
        }

        return null;
    }


    @Override
    protected int getSpeakerImageResId() {
        // Speaker overlay image, chosen by the same receiver and count rule as the background.
        int res;
        if (rearReceiver) {
            switch (rearDeviceCount) {
                case 1:
                    res = ResourceIds.receiverOneRearSpeakers;
                    break;
                case 2:
                    res = ResourceIds.receiverTwoRearSpeakers;
                    break;
                default:
                    throw new UnsupportedOperationException("Unsupported rear devices [" + rearDeviceCount + "]");
            }
        } else {
            res = ResourceIds.oneRearSpeakers;
        }

        return res;
    }

    @Override
    protected int getRearDeviceCount() {
        return rearDeviceCount;
    }

    @Override
    protected SetupType getSetupType() {
        return SetupType.SETUP_TYPE_ONE_REAR;
    }

    /**
     * Method to get the label resource for provided type
     *
     * @param speakerType Speaker type
     * @return Resource
     */
    @Override
    protected int getSpeakerResId(SpeakerType speakerType) {
        int res;
        // Delegates to the two label helpers; any speaker type outside the supported pair gets -1
        // instead of throwing.
        switch (speakerType) {
            case SPEAKER_TYPE_FRONT_DEVICE:
                res = getFrontLabelRes(rearReceiver, rearDeviceCount);
                break;
            case SPEAKER_TYPE_SURROUND_STEREO_DEVICE:
                res = getSurroundLabelRes(rearReceiver, rearDeviceCount);
                break;
            default:
                res = -1;
                break;
        }

        return res;
    }

    /**
     * Method to return the List of supported speaker types.
     *
     * @return List of SpeakerTypes
     */
    @Override
    protected List loadSupportedSpeakerTypes() {
        return supportedSpeakerTypes;
    }

    @Override
    protected boolean hasRearReceiver() {
        return rearReceiver;
    }

    @Override
    protected boolean isRearSpeaker(SpeakerType deviceType) {
        // Only the surround stereo type counts as rear, and that is what gates the receiver name
        // and icon overrides above.
        return (deviceType == SpeakerType.SPEAKER_TYPE_SURROUND_STEREO_DEVICE);
    }

    /*
     * Fragment
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Process arguments
        Bundle arguments = getArguments();
        // These keys match the extras SurroundSetupFragment puts on its one-rear intent. A missing
        // count reads as 0, which with a receiver makes every resource lookup throw.
        rearReceiver = arguments.getBoolean(PARAMETER_REAR_RECEIVER);
        rearDeviceCount = arguments.getInt(PARAMETER_REAR_DEVICE_COUNT);
    }

    /*
     * Static
     */
    @Override
    protected String getDataKey() {
        return "RearChannelOneRearSetupFragment";
    }

    public static OneRearSetupFragment newInstance(boolean rearReceiver, int rearDeviceCount) {
        OneRearSetupFragment result = new OneRearSetupFragment();

        // Set up arguments
        Bundle arguments = new Bundle();
        arguments.putBoolean(PARAMETER_REAR_RECEIVER, rearReceiver);
        arguments.putInt(PARAMETER_REAR_DEVICE_COUNT, rearDeviceCount);
        result.setArguments(arguments);

        return result;
    }
}
