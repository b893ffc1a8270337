package stubs.speakers;

import com.amazon.identity.auth.device.SignInPage;
import com.solrovia.garrabex.sdk.controller.NegotiationResultEnum;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Stand-in for the native speaker protocol library (phcrypto, phssl, xml2, phsslsocket) behind
 * SSLSocketJNI: a Robolectric shadow implementing its native methods in Java against the
 * simulated speakers of SimulatedSpeakers. A connection (connectSSLSocket) binds the object to the
 * speaker at that address; the zone's messages to it change that speaker's state and queue the
 * speaker's answers, which receiveParsedMessage hands back as parsed fields (command number
 * first). Negotiations name the speaker by address in their first argument. Announcements are plain
 * text here: "GARRABEX-ANNOUNCE port" out, and one tab-separated line back listing the speakers.
 */
@Implements(className = "com.solrovia.garrabex.sdk.controller.SSLSocketJNI")
public class ShadowSSLSocketJNI {

    private SimulatedSpeakers.Speaker connected;
    private boolean closed = true;
    private final ConcurrentLinkedQueue<String[]> incoming = new ConcurrentLinkedQueue<>();

    /** The address this phone has on the speaker network, as the speakers record their pairing. */
    private static String phoneAddress() {
        String configured = System.getProperty("garrabex.local.address");
        return configured != null ? configured : "127.0.0.1";
    }

    private static int parse(String text, int fallback) {
        try {
            return Integer.parseInt(text.trim());
        } catch (Exception e) {
            return fallback;
        }
    }

    /** The speaker a message names by id, or the connected one for an empty id. */
    private SimulatedSpeakers.Speaker target(String deviceId) {
        if (deviceId == null || deviceId.length() == 0) {
            return connected;
        }
        return SimulatedSpeakers.byId(deviceId);
    }

    private static void setVolume(SimulatedSpeakers.Speaker s, int volume) {
        if (s == null || volume < 0 || volume > 100) {
            return;
        }
        s.volume = volume;
        s.muted = volume == 0;
    }

    // -- discovery --------------------------------------------------------------------------------

    @Implementation
    protected byte[] createAnnounceMessage(String networkId, String deviceType, String ipToConnectTo) {
        return ("GARRABEX-ANNOUNCE " + ipToConnectTo).getBytes(StandardCharsets.UTF_8);
    }

    @Implementation
    protected boolean checkCompleteMessage(String msgStr) {
        return msgStr != null && msgStr.startsWith("ANNOUNCE-RESPONSE\t") && msgStr.endsWith("\tEND");
    }

    @Implementation
    protected String[] decryptAndParseAnnounceResponseMessage(String msgStr) {
        if (!checkCompleteMessage(msgStr)) {
            return null;
        }
        String[] fields = msgStr.split("\t", -1);
        return Arrays.copyOf(fields, fields.length - 1);
    }

    // -- the zone's connection ----------------------------------------------------------------------

    @Implementation
    protected boolean connectSSLSocket(String host, int port, int powerModeId, boolean tlsv12Only, int socketTimeoutMilliSeconds, int flags) {
        connected = SimulatedSpeakers.byAddress(host);
        closed = connected == null;
        incoming.clear();
        return connected != null;
    }

    @Implementation
    protected void close(int flags) {
        closed = true;
        incoming.clear();
    }

    @Implementation
    protected boolean isClosed(int flags) {
        return closed;
    }

    @Implementation
    protected boolean ready(int flags) {
        return !closed && !incoming.isEmpty();
    }

    @Implementation
    protected String[] receiveParsedMessage(int flags) {
        return closed ? null : incoming.poll();
    }

    @Implementation
    protected String[] receiveParsedMessageRemoteControl(int flags) {
        return null;
    }

    private int answer(String... fields) {
        if (closed || connected == null) {
            return -1;
        }
        incoming.add(fields);
        return fields.length;
    }

    @Implementation
    protected int sendKeepAlivePulseToGatewayMessage(int flags) {
        return connected == null ? -1 : answer("1", Integer.toString(connected.transportState()));
    }

    @Implementation
    protected int sendPairingRequestMessageWithVolumePair(String destIp, String destName, String deviceType, String networkMode, String networkKey, String username, String password, int immediateUnpair, String channel) {
        if (connected == null || closed) {
            return -1;
        }
        if (connected.pairedWith != null && !connected.pairedWith.equals(phoneAddress())) {
            return answer("4", "refused", "0", "0");
        }
        connected.pairedWith = phoneAddress();
        setVolume(connected, parse(networkMode, -1));
        return answer("4", "granted", "100", "0");
    }

    @Implementation
    protected int sendUnpairRequestMessage(int flags) {
        if (connected == null) {
            return -1;
        }
        connected.pairedWith = null;
        connected.playing = false;
        connected.paused = false;
        return 1;
    }

