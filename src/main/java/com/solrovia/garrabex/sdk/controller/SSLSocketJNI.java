/*
 * Bridges Java callers and a native messaging layer: most members are native declarations that
 * build, send or receive protocol messages over a TLS socket, and a few Java wrappers convert
 * arguments, such as lists to arrays or ints to strings, before delegating to them. Received
 * messages reach the process methods as string arrays whose later elements are positional fields;
 * element 0 is never read here. The process methods copy those fields into the shared
 * GarraBexSingleton, its current NetworkInformation and its listeners. The largest path,
 * parseAnnouncement into processAnnounceResponse, walks a variable-length per-device record
 * layout, builds a NetworkInformation, and then asks the singleton to rebuild groups, sessions and
 * device states from it. Every process method is synchronized on the instance, so one instance
 * parses one message at a time, while the static dumpPending flag is shared by all instances.
 */
package com.solrovia.garrabex.sdk.controller;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.lang3.StringUtils;

/**
 * <p> The interface between the Java classes and the native layer. Native methods here send or receive
 * GarraBex messages; the process methods interpret the parsed responses. </p>
 */
class SSLSocketJNI {
	
	/**
	 * Cached once because values() returns a new array on each call; an enum constant's position
	 * in this array is its ordinal, so an int from the native layer maps to the constant declared
	 * at that position.
	 */
	private static ProtocolCommand[] commandTypes = ProtocolCommand.values();
	private static RemoteControlMessageType[] remoteControlCommandTypes = RemoteControlMessageType.values();

    /**
     * Static, so it is shared by every instance of this class; processAnnounceResponse sets it to
     * false after its first dump, and no shown code sets it back to true.
     */
    private static boolean dumpPending = true; // Only dump a malformed announce response *once* during a session

	private final String singletonTag = "sdk.singleton";

    /**
     * Prefix placed at the start of the diagnostic strings built in several process methods.
     */
    private final String logPrefix = "SSLSocketJNI - ";
	
	public SSLSocketJNI(){

	}
	
	/**
	 * Converts a command number from the native layer to a ProtocolCommand by ordinal. An
	 * out-of-range value yields NO_COMMAND instead of an ArrayIndexOutOfBoundsException: -1 gives
	 * NO_COMMAND, and so does a value equal to the number of constants.
	 */
	ProtocolCommand getCommand(int commandInt){
		if(commandInt < 0 || commandInt >= commandTypes.length){
			return ProtocolCommand.NO_COMMAND;
		}
		return commandTypes[commandInt];
	}
	
	/**
	 * Same ordinal lookup for remote-control messages; negative or too-large numbers map to
	 * REMOTE_CONTROL_INVALID_COMMAND instead of throwing.
	 */
	RemoteControlMessageType getRemoteControlCommand(int commandInt){
		if(commandInt < 0 || commandInt >= remoteControlCommandTypes.length){
			return RemoteControlMessageType.REMOTE_CONTROL_INVALID_COMMAND;
		}
		return remoteControlCommandTypes[commandInt];
	}

	/**
	 * True when content[index] through content[index + count - 1] all exist. The test is written
	 * as index <= length - count so that index + count cannot overflow. Example: with length 40
	 * and count 32, index 8 passes (8 <= 8) and index 9 fails. A negative index always fails.
	 */
	private static boolean hasFields(String[] content, int index, int count) {
		return index >= 0 && index <= content.length - count;
	}
	
	/**
	 * Performs the GARRABEX-CLOSE handshake with the Gateway.
	 */
	boolean cancelGarrabexNegotiation(String msgId, String closeMsgId, String destinationAddress, String destinationName, String caller, boolean retryRequest, int flags) {
		// Sends "garrabex" as the session type; the caller string goes into the native method's
		// message parameter, and the native boolean is returned unchanged.
		return negotiateCancel(msgId, closeMsgId, destinationAddress, destinationName, "garrabex", caller, retryRequest, flags);
	}
	
	/**
	 * Cancels the processing of a remoteclose.
	*/
	boolean cancelRemoteCloseNegotiation(String msgId, String closeMsgId, String destinationAddress, String destinationName, String caller, boolean retryRequest, int flags){
		// Same native call as the garrabex cancel, except that the session type is "remoteclose".
		return negotiateCancel(msgId, closeMsgId, destinationAddress, destinationName, "remoteclose", caller, retryRequest, flags);
	}

	/**
	 * Sends the same "garrabex" cancel negotiation as cancelGarrabexNegotiation, with identical
	 * arguments.
	 */
	boolean closeGarrabexNegotiation(String msgId, String closeMsgId, String destinationAddress, String destinationName, String caller, boolean retryRequest, int flags) {
		// Its native call is identical to cancelGarrabexNegotiation's, so both methods share one
		// result path.
		return negotiateCancel(msgId, closeMsgId, destinationAddress, destinationName, "garrabex", caller, retryRequest, flags);
	}

	/**
	 * The ints become decimal strings through concatenation (42 becomes "42"). The message id goes
	 * into the native parameter named destinationIP, and the data id goes into destinationName.
	 */
	int sendDataAckRequestMessage(int messageId, int dataId, int flags) throws java.io.IOException {
		return sendDataAckRequestMessageNative("" + messageId, "" + dataId, flags);
	}

	/**
	 * toArray copies the list's current elements into an Object[] for the native call, so later
	 * changes to the list do not affect the message. A null list throws NullPointerException
	 * before anything is sent.
	 */
	int sendDeviceUpdateMessageList(ArrayList<?> userInfoList, String destinationName, int flags) throws java.io.IOException {
		return sendDeviceUpdateMessageNative(userInfoList.toArray(), destinationName, flags);
	}

	/**
	 * Plain delegation; the four arguments pass to the native method in the same order.
	 */
	int sendMetadataResponseMessage(String destinationIP, String destinationName, String destinationType, int flags) throws java.io.IOException {
		return sendMetadataResponseMessageNative(destinationIP, destinationName, destinationType, flags);
	}

	/**
	 * Same list-to-array conversion as sendDeviceUpdateMessageList, but without a destination
	 * name.
	 */
	int sendRebootDeviceMessageList(ArrayList<?> userInfoList, int flags) throws java.io.IOException {
		return sendRebootDeviceMessageNative(userInfoList.toArray(), flags);
	}

	/**
	 * Shared by the cancel and close wrappers; sessionType selects the session, and those wrappers
	 * pass only "garrabex" or "remoteclose".
	 */
	native boolean negotiateCancel(String msgId, String closeMsgId, String destinationAddress, String destinationName, String sessionType, String message, boolean retryRequest, int flags);
	
	/**
	 * The negotiation methods below take a message id and, in most cases, a retryRequest flag. The
	 * boolean-returning ones report the native result directly, and the array- or String-returning
	 * ones hand back fields parsed by the native layer.
	 */
	native boolean playbackCommandNegotiation(String msgId, int playbackCommandId, int inputInt, boolean retryRequest, int flags);
	
