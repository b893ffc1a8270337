/*
 * Removes a stereo pair for a two-name speaker group and reports success as a Boolean from a
 * background loader. loadInBackground reads service info for groupSpeaker and then uses isPairedAt
 * to find which channel holds the pair. It derives master and slave names, addresses and centres
 * from that channel and posts a DELETE request keyed by groupId. A 200 or 458 status counts as
 * accepted, after which the result is true if localOnly is set, or otherwise the Boolean reply to
 * a controller message.
 */
package alexa.stereo;

import android.content.Context;

import com.solrovia.garrabex.sdk.controller.DeviceGroup;
import com.solrovia.garrabex.sdk.controller.GarraBexController;

import java.util.concurrent.atomic.AtomicInteger;

import app.ui.DataLoader;
import net.belviria.HttpsJsonPoster;

public class DeleteStereoPairLoader extends DataLoader<Boolean> {
    private final String groupId;
    private final DeviceGroup groupSpeaker;
	private final AtomicInteger responseCode;
	/**
	 * When true, an accepted DELETE request is the whole job and the controller message that would
	 * follow is skipped.
	 */
	private final boolean localOnly;

    public DeleteStereoPairLoader(final Context context, final String groupId, final DeviceGroup groupSpeaker, final AtomicInteger responseCode,
			final boolean localOnly) {
        super(context);
        this.groupId = groupId;
        this.groupSpeaker = groupSpeaker;
        this.responseCode = responseCode;
        this.localOnly = localOnly;
    }


    /**
     * Any controller exception is printed and reported as not paired, so failures on both channels
     * make loadInBackground return false.
     */
    private boolean isPairedAt(DeviceGroup masterSpeaker, int channelNumber) {
        try {
            return GarraBexController.getInstance().isChannelPaired(masterSpeaker, channelNumber);
        } catch (DeviceGroup.ControllerException e) {
            e.printStackTrace();
        }

        return false;
    }

    @Override
    public String getLogTag() {
        return "AlexaConnectedSpeakerDeleteStereoPairAsyncTaskLoader";
    }

    @Override
    public Boolean loadInBackground() {
        final GarraBexController ctlr = GarraBexController.getInstance();
        String[] userInfo = null;
        try {
            userInfo = ctlr.getAlexaServiceInfo(groupSpeaker);

        } catch (final DeviceGroup.ControllerException e) {
            // userInfo stays null and is handled below
        }

        if (userInfo == null) {
            return Boolean.FALSE;
        }

        final HttpsJsonPoster poster = new HttpsJsonPoster();
        // The info array must hold at least four entries with entries 1 and 3 non-empty, or
        // nothing is posted.
        if (userInfo[1].equals("") || userInfo[3].equals("")) {
            return Boolean.FALSE;
        }

        AtomicInteger response = null;
        // Only groups with exactly two names send a request; otherwise response stays null and the
        // method returns false.
        if (groupSpeaker.getAllNames().size() == 2) {
            String master;
            String masterChannelName;
            String masterAddress;
            String masterChannelCentre;
            String slave;
            String slaveChannelName;
            String slaveAddress;
            String slaveChannelCentre;

            // Channel 0 is tried before channel 1. If channel 0 is paired, name 0 is the master
            // with centre R and name 1 the slave with centre L; if only channel 1 is paired, the
            // roles and centres swap.
            if (isPairedAt(groupSpeaker, 0)) {
                master = groupSpeaker.getAllNames().get(0).toUpperCase();
                slave = groupSpeaker.getAllNames().get(0 + 1).toUpperCase();
                masterChannelName = groupSpeaker.getAddressByName(groupSpeaker.getAllNames().get(0));
                slaveChannelName = groupSpeaker.getAddressByName(groupSpeaker.getAllNames().get(0 + 1));
                masterAddress = masterChannelName;
                slaveAddress = slaveChannelName;
                masterChannelCentre = "R";
                slaveChannelCentre = "L";
            } else if (isPairedAt(groupSpeaker, 1)) {
                master = groupSpeaker.getAllNames().get(1).toUpperCase();
                slave = groupSpeaker.getAllNames().get(1 - 1).toUpperCase();
                masterChannelName = groupSpeaker.getAddressByName(groupSpeaker.getAllNames().get(1));
                slaveChannelName = groupSpeaker.getAddressByName(groupSpeaker.getAllNames().get(1 - 1));
                masterAddress = masterChannelName;
                slaveAddress = slaveChannelName;
                masterChannelCentre = "L";
                slaveChannelCentre = "R";
            } else {
                return Boolean.FALSE;
            }

            // In this call the slave centre is passed before the master centre.
            response = poster.sendPost(getLogTag(), responseCode, userInfo, "DELETE", groupId, master, slave, masterAddress,
                    slaveAddress, slaveChannelCentre, masterChannelCentre);
        }

		if (response == null) {
			return Boolean.FALSE;
		}

        // both 200 and 458 are accepted
        if (response.get() == 200 || response.get() == 458) {
			if (localOnly) {
                return Boolean.TRUE;
            }

            // The message id and string are passed to the controller as given, and its reply is
            // cast to Boolean to form the result.
            final boolean result = (Boolean) GarraBexController.getInstance().sendMessage(4000004, "de23hn2207d99r74hkp169a3fyz035h633t65o94", groupSpeaker);
            return result;
        }

        return Boolean.FALSE;
    }
}