    @Implementation
    protected int sendVolumeRequestMessageWithVolumePair(String destinationAddress, String destinationName, String volumePairId, int flags) {
        int volume = parse(destinationName, -1);
        SimulatedSpeakers.Speaker s = target(destinationAddress);
        if (s == null) {
            return -1;
        }
        if (destinationAddress == null || destinationAddress.length() == 0) {
            for (SimulatedSpeakers.Speaker member : SimulatedSpeakers.membersOf(s)) {
                setVolume(member, volume);
            }
        }
        setVolume(s, volume);
        return answer("21", "success");
    }

    @Implementation
    protected int sendVolumeRequestMessageNativeWithVolumePair(Object[] volumePairIds, Object[] volumePairAddresses, Object[] volumePairNames, int volumePairId) {
        for (int i = 0; i < volumePairIds.length && i < volumePairAddresses.length; i++) {
            setVolume(SimulatedSpeakers.byId(String.valueOf(volumePairIds[i])), parse(String.valueOf(volumePairAddresses[i]), -1));
        }
        return answer("21", "success");
    }

    /** Each named speaker (by id or address) takes its volume; the addressed speaker must be there. */
    @Implementation
    protected boolean batchRemoteVolumePairNegotiation(String msgId, String[] deviceIds, Integer[] volumes, Integer[] volumePairIds, boolean retryRequest, int flags) {
        if (speaker(msgId) == null || deviceIds.length != volumes.length) {
            return false;
        }
        for (int i = 0; i < deviceIds.length; i++) {
            setVolume(speaker(deviceIds[i]), volumes[i]);
        }
        return true;
    }

    private static SimulatedSpeakers.Speaker speaker(String idOrAddress) {
        SimulatedSpeakers.Speaker s = at(idOrAddress);
        return s != null || idOrAddress == null ? s : SimulatedSpeakers.byId(idOrAddress);
    }

    @Implementation
    protected int sendPauseRequestMessage(int flags) {
        if (connected == null) {
            return -1;
        }
        connected.paused = connected.playing || connected.paused;
        connected.playing = false;
        return answer("25", "success");
    }

    @Implementation
    protected int sendResumeRequestMessage(int flags) {
        if (connected == null) {
            return -1;
        }
        connected.playing = true;
        connected.paused = false;
        return answer("27", "success");
    }

    @Implementation
    protected int sendLinkdeviceRequestMessageWithVolumePair(String destinationAddress, String destinationName, String volumePairId, int flags) {
        SimulatedSpeakers.Speaker member = SimulatedSpeakers.byId(destinationAddress);
        if (connected == null || member == null || member == connected) {
            return answer("8", destinationAddress, "failure");
        }
        member.linkedTo = connected.id;
        setVolume(member, parse(volumePairId, -1));
        return answer("8", member.id, "success");
    }

    @Implementation
    protected int sendUnlinkdeviceRequestMessage(String destinationAddress, int flags) {
        SimulatedSpeakers.Speaker member = SimulatedSpeakers.byId(destinationAddress);
        if (connected == null || member == null) {
            return -1;
        }
        member.linkedTo = null;
        return answer("10", member.id, "success");
    }

    @Implementation
    protected int sendChangeDeviceNameMessage(String msgId, String alexaEventId, int flags) {
        SimulatedSpeakers.Speaker s = target(msgId);
        if (s == null || alexaEventId == null || alexaEventId.trim().isEmpty()) {
            return -1;
        }
        s.name = alexaEventId.trim();
        return answer("12", s.id, s.name);
    }

    @Implementation
    protected int sendAudioCueMessage(String destinationName, int audioCueId) {
        SimulatedSpeakers.Speaker s = target(destinationName);
        if (s == null) {
            return -1;
        }
        s.audioCues++;
        return answer("30", "success");
    }

    @Implementation
    protected int sendTrackSeekMessage(String msgId, int timeSeconds) {
        if (connected == null) {
            return -1;
        }
        connected.positionSeconds = Math.max(0, parse(msgId, 0));
        return 1;
    }

    @Implementation
    protected int sendMetadataUpdateMessage(String trackUri, String albumArtUri, String description, String albumName, String duration, String discoverbility, String mainrole, String album, String profileId, String streamType, int quality, String trackName, int volume, int durationSec) {
        if (connected == null) {
            return -1;
        }
        connected.nowPlayingTitle = trackName;
        connected.nowPlayingArtist = mainrole;
        connected.nowPlayingAlbum = album != null ? album : albumName;
        connected.positionSeconds = 0;
        return 1;
    }

    @Implementation
    protected int sendSwitchInputChannelMessage(String msgId, int channel) {
        SimulatedSpeakers.Speaker s = connected;
        if (s == null) {
            return -1;
        }
        if (!s.inputs.contains(msgId)) {
            return answer("59", "refused");
        }
        s.input = msgId;
        return answer("59", "granted");
    }