	native String[] requestAlexa3PDAServiceGetInfoNegotiation(String msgId, boolean retryRequest, int flags);
	native boolean requestAlexa3PDAServiceLogoutNegotiation(String msgId, boolean retryRequest, int flags);
	native String requestAlexaServiceGetLocaleNegotiation(String msgId, boolean retryRequest, int flags);
	native boolean requestAlexaServiceLogoutNegotiation(String msgId, boolean retryRequest, int flags);
	native String[] requestAlexaServiceProductMetadataNegotiation(String msgId, boolean retryRequest, int flags);
	native boolean requestAlexaServiceSetLocaleNegotiation(String msgId, String region, boolean retryRequest, int flags);
	native boolean requestAlexaServiceSetNotificationSoundsEnabledNegotiation(String msgId,
	        boolean enabled, boolean retryRequest, int flags);
	native boolean requestAlexaServiceSetRequestSoundStartEnabledNegotiation(String msgId,
	        boolean enabled, boolean retryRequest, int flags);
	native boolean requestAlexaServiceSetRequestSoundEndEnabledNegotiation(String msgId,
	        boolean enabled, boolean retryRequest, int flags);
	native boolean requestAlexaServiceSetupSkipNegotiation(String msgId, boolean retryRequest, int flags);
	native boolean authorizeAlexaServiceProductNegotiation(String msgId, String alexaProduct,
	        String alexaCode, String alexaListener, boolean retryRequest, int flags);

	/**
	 * Unlike most negotiations, this one takes a duration string in the position where the others
	 * take an int flags value.
	 */
	native boolean audioCueNegotiation(String msgId, int audioCueId, boolean retryRequest, String durationString);

	native String[] selriFenGetInfoNegotiation(String msgId, boolean retryRequest, int flags);
	native String headFiInputSourceRequestNegotiation(String msgId, boolean retryRequest, int flags);
	native boolean headFiConnectRequestNegotiation(String msgId, String macAddress, String deviceName, boolean retryRequest, int flags);
	native boolean headFiInputSourceChangeRequestNegotiation(String msgId, String connectionIndex, String inputSource, boolean retryRequest, int flags);
	native boolean headFiDisconnectRequestNegotiation(String msgId, String connectionIndex,
	        boolean retryRequest, int flags);

	native boolean updateRecoveryRequestNegotiation(String msgId, String updateMode, String duration, String durationUnit, boolean retryRequest, int flags, String[] serverAvailableVersionData);
	native boolean updateFinalRequestNegotiation(String msgId, String urlArmBl, String urlSbl, String urlMcu, String url, boolean retryRequest, int flags, String[] serverAvailableVersionData);
	native boolean updateFinalRequestNegotiationExt(String msgId, String updateType, String updateMode, String duration, String durationUnit, String description, boolean retryRequest, int flags, String[] serverAvailableVersionData);
	native boolean updateMcuRequestNegotiation(String msgId, String mcuUpdateChecksum, String mcuUpdateStatus, String url, boolean retryRequest, int flags, String[] serverAvailableVersionData);
	native boolean updateCancelRequestNegotiation(String msgId, String updateType, boolean retryRequest, int flags);
	/**
	 * The three header arrays are passed as separate parameters; the native side receives them
	 * exactly as given, with no length check on the Java side.
	 */
	native boolean slingPlaybackNegotiation(String msgId, boolean isVOD, int rssi,
	        String host, String path, String params, String url, String acn, String acd,
	        String aid, String tid, int w, int h, int mnr, int cr, String cd, String pl, String ek,
	        String brl, int mnf, int qf, String[] headerNames, Integer[] headerValues, String[] headerValLengthList);
    native boolean selriFenSaveNegotiation(String msgId, boolean isRestoreDefault,
            int presetNumber, int airPlayPort, int alexaPort, String deviceType, String name,
            String serrialNumber, String version, String macAddress, String variantCode,
            String friendlyName, String initialVolume, String description, String imageResource,
            int numberOfOutputs, int subWooferImpedance,
            int subWooferSensitivity, int calibrationLevel, String wifiSSID, String[] keys,
            String[] values, int volumeNumberOfValues, int volumeBondRequest, Integer[] deviceIndex,
            String[] volumeArray);

	native String[] getCastEnableStateNegotiation(String msgId, boolean retryRequest, int flags);
    native boolean setCastEnableNegotiation(String msgId, boolean enable, int restart, int flags);
	native boolean setCastDeviceReportingEnableNegotiation(String msgId, boolean enable,
	        int immediateRestart, int flags);

	native String getDeviceFriendlyNameNegotiation(String msgId, int flags, boolean retryRequest);
	native boolean setDeviceNameNegotiation(String msgId, String newName, int flags, boolean retryRequest);

	native boolean setRearChannelLevelNegotiation(String msgId, String speakerId,
	        String channelLevel, String application, boolean retryRequest, int flags);
	native boolean setRearChannelDistanceNegotiation(String msgId, String speakerId,
	        String frontChannelDistance, String surroundChannelDistance, boolean retryRequest,
	        int flags);

	native boolean setSleepModeNegotiation(String msgId, boolean enable, boolean retryRequest, int flags);

	native boolean stopAudioRedistributionNegotiation(String msgId, boolean retryRequest);
	
	/**
	 * Takes no message id, unlike the other negotiations, and carries the leader role and a volume
	 * percentage.
	 */
	native boolean remoteLinkingNegotiation(boolean amLeader, String destinationAddress, String destinationName, int volumePercent, boolean sendLinkDeviceRequest, int flags);

	native boolean remoteVolumePairNegotiation(String msgId, int volumePairId, int volume, boolean retryRequest);

	native boolean batchRemoteVolumePairNegotiation(String msgId, String[] deviceIds, Integer[] volumes, Integer[] volumePairIds, boolean retryRequest, int flags);
	
	native boolean transportControlRequestNegotiation(String msgId, int transportId, boolean retryRequest, int flags);

	native boolean sendServiceLoginRequestNegotiation(String msgId, String loginAccessToken, String alexaEventId, String locale, boolean retryRequest, int flags);

	native boolean groupAddDevice(String msgId, boolean retryRequest, String groupId, String groupName, String deviceId);
	native boolean groupDelete(String msgId, boolean retryRequest, String groupId, String groupName);
	native boolean groupRemoveDevice(String msgId, boolean retryRequest, String groupId, String groupName, String deviceId);
	native boolean groupRename(String msgId, boolean retryRequest, String groupId, String oldName, String newName);

	native boolean multichannelAdd(String msgId, boolean retryRequest, String deviceId, String name);
	native boolean multichannelRemove(String msgId, boolean retryRequest, String deviceId, String name);
	native boolean multichannelRename(String msgId, boolean retryRequest, String deviceId, String newName);
	native boolean multichannelSetStereoPairBalance(String msgId, boolean retryRequest, int balance);
	native boolean multichannelSwitch(String msgId, boolean retryRequest);

