/*
 * Renames a stereo pair in a two-name speaker group and reports success as a Boolean from a
 * background loader. loadInBackground reads service info for groupSpeaker and then uses isPairedAt
 * to pick the paired channel. From that channel it derives master and slave names, addresses and
 * centres, and posts a RENAME request that carries the new name. Only a 200 or 458 status proceeds
 * to a controller message carrying the new name and the group's selected name, whose Boolean reply
 * becomes the result.
 */
package alexa.stereo;

import android.content.Context;

import com.solrovia.garrabex.sdk.controller.DeviceGroup;
import com.solrovia.garrabex.sdk.controller.GarraBexController;

import java.util.concurrent.atomic.AtomicInteger;

import app.ui.DataLoader;
import net.belviria.HttpsJsonPoster;

public class RenameStereoPairLoader extends DataLoader<Boolean> {
	/**
	 * The new name; it is sent in the request slot that CREATE and DELETE use for the group id,
	 * and is repeated in the controller message.
	 */
	private final String value;
    private final DeviceGroup groupSpeaker;
	private final AtomicInteger responseCode;

    public RenameStereoPairLoader(final Context context, final String value, final DeviceGroup groupSpeaker, final AtomicInteger responseCode) {
        super(context);
        this.value = value;
        this.groupSpeaker = groupSpeaker;
        this.responseCode = responseCode;
    }

    /**
     * Controller exceptions are printed and treated as not paired, so if both channels fail the
     * rename returns false.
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
        return "AlexaConnectedSpeakerRenameStereoPairAsyncTaskLoader";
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
        // At least four info entries are needed, with entries 1 and 3 non-empty, before any
        // request is made.
        if (userInfo[1].equals("") || userInfo[3].equals("")) {
            return Boolean.FALSE;
        }

        AtomicInteger response = null;
        // A group without exactly two names leaves response null, so false is returned and nothing
        // is sent.
        if (groupSpeaker.getAllNames().size() == 2) {
            String master;
            String masterChannelName;
            String masterAddress;
            String masterChannelCentre;
            String slave;
            String slaveChannelName;
            String slaveAddress;
            String slaveChannelCentre;

            // Channel 0 wins when both channels report paired. Its case makes name 0 the R master
            // and name 1 the L slave, and channel 1 swaps both roles and centres.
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

            // As with DELETE, the slave centre is passed before the master centre.
            response = poster.sendPost(getLogTag(), responseCode, userInfo, "RENAME", value, master, slave, masterAddress,
                    slaveAddress, slaveChannelCentre, masterChannelCentre);
        }

        if (response == null) {
            return Boolean.FALSE;
        }

        // both 200 and 458 are accepted
        if (response.get() == 200 || response.get() == 458) {
            // The controller message goes out only after an accepted request, and the cast Boolean
            // reply is returned directly.
            final boolean result = (Boolean) GarraBexController.getInstance().sendMessage(4000005, "de23hn2207d99r74hkp169a3fyz035h633t65o94", groupSpeaker,
                                                                                value, groupSpeaker.getSelectedName());
            return result;
        }

        return Boolean.FALSE;
    }

}