    @Implementation
    protected int sendStartAudioRedistributionMessage(String msgId, int flags) {
        SimulatedSpeakers.Speaker s = connected;
        if (s == null) {
            return -1;
        }
        if (s.inputs.isEmpty()) {
            return answer("61", "refused");
        }
        s.settings.put("redistribution", s.input);
        return answer("61", "granted");
    }

    // -- negotiations, addressed to a speaker -------------------------------------------------------

    /**
     * Playback handed over to the speaker: it plays the service's item itself from the given
     * position (host: the service, path: the track, aid: the station, acd: artist, acn: album).
     */
    @Implementation
    protected boolean slingPlaybackNegotiation(String msgId, boolean isVOD, int rssi, String host, String path, String params, String url, String acn, String acd,
            String aid, String tid, int w, int h, int mnr, int cr, String cd, String pl, String ek,
            String brl, int mnf, int qf, String[] headerNames, Integer[] headerValues, String[] headerValLengthList) {
        SimulatedSpeakers.Speaker s = at(msgId);
        if (s == null || host == null || host.isEmpty()) {
            return false;
        }
        s.source = host;
        s.nowPlayingTitle = path != null && !path.isEmpty() ? path : aid;
        s.nowPlayingArtist = acd;
        s.nowPlayingAlbum = acn;
        s.positionSeconds = Math.max(0, w);
        s.playing = true;
        s.paused = false;
        return true;
    }

    private static SimulatedSpeakers.Speaker at(String address) {
        return address == null ? null : SimulatedSpeakers.byAddress(address);
    }

    // -- software update ----------------------------------------------------------------------------

    /** The final update names the firmware's address on the phone and the version it holds. */
    @Implementation
    protected boolean updateFinalRequestNegotiation(String msgId, String urlArmBl, String urlSbl, String urlMcu, String url, boolean retryRequest, int flags, String[] serverAvailableVersionData) {
        SimulatedSpeakers.Speaker s = at(msgId);
        return s != null && !s.updating && SimulatedSpeakers.install(s, urlArmBl, urlSbl);
    }

    /** A cancel is refused once the speaker installs. */
    @Implementation
    protected boolean updateCancelRequestNegotiation(String msgId, String updateType, boolean retryRequest, int flags) {
        SimulatedSpeakers.Speaker s = at(msgId);
        return s != null && !s.updating;
    }

    /** Transport ids: 0/1 shuffle on/off, 2/3 repeat on/off, 4 previous, 5 next, 6 play, 7 pause, 8/9 toggles, 10/11 repeat one/all. */
    @Implementation
    protected boolean transportControlRequestNegotiation(String msgId, int transportId, boolean retryRequest, int flags) {
        SimulatedSpeakers.Speaker s = at(msgId);
        if (s == null) {
            return false;
        }
        int count = Math.max(1, s.tracks.size());
        switch (transportId) {
            case 0: s.shuffle = true; break;
            case 1: s.shuffle = false; break;
            case 2: s.repeat = "all"; break;
            case 3: s.repeat = "off"; break;
            case 4: s.trackIndex = (s.trackIndex + count - 1) % count; s.positionSeconds = 0; break;
            case 5: s.trackIndex = (s.trackIndex + 1) % count; s.positionSeconds = 0; break;
            case 6: s.playing = true; s.paused = false; break;
            case 7: s.paused = s.playing || s.paused; s.playing = false; break;
            case 8: s.shuffle = !s.shuffle; break;
            case 9: s.repeat = "off".equals(s.repeat) ? "all" : "off"; break;
            case 10: s.repeat = "one"; break;
            case 11: s.repeat = "all"; break;
            default: return false;
        }
        return true;
    }

    @Implementation
    protected String getDeviceFriendlyNameNegotiation(String msgId, int flags, boolean retryRequest) {
        SimulatedSpeakers.Speaker s = at(msgId);
        return s != null ? s.name : null;
    }

    @Implementation
    protected boolean setDeviceNameNegotiation(String msgId, String newName, int flags, boolean retryRequest) {
        SimulatedSpeakers.Speaker s = at(msgId);
        if (s == null || newName == null || newName.trim().isEmpty()) {
            return false;
        }
        s.name = newName.trim();
        return true;
    }

    @Implementation
    protected boolean audioCueNegotiation(String msgId, int audioCueId, boolean retryRequest, String durationString) {
        SimulatedSpeakers.Speaker s = at(msgId);
        if (s == null) {
            return false;
        }
        s.audioCues++;
        return true;
    }

    @Implementation
    protected boolean remoteLinkingNegotiation(boolean amLeader, String destinationAddress, String destinationName, int volumePercent, boolean sendLinkDeviceRequest, int flags) {
        SimulatedSpeakers.Speaker member = at(destinationAddress);
        SimulatedSpeakers.Speaker leader = SimulatedSpeakers.byId(destinationName);
        if (member == null || leader == null || member == leader) {
            return false;
        }
        if (sendLinkDeviceRequest) {
            member.linkedTo = leader.id;
            setVolume(member, volumePercent);
        } else if (leader.id.equals(member.linkedTo)) {
            member.linkedTo = null;
        } else {
            return false;
        }
        return true;
    }