	native boolean serviceGroupNegotiationAdd(String msgId, boolean retryRequest, String groupName, String serviceType, String leaderId, String groupId, int deviceCount, Object[] deviceIds, int flags);
	native boolean serviceGroupNegotiationEdit(String msgId, boolean retryRequest, String groupName, String serviceType, String leaderId, String groupId, int deviceCount, Object[] deviceIds, int flags);
	/**
	 * Returns a NegotiationResultEnum, while the add, edit and rename variants, which share its
	 * parameter list, return boolean.
	 */
	native NegotiationResultEnum serviceGroupNegotiationRemove(String msgId, boolean retryRequest, String groupName, String serviceType, String leaderId, String groupId, int deviceCount, Object[] deviceIds, int flags);
	native boolean serviceGroupNegotiationRename(String msgId, boolean retryRequest, String groupName, String serviceType, String leaderId, String groupId, int deviceCount, Object[] deviceIds, int flags);
	
	native int send3PDACertificateSigningRequestMessage(int flags) throws java.io.IOException;
	native int send3PDADeviceConfigurationRequestMessage(String msgId, String clientCertificate, String authToken, String codeVerifier, String clientId, String deviceSerialNumber, String redirectUrl, String scope, int flags) throws java.io.IOException;
	native void close(int flags) throws java.io.IOException;
	native boolean isClosed(int flags);
    /**
     * Opens the native TLS connection. The timeout is in milliseconds, and tlsv12Only is handed to
     * the native layer to restrict the protocol version.
     */
    native boolean connectSSLSocket(String host, int port, int powerModeId, boolean tlsv12Only, int socketTimeoutMilliSeconds, int flags) throws java.io.IOException;
	native int sendKeepAlivePulseToGatewayMessage(int flags) throws java.io.IOException;
	native int sendAudioCueMessage(String destinationName, int audioCueId) throws java.io.IOException;
	native int sendDeviceUpdateRecoveryMessage(String msgId, String error, String updateType, int flags) throws java.io.IOException;
	native int sendStartAudioRedistributionMessage(String msgId, int flags) throws java.io.IOException;
	native int sendUnMultiChannelRequestMessage(String destinationIP, String destinationName, int flags) throws java.io.IOException;
	native int sendMultiChannelRequestMessage(String destinationIP, String destinationName, int flags) throws java.io.IOException;
	native int sendDataAckRequestMessageNative(String destinationIP, String destinationName, int flags) throws java.io.IOException;
	native int sendChangeDeviceNameMessage(String msgId, String alexaEventId, int flags) throws java.io.IOException;
	native int sendDeviceUpdateMessage(String msgId, String alexaEventId, int flags) throws java.io.IOException;

	/**
	 * createAnnounceMessage builds the outgoing announce bytes;
	 * decryptAndParseAnnounceResponseMessage turns the reply into the field array that
	 * parseAnnouncement hands to processAnnounceResponse.
	 */
	native byte[] createAnnounceMessage(String networkId, String deviceType, String ipToConnectTo);
	native String[] decryptAndParseAnnounceResponseMessage(String msgStr);
	native boolean ready(int flags) throws java.io.IOException;
	/**
	 * receiveParsedMessage and receiveParsedMessageRemoteControl return already-split field
	 * arrays, which is the form the process methods below expect.
	 */
	native String[] receiveParsedMessage(int flags) throws java.io.IOException;
	native String[] receiveParsedMessageRemoteControl(int flags) throws java.io.IOException;
	native boolean checkCompleteMessage(String msgStr) throws java.io.IOException;
	native int sendMetadataUpdateMessage(String trackUri, String albumArtUri, String description, String albumName, String duration, String discoverbility, String mainrole, String album, String profileId, String streamType, int quality, String trackName, int volume, int durationSec) throws java.io.IOException;

	native int sendTrackSeekMessage(String msgId, int timeSeconds) throws java.io.IOException;

	native int sendUnpairRequestMessage(int flags) throws java.io.IOException;
    native int sendDeviceUpdateMessageNative(Object[] userInfoArray, String destinationName, int flags) throws java.io.IOException;
	native int sendRebootDeviceMessage(String destinationName, int flags) throws java.io.IOException;
	native int sendRebootDeviceMessageNative(Object[] userInfoArray, int flags) throws java.io.IOException;

	native int sendMultiChannelConnectRequestMessage(String[] additionalMultiChannelsIds, int numberOfDevices, int mode) throws java.io.IOException;

	native int sendSwitchToDirectStreamAudioMessage(int flags) throws java.io.IOException;
	native int sendSwitchToBluetoothAudioMessage(int flags) throws java.io.IOException;
	native int sendSwitchToWifiAudioMessage(int flags) throws java.io.IOException;
    native int sendMultiChannelConnectRequestMessage(String[] additionalMultiChannelsIds, int mode, int numberOfDevices, int multichannelVersion) throws java.io.IOException;
	native int sendTrackChangedMessage(int flags) throws java.io.IOException;
	native int sendUnlinkdeviceRequestMessage(String destinationAddress, int flags) throws java.io.IOException;
	native int sendLinkdeviceRequestMessageWithVolumePair(String destinationAddress, String destinationName, String volumePairId, int flags) throws java.io.IOException;
	native int sendVolumeRequestMessageWithVolumePair(String destinationAddress, String destinationName, String volumePairId, int flags) throws java.io.IOException;
	native int sendVolumeRequestMessageNativeWithVolumePair(Object[] volumePairIds, Object[] volumePairAddresses, Object[] volumePairNames, int volumePairId) throws java.io.IOException;
	native int sendPairingRequestMessageWithVolumePair(String destIp, String destName, String deviceType, String networkMode, String networkKey, String username, String password, int immediateUnpair, String channel) throws java.io.IOException;

	native int sendServiceLoginRequestMessage(String msgId, String loginAccessToken, String alexaEventId, String locale, int flags) throws java.io.IOException;
	native int sendUnPaingRequest2RemoteControlMessage(int numberOfDevicesToKeepPaired, int flags);

	native int sendSwitchInputChannelMessage(String msgId, int channel) throws java.io.IOException;
	native int sendRearChannelDeleteRequestMessage(int flags) throws java.io.IOException;
	
	native int sendReportTransportControlMessage(String destinationIP, int remoteControlCmd) throws java.io.IOException;
	native int sendMCUDataPassThroughMessage(String destinationIP, int remoteControlCmd) throws java.io.IOException;
    native int sendMetadataResponseMessageNative(String destinationIP, String destinationName, String destinationType, int flags) throws java.io.IOException;
	native int sendMCUDataPassThroughQueryMessage(String destinationIP, int remoteControlCmd) throws java.io.IOException;

	native int sendPauseRequestMessage(int flags) throws java.io.IOException;
	native int sendResumeRequestMessage(int flags) throws java.io.IOException;
	
	/**
	 * Decrypts and splits the raw announce reply natively, then parses it with solroviaVersion 0.
	 * The raw string is passed along so a malformed reply can be dumped. The AtomicReference
	 * holders are not read here and are forwarded to the singleton's session and device-state
	 * updates. Calling processAnnounceResponse from here is allowed because Java monitors are
	 * reentrant.
	 */
	synchronized NetworkInformation parseAnnouncement(String response, AtomicReference<List<String>> statusText, AtomicReference<List<String>> deviceName, AtomicReference<List<String>> volume, AtomicReference<List<String>> muteChannel, AtomicReference<List<String>> playStatus1, AtomicReference<List<String>> mcuVersion, AtomicReference<List<String>> sblVersion, AtomicReference<List<String>> armBlVersion, StringBuilder convertedMacsBuilder) {

		String[] responseArray = decryptAndParseAnnounceResponseMessage(response);
	    // A null array from the native decrypt is handled by processAnnounceResponse, which
	    // returns null for it.
	    return processAnnounceResponse(responseArray, 0, response, statusText, deviceName, volume, muteChannel, playStatus1, mcuVersion, sblVersion, armBlVersion, convertedMacsBuilder);
	}

