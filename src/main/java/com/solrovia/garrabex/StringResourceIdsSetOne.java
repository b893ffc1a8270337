package com.solrovia.garrabex;

/**
 * Holds the ids of the resources that the code reads through this class by name.
 */
public abstract class StringResourceIdsSetOne {

    // BEGIN named resource ids: the fields the code reads by name, each naming its resource
    public static int deviceMissingMessage = R.string.deviceMissingMessage;
    public static int deviceMissingTitle = R.string.deviceMissingTitle;
    public static int dualBandLabel = R.string.dualBandLabel;
    public static int exitSetupButton = R.string.exitSetupButton;
    public static int exitSetupMessage = R.string.exitSetupMessage;
    public static int mixedBandsInstructions = R.string.mixedBandsInstructions;
    public static int notConnectedNotice = R.string.notConnectedNotice;
    public static int selectDevicesInstructions = R.string.selectDevicesInstructions;
    public static int setupCompleteNotice = R.string.setupCompleteNotice;
    public static int singleBandLabel = R.string.singleBandLabel;
    public static int unknownBandMessage = R.string.unknownBandMessage;
    public static int waitingForDevicesMessage = R.string.waitingForDevicesMessage;
    // END named resource ids
}