    @Implementation
    protected boolean groupAddDevice(String msgId, boolean retryRequest, String groupId, String groupName, String deviceId) {
        SimulatedSpeakers.Speaker s = at(msgId);
        if (s == null || groupName == null) {
            return false;
        }
        if (!s.groups.contains(groupName)) {
            s.groups.add(groupName);
        }
        return true;
    }

    @Implementation
    protected boolean groupRemoveDevice(String msgId, boolean retryRequest, String groupId, String groupName, String deviceId) {
        SimulatedSpeakers.Speaker s = at(msgId);
        return s != null && s.groups.remove(groupName);
    }

    @Implementation
    protected boolean groupDelete(String msgId, boolean retryRequest, String groupId, String groupName) {
        SimulatedSpeakers.Speaker s = at(msgId);
        return s != null && s.groups.remove(groupName);
    }

    /** The speaker renames the group, and the group's other speakers take the new name from it. */
    @Implementation
    protected boolean groupRename(String msgId, boolean retryRequest, String groupId, String oldName, String newName) {
        SimulatedSpeakers.Speaker s = at(msgId);
        if (s == null || !s.groups.contains(oldName) || newName == null || newName.trim().isEmpty()) {
            return false;
        }
        for (SimulatedSpeakers.Speaker member : SimulatedSpeakers.all()) {
            int index = member.groups.indexOf(oldName);
            if (index >= 0) {
                member.groups.set(index, newName);
            }
        }
        return true;
    }

    private static boolean serviceGroup(String address, String groupName, Object[] deviceIds, boolean add) {
        if (at(address) == null || groupName == null) {
            return false;
        }
        for (Object id : deviceIds) {
            SimulatedSpeakers.Speaker s = SimulatedSpeakers.byId(String.valueOf(id));
            if (s == null) {
                return false;
            }
            if (add && !s.groups.contains(groupName)) {
                s.groups.add(groupName);
            } else if (!add) {
                s.groups.remove(groupName);
            }
        }
        return true;
    }

    @Implementation
    protected boolean serviceGroupNegotiationAdd(String msgId, boolean retryRequest, String groupName, String serviceType, String leaderId, String groupId, int deviceCount, Object[] deviceIds, int flags) {
        if (!serviceGroup(msgId, groupName, deviceIds, true)) {
            return false;
        }
        for (Object id : deviceIds) {
            SimulatedSpeakers.byId(String.valueOf(id)).serviceGroups.put(groupId, groupName);
        }
        return true;
    }

    /** The speakers rename the service group they keep under the request's group id; where none keeps it, nothing changes. */
    @Implementation
    protected boolean serviceGroupNegotiationRename(String msgId, boolean retryRequest, String groupName, String serviceType, String leaderId, String groupId, int deviceCount, Object[] deviceIds, int flags) {
        if (at(msgId) == null || groupName == null || groupName.trim().isEmpty()) {
            return false;
        }
        boolean renamed = false;
        for (SimulatedSpeakers.Speaker member : SimulatedSpeakers.all()) {
            int index = member.groups.indexOf(member.serviceGroups.get(groupId));
            if (index >= 0) {
                member.groups.set(index, groupName);
                member.serviceGroups.put(groupId, groupName);
                renamed = true;
            }
        }
        return renamed;
    }

    @Implementation
    protected boolean serviceGroupNegotiationEdit(String msgId, boolean retryRequest, String groupName, String serviceType, String leaderId, String groupId, int deviceCount, Object[] deviceIds, int flags) {
        for (SimulatedSpeakers.Speaker s : SimulatedSpeakers.all()) {
            s.groups.remove(groupName);
        }
        return serviceGroup(msgId, groupName, deviceIds, true);
    }

    @Implementation
    protected NegotiationResultEnum serviceGroupNegotiationRemove(String msgId, boolean retryRequest, String groupName, String serviceType, String leaderId, String groupId, int deviceCount, Object[] deviceIds, int flags) {
        if (at(msgId) == null) {
            return NegotiationResultEnum.FAIL_NOT_CONNECTED;
        }
        return serviceGroup(msgId, groupName, deviceIds, false) ? NegotiationResultEnum.SUCCESS : NegotiationResultEnum.FAIL_CONNECTED;
    }

    @Implementation
    protected String headFiInputSourceRequestNegotiation(String msgId, boolean retryRequest, int flags) {
        SimulatedSpeakers.Speaker s = at(msgId);
        return s != null ? s.input : null;
    }