	/**
	 * Returns null when the array has fewer than four fields or the device count is not a positive
	 * number. Otherwise it parses device records starting at index 4 and returns the resulting
	 * NetworkInformation. A record that runs past the end of the array stops the parse, but
	 * devices already added are kept and the post-processing still runs.
	 */
	synchronized NetworkInformation processAnnounceResponse(String[] receivedContent, int solroviaVersion, String receivedXmlMessage, AtomicReference<List<String>> statusText, AtomicReference<List<String>> deviceName, AtomicReference<List<String>> volume,
                                                                  AtomicReference<List<String>> muteChannel, AtomicReference<List<String>> playStatus1, AtomicReference<List<String>> mcuVersion, AtomicReference<List<String>> sblVersion, AtomicReference<List<String>> armBlVersion, StringBuilder convertedMacsBuilder){

        GarraBexSingleton sdkSingleton = GarraBexSingleton.getInstance();


        //[1] > tracked id, [2] > hidden id, [3] > number of devices
        if (receivedContent == null || receivedContent.length < 4) {
            // Both a null array and a short array, for example a length of 3, end here before any
            // singleton state is touched.
            return null;
        }
        String trackedId = receivedContent[1];
        String hiddenId = receivedContent[2];
        String numberOfDevices = receivedContent[3];

        NetworkInformation currentNetworkInformation = new NetworkInformation();

        //Add the IDs
        currentNetworkInformation.addTrackedId(trackedId);
        currentNetworkInformation.addHiddenId(hiddenId);

        //Attempt at parsing variables to integers
        int totalNumberOfDevices = 0;
        // A count that fails to parse, such as "" or "abc", leaves totalNumberOfDevices at 0, so
        // the method skips all device parsing and returns null at the end.
        try{
        	totalNumberOfDevices = Integer.parseInt(numberOfDevices);
        }catch(Exception exception){
        	new StringBuilder().append(logPrefix).append("numberOfDevices wasn't a number!  It's: ").append(numberOfDevices).append(", the error is: ").append(exception);
            GarraBexErrorCallback listener = sdkSingleton.getListener();
        	// The dump needs all three conditions: it has not happened yet, an error listener is
        	// registered, and the raw message is present. Without a listener the dump stays
        	// pending for a later malformed reply.
        	if (SSLSocketJNI.dumpPending && listener != null && receivedXmlMessage != null) {
                // Dump the received message to the error listener in chunks of 5k length
                int xmlLength = receivedXmlMessage.length();
                int chunkSize = 5000;
                // Integer division gives the number of whole chunks, and the <= loop adds one more
                // iteration for the remainder. Example: 12000 characters give chunkCount 2 and the
                // pieces [0,5000), [5000,10000) and [10000,12000). A length that is an exact
                // multiple, such as 10000, makes the last piece empty because start and end are
                // both 10000.
                int chunkCount = xmlLength / chunkSize;
                for (int i = 0; i <= chunkCount; i++) {
                    int start = i * chunkSize;
                    int end = (i + 1) * chunkSize;
                    if (end > xmlLength) {
                        end = xmlLength;
                    }
                    listener.onMessage(receivedXmlMessage.substring(start, end));
                }
                // onFailure is called after all onMessage chunks, so the listener receives the
                // full text before the exception.
                listener.onFailure(exception);
                SSLSocketJNI.dumpPending = false; // only dump once per control session
            }
        	totalNumberOfDevices = 0; //Just to make sure number is 0
        }


        //if we can find them...
        if(totalNumberOfDevices > 0){
            // The result matters later: when it is true, stored per-device volumes are ignored and
            // the reported volumes are kept.
            boolean updateGroups = sdkSingleton.refreshIfStale();

            // One entry per parsed device: the device id, the raw zone-count string, then
            // alternating channel-number and source fields. It is handed to updateGroups after
            // parsing.
            ArrayList<List<String>> zoneList = new ArrayList<List<String>>();
            // Keys are the device id joined with a constant key text and, for per-group values, a
            // 0-based group index, so one flat map holds the service-group data of every device.
            HashMap<String, String> deviceServiceGroupMap = new HashMap<String, String>();
            //Look for the devices
            String gatewayDeviceId = null;
            // The header has no increment because a record's length varies; the body adds the
            // record's field count (offset) to dataToken at its end.
            for(int dataToken = 4; dataToken < receivedContent.length; ) {
                // The first 32 fields of a record are fixed; without all of them the parse stops
                // here.
                if (!hasFields(receivedContent, dataToken, 32)) {
                    break;
                }
                String deviceId = receivedContent[dataToken];
                // The device id of the first record is treated as the gateway's and is appended to
                // the builder exactly once per call.
                if (gatewayDeviceId == null) {
                    convertedMacsBuilder.append(deviceId);
                    gatewayDeviceId = deviceId;
                }
                String deviceType = receivedContent[dataToken + 1];
                String deviceSerialNumber = receivedContent[dataToken + 2];
                String deviceVersion = receivedContent[dataToken + 3];
                // Missing fields get fixed defaults so downstream code never sees an empty value
                // for them; here the default is the four-letter text "null", not a Java null.
                if(StringUtils.isEmpty(deviceVersion))
                    deviceVersion = "null";
                String model = receivedContent[dataToken + 4];
                String modelType = receivedContent[dataToken + 5];
                String manufacturer = receivedContent[dataToken + 6];
                String modelNumber = receivedContent[dataToken + 7];
                if(StringUtils.isEmpty(modelNumber))
                	modelNumber = "null";
                String deviceVolume = receivedContent[dataToken + 8];
                String channel = receivedContent[dataToken + 9];
                String volume2 = receivedContent[dataToken + 10];
                String linkInfo = receivedContent[dataToken + 11];
                // The default "3" matches the fallback 3 used when linkInfo is parsed below, so an
                // empty field and an unparseable one give the same link info.
                if(StringUtils.isEmpty(linkInfo))
                	linkInfo = "3";
                String stereoConfig = receivedContent[dataToken + 12];
                String stereoChannel = receivedContent[dataToken + 13];
                if(StringUtils.isEmpty(stereoChannel))
                	stereoChannel = "1";
                String vendorId = receivedContent[dataToken + 14];
                String productId = receivedContent[dataToken + 15];
                String wifiPSK = receivedContent[dataToken + 16];
                String rssLevel = receivedContent[dataToken + 17];
                String wifiConnectedState = receivedContent[dataToken + 18];
                if(StringUtils.isEmpty(wifiConnectedState))
                	wifiConnectedState = "disconnected";
                String auxinState = receivedContent[dataToken + 19];
                if(StringUtils.isEmpty(auxinState))
                	auxinState = "speakerin1onout1off";
                String rssi = receivedContent[dataToken + 20];
                // With the "-1" default, an empty RSSI parses to -1, the same value used when
                // parsing fails.
                if(StringUtils.isEmpty(rssi))
                	rssi = "-1";
                //Attempt at parsing variables to integers
                int deviceRSSI = -1;
                try{
                    deviceRSSI = Integer.parseInt(rssi);
                }catch(Exception exception){
                	new StringBuilder().append(logPrefix).append("Failed to parseInt, error is ").append(exception);
                    deviceRSSI = -1; //Just to make sure number is -1
                }
                String currentSource = receivedContent[dataToken + 21];
                if(StringUtils.isEmpty(currentSource))
                	currentSource = "1";
                String UUID = receivedContent[dataToken + 22];
                if(StringUtils.isEmpty(UUID))
                	UUID = "null";
                String gatewayFamilyType = receivedContent[dataToken + 23];
                if(StringUtils.isEmpty(gatewayFamilyType))
                	gatewayFamilyType = "null";
                String friendlyName = receivedContent[dataToken + 24];
                String update = receivedContent[dataToken + 25];
                // updateOriginal keeps the raw field, which may be empty or null, while update
                // becomes "off" when it is empty or contains "hide src". Both values are passed to
                // addDevice.
                String updateOriginal = update;
                if(StringUtils.isEmpty(update))
                	update = "off";
                if(update.contains("hide src"))
                	update = "off";


                String text2 = receivedContent[dataToken + 26];
                String text3 = receivedContent[dataToken + 27];


	            // text2 and text3 are only null-checked, so an empty string stays empty, while the
	            // fields below also replace an empty value with "0".
	            if (text2 == null) {
		            text2 = "";
	            }

	            if (text3 == null) {
		            text3 = "";
	            }


	            String metaTimeStamp = receivedContent[dataToken + 28];
	            if ((metaTimeStamp == null) || (metaTimeStamp.length() == 0)) {
		            metaTimeStamp = "0";
	            }

	            String zoneIndex = receivedContent[dataToken + 29];
                if((zoneIndex == null) || (zoneIndex.length() == 0)) {
	                zoneIndex = "0";
                }

	            String collabartionIndex = receivedContent[dataToken + 30];
	            if((collabartionIndex == null) || (collabartionIndex.length() == 0)) {
		            collabartionIndex = "0";
	            }

				String extraZonesFlag = receivedContent[dataToken+31];
	            // Only a case-insensitive "true" sets the flag; null or any other text means no
	            // zones string field is present in this record.
	            boolean zonesStringSet = "true".equalsIgnoreCase(extraZonesFlag);
	            // offset counts fields from dataToken. It starts at 32, just past the fixed block,
	            // and grows as the variable part is read.
	            int offset = 32;
	            String zonesString = null;
	            // The optional zones string, caps and the hasGroup flag must all exist: 3 fields
	            // when the zones string is flagged, otherwise 2.
	            if (!hasFields(receivedContent, dataToken + offset, zonesStringSet ? 3 : 2)) {
		            break;
	            }
	            if (zonesStringSet) {
		            // The post-increment reads field 32 and leaves offset at 33 for caps.
		            zonesString = receivedContent[dataToken + offset++];
		            if (zonesString == null) {
			            zonesString = "";
		            }
	            }
	            String caps = receivedContent[dataToken + offset++];

	            // offset is not advanced here. From now on each read uses ++offset, so offset
	            // points at the last field consumed rather than the next one.
	            String hasGroup = receivedContent[dataToken + offset];
	            boolean usingGroup = "true".equalsIgnoreCase(hasGroup);

	            String currentGroupName = null;
	            String currentGroupLeaderUid = null;
	            String currentGroupType = null;
	            String currentGroupServiceType = null;
	            String currentGroupUUID = null;
	            String currentGroupKey = null;
	            String currentGroupAll = null;
	            ArrayList<SelectableOption> currentGroupPlaylists = null;

	            if (usingGroup) {
		            // After hasGroup there must be 8 fields: name, leader uid, type, service type,
		            // key, all, UUID and the playlist flag.
		            if (!hasFields(receivedContent, dataToken + offset + 1, 8)) {
			            break;
		            }
		            currentGroupName = receivedContent[dataToken + (++offset)];
		            if (currentGroupName == null) {
			            currentGroupName = "";
		            }

		            currentGroupLeaderUid = receivedContent[dataToken + (++offset)];
		            if (currentGroupLeaderUid == null) {
			            currentGroupLeaderUid = "";
		            }

		            currentGroupType = receivedContent[dataToken + (++offset)];
		            if (currentGroupType == null) {
			            currentGroupType = "";
		            }

		            currentGroupServiceType = receivedContent[dataToken + (++offset)];
		            if (currentGroupServiceType == null) {
			            currentGroupServiceType = "";
		            }

		            currentGroupKey = receivedContent[dataToken + (++offset)];
		            if (currentGroupKey == null) {
			            currentGroupKey = "";
		            }

		            currentGroupAll = receivedContent[dataToken + (++offset)];
		            if (currentGroupAll == null) {
			            currentGroupAll = "";
		            }

		            currentGroupUUID = receivedContent[dataToken + (++offset)];
		            if (currentGroupUUID == null) {
			            currentGroupUUID = "";
		            }

		            String isPlaylistComplete = receivedContent[dataToken + (++offset)];
		            boolean playlistComplete = "true".equalsIgnoreCase(isPlaylistComplete);

		            if (playlistComplete) {
			            // The playlist count field must exist before it is read.
			            if (!hasFields(receivedContent, dataToken + offset + 1, 1)) {
				            break;
			            }
			            String numberOfSourceString = receivedContent[dataToken + (++offset)];
			            int playlistCount = 0;
			            // A non-numeric count leaves playlistCount at 0, so an empty but non-null
			            // list is stored for the group.
			            try {
				            playlistCount = Integer.parseInt(numberOfSourceString);
			            } catch (NumberFormatException exception) {
			            }
			            // Each playlist takes three fields (name, metadata and UUID), so the count
			            // cannot exceed the remaining fields divided by 3. Example: length 100
			            // with dataToken + offset at 80 leaves 19 fields, so the limit is 6, and a
			            // count of 7 stops the parse. A negative count passes this check and
			            // produces an empty list.
			            if (playlistCount > (receivedContent.length - (dataToken + offset + 1)) / 3) {
				            break;
			            }
			            currentGroupPlaylists = new ArrayList<SelectableOption>();
			            for (int i = 0; i < playlistCount; i++) {
				            String sgName = receivedContent[dataToken + (++offset)];
				            String sgMetaData = receivedContent[dataToken + (++offset)];
				            String sgUUID = receivedContent[dataToken + (++offset)];
				            currentGroupPlaylists.add(new SelectableOption(sgName, sgMetaData, sgUUID));
			            }
		            }
	            }



	            //If the gateway doesn't have any service group support, we clear out the group related information.
	            if (!sdkSingleton.hasCapability32() || !sdkSingleton.hasCapability64()) {
		            currentGroupName = null;
		            currentGroupLeaderUid = null;
		            currentGroupUUID = null;
		            currentGroupKey = null;
		            currentGroupType = null;
		            currentGroupServiceType = null;
	            }

	            // The license info, license policy, UI flag and zone count are needed next: 4
	            // fields.
	            if (!hasFields(receivedContent, dataToken + offset + 1, 4)) {
		            break;
	            }
	            String licenseInfo = receivedContent[dataToken + (++offset)];
	            if (licenseInfo == null || licenseInfo.length() == 0) {
		            licenseInfo = "";
	            }
				String gatewayLicensePolics = receivedContent[dataToken + (++offset)];
	            if (gatewayLicensePolics == null || gatewayLicensePolics.length() == 0) {
		            // An empty policy defaults to "-1", while the license info and UI flag default
		            // to an empty string.
		            gatewayLicensePolics = "-1";
	            }
	            String uiFlag = receivedContent[dataToken + (++offset)];
	            if (uiFlag == null || uiFlag.length() == 0) {
		            uiFlag = "";
	            }

				// A stored volume overrides the reported one unless groups are being refreshed
				float savedVolume = sdkSingleton.getSavedVolume(deviceId);
				// A saved volume is applied only when it is non-negative and refreshIfStale
				// returned false; the saved value is truncated to int before the range conversion.
				if (savedVolume >= 0.0F && !updateGroups) {
					deviceVolume = Float.toString(sdkSingleton.convertVolumeToInputRange(gatewayFamilyType, (int) savedVolume));
				}
				float volumeValue;
				// With no reported second volume, the last known volume is used, and a converted
				// value of 255 falls back to the zone volume for solroviaVersion.
				if (volume2.isEmpty()) {
					volumeValue = sdkSingleton.convertVolumeToInputRange(gatewayFamilyType, (int) sdkSingleton.getLastVolume(deviceId));
					if (volumeValue == 255.0F) {
						volumeValue = sdkSingleton.convertVolumeToInputRange(gatewayFamilyType, sdkSingleton.getZoneVolume(solroviaVersion));
					}
				} else {
					// A reported second volume is used as given. A non-numeric value throws
					// NumberFormatException, which is not caught in this method.
					volumeValue = Float.parseFloat(volume2);
				}
				// The result of hasDevice is passed to addDevice as its deviceWasRemoved argument.
				boolean deviceWasRemoved = sdkSingleton.hasDevice(deviceId);

                //Attempt at parsing variables to integers
                int deviceLinkInfo = 3;
                try {
                    deviceLinkInfo = Integer.parseInt(linkInfo);
                } catch (Exception exception) {
                }

                // The zone count is read with ++offset, and the offset++ that follows moves offset
                // onto the first channel pair. From this point offset points at the next unread
                // field instead of the last one read.
                String zoneString = receivedContent[dataToken + (++offset)];
				offset++;
                int channelCount = 0;
                try {
                	channelCount = Integer.parseInt(zoneString);
                } catch (NumberFormatException exception) {
                }

                // sessionBase is the absolute index of the first channel pair. Each pair takes two
                // fields, so with length 60 and sessionBase 50 at most 5 pairs fit, and a larger
                // count stops the parse.
                int sessionBase = dataToken + offset;
                if (channelCount > (receivedContent.length - sessionBase) / 2) {
                    break;
                }

                // The raw zoneString is stored even when it did not parse, and in that case no
                // pairs follow it.
                List<String> singleZone = new ArrayList<String>();
                singleZone.add(deviceId);
                singleZone.add(zoneString);
                for (int i = 0; i < channelCount * 2; i += 2) {
                	String channelNumber = receivedContent[sessionBase + i];
                	String sourceInfo = receivedContent[sessionBase + i + 1];
                	// offset moves forward 2 per pair, so after the loop it points just past the
                	// last pair.
                	offset += 2;
                	singleZone.add(channelNumber);
                	singleZone.add(sourceInfo);
                }
                zoneList.add(singleZone);

                // Service groups: name, service type and group leader id for each group of this device
                if (!hasFields(receivedContent, dataToken + offset, 1)) {
                    break;
                }
                // This read uses a post-increment, so offset again points at the next unread
                // field.
                zoneString = receivedContent[dataToken + offset++];
                channelCount = 0;
                try {
                	channelCount = Integer.parseInt(zoneString);
                } catch (NumberFormatException exception) {
                }
                // Each service group takes three fields, so the count is bounded by the remaining
                // fields divided by 3, as with the playlists above.
                if (channelCount > (receivedContent.length - (dataToken + offset)) / 3) {
                    break;
                }
                // The group count is stored even when it is 0 or came from an unparseable field,
                // so every parsed device has a count key.
                deviceServiceGroupMap.put(deviceId + "com.solrovia.garrabex.servicegroup.key_number_of_groups", Integer.toString(channelCount));
                sessionBase = dataToken + offset;
                for (int i = 0; i < channelCount * 3; i += 3) {
                    String serviceGroupName = receivedContent[sessionBase + i];
                    String serviceGroupType = receivedContent[sessionBase + i + 1];
                    String groupUid = receivedContent[sessionBase + i + 2];
                    offset += 3;
                    // i / 3 gives a 0-based group index: the second group (i = 3) is stored under
                    // suffix 1.
                    deviceServiceGroupMap.put(deviceId + "com.solrovia.garrabex.servicegroup.key_name" + (i / 3), serviceGroupName);
                    deviceServiceGroupMap.put(deviceId + "com.solrovia.garrabex.servicegroup.key_service_type" + (i / 3), serviceGroupType);
                    deviceServiceGroupMap.put(deviceId + "com.solrovia.garrabex.servicegroup.key_group_leader_id" + (i / 3), groupUid);
                }

				if (StringUtils.isEmpty(deviceVolume))
					deviceVolume = "0";
                // The reported volume is parsed as a float and truncated before conversion, so
                // "37.8" is converted as 37. An empty field has already been set to "0" above.
                int intVolumeLevel = sdkSingleton.convertInputToVolumeRange(gatewayFamilyType, (int) Float.parseFloat(deviceVolume));
                // -1 marks an unknown second volume and is passed on unconverted.
                if (volumeValue != -1.0F) {
                	volumeValue = sdkSingleton.convertInputToVolumeRange(gatewayFamilyType, (int) volumeValue);
                }

                // Non-numeric capabilities become 0.
                int capabilities = 0;
                try {
                	capabilities = Integer.parseInt(caps);
                } catch (Exception exception) {
                }

	            // The converted volume goes in as Float.toString of an int, so 37 is passed as
	            // "37.0".
	            PlayerDevice player = currentNetworkInformation.addDevice(deviceSerialNumber, deviceId, deviceType, deviceVersion, model, modelType,
			            manufacturer, modelNumber, Float.toString(intVolumeLevel), channel, volumeValue, deviceWasRemoved, deviceLinkInfo, stereoConfig, stereoChannel, vendorId,
			            productId, wifiPSK, wifiConnectedState, rssLevel, auxinState, deviceRSSI, currentSource, UUID, gatewayFamilyType,
			            friendlyName, update, updateOriginal, text2, text3, metaTimeStamp, zoneIndex, collabartionIndex, currentGroupName, currentGroupLeaderUid, currentGroupType,
			            currentGroupServiceType, currentGroupKey, currentGroupAll, currentGroupUUID, zonesString, capabilities, licenseInfo, gatewayLicensePolics, uiFlag, currentGroupPlaylists);

                // A null player skips the aux update. After this, dataToken advances by offset,
                // which by then counts every field of the record, so the next pass starts at the
                // following record's device id.
                if (player != null) {
                	sdkSingleton.setAuxinPlugged(deviceId, player.isAuxInputToSpeaker());
                }

                //Increment the data token by the total length of all the fields of this device
                dataToken += offset;
            }

	        // get all of the data put together
	        currentNetworkInformation.sortDevicesById();
	        // Devices are sorted by id before the list is built. The same list then feeds
	        // updateGroups, restoreServiceGroups, rebuildSessions and updateDeviceStates, in that
	        // order.
	        List<PlayerDevice> devicesDiscoveredList = currentNetworkInformation.buildDeviceList(sdkSingleton.getCurrentSource(), 0, SortOrder.ALPHABETICAL, true, true);
	        sdkSingleton.updateGroups(zoneList, devicesDiscoveredList);
	        sdkSingleton.restoreServiceGroups(devicesDiscoveredList, deviceServiceGroupMap);

	        // Sessions need only capability 32, while the group fields kept above need both
	        // capability 32 and capability 64.
	        if (sdkSingleton.hasCapability32()) {
		        sdkSingleton.rebuildSessions(devicesDiscoveredList, currentNetworkInformation, statusText, deviceName, volume, muteChannel);
	        }

	        sdkSingleton.updateDeviceStates(devicesDiscoveredList, playStatus1, mcuVersion, sblVersion, armBlVersion);

            // Returned even when every record was rejected by a field check, in which case it
            // holds only the tracked and hidden ids.
            return currentNetworkInformation;
        }
        // Reached only when the device count is zero, negative or unparseable.
        return null;
	}

