/*
 * Creates a stereo pair from two speakers in a background loader and reports success as a Boolean.
 * loadInBackground first gets service info for firstSpeaker from the GarraBexController singleton.
 * It then derives a master and slave identity, address and L/R centre, either from paired host ids
 * (channelIndex -1) or from one name of each speaker (channelIndex 0 or 1). These go to
 * HttpsJsonPoster as a CREATE request keyed by groupId, and only a 200 or 458 status counts as
 * accepted. In the -1 case, the controller's createStereoPair result then decides the outcome,
 * while failed lookups, empty fields and other statuses return false.
 */
package alexa.stereo;

import android.content.Context;

import com.solrovia.garrabex.sdk.controller.DeviceGroup;
import com.solrovia.garrabex.sdk.controller.GarraBexController;

import java.util.concurrent.atomic.AtomicInteger;

import app.ui.DataLoader;
import net.belviria.HttpsJsonPoster;

public class CreateStereoPairLoader extends DataLoader<Boolean> {
    private final String groupId;
    private final DeviceGroup firstSpeaker;
    private final DeviceGroup secondSpeaker;
	/**
	 * Passed through to sendPost unchanged; this class never reads it.
	 */
	private final AtomicInteger responseCode;
    /**
     * -1 selects whole-speaker mode based on paired host ids, and 0 or 1 picks which name of
     * firstSpeaker becomes the master. Any other value makes loadInBackground return false, after
     * the channel-specific info call has already been made with it.
     */
    private final int channelIndex;
    private final DeviceGroup groupSpeaker;
    private final DeviceGroup leftSpeaker;

    public CreateStereoPairLoader(final Context context, final String groupId, final DeviceGroup leftSpeaker, final DeviceGroup groupSpeaker,
                                  final DeviceGroup firstSpeaker, final DeviceGroup secondSpeaker, final AtomicInteger responseCode,
                                  final int channelIndex) {
        super(context);
        this.groupId = groupId;
        this.leftSpeaker = leftSpeaker;
        this.groupSpeaker = groupSpeaker;
        this.firstSpeaker = firstSpeaker;
        this.secondSpeaker = secondSpeaker;
        this.responseCode = responseCode;
        this.channelIndex = channelIndex;
    }

    @Override
    public String getLogTag() {
        return "AlexaConnectedSpeakerCreateStereoPairAsyncTaskLoader";
    }

    @Override
    public Boolean loadInBackground() {
        final GarraBexController ctlr = GarraBexController.getInstance();
        String[] userInfo = null;
        boolean result = false;
        try {
            // The info source depends on the mode: general service info for whole-speaker pairing,
            // or channel-specific info for the given channel.
            if (channelIndex == -1) {
                userInfo = ctlr.getAlexaServiceInfo(firstSpeaker);
            } else {
                userInfo = ctlr.getStereoPairAlexaInfo(firstSpeaker, channelIndex);
            }

        } catch (final DeviceGroup.ControllerException e) {
            // userInfo stays null and is handled below
        }

        if (userInfo == null) {
            return Boolean.FALSE;
        }

        final HttpsJsonPoster poster = new HttpsJsonPoster();
        // The info array must hold at least four entries, and entries 1 and 3 must be non-empty,
        // or no request is sent.
        if (userInfo[1].equals("") || userInfo[3].equals("")) {
            return Boolean.FALSE;
        }

        String master;
        String masterChannelName;
        String masterAddress;
        String masterChannelCentre;
        String slave;
        String slaveChannelName;
        String slaveAddress;
        String slaveChannelCentre;

        // Identities are the upper-cased paired host ids and addresses are the selected names.
        // Each speaker is labelled L when it equals leftSpeaker and R otherwise, so when neither
        // equals leftSpeaker both become R.
        if (channelIndex == -1) {
            master = firstSpeaker.getPairedHostId().toUpperCase();
            slave = secondSpeaker.getPairedHostId().toUpperCase();
            masterChannelName = firstSpeaker.getSelectedName();
            slaveChannelName = secondSpeaker.getSelectedName();
            masterAddress = masterChannelName;
            slaveAddress = slaveChannelName;
            masterChannelCentre = firstSpeaker.equals(leftSpeaker) ? "L" : "R";
            slaveChannelCentre = secondSpeaker.equals(leftSpeaker) ? "L" : "R";
        } else {
            // Only firstSpeaker's name list is checked here; for example, channelIndex 1 with a
            // one-name list returns false.
            if (firstSpeaker.getAllNames().size() <= channelIndex) {
                return Boolean.FALSE;
            }

            // The names are crossed between the speakers. For channel 0, firstSpeaker's name 0 is
            // the L master and secondSpeaker's name 1 the R slave, with addresses looked up by
            // those names. Channel 1 mirrors this, with firstSpeaker's name 1 as the R master and
            // secondSpeaker's name 0 as the L slave.
            if (channelIndex == 0) {
                master = firstSpeaker.getAllNames().get(0).toUpperCase();
                slave = secondSpeaker.getAllNames().get(0 + 1).toUpperCase();
                masterChannelName = firstSpeaker.getAddressByName(firstSpeaker.getAllNames().get(0));
                slaveChannelName = secondSpeaker.getAddressByName(secondSpeaker.getAllNames().get(0 + 1));
                masterAddress = masterChannelName;
                slaveAddress = slaveChannelName;
                masterChannelCentre = "L";
                slaveChannelCentre = "R";
            } else if (channelIndex == 1) {
                master = firstSpeaker.getAllNames().get(1).toUpperCase();
                slave = secondSpeaker.getAllNames().get(1 - 1).toUpperCase();
                masterChannelName = firstSpeaker.getAddressByName(firstSpeaker.getAllNames().get(1));
                slaveChannelName = secondSpeaker.getAddressByName(secondSpeaker.getAllNames().get(1 - 1));
                masterAddress = masterChannelName;
                slaveAddress = slaveChannelName;
                masterChannelCentre = "R";
                slaveChannelCentre = "L";
            } else {
                return Boolean.FALSE;
            }
        }

        // The centres are passed master first, then slave, after the two addresses.
        final AtomicInteger response = poster.sendPost(getLogTag(), responseCode, userInfo, "CREATE", groupId, master, slave,
                masterAddress, slaveAddress, masterChannelCentre, slaveChannelCentre);

        // A null result means no status was obtained, which counts as failure.
        if (response == null) {
            return Boolean.FALSE;
        }

        // both 200 and 458 are accepted
        if (response.get() == 200 || response.get() == 458) {

            // Only whole-speaker mode also asks the controller to create the pair from leftSpeaker
            // and groupSpeaker; channel modes succeed on the accepted status alone.
            if (channelIndex == -1) {

                try {
                    result = ctlr.createStereoPair(leftSpeaker, groupSpeaker, groupId);

                } catch (final DeviceGroup.ControllerException e) {
                    // A controller exception after an accepted request still yields false.
                    result = false;
                }

                return result;
            }

            return Boolean.TRUE;
        }

        return Boolean.FALSE;
    }
}