    @Implementation
    protected boolean headFiInputSourceChangeRequestNegotiation(String msgId, String connectionIndex, String inputSource, boolean retryRequest, int flags) {
        SimulatedSpeakers.Speaker s = at(msgId);
        if (s == null || !s.inputs.contains(inputSource)) {
            return false;
        }
        s.input = inputSource;
        return true;
    }

    @Implementation
    protected boolean stopAudioRedistributionNegotiation(String msgId, boolean retryRequest) {
        SimulatedSpeakers.Speaker s = at(msgId);
        return s != null && s.settings.remove("redistribution") != null;
    }

    private static boolean setting(String address, String key, String value) {
        SimulatedSpeakers.Speaker s = at(address);
        if (s == null) {
            return false;
        }
        s.settings.put(key, value);
        return true;
    }

    @Implementation
    protected boolean setSleepModeNegotiation(String msgId, boolean enable, boolean retryRequest, int flags) {
        return setting(msgId, "sleepMode", Boolean.toString(enable));
    }

    @Implementation
    protected boolean playbackCommandNegotiation(String msgId, int playbackCommandId, int inputInt, boolean retryRequest, int flags) {
        return setting(msgId, "playbackCommand" + playbackCommandId, Integer.toString(inputInt));
    }

    /** The speaker pairs with the named one under that name: it plays left, the other right. */
    @Implementation
    protected boolean multichannelAdd(String msgId, boolean retryRequest, String deviceId, String name) {
        SimulatedSpeakers.Speaker left = at(msgId);
        SimulatedSpeakers.Speaker right = SimulatedSpeakers.byId(deviceId);
        if (left == null || right == null || left == right || left.stereoPair != null || right.stereoPair != null
                || name == null || name.trim().isEmpty()) {
            return false;
        }
        left.stereoPair = right.stereoPair = name.trim();
        left.stereoSide = "l";
        right.stereoSide = "r";
        left.stereoPartner = right.id;
        right.stereoPartner = left.id;
        return true;
    }

    /** Both speakers of the speaker's pair go back to playing alone. */
    @Implementation
    protected boolean multichannelRemove(String msgId, boolean retryRequest, String deviceId, String name) {
        SimulatedSpeakers.Speaker s = at(msgId);
        if (s == null || s.stereoPair == null) {
            return false;
        }
        SimulatedSpeakers.Speaker partner = SimulatedSpeakers.byId(s.stereoPartner);
        for (SimulatedSpeakers.Speaker member : new SimulatedSpeakers.Speaker[] {s, partner}) {
            if (member != null) {
                member.stereoPair = member.stereoSide = member.stereoPartner = null;
            }
        }
        return true;
    }

    /** Left and right change places. */
    @Implementation
    protected boolean multichannelSwitch(String msgId, boolean retryRequest) {
        SimulatedSpeakers.Speaker s = at(msgId);
        SimulatedSpeakers.Speaker partner = s == null || s.stereoPair == null ? null : SimulatedSpeakers.byId(s.stereoPartner);
        if (partner == null) {
            return false;
        }
        partner.stereoSide = s.stereoSide;
        s.stereoSide = "l".equals(partner.stereoSide) ? "r" : "l";
        return true;
    }

    /** Renames the speaker with that id, or the pair when the id is the pair's. */
    @Implementation
    protected boolean multichannelRename(String msgId, boolean retryRequest, String deviceId, String newName) {
        SimulatedSpeakers.Speaker s = SimulatedSpeakers.byId(deviceId);
        SimulatedSpeakers.Speaker host = at(msgId);
        if (host == null || newName == null || newName.trim().isEmpty()) {
            return false;
        }
        if (s == null && host.stereoPair != null && host.stereoPath().endsWith(deviceId)) {
            SimulatedSpeakers.Speaker partner = SimulatedSpeakers.byId(host.stereoPartner);
            host.stereoPair = newName.trim();
            if (partner != null) {
                partner.stereoPair = host.stereoPair;
            }
            return true;
        }
        if (s == null) {
            return false;
        }
        s.name = newName.trim();
        return true;
    }

    @Implementation
    protected boolean multichannelSetStereoPairBalance(String msgId, boolean retryRequest, int balance) {
        return setting(msgId, "balance", Integer.toString(balance));
    }

    @Implementation
    protected String requestAlexaServiceGetLocaleNegotiation(String msgId, boolean retryRequest, int flags) {
        SimulatedSpeakers.Speaker s = at(msgId);
        return s == null ? null : s.settings.containsKey("locale") ? s.settings.get("locale") : "en-US";
    }

    @Implementation
    protected boolean requestAlexaServiceSetLocaleNegotiation(String msgId, String region, boolean retryRequest, int flags) {
        return setting(msgId, "locale", region);
    }

    @Implementation
    protected boolean requestAlexaServiceSetNotificationSoundsEnabledNegotiation(String msgId, boolean enabled, boolean retryRequest, int flags) {
        return setting(msgId, "notificationSounds", Boolean.toString(enabled));
    }