	/**
	 * Fields: [1] uuid and [2] device name. The uuid is returned whenever there are at least three
	 * fields, even when no current network exists to receive the name; shorter arrays return null.
	 */
	synchronized String processDeviceInfoResponse(String[] receivedContent) {
		GarraBexSingleton sdkSingleton = GarraBexSingleton.getInstance();

        String result = null;
        NetworkInformation currentNetworkInformation = sdkSingleton.getCurrentNetwork();
        if(receivedContent.length >= 3)
        {
            String uuid = receivedContent[1];
            String deviceName = receivedContent[2];
            result = uuid;
            
            if (currentNetworkInformation != null)
            {
            	currentNetworkInformation.setDeviceName(uuid, deviceName);
            }
        }
    
        return result;
	}

	/**
	 * Fields: [1] gateway uuid and [2] state. The pair is forwarded to the controller listener's
	 * onStateChanged when a listener is set; the string built first is not passed anywhere.
	 */
	synchronized void processDeviceRestartResponse(String[] receivedContent) {

        if(receivedContent.length >= 3)
        {
            String gatewayUuid = receivedContent[1];
            String current_state = receivedContent[2];
            new StringBuilder().append(logPrefix).append("processDeviceUpdateRecoveryResponseMessage - deviceId: ").append(gatewayUuid).append(", status: ").append(current_state);
            GarraBexSingleton sdkSingleton = GarraBexSingleton.getInstance();
            ControllerListener listener = sdkSingleton.getControllerListener();
            if(listener != null){
                listener.onStateChanged(gatewayUuid, current_state);
            }
        }
	}

	synchronized void processAddNewDeviceResponse(String[] receivedContent) {

	}

	/**
	 * Field [1] is parsed into keepAliveValue and then reported to the singleton for the given
	 * zone. A non-numeric value, or an exception from notifyZoneChanged, leaves keepAliveValue at
	 * 0, and a failed parse skips the notification.
	 */
	synchronized void processKeepAliveResponse(String[] receivedContent, int zoneNumber) {
        if (receivedContent.length < 2) {
            new StringBuilder().append("SSLSocketJNI - Error! keep-alive-response message info was less than accepted! Length: ").append(receivedContent.length);
        } 
        else 
        {
            try
            {
                String test = receivedContent[1];
                keepAliveValue = Integer.parseInt(test);
	            GarraBexSingleton sdkSingleton = GarraBexSingleton.getInstance();
	            sdkSingleton.notifyZoneChanged(keepAliveValue, zoneNumber);
            }
            catch(Exception exception)
            {
                keepAliveValue = 0;
            }
        }
	}
    /**
     * Holds the last keep-alive number. It is written only inside the synchronized
     * processKeepAliveResponse and is set to 0 on failure.
     */
    private int keepAliveValue;
    
    /**
     * Fields: [1] gateway uuid and [2] result. Returns the uuid whenever there are at least three
     * fields, but changes volume, link state and link status only when a current network exists.
     */
    synchronized String processLinkDeviceResponse(String[] receivedContent, int zoneNumber) {
        String gatewayUuid = null;
    	GarraBexSingleton sdkSingleton = GarraBexSingleton.getInstance();
    	NetworkInformation currentNetworkInformation = sdkSingleton.getCurrentNetwork();
        if(receivedContent.length >= 3){
            gatewayUuid = receivedContent[1];
            String result = receivedContent[2];

    		new StringBuilder().append("LINK_DEVICE_RESPONSE - Device ").append(gatewayUuid).append(", ").append(result);
	        if (currentNetworkInformation != null) {
		        // Any result other than a case-insensitive "failure" counts as a successful link.
		        if (!result.equalsIgnoreCase("failure")) {
			        int playerDeviceVolume = (int) currentNetworkInformation.getDeviceCurrentVolume(gatewayUuid);
			        // A device volume is treated as valid only in the range 0 to 100, after
			        // truncation to int.
			        boolean isDeviceVolumeValid = (playerDeviceVolume >= 0 && playerDeviceVolume <= 100);
			        // 255 in the second zone volume triggers use of the first zone volume instead
			        // of the second value.
			        if (sdkSingleton.getZoneVolume2(zoneNumber) == 255 && isDeviceVolumeValid) {
				        currentNetworkInformation.setVolumeRounded(gatewayUuid, sdkSingleton.getZoneVolume(zoneNumber));
			        } else {
                    // This branch also runs when the second zone volume is 255 but the device
                    // volume is outside 0 to 100, so 255 is then passed to setVolumeRounded.
                    currentNetworkInformation.setVolumeRounded(gatewayUuid, sdkSingleton.getZoneVolume2(zoneNumber));
			        }

                    currentNetworkInformation.setLinkState(gatewayUuid, true, zoneNumber);
                    GarraBexSingleton.getInstance().updateZoneSourceList(gatewayUuid, true, zoneNumber);

                }
		        else {
			        currentNetworkInformation.setLinkState(gatewayUuid, false, zoneNumber);
                    GarraBexSingleton.getInstance().updateZoneSourceList(gatewayUuid, false, zoneNumber);
                }
		        // Link status is set to false, false after both success and failure, and always
		        // after the link state and zone source list have been updated.
		        GarraBexSingleton.getInstance().setLinkStatus(gatewayUuid, false, false, zoneNumber);
            }
        }

        return gatewayUuid;
	}