    @Implementation
    protected boolean requestAlexaServiceSetRequestSoundStartEnabledNegotiation(String msgId, boolean enabled, boolean retryRequest, int flags) {
        return setting(msgId, "requestSoundStart", Boolean.toString(enabled));
    }

    @Implementation
    protected boolean requestAlexaServiceSetRequestSoundEndEnabledNegotiation(String msgId, boolean enabled, boolean retryRequest, int flags) {
        return setting(msgId, "requestSoundEnd", Boolean.toString(enabled));
    }

    /**
     * The voice service's product metadata: product id (from the model), serial number (the
     * speaker's id) and a proof-key challenge, the S256 hash of a fresh verifier the speaker keeps.
     */
    @Implementation
    protected String[] requestAlexaServiceProductMetadataNegotiation(String msgId, boolean retryRequest, int flags) {
        SimulatedSpeakers.Speaker s = at(msgId);
        if (s == null) {
            return null;
        }
        byte[] secret = new byte[32];
        new SecureRandom().nextBytes(secret);
        s.codeVerifier = Base64.getUrlEncoder().withoutPadding().encodeToString(secret);
        return new String[] {s.model.replace(' ', '_'), s.id, SignInPage.s256(s.codeVerifier)};
    }

    /**
     * Signing in hands the speaker the authorization code, client id and redirect URI; the speaker
     * redeems the code with its verifier at the sign-in service and is signed in when it is
     * accepted.
     */
    @Implementation
    protected boolean authorizeAlexaServiceProductNegotiation(String msgId, String alexaProduct, String alexaCode, String alexaListener, boolean retryRequest, int flags) {
        SimulatedSpeakers.Speaker s = at(msgId);
        if (s == null || s.codeVerifier == null || !SignInPage.redeem(alexaProduct, alexaCode, s.codeVerifier)) {
            return false;
        }
        s.codeVerifier = null;
        return setting(msgId, "alexaAuthorized", "true");
    }

    /** The user skips voice-service setup: the speaker stops asking for it. */
    @Implementation
    protected boolean requestAlexaServiceSetupSkipNegotiation(String msgId, boolean retryRequest, int flags) {
        return setting(msgId, "alexaSetupSkipped", "true");
    }

    @Implementation
    protected boolean requestAlexaServiceLogoutNegotiation(String msgId, boolean retryRequest, int flags) {
        SimulatedSpeakers.Speaker s = at(msgId);
        return s != null && s.settings.remove("alexaAuthorized") != null;
    }

    /**
     * The voice service account of the speaker: its id while signed in, then the connected-speaker
     * account's email, user id and token ("" until the speaker is configured with one).
     */
    @Implementation
    protected String[] requestAlexa3PDAServiceGetInfoNegotiation(String msgId, boolean retryRequest, int flags) {
        SimulatedSpeakers.Speaker s = at(msgId);
        return s == null ? null : new String[] {s.settings.containsKey("alexaAuthorized") ? s.id : "", s.settings.getOrDefault("alexa3pdaAccount", ""),
                s.settings.getOrDefault("alexa3pdaUser", ""), s.settings.getOrDefault("alexa3pdaToken", "")};
    }

    /**
     * Connected-speaker setup: the speaker answers a signing request with its certificate signing
     * request (made from its id), the voice service's root and "OK".
     */
    @Implementation
    protected int send3PDACertificateSigningRequestMessage(int flags) {
        if (connected == null) {
            return -1;
        }
        return answer("74", "-----BEGIN CERTIFICATE REQUEST-----\n" + Base64.getEncoder().encodeToString(connected.id.getBytes(StandardCharsets.UTF_8))
                + "\n-----END CERTIFICATE REQUEST-----", "voice-service-root", "OK");
    }

    /**
     * The speaker takes the device certificate and account the configuration service gave and is
     * then signed in to the voice service; a configuration without certificate or account is refused.
     */
    @Implementation
    protected int send3PDADeviceConfigurationRequestMessage(String msgId, String clientCertificate, String authToken, String codeVerifier, String clientId, String deviceSerialNumber, String redirectUrl, String scope, int flags) {
        if (connected == null) {
            return -1;
        }
        // the app sends root, device certificate, account email, user id, master, stage, gateway, path
        if (clientCertificate == null || clientCertificate.isEmpty() || authToken == null || authToken.isEmpty()) {
            return answer("76", "FAILED");
        }
        connected.settings.put("alexa3pdaAccount", authToken);
        connected.settings.put("alexa3pdaUser", codeVerifier == null ? "" : codeVerifier);
        connected.settings.put("alexa3pdaToken", clientCertificate);
        connected.settings.put("alexaAuthorized", "true");
        return answer("76", "OK");
    }

    /** The speaker at that address if it has casting built in; others don't know the cast commands. */
    private static SimulatedSpeakers.Speaker castSpeaker(String address) {
        SimulatedSpeakers.Speaker s = at(address);
        return s != null && s.castCapable() ? s : null;
    }