	/**
	 * Field [1] becomes the singleton's current identity; a shorter array changes nothing.
	 */
	synchronized void processMCUDataPassThroughQueryResponse(String[] receivedContent) {
    	GarraBexSingleton sdkSingleton = GarraBexSingleton.getInstance();
        if(receivedContent.length >= 2){
            sdkSingleton.setCurrentIdentity(receivedContent[1]);
        }else{
            new StringBuilder().append("processMCUDataPassThroughQueryResponseMessage... wrong query response length == ").append(receivedContent.length);
        }
	}

	/**
	 * Handled the same way as the query response: field [1] is stored as the current identity.
	 */
	synchronized void processMCUDataPassThroughResponse(String[] receivedContent) {
    	GarraBexSingleton sdkSingleton = GarraBexSingleton.getInstance();
        if(receivedContent.length >= 2){
            sdkSingleton.setCurrentIdentity(receivedContent[1]);
        }else{
            new StringBuilder().append("processMCUDataPassThroughResponseMessage... wrong response length == ").append(receivedContent.length);
        }
	}

	/**
	 * Fields: [1] uuid and [2] volume. Integer.parseInt is not guarded, so a non-integer volume
	 * throws NumberFormatException. The value returned by getDeviceName2 is what selects the
	 * conversion for this uuid.
	 */
	synchronized void processVolumeResponse(String[] receivedContent, int zoneNumber) {
		if(receivedContent.length >= 3)
		{
			GarraBexSingleton sdkSingleton = GarraBexSingleton.getInstance();
			NetworkInformation currentNetworkInformation = sdkSingleton.getCurrentNetwork();
			if (currentNetworkInformation != null)
			{
				String uuid = receivedContent[1];
				String deviceVolume = receivedContent[2];
				currentNetworkInformation.setVolumeLevel(uuid, Integer.toString(sdkSingleton.convertInputToVolumeRange(sdkSingleton.getDeviceName2(uuid), Integer.parseInt(deviceVolume))));
				// After the device's level is stored, the zone value is set to the zone's second
				// volume for the same zone number.
				sdkSingleton.setZoneValue(sdkSingleton.getZoneVolume2(zoneNumber),zoneNumber);
			}
		}
	}
	