    /** Casting: {enabled, usage reporting, version}; "0" until the user turns each on. */
    @Implementation
    protected String[] getCastEnableStateNegotiation(String msgId, boolean retryRequest, int flags) {
        SimulatedSpeakers.Speaker s = castSpeaker(msgId);
        return s == null ? null : new String[] {s.settings.getOrDefault("castEnabled", "0"), s.settings.getOrDefault("castReporting", "0"), "1.0"};
    }

    @Implementation
    protected boolean setCastEnableNegotiation(String msgId, boolean enable, int restart, int flags) {
        return castSpeaker(msgId) != null && setting(msgId, "castEnabled", enable ? "1" : "0");
    }

    /** Usage reporting is a part of casting: the speaker takes it only while casting is on. */
    @Implementation
    protected boolean setCastDeviceReportingEnableNegotiation(String msgId, boolean enable, int immediateRestart, int flags) {
        SimulatedSpeakers.Speaker s = castSpeaker(msgId);
        return s != null && "1".equals(s.settings.get("castEnabled")) && setting(msgId, "castReporting", enable ? "1" : "0");
    }

    @Implementation
    protected boolean negotiateCancel(String msgId, String closeMsgId, String destinationAddress, String destinationName, String sessionType, String message, boolean retryRequest, int flags) {
        SimulatedSpeakers.Speaker s = at(msgId);
        if (s == null) {
            return false;
        }
        if ("garrabex".equals(sessionType)) {
            s.pairedWith = null;
        } else {
            s.playing = false;
            s.paused = false;
        }
        return true;
    }

    // -- the speaker's preset buttons --------------------------------------------------------------

    /**
     * The presets on the speaker's buttons, each as "Preset", its 19 fields (volume, button, path,
     * artist, album, track, art, source, name, service icon, extra, content type, position, offset,
     * shuffle, repeat, account, listening mode, quality), the count of its linked speakers and each
     * one's id and volume.
     */
    @Implementation
    protected String[] selriFenGetInfoNegotiation(String msgId, boolean retryRequest, int flags) {
        SimulatedSpeakers.Speaker s = at(msgId);
        if (s == null) {
            return null;
        }
        List<String> fields = new ArrayList<>();
        for (List<String> preset : s.presets.values()) {
            fields.add("Preset");
            fields.addAll(preset);
        }
        return fields.toArray(new String[0]);
    }

    private static String text(String value) {
        return value == null ? "" : value;
    }

    /**
     * A save puts a preset on a button: the volume comes in presetNumber, the button in airPlayPort,
     * the other fields as GarraBexSingleton.saveSelriFen places them, and the linked speakers' ids
     * and volumes in keys and values. A restore empties the button named in presetNumber.
     */
    @Implementation
    protected boolean selriFenSaveNegotiation(String msgId, boolean isRestoreDefault,
            int presetNumber, int airPlayPort, int alexaPort, String deviceType, String name,
            String serrialNumber, String version, String macAddress, String variantCode,
            String friendlyName, String initialVolume, String description, String imageResource,
            int numberOfOutputs, int subWooferImpedance,
            int subWooferSensitivity, int calibrationLevel, String wifiSSID, String[] keys,
            String[] values, int volumeNumberOfValues, int volumeBondRequest, Integer[] deviceIndex,
            String[] volumeArray) {
        SimulatedSpeakers.Speaker s = at(msgId);
        if (s == null) {
            return false;
        }
        if (isRestoreDefault) {
            s.presets.remove(presetNumber);
            return true;
        }
        if (keys.length != values.length) {
            return false;
        }
        List<String> preset = new ArrayList<>(Arrays.asList(Integer.toString(presetNumber), Integer.toString(airPlayPort),
                text(deviceType), text(name), text(serrialNumber), text(version), text(macAddress), text(variantCode),
                text(friendlyName), text(initialVolume), text(description), text(imageResource), Integer.toString(alexaPort),
                Integer.toString(numberOfOutputs), Integer.toString(subWooferImpedance), Integer.toString(subWooferSensitivity),
                text(wifiSSID), Integer.toString(calibrationLevel), Integer.toString(volumeBondRequest), Integer.toString(keys.length)));
        for (int i = 0; i < keys.length; i++) {
            int volume = parse(values[i], Integer.MIN_VALUE);
            if (keys[i] == null || volume == Integer.MIN_VALUE) {
                return false;
            }
            preset.add(keys[i]);
            preset.add(Integer.toString(volume));
        }
        s.presets.put(airPlayPort, preset);
        return true;
    }

    // -- surround rear channels ---------------------------------------------------------------------

    /**
     * The connected speaker fronts a surround setup: the message holds the channel count, then per
     * channel the speaker's id, its role ("s" front, "rs" rear, "rl"/"rr" rear left/right) and its
     * distance. Every speaker must be there and able to play a rear channel, the first the connected one.
     */
    @Implementation
    protected int sendMultiChannelConnectRequestMessage(String[] additionalMultiChannelsIds, int numberOfDevices, int mode) {
        if (connected == null || closed) {
            return -1;
        }
        String[] ids = additionalMultiChannelsIds;
        int count = ids.length > 0 ? parse(ids[0], 0) : 0;
        java.util.List<SimulatedSpeakers.SurroundChannel> channels = new java.util.ArrayList<>();
        for (int i = 0; i < count && 3 * i + 3 < ids.length; i++) {
            SimulatedSpeakers.Speaker s = SimulatedSpeakers.byId(ids[3 * i + 1]);
            if (s == null || !s.capabilities.contains("rear-channel") || (i == 0) != (s == connected)) {
                return answer("63", "fail", "speaker " + ids[3 * i + 1] + " can't take the channel");
            }
            channels.add(new SimulatedSpeakers.SurroundChannel(s.id, ids[3 * i + 2], parse(ids[3 * i + 3], 0)));
        }
        if (count < 2 || channels.size() != count) {
            return answer("63", "fail", "incomplete setup");
        }
        connected.surround.clear();
        connected.surround.addAll(channels);
        announce();
        return answer("63", "success", "rear channels connected");
    }

    /** The network as it now stands, pushed to the paired phone (an announce response) before the answer to a change. */
    private void announce() {
        String[] fields = SimulatedSpeakers.announcementLine().split("\t", -1);
        fields[0] = "0";
        answer(Arrays.copyOf(fields, fields.length - 1));
    }

    /**
     * A multichannel setup of a mode (the zone's thread passes it third): mode 3 is a stereo pair with
     * subwoofers, the message holding the left speaker (the connected one), the right one and up to two
     * subwoofers by id. The left speaker then fronts the layout: left, right and the subwoofers' channels.
     */
    @Implementation
    protected int sendMultiChannelConnectRequestMessage(String[] ids, int limit, int mode, int flags) {
        if (connected == null || closed) {
            return -1;
        }
        if (mode != 3 || ids.length < 2 || ids.length > 4 || !connected.id.equalsIgnoreCase(ids[0])) {
            return answer("63", "fail", "unsupported setup");
        }
        java.util.List<SimulatedSpeakers.SurroundChannel> channels = new java.util.ArrayList<>();
        String[] roles = {"l", "r", "lfe", "lfe2"};
        for (int i = 0; i < ids.length; i++) {
            SimulatedSpeakers.Speaker s = SimulatedSpeakers.byId(ids[i]);
            if (s == null || !s.online || (i < 2) == "subwoofer".equals(s.family) || s.stereoPair != null) {
                return answer("63", "fail", "speaker " + ids[i] + " can't take the channel");
            }
            channels.add(new SimulatedSpeakers.SurroundChannel(s.id, roles[i], 0));
        }
        connected.surround.clear();
        connected.surround.addAll(channels);
        return answer("63", "success", "stereo pair connected");
    }

    /** The connected speaker gives up the surround setup it fronts. */
    @Implementation
    protected int sendRearChannelDeleteRequestMessage(int flags) {
        if (connected == null || closed) {
            return -1;
        }
        if (connected.surround.isEmpty()) {
            return answer("65", "fail");
        }
        connected.surround.clear();
        announce();
        return answer("65", "success");
    }

    /** The channel the speaker plays in the setup the speaker at that address fronts, or null (home theaters name a channel by speaker id and role). */
    private static SimulatedSpeakers.SurroundChannel surroundChannel(String address, String speakerId) {
        SimulatedSpeakers.Speaker front = at(address);
        for (SimulatedSpeakers.SurroundChannel c : front == null ? new java.util.ArrayList<SimulatedSpeakers.SurroundChannel>() : front.surround) {
            if (c.speakerId.equalsIgnoreCase(speakerId) || (c.speakerId + c.role).equalsIgnoreCase(speakerId)) {
                return c;
            }
        }
        return null;
    }

    @Implementation
    protected boolean setRearChannelLevelNegotiation(String msgId, String speakerId, String channelLevel, String application, boolean retryRequest, int flags) {
        SimulatedSpeakers.SurroundChannel c = surroundChannel(msgId, speakerId);
        int level = parse(channelLevel, Integer.MIN_VALUE);
        if (c == null || level == Integer.MIN_VALUE) {
            return false;
        }
        c.level = level;
        return true;
    }

    @Implementation
    protected boolean setRearChannelDistanceNegotiation(String msgId, String speakerId, String frontChannelDistance, String surroundChannelDistance, boolean retryRequest, int flags) {
        SimulatedSpeakers.SurroundChannel c = surroundChannel(msgId, speakerId);
        int distance = parse(frontChannelDistance, -1);
        if (c == null || distance < 0) {
            return false;
        }
        c.distance = distance;
        return true;
    }
}