	/**
	 * At least three fields are required although only [1] is read; the zone is marked ready only
	 * when that length check passes.
	 */
	synchronized void processPowerOffResponse(String[] receivedContent, int zoneNumber){
		GarraBexSingleton sdkSingleton = GarraBexSingleton.getInstance();
		if(receivedContent.length >= 3) {
			String powerMode = receivedContent[1];
            new StringBuilder().append(logPrefix).append("PowerTransition - powermode == ").append(powerMode);
			sdkSingleton.markZoneReady(zoneNumber);
		}
	}

	/**
	 * Fields: [1] gateway uuid and [2] RSSI, stored as a string without parsing, and only when a
	 * current network exists.
	 */
	synchronized void processSetDeviceValueResponse(String[] receivedContent) {
		if(receivedContent.length >= 3)
		{
			String gatewayUuid = receivedContent[1];
			String deviceRSSI = receivedContent[2];
            GarraBexSingleton sdkSingleton = GarraBexSingleton.getInstance();
			NetworkInformation currentNetworkInformation = sdkSingleton.getCurrentNetwork();
			if (currentNetworkInformation != null)
			{
				currentNetworkInformation.setRssiLevel(gatewayUuid, deviceRSSI);
			}
		}
	}

	/**
	 * Field [1] uuid is passed to the listener's onDeviceDiscovered callback; nothing else in the
	 * singleton or network is changed.
	 */
	synchronized void processRemoveDeviceResponse(String[] receivedContent) {
        String uuid = null;
        if(receivedContent.length >= 2)
        {
            uuid = receivedContent[1];
            
            final String finalUuid = uuid;
            
            GarraBexSingleton sdkSingleton = GarraBexSingleton.getInstance();
            
            ControllerListener listener = sdkSingleton.getControllerListener();
            if ((listener != null)) {
            	listener.onDeviceDiscovered(finalUuid);
            }
        }
	}

	/**
	 * Fields: [1] gateway uuid and [2] result. The result is not checked. The zone source list and
	 * link status are updated even without a current network, and the link state is cleared only
	 * when one exists.
	 */
	synchronized String processUnlinkDeviceResponse(String[] receivedContent, int zoneNumber) {

    	GarraBexSingleton sdkSingleton = GarraBexSingleton.getInstance();
    	NetworkInformation currentNetworkInformation = sdkSingleton.getCurrentNetwork();
        String gatewayUuid = null;
        if(receivedContent.length >= 3){
            gatewayUuid = receivedContent[1];
            String result = receivedContent[2];

    		new StringBuilder().append("UNLINK_DEVICE_RESPONSE - Device ").append(gatewayUuid).append(", ").append(result);
            GarraBexSingleton.getInstance().updateZoneSourceList(gatewayUuid, false, zoneNumber);
            GarraBexSingleton.getInstance().setLinkStatus(gatewayUuid, false, false, zoneNumber);
            if (currentNetworkInformation != null){
                currentNetworkInformation.setLinkState(gatewayUuid, false, zoneNumber);
            }
        }
        return gatewayUuid;
		
	}

	/**
	 * Unlike the unlink response above, the uuid comes from field [2]. It is also recorded as the
	 * zone's pending device id after the link updates.
	 */
	synchronized String processDeviceUnlinkResponse(String[] receivedContent, int zoneNumber) {
    	GarraBexSingleton sdkSingleton = GarraBexSingleton.getInstance();
    	NetworkInformation currentNetworkInformation = sdkSingleton.getCurrentNetwork();
		String gatewayUuid = null;
        if(receivedContent.length >= 3){
			gatewayUuid = receivedContent[2];
            GarraBexSingleton.getInstance().updateZoneSourceList(gatewayUuid, false, zoneNumber);
            GarraBexSingleton.getInstance().setLinkStatus(gatewayUuid, false, false, zoneNumber);
            if (currentNetworkInformation != null){
                currentNetworkInformation.setLinkState(gatewayUuid, false, zoneNumber);
            }
        	sdkSingleton.setPendingDeviceId(gatewayUuid, zoneNumber);
        }
        return gatewayUuid;
	}

	/**
	 * Fields: [1] gateway uuid and [2] update status. The listener receives onSearchStarted first,
	 * then onDevicePaired with both fields.
	 */
	synchronized void processUpdateStatusResponse(String[] receivedContent) {
		if(receivedContent.length >= 3)
		{
			String gatewayUuid = receivedContent[1];
			String updateStatus = receivedContent[2];
			
			new StringBuilder().append(logPrefix).append("processUpdateStatusMessage - deviceId: ").append(gatewayUuid).append(", deviceStatus: ").append(updateStatus);
			
			GarraBexSingleton sdkSingleton = GarraBexSingleton.getInstance();
			ControllerListener listener = sdkSingleton.getControllerListener();
			if(listener != null){
				listener.onSearchStarted();
				listener.onDevicePaired(gatewayUuid, updateStatus);
			}
		}
		
	}
	
	synchronized void processIgnoredResponse(String[] receivedContent) {
		
	}
}
