/*
 * Gives app screens one shared entry point to the speaker SDK. getInstance hands out a single
 * controller, created on first use, whose constructor binds the GarraBexSingleton and refreshes
 * the phone's IP address. Most public methods are one-line forwards, or aliases that call another
 * member of this class under a caller's name, so many names reach the same singleton call. The
 * logic kept here covers the per-zone group and device slots, the source-to-zone checks before
 * pairing, the key-gated integer command dispatcher, the ordered string lists sent for
 * multichannel and rear-channel layouts, filters over zone 0's device list, and Android logging.
 * The only state held here is the singleton reference, the suspended search flag and the album art
 * size.
 */
package com.solrovia.garrabex.sdk.controller;

import android.content.Context;
import android.text.InputFilter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Facade over GarraBexSingleton. Zone-based methods convert ZoneId to an int with toZoneIndex before
 * forwarding, and no-argument overloads default to ZONE_0.
 */
public class GarraBexController{
    /**
     * Default log tag; the log overloads fall back to it whenever the caller passes a null tag,
     * and the tagless overloads always use it.
     */
    private final String sdkTag = "sdk";
    private final String logPrefix = "GarraBexControllerSDK - ";
    /**
     * Assigned only in the constructor and never reassigned, so every forwarding method
     * dereferences it without a check and every call reaches the same GarraBexSingleton instance.
     */
    private GarraBexSingleton singleton;

    /**
     * The JVM initializes SingletonHolder on its first access, so the controller is built lazily
     * on the first call. Because class initialization is serialized, it is built exactly once even
     * when several threads call this at the same time.
     */
    public static GarraBexController getInstance(){
        return SingletonHolder.INSTANCE;
    }

    /**
     * Abstract only so it can't be instantiated; it exists to carry the static field whose
     * initializer runs the private constructor.
     */
    private static abstract class SingletonHolder {
        private static final GarraBexController INSTANCE = new GarraBexController();
    }

    /**
     * Runs once, during SingletonHolder initialization, so the IP address is refreshed before
     * getInstance returns for the first time and getHostAddress has a value from then on.
     */
    private GarraBexController(){
        // Private constructor to enforce singleton pattern
        singleton = GarraBexSingleton.getInstance();
        singleton.refreshIpAddress();
    }

    /**
     * Keeps two slots per numbered zone in the singleton, a group slot and a device slot, and
     * leaves at most one of them holding the device. Zones other than ZONE_0 to ZONE_3 are
     * ignored. A null device clears both slots. A device with any active flag goes into the group
     * slot and empties the device slot. Otherwise a device with any input flag goes into the
     * device slot and empties the group slot. A device with neither flag leaves both slots as they
     * were.
     */
    public void updateZoneDevice(DeviceGroup device, ZoneId zoneId){
        if (isValidZone(zoneId)) {
            if (device == null) {
                setGroupOfZone(null, zoneId);
                setZoneDevice(null, zoneId);
                return;
            }
            // The active flag is tested first, so a device that reports both active and input
            // flags lands in the group slot.
            if (device.hasAnyActiveFlag()) {
                setGroupOfZone(device, zoneId);
                setZoneDevice(null, zoneId);
            } else if (device.hasAnyInputFlag()) {
                setZoneDevice(device, zoneId);
                setGroupOfZone(null, zoneId);
            }
        }
    }

    /**
     * Inverse of toZoneIndex for 0 to 15. For example, 5 gives REAR_CHANNEL_ZONE, and
     * toZoneIndex(REAR_CHANNEL_ZONE) gives 5 back. Any other index, such as -1 or 16, matches no
     * case and returns the ZONE_0 default, so a caller can't tell an unknown index from 0.
     */
    public ZoneId toZoneId(int zoneIndex){
        ZoneId zoneId = ZoneId.ZONE_0;
        switch(zoneIndex){
            case 0: zoneId = ZoneId.ZONE_0; break;
            case 1: zoneId = ZoneId.ZONE_1; break;
            case 2: zoneId = ZoneId.ZONE_2; break;
            case 3: zoneId = ZoneId.ZONE_3; break;
            case 4: zoneId = ZoneId.REDISTRIBUTION_ZONE; break;
            case 5: zoneId = ZoneId.REAR_CHANNEL_ZONE; break;
            case 6: zoneId = ZoneId.MULTICHANNEL_ZONE_0; break;
            case 7: zoneId = ZoneId.MULTICHANNEL_ZONE_1; break;
            case 8: zoneId = ZoneId.MULTICHANNEL_ZONE_2; break;
            case 9: zoneId = ZoneId.MULTICHANNEL_ZONE_3; break;
            case 10: zoneId = ZoneId.MULTICHANNEL_ZONE_4; break;
            case 11: zoneId = ZoneId.MULTICHANNEL_ZONE_5; break;
            case 12: zoneId = ZoneId.MULTICHANNEL_ZONE_6; break;
            case 13: zoneId = ZoneId.MULTICHANNEL_ZONE_7; break;
            case 14: zoneId = ZoneId.MULTICHANNEL_ZONE_8; break;
            case 15: zoneId = ZoneId.REMOTE_CONTROL_ZONE; break;
        }
        return zoneId;
    }

    /**
     * Package-private. True only for the four numbered zones, which are the only zones
     * updateZoneDevice and getDeviceForZone act on; null returns false.
     */
    boolean isValidZone(ZoneId zoneId){
        return zoneId == ZoneId.ZONE_0 || zoneId == ZoneId.ZONE_1 ||
                zoneId == ZoneId.ZONE_2 || zoneId == ZoneId.ZONE_3;
    }

    /**
     * Writes the zone's device slot, which getDeviceForZone consults only after the group slot is
     * found empty.
     */
    private void setZoneDevice(DeviceGroup device, ZoneId zoneId){
        singleton.setZone(device, zoneId);
    }

    private DeviceGroup getZoneDevice(ZoneId zoneId){
        return singleton.getZone(zoneId);
    }

    /**
     * Writes the zone's group slot, which getDeviceForZone reads first.
     */
    private void setGroupOfZone(DeviceGroup deviceGroup, ZoneId zoneId){
        singleton.setGroupForZone(deviceGroup, zoneId);
    }

    private DeviceGroup getGroupOf(ZoneId zoneId){
        return singleton.getGroupForZone(zoneId);
    }

    /**
     * Shared by every pairing entry point. LINE_IN is accepted only with REDISTRIBUTION_ZONE and
     * REAR_CHANNEL only with REAR_CHANNEL_ZONE; a mismatch throws IllegalStateException before
     * anything is sent. Any other source passes these checks in any zone. The request goes out
     * only when the group supports the source, so an unsupported source returns silently. The
     * fifth pairDevices argument is fixed at true here and pairToDevice is passed through, whereas
     * dispatchCommand's 4000000 path passes false for both.
     */
    private void pairWithSourceCore(DeviceGroup deviceGroup, ZoneId zone, boolean shouldRemove, InputSource source, boolean pairToDevice){
        if (source == InputSource.LINE_IN) {
            if (zone != ZoneId.REDISTRIBUTION_ZONE) {
                throw new IllegalStateException("LINE_IN source can be used only in REDISTRIBUTION_ZONE");
            }
        }
        else if (source == InputSource.REAR_CHANNEL) {
            if (zone != ZoneId.REAR_CHANNEL_ZONE) {
                throw new IllegalStateException("REAR_CHANNEL source can be used only in REAR_CHANNEL_ZONE");
            }
        }
        // deviceGroup is first dereferenced here, so a null group throws NullPointerException, but
        // only after the source checks have passed.
        if (deviceGroup.supportsFeature(source)) {
            int zoneIndex = toZoneIndex(zone);
            singleton.pairDevices(deviceGroup, zoneIndex, shouldRemove, source, true, pairToDevice);
        }
    }

    /**
     * Acts only when the singleton reports a source available, and returns whether it acted. When
     * it does, it resets zone 0's volume through the no-argument overload, sets status code 1, and
     * then refreshes the source name for the given zone's index with the set flag. Its only caller
     * is dispatchCommand's 4000003 branch, which passes ZONE_0 and false and discards the result.
     */
    private boolean refreshZoneState(ZoneId zone, boolean set){
        boolean available = false;
        if (this.isSourceAvailable()) {
            available = true;
            int zoneIndex = this.toZoneIndex(zone);
            this.resetZoneVolume();
            this.singleton.setStatusCode(1);
            this.singleton.refreshSourceName(zoneIndex, set);
        }
        return available;
    }

    public ZoneId getCurrentZone(){
        return singleton.getCurrentZone();
    }

    /**
     * The singleton's address object is dereferenced directly, so a null address throws
     * NullPointerException; otherwise its text form comes back.
     */
    public String getHostAddress() {
        return singleton.getIpAddress().getHostAddress();
    }

    /**
     * Resolves what occupies a numbered zone. The group slot wins over the device slot. Null comes
     * back for zones outside ZONE_0 to ZONE_3, or when both slots are empty. Each slot is read
     * twice: once to test it and once to return it.
     */
    public DeviceGroup getDeviceForZone(ZoneId zone) {
        if (!this.isValidZone(zone)) {
            return null;
        }
        if (this.getGroupOf(zone) != null) {
            return this.getGroupOf(zone);
        }
        if (this.getZoneDevice(zone) != null) {
            return this.getZoneDevice(zone);
        }
        return null;
    }

    public void registerPendingObserver(String key, DeviceEventListener deviceEventListener, Map map){
        this.singleton.registerPendingObserver(key, deviceEventListener, map);
    }

    public boolean setCastEnabledFor(DeviceGroup deviceGroup, int restart){
        return this.singleton.setCastEnabledFor(deviceGroup, restart);
    }

    /**
     * Passes true to the two-argument singleton resetVolume; resetVolume(ZoneId) calls the
     * one-argument form, so the two public methods are not interchangeable. A null zone becomes
     * index 0.
     */
    public void resetZoneVolume(ZoneId zone){
        int zoneIndex = this.toZoneIndex(zone);
        this.singleton.resetVolume(zoneIndex, true);
    }

    /**
     * Always zone 0. refreshZoneState relies on this overload whatever zone it is handling.
     */
    public void resetZoneVolume(){
        this.resetZoneVolume(ZoneId.ZONE_0);
    }

    /**
     * Builds the request from three lookups: the IP of the group's paired host id, the current
     * zone's index, and the secure-connection flag. fetchDeviceName stores the returned name when
     * it is not null.
     */
    public String negotiateName(DeviceGroup deviceGroup){
        return this.singleton.negotiateFriendlyName(this.getIpAddressOf(deviceGroup.getPairedHostId()), this.toZoneIndex(this.getCurrentZone()), this.isSecureConnection());
    }

    /**
     * Sorts the current zone's devices in CONNECTED_TO_ZONE order and returns the count as text;
     * for example, three devices give "3". It returns "0" when the zone has no primary device or
     * the sorted list is null. Both analytics loggers put this text under CONNECTED_DEVICE_COUNT.
     */
    private String connectedCountString(){
        if (this.getPrimaryDevice(this.getCurrentZone()) != null) {
            List list = this.getSortedDevices(this.getCurrentZone(), SortOrder.CONNECTED_TO_ZONE);
            if (list != null) {
                return String.valueOf(list.size());
            }
        }
        return String.valueOf(0);
    }

    public Boolean removeCachedBoolean(String key){
        return this.singleton.removeCachedBoolean(key);
    }

    public void registerObserver(String key, DeviceStatusListener deviceStatusListener, Map map){
        this.singleton.registerObserver(key, deviceStatusListener, map);
    }

    /** Drops the observer registered under that key (registerObserver / registerPendingObserver). */
    public void unregisterObserver(String key) {
        this.singleton.unregisterObserver(key);
    }

    public void setZoneType(ZoneId zone){
        this.singleton.setZoneType(zone);
    }

    public void removeDiscoveryListener(ZoneListener zoneListener){
        this.singleton.removeDiscoveryListener(zoneListener);
    }

    public int deleteSelriFen(String string, int n, int n1, int n2, int n3, int n4, int n5, int n6){
        return this.singleton.deleteSelriFen(string, n, n1, n2, n3, n4, n5, n6);
    }

    /**
     * Scans every DeviceLabelType constant and returns the label of the first whose IP address and
     * port both equal the group's first IP and port, or null when none match. equals is called on
     * the constant's values, so a null IP or port on the group simply fails to match.
     */
    public String getLabelForDevice(DeviceGroup deviceGroup){
        for (DeviceLabelType deviceLabelType : DeviceLabelType.values()) {
            if (!deviceLabelType.getIpAddress().equals(deviceGroup.getFirstIpAddress()) || !deviceLabelType.getPort().equals(deviceGroup.getFirstPort())) continue;
            return deviceLabelType.getLabel();
        }
        return null;
    }

    /**
     * Reaches getAverageVolume3. getAverageVolumeOf and getAverageVolumeAlt reach the singleton's
     * getAverageVolume and getAverageVolume2, so the three public names call three different
     * singleton methods.
     */
    public int getAverageVolume(DeviceGroup deviceGroup){
        return this.singleton.getAverageVolume3(deviceGroup);
    }

    public void addMediaListener(ContentListListener contentListListener){
        this.singleton.addMediaListener(contentListListener);
    }

    public void setFlag4(boolean value){
        this.singleton.setFlag4(value);
    }

    public void removeStateListener(ZoneEventListener zoneEventListener){
        this.singleton.removeStateListener(zoneEventListener);
    }

    public InputFilter[] getNameInputFilters(){
        return this.singleton.getNameInputFilters();
    }

    public int getZoneSetting(String sessionId, String deviceId){
        return this.singleton.getZoneSetting(sessionId, deviceId);
    }

    public void addVolumeListener(DeviceListener deviceListener){
        this.singleton.addVolumeListener(deviceListener);
    }

    public void setPowerSaving(boolean value){
        this.singleton.setPowerSaving(value);
    }

    public void removeZoneListener(ProtocolListener protocolListener){
        this.singleton.removeZoneListener(protocolListener);
    }

    public SourceState getPlayerState(DeviceGroup deviceGroup){
        return this.singleton.getPlayerState(deviceGroup);
    }

    public void addAppListener(EntryListener entryListener){
        this.singleton.addAppListener(entryListener);
    }

    public boolean hasSessionEntry(String sessionId){
        return this.singleton.hasSessionEntry(sessionId);
    }

    public String[] getSelriFenInfo(String deviceId){
        return this.singleton.getSelriFenInfo(deviceId);
    }

    public void registerStateListener(String key, MessageListener messageListener, int receiverPort, Map map){
        this.singleton.registerStateListener(key, messageListener, receiverPort, map);
    }

    /**
     * Common target of setVolume(int, ZoneId), setVolumeLevel, setDeviceAt, setVolume(int) and the
     * step methods increaseVolume and decreaseVolume.
     */
    public void setVolumeLevelForZone(int vol, ZoneId zone){
        int zoneIndex = this.toZoneIndex(zone);
        this.singleton.setVolumeLevel(vol, zoneIndex);
    }

    public boolean removeSessionEntry(String sessionId){
        return this.singleton.removeSessionEntry(sessionId);
    }

    public String getDefaultName(String name){
        return this.singleton.getDefaultName(name);
    }

    public int saveSelriFen(String string, int n, int n1, String song, String artist, String album, String albumArtUri, String uri, String mediaTagId, String mediaTagLabel, String sourceName, String sourceType, String sourceGroupId, int n2, int n3, int n4, int n5, String string2, String[] arrstring, String[] arrstring2, int n6, int n7){
        return this.singleton.saveSelriFen(string, n, n1, song, artist, album, albumArtUri, uri, mediaTagId, mediaTagLabel, sourceName, sourceType, sourceGroupId, n2, n3, n4, n5, string2, arrstring, arrstring2, n6, n7);
    }

    public boolean isAllowedNameChar(char c){
        return this.singleton.isAllowedNameChar(c);
    }

    public void setGroupMemberVolume(String deviceId, int volume){
        this.singleton.setGroupMemberVolume(deviceId, volume);
    }

    public void setVolumeWithGroup(int volume, ZoneId zone, DeviceGroup deviceGroup){
        int zoneIndex = this.toZoneIndex(zone);
        this.singleton.setVolumeWithGroup(volume, zoneIndex, deviceGroup);
    }

    public boolean removeMediaListener(ContentListListener contentListListener){
        return this.singleton.removeMediaListener(contentListListener);
    }

    /**
     * Zone 0 through getZoneVolume(ZoneId), which calls the singleton's getZoneVolume2;
     * getZoneVolumeFor calls the singleton's getZoneVolume instead.
     */
    public int getZoneVolume(){
        return this.getZoneVolume(ZoneId.ZONE_0);
    }

    public boolean unregisterStateListener(String key, MessageListener messageListener){
        return this.singleton.unregisterStateListener(key, messageListener);
    }

    /**
     * Passes the varargs through unchanged and applies no access-key check of its own, unlike
     * dispatchCommand.
     */
    public int handleCommand(int commandId, Object ... args){
        return this.singleton.handleCommand(commandId, args);
    }

    public boolean linkDevices(DeviceGroup deviceGroup, DeviceGroup deviceGroup2){
        return this.singleton.linkDevices(deviceGroup, deviceGroup2);
    }

    public int getZoneVolume(ZoneId zone) {
        int zoneIndex = this.toZoneIndex(zone);
        return this.singleton.getZoneVolume2(zoneIndex);
    }

    public void updateVolume(ZoneId zone, PlaybackState state){
        int zoneIndex = this.toZoneIndex(zone);
        this.singleton.updateVolume(zoneIndex, state);
    }

    public void removeEventListener(DeviceListener deviceListener){
        this.singleton.removeEventListener(deviceListener);
    }

    public void sendRemoteCloseRequest(DeviceGroup deviceGroup){
        this.singleton.sendRemoteCloseRequest(deviceGroup);
    }

    /**
     * Calls the one-argument singleton resetVolume, without the true flag that
     * resetZoneVolume(ZoneId) passes.
     */
    public void resetVolume(ZoneId zone){
        int zoneIndex = this.toZoneIndex(zone);
        this.singleton.resetVolume(zoneIndex);
    }

    public boolean removeAppListener(EntryListener entryListener){
        return this.singleton.removeAppListener(entryListener);
    }

    public int getSourceCount(String sourceName){
        return this.singleton.getSourceCount(sourceName);
    }

    /**
     * Hands the context, the player controller, the volume flag and the three string resource ids
     * to the singleton in this order.
     */
    public void initialize(Context context, PlayerController playerController, boolean adjustVolume, int miniJackMessageStringId, int takeOverMessageStringId, int pleaseWaitReconnectingStringId){
        this.singleton.initialize(context, playerController, adjustVolume, miniJackMessageStringId, takeOverMessageStringId, pleaseWaitReconnectingStringId);
    }

    public int sendSlingPlaybackRequest(String title, String deviceGroupId, String sceneGroupId, String mediaTagLabel, String sourceName, String sourceType, String sourceUri, String sceneName, int index, int browseFlag, int count,
                                        int n4, String filter, String sort, String encoding, String clientType, int objectId, int n8, String[] urls){
        return this.singleton.sendSlingPlaybackRequest(title, deviceGroupId, sceneGroupId, mediaTagLabel, sourceName, sourceType, sourceUri, sceneName, index, browseFlag, count, n4, filter, sort, encoding, clientType, objectId, n8, urls);
    }

    public void resetGroup(String groupName){
        this.singleton.resetGroup(groupName);
    }

    /**
     * Looks the IP up by the group's host id, whereas negotiateName uses the paired host id; a
     * null group throws NullPointerException. closeSession and dispatchCommand's 4000010 branch
     * treat a null result as "no device to reach".
     */
    public String getDeviceIpAddress(DeviceGroup deviceGroup){
        return this.singleton.getIpAddressOf(deviceGroup.getHostId());
    }

    public boolean unlinkDevices(DeviceGroup deviceGroup, DeviceGroup deviceGroup2){
        return this.singleton.unlinkDevices(deviceGroup, deviceGroup2);
    }

    public void reportNoInternet(){
        this.singleton.reportNoInternet();
    }

    /**
     * A null singleton or a null group returns false before anything is forwarded;
     * isOnCurrentNetwork uses the same two guards.
     */
    public boolean hasOnlineDevice(DeviceGroup deviceGroup){
        if (this.singleton == null) {
            return false;
        }
        if (deviceGroup == null) {
            return false;
        }
        return this.singleton.hasOnlineDevice(deviceGroup);
    }

    public String getIpAddressOf(String deviceId){
        return this.singleton.getIpAddressOf(deviceId);
    }

    public boolean areAllDevicesReady(DeviceGroup deviceGroup){
        // The trailing true is fixed by the controller here and in the other areAll…, isChannel…,
        // isGroup… and isLineIn… checks, so callers can't choose it.
        return this.singleton.areAllDevicesReady(deviceGroup, true);
    }

    public boolean hasDevice(String deviceId){
        return this.singleton.hasDevice(deviceId);
    }

    public void refreshIpAddress(){
        this.singleton.refreshIpAddress();
    }

    public void sendRepeatMode(ZoneId zone, RepeatMode mode){
        int zoneIndex = this.toZoneIndex(zone);
        this.singleton.sendRepeatMode(zoneIndex, mode);
    }

    public String getHeadFiInputSource(DeviceGroup deviceGroup){
        return this.singleton.getHeadFiInputSource(deviceGroup);
    }

    public boolean areAllDevicesPaired(DeviceGroup deviceGroup){
        return this.singleton.areAllDevicesPaired(deviceGroup, true);
    }

    public NegotiationResultEnum removeServiceGroup(ContentSource contentSource, int flags){
        return this.singleton.removeServiceGroup(contentSource, flags);
    }

    public void setCommunicationFlag(boolean value){
        this.singleton.setCommunicationFlag(value);
    }

    public void sendShuffleMode(ZoneId zone, boolean shuffle){
        int zoneIndex = this.toZoneIndex(zone);
        this.singleton.sendShuffleMode(zoneIndex, shuffle);
    }

    public boolean isChannelPaired(DeviceGroup deviceGroup, int channel){
        return this.singleton.isChannelPaired(deviceGroup, channel, true);
    }

    public boolean addDeviceToGroup(String deviceId, String groupName){
        return this.singleton.addDeviceToGroup(deviceId, groupName);
    }

    public boolean isAttemptingToPair(ZoneId zone){
        int zoneIndex = this.toZoneIndex(zone);
        return this.singleton.isAttemptingToPair(zoneIndex);
    }

    public boolean areAllDevicesOnline(DeviceGroup deviceGroup){
        return this.singleton.areAllDevicesOnline(deviceGroup, true);
    }

    public boolean renameServiceGroup(ContentSource contentSource, String name, int flags){
        return this.singleton.renameServiceGroup(contentSource, name, flags);
    }

    public void setCommandFlag8(boolean value){
        this.singleton.setCommandFlag8(value);
    }

    public boolean isSourceAvailable(){
        return this.singleton.isSourceAvailable();
    }

    public List getDeviceList(){
        return this.singleton.getDeviceList();
    }

    public boolean isChannelReady(DeviceGroup deviceGroup, int channel){
        return this.singleton.isChannelReady(deviceGroup, channel, true);
    }

    public void setZoneError(ZoneId zone, ErrorType state){
        int zoneIndex = this.toZoneIndex(zone);
        this.singleton.setZoneError(zoneIndex, state);
    }

    public String[] getAlexaServiceInfo(DeviceGroup deviceGroup){
        return this.singleton.getAlexaServiceInfo(deviceGroup);
    }

    public String[] getAlexaProductMetadata(DeviceGroup deviceGroup) {
        return this.singleton.getAlexaProductMetadata(deviceGroup);
    }

    public String[] getAlexaServiceInfoAt(DeviceGroup deviceGroup, int channel) {
        return this.singleton.getAlexaServiceInfoAt(deviceGroup, channel);
    }

    /**
     * Zone 0, DEFAULT order, stereo pairs grouped. It passes through getDevicesForZone(ZoneId),
     * then getDevicesForZone(ZoneId, boolean), then getSortedDevicesForZone. Many filters below
     * iterate the result in a for-each, which throws NullPointerException if the singleton returns
     * null.
     */
    public List getDevicesForZone(){
        return getDevicesForZone(ZoneId.ZONE_0);
    }

    public boolean isWifiConnected(){
        return this.singleton.isWifiConnected();
    }

    public void setMbQosEnabled(boolean value){
        this.singleton.setMbQosEnabled(value);
    }

    public boolean areAllDevicesConnected(DeviceGroup deviceGroup){
        return this.singleton.areAllDevicesConnected(deviceGroup, true);
    }

    public String[] getStereoPairAlexaInfo(DeviceGroup deviceGroup, int channelId){
        return this.singleton.getStereoPairAlexaInfo(deviceGroup, channelId);
    }

    public boolean isZonePaired(){
        return isZonePaired(ZoneId.ZONE_0);
    }

    public List getDevicesForZone(ZoneId zone){
        return getDevicesForZone(zone, true);
    }

    public boolean isChannelOnline(DeviceGroup deviceGroup, int channelId){
        return this.singleton.isChannelOnline(deviceGroup, channelId, true);
    }

    public boolean isZonePaired(ZoneId zone){
        int zoneIndex = this.toZoneIndex(zone);
        return this.singleton.isZonePaired(zoneIndex);
    }

    public String logoutAlexa(DeviceGroup deviceGroup){
        return this.singleton.logoutAlexa(deviceGroup);
    }

    /**
     * Always groups stereo pairs (true); use getSortedDevicesForZone to choose otherwise.
     */
    public List<DeviceGroup> getSortedDevices(ZoneId zone, SortOrder sortOrder){
        return getSortedDevicesForZone(zone, sortOrder, true);
    }

    public boolean areAllDevicesActive(DeviceGroup deviceGroup){
        return this.singleton.areAllDevicesActive(deviceGroup, true);
    }

    public boolean setRearChannelDistance(SpeakerLayout groupDevice, String deviceId, String unit, int distance){
        return this.singleton.setRearChannelDistance(groupDevice, deviceId, unit, distance);
    }

    public void setQosEnabled(boolean value){
        singleton.setQosEnabled(value);
    }

    public boolean isZoneEnabled(ZoneId zone){
        int zoneIndex = this.toZoneIndex(zone);
        return this.singleton.isZoneEnabled(zoneIndex);
    }

    public boolean isChannelConnected(DeviceGroup deviceGroup, int channelId){
        return this.singleton.isChannelConnected(deviceGroup, channelId, true);
    }

    public boolean setRearChannelLevel(SpeakerLayout groupDevice, String deviceId, String unit, int level){
        return this.singleton.setRearChannelLevel(groupDevice, deviceId, unit, level);
    }

    /**
     * The boolean only reaches the singleton's getSortedDevices; the order is always DEFAULT.
     */
    public List getDevicesForZone(ZoneId zone, boolean groupStereoPairs){
        return getSortedDevicesForZone(zone, SortOrder.DEFAULT, groupStereoPairs);
    }

    public String getAlexaLocale(DeviceGroup deviceGroup){
        return this.singleton.getAlexaLocale(deviceGroup);
    }

    public void setCommandQos(boolean value){
        singleton.setCommandQos(value);
    }

    /**
     * Maps each of the 16 handled zones to 0 to 15; a null zone keeps the initial 0 and is treated
     * as ZONE_0 by every forward that uses the index. The zone loops further down test each result
     * against 0 to 15, a test these values always pass.
     */
    public int toZoneIndex(ZoneId zoneId){
        int zoneIndex = 0;
        // A switch on a null enum throws NullPointerException, so the null guard must come first.
        if (zoneId != null) {
            switch(zoneId){
                case ZONE_0: zoneIndex = 0; break;
                case ZONE_1: zoneIndex = 1; break;
                case ZONE_2: zoneIndex = 2; break;
                case ZONE_3: zoneIndex = 3; break;
                case REDISTRIBUTION_ZONE: zoneIndex = 4; break;
                case REAR_CHANNEL_ZONE: zoneIndex = 5; break;
                case MULTICHANNEL_ZONE_0: zoneIndex = 6; break;
                case MULTICHANNEL_ZONE_1: zoneIndex = 7; break;
                case MULTICHANNEL_ZONE_2: zoneIndex = 8; break;
                case MULTICHANNEL_ZONE_3: zoneIndex = 9; break;
                case MULTICHANNEL_ZONE_4: zoneIndex = 10; break;
                case MULTICHANNEL_ZONE_5: zoneIndex = 11; break;
                case MULTICHANNEL_ZONE_6: zoneIndex = 12; break;
                case MULTICHANNEL_ZONE_7: zoneIndex = 13; break;
                case MULTICHANNEL_ZONE_8: zoneIndex = 14; break;
                case REMOTE_CONTROL_ZONE: zoneIndex = 15; break;
            }
        }
        return zoneIndex;
    }

    public boolean isWifiEnabled(){
        return this.singleton.isWifiEnabled();
    }

    public List getSortedDevicesForZone(ZoneId zone, SortOrder sortOrder, boolean groupStereoPairs){
        int zoneIndex = this.toZoneIndex(zone);
        return this.singleton.getSortedDevices(zoneIndex, sortOrder, groupStereoPairs);
    }

    public List getDevicesWithSource(InputSource inputSource){
        return getDevicesWithSource(inputSource, SortOrder.DEFAULT);
    }

    public boolean areAllDevicesReady2(DeviceGroup deviceGroup){
        return this.singleton.areAllDevicesReady2(deviceGroup, true);
    }

    /**
     * Parses the group's top-ranked label as a long, so a non-numeric label throws
     * NumberFormatException. Groups for which isTypeTwoOrThree holds pass above 860086. Groups for
     * which isTypeSevenToTen holds pass above 50860086. Every other group fails. For example, a
     * label of 860087 passes for the first kind but fails for the second, which needs 50860087 or
     * more.
     */
    public boolean isCompatibleVersion(DeviceGroup deviceGroup){
        long fw = Long.parseLong(deviceGroup.getTopRankedLabel());
        // && binds tighter than ||, so each threshold applies only to its own type test.
        return deviceGroup.isTypeTwoOrThree() && fw > 860086 || deviceGroup.isTypeSevenToTen() && fw > 50860086;
    }

    public String getAlexaLocaleAt(DeviceGroup deviceGroup, int channelId){
        return this.singleton.getAlexaLocaleAt(deviceGroup, channelId);
    }

    public void setGroupPairing(boolean value) {
        this.singleton.setGroupPairing(value);
    }

    /**
     * Always lists zone 0's devices in the given order, whatever the source, and keeps those that
     * support inputSource. It returns a new list that is empty, not null, when the singleton
     * returns no list.
     */
    public List getDevicesWithSource(InputSource inputSource, SortOrder sortOrder){

        List devices = this.getSortedDevices(ZoneId.ZONE_0, sortOrder);
        ArrayList<DeviceGroup> garraBexDevices = new ArrayList<DeviceGroup>();
        if (devices != null) {
            // The raw list is cast element by element, so a non-DeviceGroup element throws
            // ClassCastException.
            for (DeviceGroup deviceGroup : (List<DeviceGroup>) devices) {
                if (!deviceGroup.supportsFeature(inputSource)) continue;
                garraBexDevices.add(deviceGroup);
            }
        }
        return garraBexDevices;
    }

    public boolean isStereoPairReady(DeviceGroup deviceGroup, int channelId){
        return this.singleton.isStereoPairReady(deviceGroup, channelId, true);
    }

    public boolean isAlexaAuthorized(DeviceGroup deviceGroup){
        return this.singleton.isAlexaAuthorized(deviceGroup);
    }

    public boolean isAlexaAuthorizedAt(DeviceGroup deviceGroup, int channelId){
        return this.singleton.isAlexaAuthorizedAt(deviceGroup, channelId);
    }

    public void setQosOptions(boolean bl, boolean bl2){
        this.singleton.setQosOptions(bl, bl2);
    }

    public boolean logoutAlexaService(DeviceGroup deviceGroup){
        return this.singleton.logoutAlexaService(deviceGroup);
    }

    public List getPlayers(){
        return this.singleton.getPlayers();
    }

    public boolean logoutAlexaZone(DeviceGroup deviceGroup, int channel){
        return this.singleton.logoutAlexaZone(deviceGroup, channel);
    }

    public boolean canIncreaseVolume(ZoneId zone){
        int zoneIndex = this.toZoneIndex(zone);
        return this.singleton.canIncreaseVolume(zoneIndex);
    }

    public boolean setDeviceEnabled(DeviceGroup deviceGroup, boolean enable){
        return this.singleton.setDeviceEnabled(deviceGroup, enable);
    }

    public List getAvailablePlayers(){
        return this.singleton.getAvailablePlayers();
    }

    public boolean isRearChannelEnabled(DeviceGroup deviceGroup){
        return this.singleton.isRearChannelEnabled(deviceGroup, true);
    }

    public void setFlagE1(boolean value){
        this.singleton.setFlagE1(value);
    }

    public List getServiceGroups(ContentSource.ContentSourceType sourceType){
        return this.singleton.getServiceGroups(sourceType);
    }

    public boolean isCapabilityFourEnabled(){
        return this.singleton.isCapabilityFourEnabled();
    }

    public boolean setStereoPairAlexaLocale(DeviceGroup deviceGroup, int channelId, String locale){
        return this.singleton.setStereoPairAlexaLocale(deviceGroup, channelId, locale);
    }

    public void setGroupingEnabled(boolean value){
        this.singleton.setGroupingEnabled(value);
    }

    public boolean createGroup(String groupName, List devices){
        return this.singleton.createGroup(groupName, devices);
    }

    public void collectDeviceInfo(TreeMap map, AtomicReference sessionList, AtomicReference changedList, AtomicReference goneList,
                                  AtomicReference unchangedList){
        this.singleton.collectDeviceInfo(map, sessionList, changedList, goneList, unchangedList);
    }

    public boolean isGroupRearChannelEnabled(SpeakerLayout groupDevice){
        return this.singleton.isRearChannelEnabled(groupDevice, true);
    }

    public boolean setStereoPairNotificationSoundsEnabled(DeviceGroup deviceGroup, int channelId, boolean enabled){
        return this.singleton.setStereoPairNotificationSoundsEnabled(deviceGroup, channelId, enabled);
    }

    public void setListener(ControllerListener subscriber){
        this.singleton.setListener(subscriber);
    }

    public boolean groupDevices(DeviceGroup first, DeviceGroup second, String groupName){
        return this.singleton.groupDevices(first, second, groupName);
    }

    public int[] getPlayerIds(String deviceId){
        return this.singleton.getPlayerIds(deviceId);
    }

    public boolean isLineInSupported(DeviceGroup deviceGroup){
        return this.singleton.isLineInSupported(deviceGroup, true);
    }

    public boolean setGroupNotificationSoundsEnabled(DeviceGroup deviceGroup, boolean enabled){
        return this.singleton.setGroupNotificationSoundsEnabled(deviceGroup, enabled);
    }

    public int getZoneCount(){
        return this.singleton.getZoneCount();
    }

    public boolean isLineInActive(DeviceGroup deviceGroup){
        return this.singleton.isLineInActive(deviceGroup, true);
    }

    /**
     * The same volume fills both volume parameters, and the flag is true; dispatchCommand's
     * 4000006 branch makes the same call with false.
     */
    public void setVolumeOfDevicesInZone(DeviceGroup deviceGroup, int volume, ZoneId zone){
        int zoneIndex = this.toZoneIndex(zone);
        this.singleton.setVolumeOfDevices(deviceGroup, volume, volume, zoneIndex, true);
    }

    public boolean authorizeAlexaProduct(DeviceGroup deviceGroup, int channel, String product, String code, String listener){
        return this.singleton.authorizeAlexaProduct(deviceGroup, channel, product, code, listener);
    }

    public boolean isGroupReady(DeviceGroup deviceGroup) {
        return this.singleton.isGroupReady(deviceGroup);
    }

    public boolean setAlexaRequestSoundEndEnabled(DeviceGroup deviceGroup, boolean enabled){
        return this.singleton.setAlexaRequestSoundEndEnabled(deviceGroup, enabled);
    }

    public void setDeviceProperty(String deviceId, String value, int zoneIndex){
        this.singleton.setDeviceProperty(deviceId, value, zoneIndex);
    }

    public boolean authorizeAlexaService(DeviceGroup deviceGroup, String userId, String serialNumber, String brand) {
        return this.singleton.authorizeAlexaService(deviceGroup, userId, serialNumber, brand);
    }

    public boolean isGroupConnected(DeviceGroup deviceGroup){
        return this.singleton.isGroupConnected(deviceGroup, true);
    }

    public void setAudioRedistribution(boolean start){
        this.singleton.setAudioRedistribution(start);
    }

    public boolean setAlexaRequestSoundStartEnabledAt(DeviceGroup deviceGroup, int channelId, boolean enabled){
        return this.singleton.setAlexaRequestSoundStartEnabledAt(deviceGroup, channelId, enabled);
    }

    public boolean linkDevice(DeviceGroup deviceGroup, ZoneId zone){
        int zoneIndex = this.toZoneIndex(zone);
        return this.singleton.linkDevice(deviceGroup, zoneIndex, true);
    }

    public void startDeviceSearch(){
        this.singleton.startDeviceSearch();
    }

    public String getDeviceGuid(){
        return this.singleton.getDeviceGuid();
    }

    public boolean supportsVersion(DeviceGroup deviceGroup){
        return this.singleton.supportsVersion(deviceGroup);
    }

    public androidx.core.util.Pair<Boolean, String> getPendingRequest(ZoneId zone){
        int zoneIndex = this.toZoneIndex(zone);
        return this.singleton.getPendingRequest(zoneIndex);
    }

    public boolean setAlexaRequestSoundStartEnabled(DeviceGroup deviceGroup, boolean enabled){
        return this.singleton.setAlexaRequestSoundStartEnabled(deviceGroup, enabled);
    }

    public void stopWifiMonitor(){
        this.singleton.stopWifiMonitor();
    }

    public void registerWifiMonitor(){
        this.singleton.registerWifiMonitor();
    }

    public boolean setAlexaSetupSkip(DeviceGroup deviceGroup){
        return this.singleton.setAlexaSetupSkip(deviceGroup);
    }

    public boolean isVolumeAtOrBelowLimit(int vol){
        return this.singleton.isVolumeAtOrBelowLimit(vol);
    }

    public boolean isSearchActive(){
        return this.singleton.isSearchActive();
    }

    public ErrorType getDeviceState(ZoneId zone){
        int zoneIndex = this.toZoneIndex(zone);
        return this.singleton.getDeviceState(zoneIndex);
    }

    public boolean setAlexaSetupSkipAt(DeviceGroup deviceGroup, int channelId){
        return this.singleton.setAlexaSetupSkipAt(deviceGroup, channelId);
    }

    /**
     * Stops the zone's reconnection thread before its connectivity checker; each call converts the
     * zone separately, with the same result.
     */
    public void stopZoneThreads(ZoneId zone){
        this.singleton.stopReconnectionThread(this.toZoneIndex(zone));
        this.singleton.stopConnectivityChecker(this.toZoneIndex(zone));
    }

    /**
     * Teardown order: dispatch analytics, unregister the Wi-Fi monitor, stop zone threads, stop
     * services, clear listeners, reset, then close the log files. The controller and its singleton
     * field are not cleared, so getInstance afterwards returns this same object, bound to the same
     * GarraBexSingleton.
     */
    public void shutdown(){
        this.singleton.dispatchAnalytics();
        this.singleton.unregisterWifiMonitor();
        this.singleton.stopAllZoneThreads();
        this.singleton.stopServices();
        this.singleton.clearListeners();
        this.singleton.reset();
        FileLogger.closeFiles();
    }

    public int getPairedZoneCount() {
        return this.singleton.getPairedZoneCount();
    }

    public int getZoneVolumeFor(ZoneId zone) {
        int zoneIndex = this.toZoneIndex(zone);
        return this.singleton.getZoneVolume(zoneIndex);
    }

    public void setVolumeOfDevices(DeviceGroup deviceGroup, int groupVolume) {
        this.setVolumeOfDevicesInZone(deviceGroup, groupVolume, ZoneId.ZONE_0);
    }

    public boolean hasConnectedDevices() {
        return this.singleton.hasConnectedDevices();
    }

    public int getDeviceCount() {
        return this.singleton.getDeviceCount();
    }

    public void forwardZoneCommand(ZoneId zone) {
        int zoneIndex = this.toZoneIndex(zone);
        this.singleton.forwardZoneCommand(zoneIndex);
    }

    public void sendNextTrack(DeviceGroup deviceGroup) {
        this.singleton.sendNextTrack(deviceGroup);
    }

    public void stopAudioRedistribution(DeviceGroup deviceGroup) {
        this.singleton.stopAudioRedistribution(deviceGroup, true);
    }

    public void sendDisconnectRequest(DeviceGroup deviceGroup) {
        this.singleton.sendDisconnectRequest(deviceGroup);
    }

    public int getDeviceVolume(String deviceId) {
        return this.singleton.getDeviceVolume(deviceId);
    }

    // Counts the single devices of zone 0 that are not group devices
    public int countAllActiveDevices() {
        // A null or empty list counts 0. Only devices in SINGLE_DEVICE mode are counted, and a
        // SpeakerLayout is excluded even in that mode.
        List devices = this.getDevicesForZone();
        int count = 0;
        if (devices != null && devices.size() > 0) {
            for (DeviceGroup deviceGroup : (List<DeviceGroup>) devices) {
                if (deviceGroup.getMode() == DeviceGroup.GroupMode.SINGLE_DEVICE && !(deviceGroup instanceof SpeakerLayout)) {
                    count++;
                }
            }
        }
        return count;
    }

    public void sendPause(DeviceGroup deviceGroup) {
        this.singleton.sendPause(deviceGroup);
    }

    public void reset() {
        this.singleton.reset();
    }

    public void applySource(ZoneId zone, PlaybackState state) {
        int zoneIndex = this.toZoneIndex(zone);
        this.singleton.applySource(zoneIndex, state);
    }

    public int getAverageVolumeOf(DeviceGroup deviceGroup) {
        return this.singleton.getAverageVolume(deviceGroup);
    }

    /**
     * Same as pairWithGarraBex with shouldRemove true: PLAY_FI, pairToDevice false.
     */
    public void pairWithGarraBexSource(DeviceGroup deviceGroup, ZoneId zone) {
        this.pairWithGarraBex(deviceGroup, zone, true);
    }

    /**
     * PLAY_FI passes the zone checks in every zone, so this call sends nothing only when the group
     * doesn't support PLAY_FI.
     */
    public void pairWithGarraBex(DeviceGroup deviceGroup, ZoneId zone, boolean shouldRemove) {
        this.pairWithSourceCore(deviceGroup, zone, shouldRemove, InputSource.PLAY_FI, false);
    }

    public void sendPlay(DeviceGroup deviceGroup) {
        this.singleton.sendPlay(deviceGroup);
    }

    public void deleteRearChannel() {
        this.singleton.deleteRearChannel();
    }

    public void sendPreviousTrack(DeviceGroup deviceGroup) {
        this.singleton.sendPreviousTrack(deviceGroup);
    }

    public void switchInputChannel(String inputChannel) {
        this.singleton.switchInputChannel(inputChannel);
    }

    public boolean isGroupAvailable(DeviceGroup deviceGroup) {
        return this.singleton.isGroupAvailable(deviceGroup, true);
    }

    public DeviceGroup getPrimaryDevice() {
        return this.getPrimaryDevice(ZoneId.ZONE_0);
    }

    public DeviceGroup getPrimaryDevice(ZoneId zone) {
        int zoneIndex = this.toZoneIndex(zone);
        return this.singleton.getPrimaryDevice(zoneIndex);
    }

    public PrimaryDeviceStatus checkConnectionState(ZoneId zone) {
        int zoneIndex = this.toZoneIndex(zone);
        return this.singleton.checkConnectionState(false, zoneIndex);
    }

    /**
     * Runs integer-coded commands. The access key comes first in args, and each command's own
     * arguments follow from index 1. Null comes back for missing args, a non-String or wrong first
     * argument, an unknown id, or a wrong argument count. Both switches run in turn, but each id
     * matches at most one case across them. Arguments are cast without checks, so a wrong type
     * throws an uncaught ClassCastException. Only ControllerException is caught; the result then
     * stays null, except that the two preset commands return Boolean.FALSE.
     */
    public Object dispatchCommand(int commandId, Object ... args) {
        Object result = null;

        // Null or empty varargs return null before any cast.
        if (args == null || args.length <= 0) {
            return null;
        }
        Object unsafeGuard = args[0];
        if (!(unsafeGuard instanceof String)) {
            return null;
        }
        // Commands are only accepted when the first argument is the access key
        if (!((String)unsafeGuard).contentEquals("de23hn2207d99r74hkp169a3fyz035h633t65o94")) return null;
        // Two or three args: the group, plus an optional ZoneId that defaults to ZONE_0. Pairs
        // with PLAY_FI with shouldRemove true. For example, sendCommand(4000000, key, group,
        // ZONE_1) builds a three-element args and pairs in zone 1.
        switch (commandId) {
            case 4000000: {
                if (args.length != 3 && args.length != 2) break;
                DeviceGroup deviceGroup = (DeviceGroup)args[1];
                ZoneId zoneId = ZoneId.ZONE_0;
                if (args.length == 3) {
                    zoneId = (ZoneId)args[2];
                }
                int zoneIndex = this.toZoneIndex(zoneId);
                try {
                    this.singleton.pairDevices(deviceGroup, zoneIndex, true, InputSource.PLAY_FI, false, false);
                    break;
                }
                catch (DeviceGroup.ControllerException controllerException) {
                    break;
                }
            }
            // Three or four args. A non-null fourth string makes the group unused:
            // updateDeviceValue receives that string first, args[2] second, and 0. Otherwise
            // args[2] goes to setVolumeFromDevice with the group and false.
            case 4000001: {
                if (args.length != 3 && args.length != 4) break;
                DeviceGroup deviceGroup = (DeviceGroup)args[1];
                String string = (String)args[2];
                String string2 = null;
                if (args.length == 4) {
                    string2 = (String)args[3];
                }
                if (string2 != null) {
                    this.singleton.updateDeviceValue(string2, string, 0);
                    break;
                }
                try {
                    this.singleton.setVolumeFromDevice(deviceGroup, string, false);
                    break;
                }
                catch (DeviceGroup.ControllerException controllerException) {
                    break;
                }
            }
            // Exactly two args; any other count falls to the outer break, and result stays null
            // either way.
            case 4000002: {
                if (args.length == 2) {
                    DeviceGroup deviceGroup = (DeviceGroup)args[1];
                    try {
                        this.singleton.applyVolumeToZone(deviceGroup, false);
                        break;
                    }
                    catch (DeviceGroup.ControllerException controllerException) {
                        break;
                    }
                }
                break;
            }
            // Takes only the key. refreshZoneState's availability result is dropped, so this
            // command always returns null.
            case 4000003: {
                if (args.length != 1) break;
                try {
                    this.refreshZoneState(ZoneId.ZONE_0, false);
                    break;
                }
                catch (DeviceGroup.ControllerException controllerException) {
                    break;
                }
            }
            // Returns removeStereoPairPreset's value, or Boolean.FALSE when it throws
            // ControllerException.
            case 4000004: {
                if (args.length != 2) break;
                DeviceGroup deviceGroup = (DeviceGroup)args[1];
                try {
                    result = this.singleton.removeStereoPairPreset(deviceGroup, false);
                    break;
                }
                catch (DeviceGroup.ControllerException controllerException) {
                    result = Boolean.FALSE;
                    break;
                }
            }
            // args[2] is the new name and args[3] the old name, and they reach
            // renameStereoPairPreset in that order; Boolean.FALSE replaces a ControllerException.
            case 4000005: {
                if (args.length != 4) break;
                DeviceGroup deviceGroup = (DeviceGroup)args[1];
                String newName = (String)args[2];
                String oldName = (String)args[3];
                try {
                    result = this.singleton.renameStereoPairPreset(deviceGroup, newName, oldName, false);
                    break;
                }
                catch (DeviceGroup.ControllerException controllerException) {
                    result = Boolean.FALSE;
                    break;
                }
            }
            // args[2] must be an Integer; unboxing a null throws NullPointerException before the
            // zone is converted.
            case 4000006: {
                if (args.length != 4) break;
                DeviceGroup deviceGroup = (DeviceGroup)args[1];
                int volume = (Integer)args[2];
                ZoneId zone = (ZoneId)args[3];
                int zoneIndex = this.toZoneIndex(zone);
                try {
                    this.singleton.setVolumeOfDevices(deviceGroup, volume, volume, zoneIndex, false);
                    break;
                }
                catch (DeviceGroup.ControllerException controllerException) {
                    break;
                }
            }
            // Same singleton call as linkDevice(DeviceGroup, ZoneId), but with false where the
            // public method passes true, and the boolean result is dropped.
            case 4000007: {
                if (args.length != 3) break;
                DeviceGroup deviceGroup = (DeviceGroup)args[1];
                ZoneId zone = (ZoneId)args[2];
                int zoneIndex = this.toZoneIndex(zone);
                try {
                    this.singleton.linkDevice(deviceGroup, zoneIndex, false);
                    break;
                }
                catch (DeviceGroup.ControllerException controllerException) {
                    break;
                }
            }
            // The argument order is reversed here: the group name comes at index 1 and the group
            // at index 2.
            case 4000008: {
                if (args.length != 3) break;
                String groupName = (String)args[1];
                DeviceGroup deviceGroup = (DeviceGroup)args[2];
                try {
                    this.singleton.addServiceToZone(groupName, deviceGroup, false);
                    break;
                }
                catch (DeviceGroup.ControllerException controllerException) {
                    break;
                }
            }
            // The only branch that prints the caught exception's stack trace; the others drop it
            // silently.
            case 4000009: {
                if (args.length != 3) break;
                DeviceGroup deviceGroup = (DeviceGroup)args[1];
                ZoneId zone = (ZoneId)args[2];
                int zoneIndex = this.toZoneIndex(zone);
                try {
                    this.singleton.setGroupVolume(deviceGroup, zoneIndex, false);
                    break;
                }
                catch (DeviceGroup.ControllerException controllerException) {
                    controllerException.printStackTrace();
                    break;
                }
            }
            // Sends nothing when the group is null or has no IP address. Otherwise it cancels the
            // negotiation through a new SSLSocketJNI, passing the phone's manufacturer and model,
            // two empty strings, the secure-connection flag and 0; the return value isn't kept.
            case 4000010: {
                if (args.length != 2) break;
                DeviceGroup deviceGroup = (DeviceGroup)args[1];
                if (deviceGroup == null) break;
                String deviceIp = this.getDeviceIpAddress(deviceGroup);
                if (deviceIp == null) break;
                SSLSocketJNI sSLSocketJNI = new SSLSocketJNI();
                sSLSocketJNI.cancelGarrabexNegotiation(deviceIp, DeviceInfo.getManufacturer(), DeviceInfo.getModel(), "", "", this.isSecureConnection(), 0);
                break;
            }
            // The zone here is a raw Integer index, not a ZoneId, and defaults to 0. A null group
            // or name skips the call and leaves the result null.
            case 4000011: {
                if (args.length != 3 && args.length != 4) break;
                DeviceGroup deviceGroup = (DeviceGroup)args[1];
                String name = (String)args[2];
                int zoneIndex = 0;
                if (args.length == 4) {
                    zoneIndex = (Integer)args[3];
                }
                if (deviceGroup == null || name == null) break;
                result = this.singleton.setDeviceName(deviceGroup, name, zoneIndex);
                break;
            }
            // The ZoneId is converted to its index; hasController's answer is boxed into the
            // result.
            case 4000012: {
                if (args.length != 2) break;
                ZoneId zone = (ZoneId)args[1];
                int zoneIndx = this.toZoneIndex(zone);
                result = this.singleton.hasController(zoneIndx);
                break;
            }
            // A null group yields Boolean.FALSE; otherwise the result is isStale's answer, boxed.
            case 4000013: {
                if (args.length != 2) break;
                DeviceGroup deviceGroup = (DeviceGroup)args[1];
                if (deviceGroup == null) {
                    result = Boolean.FALSE;
                    break;
                }
                result = Boolean.valueOf(this.singleton.isStale(deviceGroup));
            }
        }
        // Update, restart and lookup commands. The first switch has matched nothing for these ids,
        // so result is still null on entry.
        switch (commandId) {
            // args[1] must be an ArrayList; any other List type is treated as holding nothing.
            // Only its String elements are kept, so an ArrayList of two strings and one Integer
            // sends two addresses. Nothing is sent when no address remains or the URL is null.
            case 4100000: {
                if (args.length != 3) break;
                ArrayList<String> addresses = new ArrayList<String>();
                if (args[1] instanceof ArrayList) {
                    for (int i = 0; i < ((List)args[1]).size(); ++i) {
                        Object item = ((List)args[1]).get(i);
                        if (!(item instanceof String)) continue;
                        addresses.add((String)item);
                    }
                }
                String url = (String)args[2];
                if (addresses.size() <= 0 || url == null) break;
                this.singleton.sendDeviceUpdate(addresses, url, 0);
                break;
            }
            // All three strings must be non-null; the trailing 0 is passed as is.
            case 4100001: {
                if (args.length != 4) break;
                String mcuUrl = (String)args[1];
                String autoUrl = (String)args[2];
                String filePath = (String)args[3];
                if (mcuUrl == null || autoUrl == null || filePath == null) break;
                this.singleton.sendRecoveryUpdate(mcuUrl, autoUrl, filePath, 0);
                break;
            }
            // Filters addresses as 4100000 does, but an empty list still reaches restartDevices.
            case 4100002: {
                if (args.length != 2) break;
                ArrayList<String> addresses = new ArrayList<String>();
                if (args[1] instanceof ArrayList) {
                    for (int i = 0; i < ((List)args[1]).size(); ++i) {
                        Object item = ((List)args[1]).get(i);
                        if (!(item instanceof String)) continue;
                        addresses.add((String)item);
                    }
                }
                this.singleton.restartDevices(addresses);
                break;
            }
            // A null id returns null without touching the network.
            case 4100003: {
                if (args.length != 2) break;
                String deviceId = (String)args[1];
                if (deviceId == null) break;
                result = this.singleton.getCurrentNetwork().lookup(deviceId);
                break;
            }
            // Four or six args. With four, the MCU URL and the last URL are empty strings. With
            // six, they pass through String.valueOf, so a null becomes the text "null".
            case 4100004: {
                if (args.length != 4 && args.length != 6) break;
                DeviceGroup deviceGroup = (DeviceGroup)args[1];
                String urlArmBl = (String)args[2];
                String urlSbl = (String)args[3];
                String urlMcu = "";
                String url = "";
                if (args.length == 6) {
                    urlMcu = String.valueOf(args[4]);
                    url = String.valueOf(args[5]);
                }
                try {
                    result = this.singleton.sendFinalUpdateRequest(deviceGroup, urlArmBl, urlSbl, urlMcu, url);
                    break;
                }
                catch (DeviceGroup.ControllerException controllerException) {
                    break;
                }
            }
            // The update mode and duration strings are passed as given; a ControllerException
            // leaves the result null.
            case 4100005: {
                if (args.length != 4) break;
                DeviceGroup deviceGroup = (DeviceGroup)args[1];
                String updateMode = (String)args[2];
                String duration = (String)args[3];
                try {
                    result = this.singleton.sendRecoveryUpdateRequest(deviceGroup, updateMode, duration);
                    break;
                }
                catch (DeviceGroup.ControllerException controllerException) {
                    break;
                }
            }
            // Result is cancelPendingUpdate's value, or null when it throws.
            case 4100006: {
                if (args.length != 2) break;
                DeviceGroup deviceGroup = (DeviceGroup)args[1];
                try {
                    result = this.singleton.cancelPendingUpdate(deviceGroup);
                    break;
                }
                catch (DeviceGroup.ControllerException controllerException) {
                    break;
                }
            }
            // No null check on the id; it reaches getDeviceInfo as is.
            case 4100007: {
                if (args.length != 2) break;
                String deviceId = (String)args[1];
                result = this.singleton.getDeviceInfo(deviceId);
                break;
            }
            // Checksum first, then URL; a ControllerException leaves the result null.
            case 4100008: {
                if (args.length != 4) break;
                DeviceGroup deviceGroup = (DeviceGroup)args[1];
                String checksum = (String)args[2];
                String url = (String)args[3];
                try {
                    result = this.singleton.sendMcuUpdateRequest(deviceGroup, checksum, url);
                    break;
                }
                catch (DeviceGroup.ControllerException controllerException) {
                    break;
                }
            }
        }
        return result;
    }

    public boolean isRearChannelEnabledFor(DeviceGroup deviceGroup) {
        return this.singleton.switchStereoPairPreset(deviceGroup, true);
    }

    public RequestType getInputPort(DeviceGroup deviceGroup, ZoneId zone) {
        int zoneIndex = this.toZoneIndex(zone);
        return this.singleton.getDeviceStatus(deviceGroup, zoneIndex);
    }

    /**
     * Derives the zone from the source, so the zone checks in pairWithSourceCore always pass on
     * this path: LINE_IN goes to REDISTRIBUTION_ZONE, REAR_CHANNEL to REAR_CHANNEL_ZONE, and any
     * other source to ZONE_0. A null source throws NullPointerException from the switch.
     */
    public void pairWithInputSource(DeviceGroup deviceGroup, InputSource inputSource) {
        ZoneId zone = ZoneId.ZONE_0;
        switch (inputSource) {
            case LINE_IN: {
                zone = ZoneId.REDISTRIBUTION_ZONE;
                break;
            }
            case REAR_CHANNEL: {
                zone = ZoneId.REAR_CHANNEL_ZONE;
                break;
            }
        }
        this.pairWithSource(deviceGroup, zone, inputSource);
    }

    public void pairLineInSource(DeviceGroup deviceGroup) {
        // The only caller that passes pairToDevice as true.
        this.pairWithSourceCore(deviceGroup, ZoneId.REDISTRIBUTION_ZONE, true, InputSource.LINE_IN, true);
    }

    public void requestCertificateSigning(ZoneId zone) {
        int zoneIndex = this.toZoneIndex(zone);
        this.singleton.requestCertificateSigning(zoneIndex);
    }

    public boolean isAmazonDevice() {
        return this.singleton.isAmazonDevice();
    }

    public DeviceGroup findPrimaryDevice(List input) {
        return this.singleton.findPrimaryDevice(input);
    }

    /**
     * Collects every name of each compatible group and skips the incompatible ones. It calls
     * restartDevices only when at least one name was found, and a null list does nothing. Elements
     * are cast to DeviceGroup, so other types throw ClassCastException.
     */
    public void restartDevicesOfNames(List input) {
        if (input != null) {
            ArrayList<String> deviceIds = new ArrayList<String>();
            for (int i = 0; i < input.size(); ++i) {
                if (!((DeviceGroup)input.get(i)).isCompatible()) continue;
                List<String> ids = ((DeviceGroup)input.get(i)).getAllNames();
                for (String id : ids) {
                    deviceIds.add(id);
                }
            }
            if (deviceIds.size() > 0) {
                this.singleton.restartDevices(deviceIds);
            }
        }
    }

    public boolean hasCapabilityInGroup(DeviceGroup deviceGroup, ZoneId zone) {
        int zoneIndex = this.toZoneIndex(zone);
        return this.singleton.hasCapabilityInGroup(deviceGroup, zoneIndex);
    }

    public boolean isOnCurrentNetwork(DeviceGroup deviceGroup) {
        if (this.singleton == null) {
            return false;
        }
        if (deviceGroup == null) {
            return false;
        }
        return this.singleton.isOnCurrentNetwork(deviceGroup);
    }

    public boolean isSecureConnection() {
        return this.singleton.isSecureConnection();
    }

    public PlaybackState getPlaybackState() {
        return this.singleton.getPlaybackState();
    }

    public String getShuffleCommand(boolean shuffle) {
        return this.singleton.getShuffleCommand(shuffle);
    }

    public void addDiscoveryListener(ZoneListener zoneListener) {
        this.singleton.addDiscoveryListener(zoneListener);
    }

    public void setAdjustVolumeOnConnection(boolean adjust) {
        this.singleton.setAdjustVolumeOnConnection(adjust);
    }

    /**
     * Reads the singleton's zone type for the index, returned as an InputSource.
     */
    public InputSource getInputSource(ZoneId zone) {
        int zoneIndex = toZoneIndex(zone);
        return this.singleton.getZoneType(zoneIndex);
    }

    public void removeFromGroup(DeviceGroup deviceGroup, DeviceGroup deviceGroup2) {
        this.singleton.removeFromGroup(deviceGroup, deviceGroup2);
    }

    public String[] getAlexaDeviceInfo(DeviceGroup deviceGroup) {
        return this.singleton.getAlexaDeviceInfo(deviceGroup);
    }

    public String[] getCastEnableState(DeviceGroup deviceGroup) {
        return this.singleton.getCastEnableState(deviceGroup);
    }

    public int getAverageVolumeAlt(DeviceGroup deviceGroup) {
        return this.singleton.getAverageVolume2(deviceGroup);
    }

    public void addConnectionListener(ZoneEventListener zoneEventListener) {
        this.singleton.addStateListener(zoneEventListener);
    }

    public void changeInputSource(DeviceGroup deviceGroup, String inputChannel) {
        this.singleton.changeInputSource(deviceGroup, inputChannel);
    }

    public InputFilter[] createNameFilters() {
        return this.singleton.createNameFilters();
    }

    public void addOperationListener(ProtocolListener protocolListener) {
        this.singleton.addZoneListener(protocolListener);
    }

    public void setStereoPairBalance(DeviceGroup deviceGroup, int balance) {
        this.singleton.setStereoPairBalance(deviceGroup, balance);
    }

    public ControllerEvent getZoneStatus(ZoneId zone) {
        int zoneIndex = toZoneIndex(zone);
        return this.singleton.getZoneStatus(zoneIndex);
    }

    public void setErrorCallback(GarraBexErrorCallback garraBexErrorCallback) {
        this.singleton.setErrorCallback(garraBexErrorCallback);
    }

    public boolean setCastDeviceReportingEnabled(DeviceGroup deviceGroup, int restart) {
        return this.singleton.setCastDeviceReportingEnabled(deviceGroup, restart);
    }

    public String getCurrentSourceName(){
        return singleton.getCurrentSourceName();
    }

    public String[] requestStereoPairMetadata(DeviceGroup deviceGroup, int channelId) {
        return this.singleton.requestStereoPairMetadata(deviceGroup, channelId);
    }

    public void setVolumeLevel(int volume){
        this.setVolumeLevelForZone(volume, ZoneId.ZONE_0);
    }

    public void pairWithSource(DeviceGroup deviceGroup, ZoneId zoneNumber, InputSource source){
        this.pairWithSourceCore(deviceGroup, zoneNumber, true, source, false);
    }

    public boolean sendAudioCueRequest(DeviceGroup deviceGroup, int cueId){
        // Sends an empty string as the cue data; sendChannelRequest passes a channel string in
        // that position instead.
        return this.sendAudioCueRequest(deviceGroup, "", cueId);
    }

    public boolean sendAudioCueRequest(DeviceGroup deviceGroup, String audioCueData, int cueId){

        return singleton.sendAudioCueRequest(deviceGroup, audioCueData, cueId);
    }

    /**
     * Builds the action as the category, an underscore, and ENTRY's label; for example, category
     * "home" gives "home_" followed by that label. The only property is the connected device count
     * text from connectedCountString.
     */
    public void logEntryAnalytics(String category){

        Map<String, String> properties = new HashMap<>();
        String action = category + "_" + AnalyticsEvent.ENTRY.getLabel();
        properties.put(ReportField.CONNECTED_DEVICE_COUNT.getLabel(), connectedCountString());

        logAnalyticsEvent(action, properties);
    }

    public void editGroup(DeviceGroupSettings settings, List devices){

        singleton.editGroup(settings, devices);
    }

    public boolean addServiceGroup(ContentSource.ContentSourceType sourceType, String groupName, List devices, int special){

        return singleton.addServiceGroup(sourceType, groupName, devices, special);
    }

    public boolean setGroupAlexaLocale(DeviceGroup deviceGroup, String locale){

        return singleton.setGroupAlexaLocale(deviceGroup, locale);
    }

    public void logConnectedDeviceCount(String action){

        Map<String, String> properties = new HashMap<>();
        properties.put(ReportField.CONNECTED_DEVICE_COUNT.getLabel(), connectedCountString());
        logAnalyticsEvent(action, properties);
    }

    public void logAnalyticsEvent(String action, Map properties){

        singleton.logAnalyticsEvent(action, properties);
    }

    public void trackAnalyticsEvent(final String screenName, final String action, final String label, final int intValue){

        singleton.trackAnalyticsEvent(screenName, action, label, intValue);
    }

    /**
     * Returns the text "off" for a null singleton or a null group, instead of forwarding.
     */
    public String getActiveSourceName(DeviceGroup deviceGroup){
        GarraBexSingleton singleton = this.singleton;
        if (singleton == null) {
            return "off";
        }
        if (deviceGroup == null) {
            return "off";
        }
        return singleton.getFirstActiveSource(deviceGroup);
    }

    public void requestRemoteControlStatus(){

        singleton.requestRemoteControlStatus();
    }

    public Boolean getIsAllowed(){
        return this.singleton.getIsAllowed();
    }

    public Boolean getIsAvailable(){
        return this.singleton.getIsAvailable();
    }

    public Boolean getIsEnabled(){
        return this.singleton.getIsEnabled();
    }

    public void updateZoneMetadata(ZoneId zone, String title, String artist, String album, String artUri,
                                   String url, String sourceName, String contentType, String sessionName){
        int zoneIndex = this.toZoneIndex(zone);
        singleton.updateZoneMetadata(zoneIndex, title, artist, album, artUri, url, sourceName, contentType, sessionName);
    }

    public ArrayList getAvailableDevices(){

        return singleton.getAvailableDevices2();
    }

    /**
     * Builds the flat string list for connectMultichannelMode. It starts with the channel count,
     * the master id, FRONT_STEREO's string and the front id; the front slot carries no channel
     * number. Then each non-empty side-left, side-right, subwoofer, second-subwoofer and rear id
     * adds a triple of id, channel string and channel number. For example, only a left side and a
     * first subwoofer give 4 + 3 + 3 = 10 entries. A null id throws NullPointerException at
     * isEmpty.
     */
    public void connectMultichannelSpeakers(final int numOfChannels, final String masterDeviceId,
                                            final String frontStereoDeviceId,
                                            final String sideLeftDeviceId, final String sideLeftDevChannelNum,
                                            final String sideRightDeviceId, final String sideRightDevChannelNum,
                                            final String subwooferOneDeviceId, final String subwooferOneChannelNum,
                                            final String subwooferTwoDeviceId, final String subwooferTwoChannelNum,
                                            final String rearStereoDeviceId, final String rearStereoChannelNum, int groupId) {

        new StringBuilder().append("##### masterDeviceId = ").append(masterDeviceId);
        List list = new ArrayList();
        list.add(String.valueOf(numOfChannels));
        new StringBuilder().append("##### No Of Channels : ").append(numOfChannels);
        new StringBuilder().append("##### Master Device ID : ").append(masterDeviceId);
        list.add(masterDeviceId);
        list.add(SpeakerChannel.FRONT_STEREO.toString());
        list.add(frontStereoDeviceId);
        if (!sideLeftDeviceId.isEmpty()) {
            new StringBuilder().append("##### Left Surround  Device ID : ").append(sideLeftDeviceId);
            list.add(sideLeftDeviceId);
            list.add(SpeakerChannel.REAR_LEFT.toString());
            list.add(sideLeftDevChannelNum);
        }
        if (!sideRightDeviceId.isEmpty()) {
            new StringBuilder().append("##### Right Surround  Device ID : ").append(sideRightDeviceId);
            list.add(sideRightDeviceId);
            list.add(SpeakerChannel.REAR_RIGHT.toString());
            list.add(sideRightDevChannelNum);
        }
        if (!subwooferOneDeviceId.isEmpty()) {
            new StringBuilder().append("##### Subwoofer Device ID : ").append(subwooferOneDeviceId);
            list.add(subwooferOneDeviceId);
            list.add(SpeakerChannel.LOW_FREQUENCY_EFFECTS.toString());
            list.add(subwooferOneChannelNum);
        }
        if (!subwooferTwoDeviceId.isEmpty()) {
            new StringBuilder().append("##### Second Subwoofer Device ID : ").append(subwooferTwoDeviceId);
            list.add(subwooferTwoDeviceId);
            list.add(SpeakerChannel.LOW_FREQUENCY_EFFECTS_2.toString());
            list.add(subwooferTwoChannelNum);
        }
        if (!rearStereoDeviceId.isEmpty()) {
            new StringBuilder().append("##### Receiver Device ID : ").append(rearStereoDeviceId);
            list.add(rearStereoDeviceId);
            list.add(SpeakerChannel.REAR_STEREO.toString());
            list.add(rearStereoChannelNum);
        }
        new StringBuilder().append("##### Mode : ").append(groupId);
        singleton.connectMultichannelMode(list, groupId);
    }

    public boolean isAdjustVolumeOnConnection(){

        return singleton.isAdjustVolumeOnConnection();
    }

    public void connectTvMultiroomZone(DeviceGroup zone0Device, DeviceGroup zone1Device, String zoneXMlFileName){

        singleton.connectTvMultiroomZone(zone0Device, zone1Device, zoneXMlFileName);
    }

    public boolean setAdditionalDspDelay(DeviceGroup deviceGroup, int delay){

        return singleton.setAdditionalDspDelay(deviceGroup, delay);
    }

    /**
     * The channel count comes from the subwoofer ids: 4 when the second is non-null, 3 when only
     * the first is, otherwise 2. Each speaker then adds its id, its channel string and the fixed
     * channel number "6". For example, left, right and one subwoofer give "3" followed by nine
     * entries. The mode passed to connectMultichannelMode is the constant 3.
     */
    public void connectSpeakerPairs(String leftDeviceId, String rightDeviceId, String subwooferOneDeviceId,
                                    String subwooferTwoDeviceId, int groupId){

        int numOfChannels;
        if (subwooferTwoDeviceId != null) {
            numOfChannels = 4;
        }
        else if (subwooferOneDeviceId != null) {
            numOfChannels = 3;
        }
        else {
            numOfChannels = 2;
        }
        List args = new ArrayList();
        args.add(numOfChannels+"");
        new StringBuilder().append("#### numOfChannels = ").append(numOfChannels);
        args.add(leftDeviceId);
        SpeakerChannel leftSC = SpeakerChannel.LEFT;
        args.add(leftSC.toString());
        args.add("6");
        new StringBuilder().append("#### leftDeviceId = ").append(leftDeviceId);
        new StringBuilder().append("#### leftDeviceChannel = ").append(leftSC.toString());
        args.add(rightDeviceId);
        SpeakerChannel rightSC = SpeakerChannel.RIGHT;
        args.add(rightSC.toString());
        args.add("6");
        new StringBuilder().append("#### rightDeviceId = ").append(rightDeviceId);
        new StringBuilder().append("#### rightDeviceChannel = ").append(rightSC.toString());

        if (subwooferOneDeviceId != null) {
            args.add(subwooferOneDeviceId);
            SpeakerChannel lowFrequencyEffect1SC = SpeakerChannel.LOW_FREQUENCY_EFFECTS;
            args.add(lowFrequencyEffect1SC.toString());
            args.add("6");
            new StringBuilder().append("#### subwooferOneDeviceId = ").append(subwooferOneDeviceId);
            new StringBuilder().append("#### subwooferOneChannel = ").append(lowFrequencyEffect1SC.toString());
        }
        if (subwooferTwoDeviceId != null) {
            args.add(subwooferTwoDeviceId);
            SpeakerChannel lowFrequencyEffect2SC = SpeakerChannel.LOW_FREQUENCY_EFFECTS_2;
            args.add(lowFrequencyEffect2SC.toString());
            args.add("6");
            new StringBuilder().append("#### subwooferTwoDeviceId = ").append(subwooferOneDeviceId);
            new StringBuilder().append("#### subwooferTwoChannel = ").append(lowFrequencyEffect2SC.toString());
        }
        singleton.connectMultichannelMode(args, 3);
    }
    public void connectTvMultiroomZones(DeviceGroup newNewMain, List secondaryZones){

        singleton.connectTvMultiroomZones(newNewMain, secondaryZones, "");
    }

    public List getZoneList(){

        return singleton.getZoneList();
    }

    public String repeatModeToString(RepeatMode mode){

        return singleton.repeatModeToString(mode);
    }

    /**
     * A fixed count "3" followed by front, rear-left and rear-right triples of id, channel string
     * and channel number, ten entries in all.
     */
    public void connectRearChannelSurround(String frontStereoDeviceID, String frontStereoDeviceChannelNumber,
                                           String rearLeftDeviceID, String rearLeftDeviceChannelNumber,
                                           String rearRightDeviceID, String rearRightDeviceChannelNumber){

        List args = new ArrayList();
        args.add("3");
        args.add(frontStereoDeviceID);
        args.add(SpeakerChannel.FRONT_STEREO.toString());
        args.add(frontStereoDeviceChannelNumber);
        args.add(rearLeftDeviceID);
        args.add(SpeakerChannel.REAR_LEFT.toString());
        args.add(rearLeftDeviceChannelNumber);
        args.add(rearRightDeviceID);
        args.add(SpeakerChannel.REAR_RIGHT.toString());
        args.add(rearRightDeviceChannelNumber);

        singleton.connectRearChannel(args);
    }

    public void reconfigureGroup(DeviceGroup deviceGroup, List zoneIds, List renderIds){

        singleton.reconfigureGroup(deviceGroup, zoneIds, renderIds);
    }

    /**
     * Passes true; dispatchCommand's 4000009 branch makes the same call with false.
     */
    public void setGroupVolume(DeviceGroup deviceGroup, ZoneId zone) {
        int zoneIndex = this.toZoneIndex(zone);
        this.singleton.setGroupVolume(deviceGroup, zoneIndex, true);
    }

    public List getGroupList(){

        return singleton.getGroupList();
    }

    /**
     * A fixed count "2" followed by front and rear-stereo triples, seven entries in all.
     */
    public void connectRearChannelStereo(String frontStereoDeviceID, String frontStereoDeviceChannelNumber,
                                         String rearStereoDeviceID, String rearStereoDeviceChannelNumber){

        List args = new ArrayList();
        args.add("2");
        args.add(frontStereoDeviceID);
        args.add(SpeakerChannel.FRONT_STEREO.toString());
        args.add(frontStereoDeviceChannelNumber);
        args.add(rearStereoDeviceID);
        args.add(SpeakerChannel.REAR_STEREO.toString());
        args.add(rearStereoDeviceChannelNumber);

        singleton.connectRearChannel(args);
    }

    public boolean setStereoPairRequestSoundEndEnabled(DeviceGroup deviceGroup, int channelId, boolean enabled){
        return singleton.setStereoPairRequestSoundEndEnabled(deviceGroup, channelId, enabled);
    }

    public boolean editServiceGroup(ContentSource source, List devices, int flags){

        return singleton.editServiceGroup(source, devices, flags);
    }

    // -- members under the names their callers use ------------------------------------------------

    /** Set while the controller has stopped searching because no zone was connected. */
    private boolean suspended;

    /**
     * getConnectedZoneCount, numberOfPairedZones and getActiveZoneCount all return the paired zone
     * count unchanged.
     */
    public int getConnectedZoneCount() {
        return this.getPairedZoneCount();
    }

    public int numberOfPairedZones() {
        return this.getPairedZoneCount();
    }

    public int getActiveZoneCount() {
        return this.getPairedZoneCount();
    }

    /**
     * True once at least one zone is paired; isGarraBexConnected, weArePaired() and
     * isGarraBexActive use the same test.
     */
    public boolean hasActiveSession() {
        return this.getPairedZoneCount() > 0;
    }

    public boolean isGarraBexConnected() {
        return this.getPairedZoneCount() > 0;
    }

    public boolean isConnected() {
        return this.isNetworkConnected();
    }

    public boolean isZoneActive(ZoneId zone) {
        return this.isZonePaired(zone);
    }

    public boolean isZoneBusy(ZoneId zone) {
        return this.isAttemptingToPair(zone);
    }

    /** True while the zone's primary speaker is still among the devices the network reports. */
    public boolean isZoneReachable(ZoneId zone) {
        // A zone with no primary device is unreachable; otherwise the primary's host id is looked
        // up in the current network's device table.
        DeviceGroup primary = this.getPrimaryDevice(zone);
        return primary != null && this.singleton.getCurrentNetwork().getDevice(primary.getHostId()) != null;
    }

    public boolean isReconnectionEnabled() {
        // The flag starts false, so this returns true until the first suspendController call.
        return !this.suspended;
    }

    public ZoneId getZone(int zoneIndex) {
        return this.toZoneId(zoneIndex);
    }

    public DeviceGroup findDeviceForZone(ZoneId zone) {
        return this.getDeviceForZone(zone);
    }

    public DeviceGroup getDevice(ZoneId zone) {
        return this.getPrimaryDevice(zone);
    }

    public boolean hasZoneDevice(ZoneId zone) {
        return this.getPrimaryDevice(zone) != null;
    }

    public List getSpeakers() {
        return this.getDeviceList();
    }

    public List getZoneDevices(ZoneId zone) {
        return this.getDevicesForZone(zone);
    }

    public List getDevices(ZoneId zone) {
        return this.getDevicesForZone(zone);
    }

    public List getDevices(ZoneId zone, SortOrder sortOrder) {
        return this.getSortedDevices(zone, sortOrder);
    }

    public List getDeviceGroups(ZoneId zone, SortOrder sortOrder) {
        return this.getSortedDevices(zone, sortOrder);
    }

    /** The speaker groups of zone 0 (for the groups themselves, getGroups). */
    public List getDeviceGroups() {
        return this.getDevicesForZone();
    }

    public List<DeviceGroup> getDevices() {
        return this.getDevicesForZone();
    }

    /** The zone's primary speaker: the device that leads its group. */
    public DeviceGroup getLeaderDevice(ZoneId zone) {
        return this.getPrimaryDevice(zone);
    }

    /** The first device of the zone's list, or null when it has none. */
    public DeviceGroup getFirstDevice(ZoneId zone) {
        List devices = this.getDevicesForZone(zone);
        // A null or empty list gives null; the first element is cast to DeviceGroup.
        return devices != null && !devices.isEmpty() ? (DeviceGroup) devices.get(0) : null;
    }

    /** True when the speaker is the zone's primary speaker or is linked into the zone. */
    public boolean isDeviceInZone(DeviceGroup deviceGroup, ZoneId zone) {
        // A null group returns false before the lookup. The test uses the group's paired host id
        // and the zone's index.
        return deviceGroup != null && this.singleton.getCurrentNetwork().isInGroup(deviceGroup.getPairedHostId(), this.toZoneIndex(zone));
    }

    public boolean isSameZone(DeviceGroup deviceGroup, ZoneId zone) {
        return this.isDeviceInZone(deviceGroup, zone);
    }

    public boolean isOnZone(DeviceGroup deviceGroup, ZoneId zone) {
        return this.isDeviceInZone(deviceGroup, zone);
    }

    public boolean isSupported(DeviceGroup deviceGroup) {
        return deviceGroup != null && this.isCompatibleVersion(deviceGroup);
    }

    public boolean isDeviceOnline(DeviceGroup deviceGroup) {
        // Goes through isMiniJackConnected, that is the network's isDeviceActive for the host id,
        // not DeviceGroup.isOnline as isOnline(DeviceGroup) does.
        return this.isMiniJackConnected(deviceGroup);
    }

    public PairingAvailability deviceAvailability(DeviceGroup deviceGroup, ZoneId zone) {
        int zoneIndex = this.toZoneIndex(zone);
        // The state is computed from the group's host id, the zone's primary device id and the
        // zone index; a null group throws NullPointerException.
        return this.singleton.getCurrentNetwork().getPairingState(deviceGroup.getHostId(), this.singleton.getPrimaryDeviceId(zoneIndex), zoneIndex);
    }

    /** True when something is plugged into the aux input of the group's speaker. */
    public boolean isMiniJackConnected(DeviceGroup deviceGroup) {
        return deviceGroup != null && this.singleton.getCurrentNetwork().isDeviceActive(deviceGroup.getHostId());
    }

    public boolean isMiniJackOrSmartPhoneConnected() {
        // The current zone may have no primary; the null check in isMiniJackConnected then returns
        // false.
        return this.isMiniJackConnected(this.getPrimaryDevice(this.getCurrentZone()));
    }

    public PrimaryDeviceStatus getPrimaryDeviceStatus(ZoneId zone) {
        return this.checkConnectionState(zone);
    }

    public PrimaryDeviceStatus getPrimaryStatus(ZoneId zone) {
        return this.checkConnectionState(zone);
    }

    /**
     * Disconnects first and then resets the zone's states; removeZone adds clearZoneMap after
     * both.
     */
    public void disconnectZone(ZoneId zone) {
        int zoneIndex = this.toZoneIndex(zone);
        this.singleton.disconnectZone(zoneIndex);
        this.singleton.resetZoneStates(zoneIndex);
    }

    public void clearZone(ZoneId zone) {
        this.singleton.clearZoneMap(this.toZoneIndex(zone));
    }

    /**
     * The path that many unpair, close, release and ungroup aliases reach: disconnect, reset
     * states, then clear the zone map.
     */
    public void removeZone(ZoneId zone) {
        this.disconnectZone(zone);
        this.clearZone(zone);
    }

    public void unpairZone(ZoneId zone) {
        this.removeZone(zone);
    }

    public void unpair(ZoneId zone) {
        this.removeZone(zone);
    }

    public boolean isControllerSuspended() {
        return this.suspended;
    }

    /** Stops searching for speakers until restartController. */
    public void suspendController() {
        // The flag is set before the search stops, so isReconnectionEnabled reads false from then
        // on.
        this.suspended = true;
        this.singleton.stopSearchingForDevices();
    }

    public void restartController() {
        // The flag is cleared before the search restarts; cancelSetup, finishSwitch,
        // startController and startSearchingForGarraBexDevices all come here.
        this.suspended = false;
        this.singleton.startDeviceSearch();
    }

    public void startSearchingForGarraBexDevices() {
        this.restartController();
    }

    public void stopSearch() {
        this.singleton.stopSearchingForDevices();
    }

    public void refreshDeviceList() {
        this.singleton.startDeviceSearch();
    }

    /** Pauses the current zone's playback. */
    public void pauseSession() {
        // Acts on whichever zone is current when called.
        this.singleton.pauseZone(this.toZoneIndex(this.getCurrentZone()));
    }

    /** Resumes the current zone's playback. */
    public void restartSession() {
        this.singleton.resumeZone(this.toZoneIndex(this.getCurrentZone()));
    }

    public void restartPlayback() {
        this.restartSession();
    }

    /** Back to no zone paired: every zone thread stops and the zones are reset. */
    public void resetPageStates() {
        // Stops every zone thread before any zone's states are reset, then resets each zone index
        // in turn.
        this.singleton.stopAllZoneThreads();
        for (ZoneId zone : ZoneId.values()) {
            int zoneIndex = this.toZoneIndex(zone);
            if (zoneIndex >= 0 && zoneIndex < 16) {
                this.singleton.resetZoneStates(zoneIndex);
            }
        }
    }

    /** Gives up the current zone: listeners hear that the connection is lost. */
    public void exitToHome() {
        // The status is stored before listeners are notified, so a getZoneStatus read after the
        // notification returns COMMUNICATION_LOST. The event carries null data and the zone index.
        int zoneIndex = this.toZoneIndex(this.getCurrentZone());
        this.singleton.setZoneStatus(zoneIndex, ControllerEvent.COMMUNICATION_LOST);
        this.singleton.notifyListeners(ControllerEvent.COMMUNICATION_LOST, null, zoneIndex);
    }

    public boolean hasPendingOperations() {
        return this.getPendingCount() > 0;
    }

    /** The number of zones waiting to reconnect. */
    public int getPendingCount() {
        // Polls indexes 0 to 15 directly and counts those whose pair's first element is Boolean
        // TRUE. A null first element counts as not pending, which avoids unboxing a null.
        int count = 0;
        for (int i = 0; i < 16; i++) {
            Boolean pending = this.singleton.getPendingRequest(i).first;
            if (pending != null && pending) {
                count++;
            }
        }
        return count;
    }

    public ZoneId getSelectedZone() {
        return this.getCurrentZone();
    }

    public ZoneId getDefaultZone() {
        return this.getCurrentZone();
    }

    public ZoneId getDefaultZoneId() {
        return this.getCurrentZone();
    }

    public ZoneId getActiveZone() {
        return this.getCurrentZone();
    }

    public int getZoneIndex(ZoneId zone) {
        return this.toZoneIndex(zone);
    }

    /** True when the zone still has to be paired before it can play. */
    public boolean requiresPairing(ZoneId zone) {
        return !this.isZonePaired(zone);
    }

    public boolean needsPairing(ZoneId zone) {
        return this.requiresPairing(zone);
    }

    public Object sendCommand(int commandId, String key, DeviceGroup deviceGroup, ZoneId zone) {
        // The key, group and zone become args of length three, which matches commands that take
        // three args, such as 4000000, 4000007 and 4000009.
        return this.dispatchCommand(commandId, key, deviceGroup, zone);
    }

    public Object trackMiniJack(int commandId, String key, DeviceGroup deviceGroup, ZoneId zone) {
        return this.dispatchCommand(commandId, key, deviceGroup, zone);
    }

    public Object postNotification(int commandId, String key, DeviceGroup deviceGroup, ZoneId zone) {
        return this.dispatchCommand(commandId, key, deviceGroup, zone);
    }

    /** One volume step (5 of 100) up for the zone. */
    public void increaseVolume(ZoneId zone, PlaybackState state) {
        // Clamped at 100: a volume of 98 is set to 100, not 103. The volume is read and then
        // written as two separate singleton calls.
        this.setVolumeLevelForZone(Math.min(100, this.getZoneVolume(zone) + 5), zone);
    }

    public void decreaseVolume(ZoneId zone, PlaybackState state) {
        // Clamped at 0: a volume of 3 is set to 0, not -2.
        this.setVolumeLevelForZone(Math.max(0, this.getZoneVolume(zone) - 5), zone);
    }

    public void volumeUp(ZoneId zone, PlaybackState state) {
        this.increaseVolume(zone, state);
    }

    public void volumeDown(ZoneId zone, PlaybackState state) {
        this.decreaseVolume(zone, state);
    }

    /** The playback state's source becomes the zone's. */
    public void registerInputPort(ZoneId zone, PlaybackState state) {
        // A null state leaves the zone's source as it is.
        if (state != null) {
            this.applySource(zone, state);
        }
    }

    public void unregisterInputPort(ZoneId zone, PlaybackState state) {
        // Clears the zone's source name whatever the state argument holds.
        this.singleton.setZoneSourceName(null, this.toZoneIndex(zone));
    }

    /** This phone's address on the speaker network. */
    public String getIpAddress() {
        return this.getHostAddress();
    }

    /** This phone's id on the speaker network. */
    public String getDeviceId() {
        return this.getDeviceGuid();
    }

    public String getSourceName() {
        return this.getCurrentSourceName();
    }

    public void trackEvent(String category) {
        this.logEntryAnalytics(category);
    }

    public void reportAnalytics(String category) {
        this.logEntryAnalytics(category);
    }

    public void reportEvent(String action, Map properties) {
        this.logAnalyticsEvent(action, properties);
    }

    // -- logging: level, code, then the text or the error --------------------------------------------

    public void log(int level, int code, String tag, String text) {
        // The message is the code, a space and the text. For example, level 1, code 42 and text
        // "x" log "42 x" at WARN under the given tag, or under "sdk" when the tag is null.
        android.util.Log.println(toPriority(level), tag != null ? tag : sdkTag, code + " " + text);
    }

    public void log(int level, int code, String tag, String text, Throwable t) {
        // Appends a newline and the throwable's stack trace text after the code and text.
        android.util.Log.println(toPriority(level), tag != null ? tag : sdkTag, code + " " + text + "\n" + android.util.Log.getStackTraceString(t));
    }

    public void log(int level, int code, String text) {
        this.log(level, code, sdkTag, text);
    }

    public void log(int level, int code, Throwable t) {
        // The text is String.valueOf(t), that is the throwable's toString, or "null" for a null
        // throwable.
        this.log(level, code, sdkTag, String.valueOf(t), t);
    }

    public void logEvent(int level, int code, String tag, String text) {
        this.log(level, code, tag, text);
    }

    public void logEvent(int level, int code, String text) {
        this.log(level, code, text);
    }

    public void logEvent(int level, int code, Throwable t) {
        this.log(level, code, t);
    }

    public void logException(int level, int code, Throwable t) {
        this.log(level, code, t);
    }

    /** 0 and below log as errors, 1 as warnings, 2 as info, higher as debug. */
    private static int toPriority(int level) {
        if (level <= 0) {
            return android.util.Log.ERROR;
        }
        if (level == 1) {
            return android.util.Log.WARN;
        }
        return level == 2 ? android.util.Log.INFO : android.util.Log.DEBUG;
    }

    // -- listeners: each object is registered for every kind of controller event it implements ----

    public void addListener(Object listener) {
        this.singleton.addAnyListener(listener);
    }

    public void removeListener(Object listener) {
        this.singleton.removeAnyListener(listener);
    }

    public void registerListener(Object listener) {
        this.singleton.addAnyListener(listener);
    }

    public void unregisterListener(Object listener) {
        this.singleton.removeAnyListener(listener);
    }

    public void addZoneEventListener(ZoneEventListener listener) {
        this.singleton.addStateListener(listener);
    }

    public void removeZoneEventListener(ZoneEventListener listener) {
        this.singleton.removeStateListener(listener);
    }

    public void addZoneListener(ZoneEventListener listener) {
        this.singleton.addStateListener(listener);
    }

    public void removeZonesListener(ZoneEventListener listener) {
        this.singleton.removeStateListener(listener);
    }

    public void addStateListener(Object listener) {
        this.singleton.addAnyListener(listener);
    }

    public void addSetupListener(Object listener) {
        this.singleton.addAnyListener(listener);
    }

    public void removeSetupListener(Object listener) {
        this.singleton.removeAnyListener(listener);
    }

    public void addStatusListener(Object listener) {
        this.singleton.addAnyListener(listener);
    }

    public void removeStatusListener(Object listener) {
        this.singleton.removeAnyListener(listener);
    }

    public void addAlexaListener(Object listener) {
        this.singleton.addAnyListener(listener);
    }

    public void removeAlexaListener(Object listener) {
        this.singleton.removeAnyListener(listener);
    }

    public void addContentListener(Object listener) {
        this.singleton.addAnyListener(listener);
    }

    public void addContentListListener(ContentListListener listener) {
        // Goes to the media listener list through addMediaListener; removeContentListListener and
        // removeMediaListener reach the matching removal.
        this.singleton.addMediaListener(listener);
    }

    public void removeContentListListener(ContentListListener listener) {
        this.singleton.removeMediaListener(listener);
    }

    public void addDeviceStatusListener(DeviceStatusListener listener) {
        this.singleton.addAnyListener(listener);
    }

    public void removeDeviceStatusListener(DeviceStatusListener listener) {
        this.singleton.removeAnyListener(listener);
    }

    public void removeDeviceEventListener(DeviceEventListener listener) {
        this.singleton.removeAnyListener(listener);
    }

    public void addEntryListener(EntryListener listener) {
        this.singleton.addAppListener(listener);
    }

    public void removeEntryListener(EntryListener listener) {
        this.singleton.removeAppListener(listener);
    }

    public void addDeviceListener(ConnectionListener listener) {
        this.singleton.addAnyListener(listener);
    }

    public void removeDeviceListener(ConnectionListener listener) {
        this.singleton.removeAnyListener(listener);
    }

    public void removeConnectionListener(Object listener) {
        this.singleton.removeAnyListener(listener);
    }

    public void registerConnectionCallback(ZoneEventListener listener) {
        this.singleton.addStateListener(listener);
    }

    public void removeOperationListener(OperationListener listener) {
        this.singleton.removeAnyListener(listener);
    }

    public void addSessionListener(Object listener) {
        this.singleton.addAnyListener(listener);
    }

    public void removeSessionListener(Object listener) {
        this.singleton.removeAnyListener(listener);
    }

    public void removeSessionListener(String sessionId, Object listener) {
        this.singleton.removeAnyListener(listener);
    }

    public void registerMessageListener(String key, MessageListener listener, int receiverPort, Map map) {
        this.registerStateListener(key, listener, receiverPort, map);
    }

    public boolean unregisterMessageListener(String key, MessageListener listener) {
        return this.unregisterStateListener(key, listener);
    }

    // -- zones ----------------------------------------------------------------------------------

    public boolean isZoneConnected(ZoneId zone) {
        return this.isZonePaired(zone);
    }

    public boolean isPaired(ZoneId zone) {
        return this.isZonePaired(zone);
    }

    public boolean weArePaired(ZoneId zone) {
        return this.isZonePaired(zone);
    }

    public boolean weArePaired() {
        return this.getPairedZoneCount() > 0;
    }

    public boolean isPairingRequired(ZoneId zone) {
        return !this.isZonePaired(zone);
    }

    public boolean isZoneInUse(ZoneId zone) {
        return this.isZonePaired(zone);
    }

    /** True while the zone is neither paired nor pairing. */
    public boolean isZoneAvailable(ZoneId zone) {
        // Both tests must fail: a zone that is paired, or still pairing, is not available.
        return !this.isZonePaired(zone) && !this.isAttemptingToPair(zone);
    }

    public boolean isZoneFree(ZoneId zone) {
        return this.isZoneAvailable(zone);
    }

    public boolean isZoneLocked(ZoneId zone) {
        return this.isAttemptingToPair(zone);
    }

    public boolean isZonePairing(ZoneId zone) {
        return this.isAttemptingToPair(zone);
    }

    public boolean isPairingPending(ZoneId zone) {
        return this.isAttemptingToPair(zone);
    }

    /** True while any zone is pairing. */
    public boolean isProcessing() {
        // Returns at the first zone index whose pairing attempt is running; getPairingCount counts
        // them instead.
        for (ZoneId zone : ZoneId.values()) {
            int zoneIndex = this.toZoneIndex(zone);
            if (zoneIndex >= 0 && zoneIndex < 16 && this.singleton.isAttemptingToPair(zoneIndex)) {
                return true;
            }
        }
        return false;
    }

    public boolean hasZone(ZoneId zone) {
        return this.getPrimaryDevice(zone) != null;
    }

    public boolean isLocalZone(ZoneId zone) {
        // A reference comparison, which suffices for enum constants; a null zone matches only a
        // null current zone.
        return zone == this.getCurrentZone();
    }

    public boolean isZoneGrouped(ZoneId zone) {
        // A zone without a primary device counts as not grouped.
        DeviceGroup primary = this.getPrimaryDevice(zone);
        return primary != null && primary.isGrouped();
    }

    /** The zone's last event, as getZoneStatus reports it. */
    public ControllerEvent getZoneState(ZoneId zone) {
        return this.getZoneStatus(zone);
    }

    public ErrorType getLastError(ZoneId zone) {
        return this.getDeviceState(zone);
    }

    public void notifyError(ZoneId zone, ErrorType error) {
        this.setZoneError(zone, error);
    }

    public ZoneId getSelectedZoneId() {
        return this.getCurrentZone();
    }

    public void switchZoneDevice(ZoneId zone) {
        this.setZoneType(zone);
    }

    public void clearZoneSession(ZoneId zone) {
        // Only clears the source name and the stored status; the zone stays connected.
        int zoneIndex = this.toZoneIndex(zone);
        this.singleton.setZoneSourceName(null, zoneIndex);
        this.singleton.setZoneStatus(zoneIndex, null);
    }

    public void closeZone(ZoneId zone) {
        this.removeZone(zone);
    }

    public void resetZone(ZoneId zone) {
        this.removeZone(zone);
    }

    public void releaseZone(ZoneId zone) {
        this.removeZone(zone);
    }

    public void stopZone(ZoneId zone) {
        this.disconnectZone(zone);
    }

    public void stopZonePairing(ZoneId zone) {
        this.disconnectZone(zone);
    }

    public void ungroupZone(ZoneId zone) {
        this.removeZone(zone);
    }

    public int getPairedDeviceCount() {
        return this.getPairedZoneCount();
    }

    public int getPairedCount() {
        return this.getPairedZoneCount();
    }

    public int getActiveSessionCount() {
        return this.getPairedZoneCount();
    }

    public void resetPrimary() {
        // Passing null to updateZoneDevice clears both slots, but only when the current zone is
        // ZONE_0 to ZONE_3; in other zones nothing changes.
        this.updateZoneDevice(null, this.getCurrentZone());
    }

    public int getPendingOperationCount() {
        return this.getPendingCount();
    }

    public int getActiveOperationCount() {
        return this.getPendingCount();
    }

    public int getPendingUpdateCount() {
        return this.getPendingCount();
    }

    public int getPendingRequestCount() {
        return this.getPendingCount();
    }

    public InputSource getSourceForZone(ZoneId zone) {
        return this.getInputSource(zone);
    }

    public void release() {
        this.shutdown();
    }

    public boolean thisIsAnAmazonDevice() {
        return this.isAmazonDevice();
    }

    public void restartDiscovery() {
        this.singleton.startDeviceSearch();
    }

    public void startSearch() {
        this.singleton.startDeviceSearch();
    }

    public void startSearching() {
        this.singleton.startDeviceSearch();
    }

    public void startDiscovery() {
        this.singleton.startDeviceSearch();
    }

    public void startDeviceScan() {
        this.singleton.startDeviceSearch();
    }

    public void startController() {
        this.restartController();
    }

    public void stopDiscovery() {
        this.singleton.stopSearchingForDevices();
    }

    public void stopDeviceScan() {
        this.singleton.stopSearchingForDevices();
    }

    /** The rear channel zone is paired with the setup being deleted: the speakers are asked to give it up. */
    public void refresh() {
        this.singleton.deleteRearChannel();
    }

    public void refreshDevices() {
        this.singleton.startDeviceSearch();
    }

    /** The rear channel zone is paired with the stereo layout being removed: its front speaker is asked to give it up. */
    public void requestRefresh() {
        this.singleton.deleteRearChannel();
    }

    public boolean isNetworkConnected() {
        return this.singleton.isNetworkConnected();
    }

    public boolean isNetworkAvailable() {
        return this.singleton.isNetworkConnected();
    }

    public boolean isOnline() {
        return this.singleton.isNetworkConnected();
    }

    // -- devices ----------------------------------------------------------------------------------

    public List getAllDevices() {
        return this.getDeviceList();
    }

    public List getSelectedDevices() {
        return this.getDevicesForZone(this.getCurrentZone());
    }

    public List getEntries(ZoneId zone, SortOrder sortOrder) {
        return this.getSortedDevices(zone, sortOrder);
    }

    public List getZoneSpeakers(ZoneId zone, SortOrder sortOrder) {
        return this.getSortedDevices(zone, sortOrder);
    }

    public List getDevicesInZone(ZoneId zone, SortOrder sortOrder) {
        return this.getSortedDevices(zone, sortOrder);
    }

    public List getDevicesSorted(ZoneId zone, SortOrder sortOrder) {
        return this.getSortedDevices(zone, sortOrder);
    }

    public List getDevicesInZone(ZoneId zone, boolean groupStereoPairs) {
        return this.getDevicesForZone(zone, groupStereoPairs);
    }

    public List getServices(InputSource inputSource, SortOrder sortOrder) {
        return this.getDevicesWithSource(inputSource, sortOrder);
    }

    public List getDevicesWithInput(InputSource inputSource) {
        return this.getDevicesWithSource(inputSource);
    }

    public List getDevicesBySource(InputSource inputSource) {
        return this.getDevicesWithSource(inputSource);
    }

    public List getDevices(InputSource inputSource) {
        return this.getDevicesWithSource(inputSource);
    }

    public List getDevices(InputSource inputSource, SortOrder sortOrder) {
        return this.getDevicesWithSource(inputSource, sortOrder);
    }

    /** The speakers that are not in any paired zone. */
    public List getNewDevices() {
        // The complement of getConnectedDevices over zone 0's list. Each device checks every zone
        // through isDeviceInSession, so the cost grows with the number of devices times the number
        // of zones.
        List result = new ArrayList();
        for (Object o : this.getDevicesForZone()) {
            if (!this.isDeviceInSession((DeviceGroup) o)) {
                result.add(o);
            }
        }
        return result;
    }

    public List getDiscoveredDevices() {
        return this.getDevicesForZone();
    }

    public List getOnlineDevices() {
        // Filters zone 0's list on DeviceGroup.isOnline; a null list throws at the for-each.
        List result = new ArrayList();
        for (Object o : this.getDevicesForZone()) {
            if (((DeviceGroup) o).isOnline()) {
                result.add(o);
            }
        }
        return result;
    }

    /** The surround and home-theater layouts among the devices. */
    public List<SpeakerLayout> getSpeakerLayouts() {
        // Keeps only SpeakerLayout instances; all the setup and home-theater aliases below return
        // this list.
        List result = new ArrayList();
        for (Object o : this.getDevicesForZone()) {
            if (o instanceof SpeakerLayout) {
                result.add(o);
            }
        }
        return result;
    }

    public List getHomeTheaters() {
        return this.getSpeakerLayouts();
    }

    public List<SpeakerLayout> getSetups() {
        return this.getSpeakerLayouts();
    }

    public List getAlleRenSetups() {
        return this.getSpeakerLayouts();
    }

    public List getAllSetups() {
        return this.getSpeakerLayouts();
    }

    public DeviceGroup getDeviceGroup(ZoneId zone) {
        return this.getPrimaryDevice(zone);
    }

    public DeviceGroup getDeviceGroupForZone(ZoneId zone) {
        return this.getDeviceForZone(zone);
    }

    public DeviceGroup getDeviceGroupFallback(ZoneId zone) {
        return this.getPrimaryDevice(zone);
    }

    public DeviceGroup getPairedDevice(ZoneId zone) {
        return this.getPrimaryDevice(zone);
    }

    public DeviceGroup getMasterDevice(ZoneId zone) {
        return this.getPrimaryDevice(zone);
    }

    public DeviceGroup getPrimaryGroup(ZoneId zone) {
        return this.getPrimaryDevice(zone);
    }

    public DeviceGroup selectPrimaryDevice(List devices) {
        return this.findPrimaryDevice(devices);
    }

    public boolean isInZone(DeviceGroup deviceGroup, ZoneId zone) {
        return this.isDeviceInZone(deviceGroup, zone);
    }

    public boolean isDeviceLinked(DeviceGroup deviceGroup, ZoneId zone) {
        return this.isDeviceInZone(deviceGroup, zone);
    }

    public boolean isLinked(DeviceGroup deviceGroup, ZoneId zone) {
        return this.isDeviceInZone(deviceGroup, zone);
    }

    /** True when the device belongs to a paired zone. */
    public boolean isDeviceInSession(DeviceGroup deviceGroup) {
        // A device counts only when its zone is paired and the network also places it in that
        // zone; an unpaired zone is skipped even if the device is listed there.
        for (ZoneId zone : ZoneId.values()) {
            int zoneIndex = this.toZoneIndex(zone);
            if (zoneIndex >= 0 && zoneIndex < 16 && this.singleton.isZonePaired(zoneIndex) && this.isDeviceInZone(deviceGroup, zone)) {
                return true;
            }
        }
        return false;
    }

    public int getDevicePosition(DeviceGroup deviceGroup) {
        // Uses List.indexOf, that is equals, and returns -1 when the group is not in zone 0's
        // list.
        return this.getDevicesForZone().indexOf(deviceGroup);
    }

    /** The kind of the group as a number: 0 for a single device, 1 for a stereo pair. */
    public int getDeviceType(DeviceGroup deviceGroup) {
        // The number is the ordinal of GroupMode, so it changes if that enum's constants are
        // reordered.
        return deviceGroup.getMode().ordinal();
    }

    public PairingAvailability getPairingAvailability(DeviceGroup deviceGroup, ZoneId zone) {
        return this.deviceAvailability(deviceGroup, zone);
    }

    public boolean isDeviceAvailableForZone(DeviceGroup deviceGroup, ZoneId zone) {
        // Only AVAILABLE_TO_PAIR_OR_LINK counts as available; every other state makes isDeviceBusy
        // return true.
        return this.deviceAvailability(deviceGroup, zone) == PairingAvailability.AVAILABLE_TO_PAIR_OR_LINK;
    }

    public boolean isPairable(DeviceGroup deviceGroup) {
        return this.isDeviceAvailableForZone(deviceGroup, this.getCurrentZone());
    }

    /** True when the device can't be paired now: another phone or zone holds it. */
    public boolean isDeviceBusy(DeviceGroup deviceGroup) {
        return !this.isDeviceAvailableForZone(deviceGroup, this.getCurrentZone());
    }

    public boolean isSetupLocked(DeviceGroup deviceGroup) {
        return this.isDeviceBusy(deviceGroup);
    }

    public boolean isLocalDevice(DeviceGroup deviceGroup) {
        // Local means the host id is present in the current network's device table; null is never
        // local, so isRemote returns true for it.
        return deviceGroup != null && this.singleton.getCurrentNetwork().getDevice(deviceGroup.getHostId()) != null;
    }

    public boolean isDeviceDisconnected(DeviceGroup deviceGroup) {
        // A null group counts as disconnected; isOffline and isUnavailable reuse this test.
        return deviceGroup == null || !deviceGroup.isOnline();
    }

    public boolean isOnline(DeviceGroup deviceGroup) {
        return deviceGroup != null && deviceGroup.isOnline();
    }

    public boolean isOffline(DeviceGroup deviceGroup) {
        return this.isDeviceDisconnected(deviceGroup);
    }

    /** True while the device installs new software. */
    public boolean isUpdating(DeviceGroup deviceGroup) {
        // A null group, or a host id unknown to the network, gives false.
        PlayerDevice device = deviceGroup != null ? this.singleton.getCurrentNetwork().getDevice(deviceGroup.getHostId()) : null;
        return device != null && device.isUpdating();
    }

    public boolean isDeviceUpdating(DeviceGroup deviceGroup) {
        return this.isUpdating(deviceGroup);
    }

    public boolean isGrouped(DeviceGroup deviceGroup) {
        return deviceGroup != null && deviceGroup.isGrouped();
    }

    public boolean isRepositoryReady() {
        // Ready as soon as the singleton counts at least one device.
        return this.getDeviceCount() > 0;
    }

    public SourceState getSourceState(DeviceGroup deviceGroup) {
        return this.getPlayerState(deviceGroup);
    }

    public int getRssi(DeviceGroup deviceGroup) {
        // The signal comes from the current network by host id; a null group throws
        // NullPointerException.
        return this.singleton.getCurrentNetwork().getDeviceSignal(deviceGroup.getHostId());
    }

    public int getSignalStrength(DeviceGroup deviceGroup) {
        return this.getRssi(deviceGroup);
    }

    public String getDeviceAddress(DeviceGroup deviceGroup) {
        return this.singleton.getCurrentNetwork().getDeviceAddress(deviceGroup.getHostId());
    }

    public String getDeviceDetails(DeviceGroup deviceGroup) {
        return this.singleton.getCurrentNetwork().getDeviceDetail(deviceGroup.getHostId());
    }

    public List getDeviceAddresses(DeviceGroup deviceGroup) {
        return deviceGroup.getAddresses();
    }

    /** The ids of the speakers in the current zone. */
    public List getLinkedDeviceIds() {
        // Paired host ids of the current zone's devices, in list order; duplicates are kept.
        List ids = new ArrayList();
        for (Object o : this.getDevicesForZone(this.getCurrentZone())) {
            ids.add(((DeviceGroup) o).getPairedHostId());
        }
        return ids;
    }

    /** The ids of the speakers outside the current zone. */
    public List getUnlinkedDeviceIds() {
        // Linked ids come from the current zone and are compared with zone 0's list using
        // List.contains, that is equals. The comparison is case-sensitive, unlike findDevice.
        List linked = this.getLinkedDeviceIds();
        List ids = new ArrayList();
        for (Object o : this.getDevicesForZone()) {
            String id = ((DeviceGroup) o).getPairedHostId();
            if (!linked.contains(id)) {
                ids.add(id);
            }
        }
        return ids;
    }

    // -- names ----------------------------------------------------------------------------------

    public String getDeviceName(DeviceGroup deviceGroup) {
        return deviceGroup != null ? deviceGroup.getName() : null;
    }

    public String getStoredName(DeviceGroup deviceGroup) {
        return this.getDeviceName(deviceGroup);
    }

    public String getCustomName(DeviceGroup deviceGroup) {
        return this.getDeviceName(deviceGroup);
    }

    /** True once the speaker carries a name of its own rather than its model's. */
    public boolean hasStoredName(DeviceGroup deviceGroup) {
        String name = this.getDeviceName(deviceGroup);
        // A null group gives a null name, so the test returns false before getModelName is
        // reached. An empty name also counts as not stored.
        return name != null && name.length() > 0 && !name.equals(deviceGroup.getModelName());
    }

    public boolean hasCustomName(DeviceGroup deviceGroup) {
        return this.hasStoredName(deviceGroup);
    }

    /** Asks the speaker for its name and keeps the answer. */
    public String fetchDeviceName(DeviceGroup deviceGroup) {
        // Only a non-null name is written into the current network's record for the group's host
        // id; the name is returned either way.
        String name = this.negotiateName(deviceGroup);
        if (name != null) {
            this.singleton.getCurrentNetwork().setDeviceName(deviceGroup.getHostId(), name);
        }
        return name;
    }

    public InputFilter[] getNameFilters() {
        return this.getNameInputFilters();
    }

    public InputFilter[] getInputFilters() {
        return this.getNameInputFilters();
    }

    public boolean isInvalidCharacter(char c) {
        return !this.isAllowedNameChar(c);
    }

    public boolean isInvalidNameChar(char c) {
        return !this.isAllowedNameChar(c);
    }

    public boolean isBlockedCharacter(char c) {
        return !this.isAllowedNameChar(c);
    }

    // -- volume ----------------------------------------------------------------------------------

    /** The device's volume, 0 to 100. */
    public int getVolumeFor(DeviceGroup deviceGroup) {
        // Math.round yields an int here, so the network reports the volume as a float; 42.5 rounds
        // to 43.
        return Math.round(this.singleton.getCurrentNetwork().getDeviceVolume(deviceGroup.getHostId()));
    }

    public int getCountFor(DeviceGroup deviceGroup) {
        return this.getVolumeFor(deviceGroup);
    }

    public int getStoredVolume(DeviceGroup deviceGroup) {
        return this.getVolumeFor(deviceGroup);
    }

    public int getMasterVolume(DeviceGroup deviceGroup) {
        return this.getVolumeFor(deviceGroup);
    }

    public int getZoneVolumeOrDefault(ZoneId zone) {
        return this.getZoneVolume(zone);
    }

    public int getVolume(ZoneId zone) {
        return this.getZoneVolume(zone);
    }

    public void setVolume(int volume, ZoneId zone) {
        this.setVolumeLevelForZone(volume, zone);
    }

    /** Sets one speaker's volume; the zone's connection carries the request. */
    public void setZoneVolume(DeviceGroup deviceGroup, int volume, ZoneId zone) {
        // Addresses the speaker by its paired host id and sends the request through the given
        // zone's index.
        this.singleton.setVolume(deviceGroup.getPairedHostId(), volume, this.toZoneIndex(zone));
    }

    public void setDeviceVolume(DeviceGroup deviceGroup, int volume, ZoneId zone) {
        this.setZoneVolume(deviceGroup, volume, zone);
    }

    public void setDeviceVolume(DeviceGroup deviceGroup, int volume) {
        this.setZoneVolume(deviceGroup, volume, this.getCurrentZone());
    }

    public void setVolume(DeviceGroup deviceGroup, int volume, ZoneId zone) {
        this.setZoneVolume(deviceGroup, volume, zone);
    }

    public void setVolume(DeviceGroup deviceGroup, int volume) {
        this.setZoneVolume(deviceGroup, volume, this.getCurrentZone());
    }

    /** The zone's master volume (the volume panel's master row, which has no speaker of its own). */
    public void setDeviceAt(int volume, ZoneId zone, DeviceGroup deviceGroup) {
        this.setVolumeLevelForZone(volume, zone);
    }

    /** The volume of the session with that id, or 255 when it is unknown. */
    public int getCountById(String sessionId) {
        return this.singleton.getSessionVolume(sessionId);
    }

    public int getVolumeById(String sessionId) {
        return this.getCountById(sessionId);
    }

    public int getMasterVolume(String sessionId) {
        return this.getCountById(sessionId);
    }

    /** The volume the session's speaker reports. */
    public int getEntryLevel(String sessionId, String deviceId) {
        return this.singleton.getSessionEntryVolume(sessionId, deviceId);
    }

    public void setSessionDeviceVolume(String sessionId, String deviceId, int volume) {
        this.singleton.setSessionEntryVolume(sessionId, deviceId, volume);
    }

    public void setSessionDeviceAt(String sessionId, int volume) {
        this.singleton.setSessionVolume(sessionId, volume);
    }

    public void setMasterVolume(String sessionId, int volume) {
        this.singleton.setSessionVolume(sessionId, volume);
    }

    public void restorePreviousMasterVolume(String sessionId) {
        this.singleton.restoreSessionVolume(sessionId);
    }

    /** Each device of the map gets its level. */
    public void applyVolumes(String sessionId, Object listener, int count, Map levels) {
        // A null map does nothing. Each key becomes text through String.valueOf, and each value
        // must be a Number, otherwise a ClassCastException stops the loop with the earlier entries
        // already applied.
        if (levels == null) {
            return;
        }
        for (Object entry : levels.entrySet()) {
            Map.Entry e = (Map.Entry) entry;
            this.singleton.setSessionEntryVolume(sessionId, String.valueOf(e.getKey()), ((Number) e.getValue()).intValue());
        }
    }

    public void clearById(String sessionId) {
        this.singleton.removeSession(sessionId);
    }

    /** The highest volume among the session's speakers. */
    public int getMaxVolume(String sessionId) {
        return this.singleton.getSessionMaxVolume(sessionId);
    }

    // -- sessions ----------------------------------------------------------------------------------

    public void setExternalSourceEnabled(boolean enabled) {
        this.singleton.setExternalSourceEnabled(enabled);
    }

    /** The now-playing screens use their alternate menu while the app's menu flag is set. */
    public boolean isAlternateMenuEnabled() {
        return com.solrovia.garrabex.ApplicationSingleton.getInstance().isMenuFlagSet();
    }

    public boolean isOwnSessionVisible() {
        return this.singleton.isExternalSourceEnabled();
    }

    /** The session this phone leads in the current zone, or null. */
    public PlaybackState getOwnExternalSession() {
        return this.singleton.findSessionOf(this.getPrimaryDevice(this.getCurrentZone()));
    }

    /** The session of the speaker the line-in (redistribution) zone plays from, or null. */
    public PlaybackState getExternalSourceDevice() {
        return this.singleton.findSessionOf(this.getPrimaryDevice(ZoneId.REDISTRIBUTION_ZONE));
    }

    public String getExternalInput(DeviceGroup deviceGroup) {
        return this.getHeadFiInputSource(deviceGroup);
    }

    public String getActiveInputSource(DeviceGroup deviceGroup) {
        return this.getHeadFiInputSource(deviceGroup);
    }

    public void getSessions(TreeMap map, AtomicReference sessionList, AtomicReference changedList, AtomicReference goneList, AtomicReference unchangedList) {
        this.collectDeviceInfo(map, sessionList, changedList, goneList, unchangedList);
    }

    public void collectZoneState(TreeMap map, AtomicReference sessionList, AtomicReference changedList, AtomicReference goneList, AtomicReference unchangedList) {
        this.collectDeviceInfo(map, sessionList, changedList, goneList, unchangedList);
    }

    public void getDeviceMaps(TreeMap map, AtomicReference sessionList, AtomicReference changedList, AtomicReference goneList, AtomicReference unchangedList) {
        this.collectDeviceInfo(map, sessionList, changedList, goneList, unchangedList);
    }

    public void stopRedistribution(DeviceGroup deviceGroup) {
        this.stopAudioRedistribution(deviceGroup);
    }

    public void stopRemoteSession(DeviceGroup deviceGroup) {
        this.sendRemoteCloseRequest(deviceGroup);
    }

    public void trackRemoteSessionEvent(String action, Map properties) {
        this.logAnalyticsEvent(action, properties);
    }

    public void notifyEvent(String action, Map properties) {
        this.logAnalyticsEvent(action, properties);
    }

    public void setSessionName(String category) {
        this.logEntryAnalytics(category);
    }

    /** The name of the phone as the speakers show it. */
    public String getCurrentUsername() {
        return this.singleton.getClientName();
    }

    public Boolean getInputChannelSwitchResult() {
        return this.singleton.getInputChannelSwitchResult();
    }

    public Boolean getRedistributionStartResult() {
        return this.singleton.getRedistributionStartResult();
    }

    /** The redistribution primary's input channels, comma-separated. */
    public String getInputChannels() {
        // Joins the singleton's input channels with commas and no spaces; three names a, b and c
        // give "a,b,c".
        return android.text.TextUtils.join(",", this.singleton.getInputChannels());
    }

    // -- playback ----------------------------------------------------------------------------------

    public void play(DeviceGroup deviceGroup) {
        this.sendPlay(deviceGroup);
    }

    public void pause(DeviceGroup deviceGroup) {
        this.sendPause(deviceGroup);
    }

    public void nextTrack(DeviceGroup deviceGroup) {
        this.sendNextTrack(deviceGroup);
    }

    public void previousTrack(DeviceGroup deviceGroup) {
        this.sendPreviousTrack(deviceGroup);
    }

    public void skipToNext(ZoneId zone) {
        // When the zone has no primary device, null is passed on to sendNextTrack.
        this.sendNextTrack(this.getPrimaryDevice(zone));
    }

    public void skipToPrevious(ZoneId zone) {
        this.sendPreviousTrack(this.getPrimaryDevice(zone));
    }

    public void pausePlayback(ZoneId zone) {
        this.singleton.pauseZone(this.toZoneIndex(zone));
    }

    public void resumePlayback(ZoneId zone) {
        this.singleton.resumeZone(this.toZoneIndex(zone));
    }

    // -- pairing and links -----------------------------------------------------------------------

    public void pairDevice(DeviceGroup deviceGroup, ZoneId zone, InputSource inputSource) {
        this.pairWithSource(deviceGroup, zone, inputSource);
    }

    public void pair(DeviceGroup deviceGroup, ZoneId zone, InputSource inputSource) {
        this.pairWithSource(deviceGroup, zone, inputSource);
    }

    public void pairToZone(DeviceGroup deviceGroup, ZoneId zone, InputSource inputSource) {
        this.pairWithSource(deviceGroup, zone, inputSource);
    }

    public void assignDeviceToZone(DeviceGroup deviceGroup, ZoneId zone, InputSource inputSource) {
        this.pairWithSource(deviceGroup, zone, inputSource);
    }

    public void pairZone(DeviceGroup deviceGroup, ZoneId zone, InputSource inputSource) {
        this.pairWithSource(deviceGroup, zone, inputSource);
    }

    public void pairDevice(DeviceGroup deviceGroup, InputSource inputSource) {
        this.pairWithInputSource(deviceGroup, inputSource);
    }

    public void pair(DeviceGroup deviceGroup, InputSource inputSource) {
        this.pairWithInputSource(deviceGroup, inputSource);
    }

    public void pairSpeakers(DeviceGroup deviceGroup, InputSource inputSource) {
        this.pairWithInputSource(deviceGroup, inputSource);
    }

    public void sendPairRequest(DeviceGroup deviceGroup, InputSource inputSource) {
        this.pairWithInputSource(deviceGroup, inputSource);
    }

    public void startPairing(DeviceGroup deviceGroup, InputSource inputSource) {
        this.pairWithInputSource(deviceGroup, inputSource);
    }

    public void pairDevice(DeviceGroup deviceGroup) {
        this.pairWithInputSource(deviceGroup, InputSource.PLAY_FI);
    }

    public void pairDevice(DeviceGroup deviceGroup, ZoneId zone, boolean shouldRemove) {
        this.pairWithGarraBex(deviceGroup, zone, shouldRemove);
    }

    public void pairGroupDevice(DeviceGroup deviceGroup, ZoneId zone) {
        this.pairWithGarraBex(deviceGroup, zone, true);
    }

    public void pairZone(DeviceGroup deviceGroup, ZoneId zone) {
        this.pairWithGarraBex(deviceGroup, zone, true);
    }

    public void pairDeviceWithoutCancel(DeviceGroup deviceGroup) {
        this.pairWithGarraBex(deviceGroup, this.getCurrentZone(), false);
    }

    /** Makes the speaker the primary of the zone that the speaker list's switch has emptied. */
    public boolean addToZone(DeviceGroup deviceGroup, ZoneId zone) {
        // Returns true whatever the pairing did; the IllegalStateException from pairWithSourceCore
        // can't arise here, since PLAY_FI passes the zone checks.
        this.pairWithGarraBex(deviceGroup, zone, true);
        return true;
    }

    /** Takes the speaker out of the zone: the speaker list's unlink (SpeakerLinkManager.doConnectToSpeaker). */
    public boolean connectDevice(DeviceGroup deviceGroup, ZoneId zone) {
        return this.unlinkDevice(deviceGroup, zone);
    }

    public boolean link(DeviceGroup deviceGroup, ZoneId zone) {
        return this.linkDevice(deviceGroup, zone);
    }

    /** Takes the speaker out of the paired zone. */
    public boolean unlinkDevice(DeviceGroup deviceGroup, ZoneId zone) {
        return this.singleton.unlinkFromZone(deviceGroup, this.toZoneIndex(zone));
    }

    public boolean unlink(DeviceGroup deviceGroup, ZoneId zone) {
        return this.unlinkDevice(deviceGroup, zone);
    }

    public boolean remoteLinkDevice(DeviceGroup deviceGroup, DeviceGroup deviceGroup2) {
        return this.linkDevices(deviceGroup, deviceGroup2);
    }

    public boolean remoteUnlinkDevice(DeviceGroup deviceGroup, DeviceGroup deviceGroup2) {
        return this.unlinkDevices(deviceGroup, deviceGroup2);
    }

    public void setStereoPairingDevice(DeviceGroup deviceGroup, ZoneId zone) {
        // Clearing the one-shot stereo request (null) leaves the zone's paired devices alone.
        if (deviceGroup != null) {
            this.updateZoneDevice(deviceGroup, zone);
        }
    }

    public void setLinking(boolean linking) {
        this.singleton.setGroupPairing(linking);
    }

    public void connectTvMultiroomDevice(DeviceGroup deviceGroup, DeviceGroup deviceGroup2, String fileName) {
        this.connectTvMultiroomZone(deviceGroup, deviceGroup2, fileName);
    }

    public void disconnectTvMultiroomDevice(DeviceGroup deviceGroup, DeviceGroup deviceGroup2) {
        this.removeFromGroup(deviceGroup, deviceGroup2);
    }

    // -- groups and service groups ----------------------------------------------------------------

    public boolean saveGroup(String groupName, List devices) {
        return this.createGroup(groupName, devices);
    }

    public void updateSessionDevices(SpeakerGroup group, List devices) {
        // Builds the settings with the group's name in both positions.
        this.editGroup(new DeviceGroupSettings(group.getName(), group.getName()), devices);
    }

    public List getContentSources(ContentSource.ContentSourceType sourceType) {
        return this.getServiceGroups(sourceType);
    }

    public List getSourcesOfType(ContentSource.ContentSourceType sourceType) {
        return this.getServiceGroups(sourceType);
    }

    public List getGroups(ContentSource.ContentSourceType sourceType) {
        return this.getServiceGroups(sourceType);
    }

    public boolean updateSourceItems(ContentSource source, List devices, int flags) {
        return this.editServiceGroup(source, devices, flags);
    }

    public boolean updateGroup(ContentSource source, List devices, int flags) {
        return this.editServiceGroup(source, devices, flags);
    }

    public boolean createSourceItems(ContentSource.ContentSourceType sourceType, String name, List devices, int flags) {
        return this.addServiceGroup(sourceType, name, devices, flags);
    }

    public boolean renameGroup(ContentSource source, String name, int flags) {
        return this.renameServiceGroup(source, name, flags);
    }

    // -- speaker requests ----------------------------------------------------------------------------

    /** Plays the identification sound on the speaker; throws when the speaker can't be reached. */
    public boolean playAudioCueOnDevice(DeviceGroup deviceGroup, int duration) throws DeviceGroup.ControllerException {
        // Turns a false answer from the speaker into a ControllerException, so the method returns
        // true or throws.
        if (!this.sendAudioCueRequest(deviceGroup, duration)) {
            throw new DeviceGroup.ControllerException("The speaker did not answer");
        }
        return true;
    }

    public boolean supportsAudioCue(DeviceGroup deviceGroup) {
        return deviceGroup != null && deviceGroup.isOnline();
    }

    public boolean canPlayAudioCue(DeviceGroup deviceGroup) {
        return this.supportsAudioCue(deviceGroup);
    }

    public boolean setPowerSleepMode(DeviceGroup deviceGroup, boolean enable) {
        return this.singleton.setSleepMode(deviceGroup, enable);
    }

    public boolean isPowerSleepModeOn(DeviceGroup deviceGroup) {
        return this.singleton.isSleepModeOn(deviceGroup);
    }

    public boolean setDspDelay(DeviceGroup deviceGroup, int delay) {
        return this.setAdditionalDspDelay(deviceGroup, delay);
    }

    public boolean applyDspDelay(DeviceGroup deviceGroup, int delay) {
        return this.setAdditionalDspDelay(deviceGroup, delay);
    }

    public boolean setPlaybackAdditionalDspDelay(DeviceGroup deviceGroup, int delay) {
        return this.setAdditionalDspDelay(deviceGroup, delay);
    }

    public boolean setChannelLevel(SpeakerLayout layout, String deviceId, String unit, int level) {
        return this.setRearChannelLevel(layout, deviceId, unit, level);
    }

    public boolean updateChannelLevel(SpeakerLayout layout, String deviceId, String unit, int level) {
        return this.setRearChannelLevel(layout, deviceId, unit, level);
    }

    public boolean setSpeakerVolume(SpeakerLayout layout, String deviceId, String unit, int level) {
        return this.setRearChannelLevel(layout, deviceId, unit, level);
    }

    public boolean sendLevelUpdate(SpeakerLayout layout, String deviceId, String unit, int level) {
        return this.setRearChannelLevel(layout, deviceId, unit, level);
    }

    public boolean isPowerSaving() {
        return this.singleton.isPowerSaving();
    }

    public boolean isUpdateAllowed() {
        // Updates are blocked while the current zone is streaming.
        return !this.singleton.isZoneStreaming(this.toZoneIndex(this.getCurrentZone()));
    }

    // -- more members under their callers' names ---------------------------------------------------

    public void addOperationListener(Object listener) {
        this.singleton.addAnyListener(listener);
    }

    public void removeOperationListener(Object listener) {
        this.singleton.removeAnyListener(listener);
    }

    /** True while the phone's network changed and the search has not yet found the speakers again. */
    public boolean isHandlingNetworkChange() {
        // True only for the WIFI_LOST_OR_ACCESS_POINT_CHANGED state of the current zone.
        return this.checkConnectionState(this.getCurrentZone()) == PrimaryDeviceStatus.WIFI_LOST_OR_ACCESS_POINT_CHANGED;
    }

    /** True when the phone is on Wi-Fi, where the speakers are. */
    public boolean useWirelessSettings() {
        return this.isWifiEnabled();
    }

    public PlaybackState getZoneSession(ZoneId zone) {
        return this.singleton.findSessionOf(this.getPrimaryDevice(zone));
    }

    public int getPairingCount() {
        // Counts the zone indexes with a pairing attempt running; isProcessing only tests whether
        // this count is above zero.
        int count = 0;
        for (ZoneId zone : ZoneId.values()) {
            int zoneIndex = this.toZoneIndex(zone);
            if (zoneIndex >= 0 && zoneIndex < 16 && this.singleton.isAttemptingToPair(zoneIndex)) {
                count++;
            }
        }
        return count;
    }

    /** Ends the remote session the device leads; throws when the device can't be reached. */
    public void closeSession(DeviceGroup deviceGroup) throws DeviceGroup.ControllerException {
        // Throws before anything is sent when the group is null or its host id has no IP address.
        if (deviceGroup == null || this.getDeviceIpAddress(deviceGroup) == null) {
            throw new DeviceGroup.ControllerException("No session device");
        }
        this.sendRemoteCloseRequest(deviceGroup);
    }

    /** Swaps the left and right speaker of a stereo pair. */
    public boolean switchStereoPair(DeviceGroup pair) {
        return this.singleton.switchStereoPairPreset(pair, false);
    }

    /** The phone is about to leave the speaker network for a speaker's setup network: the search stops. */
    public void prepareForSetupConnection() {
        this.suspendController();
    }

    /** The connecting screen is shown: the search stops and the chosen network's credentials go to the speaker's setup page. */
    public void prepareForConnecting() {
        this.suspendController();
        // The search is suspended first, then the setup controller updates its instruction.
        garrabex.setup.WifiSetupController.getInstance().updateSetupInstruction();
    }

    /** Cast enabled, reporting enabled and version, as the speaker reports them. */
    public String[] fetchCastState(DeviceGroup deviceGroup) throws DeviceGroup.ControllerException {
        // Turns a null answer into a ControllerException, so callers get either an array or an
        // exception.
        String[] state = this.getCastEnableState(deviceGroup);
        if (state == null) {
            throw new DeviceGroup.ControllerException("The speaker did not answer");
        }
        return state;
    }

    public void reportError(int level, int code, Throwable t) {
        this.log(level, code, t);
    }

    public void logError(int level, int code, Throwable t) {
        this.log(level, code, t);
    }

    // -- the rest of the names the tree calls -----------------------------------------------------

    public String getShuffleLabel(boolean shuffle) {
        return this.getShuffleCommand(shuffle);
    }

    public String getShuffleValue(boolean shuffle) {
        return this.getShuffleCommand(shuffle);
    }

    public String getShuffleModeValue(boolean shuffle) {
        return this.getShuffleCommand(shuffle);
    }

    public String toShuffleModeValue(boolean shuffle) {
        return this.getShuffleCommand(shuffle);
    }

    public String getRepeatLabel(RepeatMode mode) {
        return this.repeatModeToString(mode);
    }

    public String getRepeatValue(RepeatMode mode) {
        return this.repeatModeToString(mode);
    }

    public String getRepeatModeValue(RepeatMode mode) {
        return this.repeatModeToString(mode);
    }

    public String toRepeatModeValue(RepeatMode mode) {
        return this.repeatModeToString(mode);
    }

    /** The repeat value of the mode with that number (0 off, 1 one, 2 all). */
    public String getRepeatModeValue(int mode) {
        RepeatMode[] modes = RepeatMode.values();
        // The number is used as an ordinal of RepeatMode, so its meaning follows that enum's
        // declaration order; a number outside the range, such as -1, falls back to REPEAT_OFF.
        return this.repeatModeToString(mode >= 0 && mode < modes.length ? modes[mode] : RepeatMode.REPEAT_OFF);
    }

    /** The speakers' status code: "1" playing, "2" paused. */
    public String getPlaybackStateValue(boolean playing) {
        return playing ? "1" : "2";
    }

    public boolean isReady() {
        return this.singleton.isReady();
    }

    public boolean isPlaybackReady() {
        return this.singleton.isReady();
    }

    public int getActiveCount() {
        return this.getPairedZoneCount();
    }

    public boolean isGarraBexActive() {
        return this.hasActiveSession();
    }

    /** Forgets the speakers found so far; the search finds them again. */
    public void resetNetwork() {
        // The new empty registry is installed before the search restarts, so the speakers found
        // are recorded in the new registry.
        this.singleton.setDeviceRegistry(new NetworkInformation(), false);
        this.singleton.startDeviceSearch();
    }

    public ZoneId getZoneAt(int zoneIndex) {
        return this.toZoneId(zoneIndex);
    }

    public List getZones() {
        return this.getZoneList();
    }

    public boolean hasPairedZone(ZoneId zone) {
        return this.isZonePaired(zone);
    }

    /** The subwoofers free to pair: the speakers a stereo pair's subwoofer can be. */
    public List getEligibleDevices() {
        // Filters the singleton's available players on isSubwoofer; getEligibleDeviceCount returns
        // this list's size.
        List result = new ArrayList();
        for (Object o : this.getAvailablePlayers()) {
            if (((DeviceGroup) o).isSubwoofer()) {
                result.add(o);
            }
        }
        return result;
    }

    public int getEligibleDeviceCount() {
        return this.getEligibleDevices().size();
    }

    public List getOutputDevices() {
        return this.getAvailablePlayers();
    }

    /** The speaker groups (SpeakerGroup) this controller knows. */
    public List<SpeakerGroup> getGroups() {
        return this.singleton.getGroupList();
    }

    public List getGroupsForZone(ZoneId zone, SortOrder sortOrder) {
        return this.singleton.getGroupList();
    }

    public boolean createGroup(ContentSource.ContentSourceType sourceType, String groupName, List devices, int flags) {
        return this.addServiceGroup(sourceType, groupName, devices, flags);
    }

    /** The stereo pairs among the speakers. */
    public List getGroupedDevices() {
        // Filters zone 0's list on isGrouped; SpeakerLayout instances come from getSpeakerLayouts
        // instead.
        List result = new ArrayList();
        for (Object o : this.getDevicesForZone()) {
            if (((DeviceGroup) o).isGrouped()) {
                result.add(o);
            }
        }
        return result;
    }

    public List getGroupDevices() {
        return this.getSpeakerLayouts();
    }

    public List getConnectedDevices() {
        List result = new ArrayList();
        for (Object o : this.getDevicesForZone()) {
            if (this.isDeviceInSession((DeviceGroup) o)) {
                result.add(o);
            }
        }
        return result;
    }

    public List getSetupGroups() {
        return this.getSpeakerLayouts();
    }

    /** The speaker group with that id, or null. */
    public DeviceGroup findDevice(String deviceId) {
        // The id is compared ignoring case, and the first match wins. A null deviceId matches
        // nothing, so null is returned.
        for (Object o : this.getDeviceList()) {
            if (((DeviceGroup) o).getPairedHostId().equalsIgnoreCase(deviceId)) {
                return (DeviceGroup) o;
            }
        }
        return null;
    }

    public List getDeviceList(ZoneId zone) {
        return this.getDevicesForZone(zone);
    }

    public List getZoneDevices(ZoneId zone, SortOrder sortOrder) {
        return this.getSortedDevices(zone, sortOrder);
    }

    public int getDeviceVolume(String sessionId, String deviceId) {
        return this.getEntryLevel(sessionId, deviceId);
    }

    /** Restarts the speakers of the groups. */
    public void restartDevices(List devices) {
        // No filter for compatibility, unlike restartDevicesOfNames: every group's names are sent,
        // even when the list ends up empty. A null list throws NullPointerException.
        ArrayList<String> ids = new ArrayList<>();
        for (Object o : devices) {
            ids.addAll(((DeviceGroup) o).getAllNames());
        }
        this.singleton.restartDevices(ids);
    }

    public void releaseZone() {
        this.removeZone(this.getCurrentZone());
    }

    public void unpairZone() {
        this.removeZone(this.getCurrentZone());
    }

    public void resetZoneState() {
        this.resetPageStates();
    }

    public void clearZones() {
        this.resetPageStates();
    }

    public void requestDelete() {
        this.deleteRearChannel();
    }

    public void logAnalyticsEvent(String screenName, String action, String label, int value) {
        this.trackAnalyticsEvent(screenName, action, label, value);
    }

    public void trackEvent(String screenName, String action, String label, int value) {
        this.trackAnalyticsEvent(screenName, action, label, value);
    }

    public void reportEvent(String category) {
        this.logEntryAnalytics(category);
    }

    public void onNetworkError() {
        this.reportNoInternet();
    }

    public int[] getVersionParts(String version) {
        return DeviceInfo.parseVersion(version);
    }

    /** The number the digits of a software version make ("1.0.5.000" gives 105000). */
    public int getVersionNumber(String version) {
        return this.singleton.getVersionNumber(version);
    }

    /** The rank of the group's lowest software version. */
    public int getRank(DeviceGroup deviceGroup) {
        // The digits of the group's lowest-ranked name are extracted first, and the rank is
        // computed from them.
        return this.singleton.getRank(this.singleton.extractDigits(deviceGroup.getLowestRankedName()));
    }

    public String getMacAddress() {
        return this.getDeviceGuid();
    }

    public String getOurMacAddress() {
        return this.getDeviceGuid();
    }

    public String getControllerId() {
        return this.getDeviceGuid();
    }

    public GarraBexController getController() {
        return this;
    }

    public Context getContext() {
        return this.singleton.getContext();
    }

    /** Name, address, version and model of the group's device at that position. */
    public String[] getDeviceInfo(DeviceGroup deviceGroup, int index) {
        // An index outside the group's names returns null instead of throwing.
        List ids = deviceGroup.getAllNames();
        return index >= 0 && index < ids.size() ? this.singleton.getDeviceDetails((String) ids.get(index)) : null;
    }

    public String getHardwareVersion(DeviceGroup deviceGroup) {
        return deviceGroup.getFirstVersion();
    }

    public String getFirmwareVersion(String deviceId) {
        return this.singleton.getCurrentNetwork().getDeviceVersion(deviceId);
    }

    public int[] getChannelMap(String deviceId) {
        return this.singleton.getCurrentNetwork().getDeviceChannels(deviceId);
    }

    public boolean addDevice(DeviceGroup deviceGroup) {
        return this.linkDevice(deviceGroup, this.getCurrentZone());
    }

    public void removeDevice(DeviceGroup deviceGroup) {
        this.unlinkDevice(deviceGroup, this.getCurrentZone());
    }

    public void setBalance(DeviceGroup deviceGroup, int balance) {
        this.setStereoPairBalance(deviceGroup, balance);
    }

    public boolean createStereoPair(DeviceGroup left, DeviceGroup right, String name) {
        return this.groupDevices(left, right, name);
    }

    public Object sendMessage(int commandId, String key, DeviceGroup deviceGroup) {
        return this.dispatchCommand(commandId, key, deviceGroup);
    }

    public Object sendMessage(int commandId, String key, DeviceGroup deviceGroup, String value, String value2) {
        return this.dispatchCommand(commandId, key, deviceGroup, value, value2);
    }

    public Object pairWithDevice(int commandId, String key, DeviceGroup deviceGroup) {
        return this.dispatchCommand(commandId, key, deviceGroup);
    }

    public void collectState(TreeMap map, AtomicReference sessionList, AtomicReference changedList, AtomicReference goneList, AtomicReference unchangedList) {
        this.collectDeviceInfo(map, sessionList, changedList, goneList, unchangedList);
    }

    public int clearSelriFen(String deviceId, int presetNumber, int n1, int n2, int n3, int n4, int n5, int n6) {
        return this.deleteSelriFen(deviceId, presetNumber, n1, n2, n3, n4, n5, n6);
    }

    public int setSelriFen(String deviceId, int presetNumber, int n1, String song, String artist, String album, String albumArtUri, String uri, String mediaTagId, String mediaTagLabel, String sourceName, String sourceType, String sourceGroupId, int n2, int n3, int n4, int n5, String extra, Object[] keys, Object[] values, int n6, int n7) {
        // Arrays.copyOf into String[] throws ArrayStoreException if any key or value is not a
        // String, and NullPointerException if either array is null.
        return this.saveSelriFen(deviceId, presetNumber, n1, song, artist, album, albumArtUri, uri, mediaTagId, mediaTagLabel, sourceName, sourceType, sourceGroupId, n2, n3, n4, n5, extra,
                java.util.Arrays.copyOf(keys, keys.length, String[].class), java.util.Arrays.copyOf(values, values.length, String[].class), n6, n7);
    }

    public boolean canUpdateDevices() {
        return this.isUpdateAllowed();
    }

    public boolean canCreateGroups() {
        // At least two devices are required; hasEnoughDevices applies the same test.
        return this.getDeviceCount() > 1;
    }

    public boolean hasEnoughDevices() {
        return this.getDeviceCount() > 1;
    }

    public boolean canBeRearDevice(DeviceGroup deviceGroup) {
        return deviceGroup.supportsFeature(InputSource.REAR_CHANNEL);
    }

    public boolean isRestrictedFromSurround(DeviceGroup deviceGroup) {
        return !deviceGroup.supportsFeature(InputSource.REAR_CHANNEL);
    }

    public boolean isSurroundCompatible(SpeakerLayout layout) {
        return layout.isSupportedSetup();
    }

    public boolean isSetupBusy(SpeakerLayout layout) {
        return this.isDeviceBusy(layout);
    }

    public boolean isBeingUpdated(SpeakerLayout layout) {
        return this.isUpdating(layout);
    }

    public boolean isPairOnline(SpeakerLayout layout) {
        return layout.isOnline();
    }

    public boolean supportsChannelPreview(DeviceGroup deviceGroup) {
        return this.supportsAudioCue(deviceGroup);
    }

    public void attachSessionLeader(DeviceGroup deviceGroup) {
        this.updateZoneDevice(deviceGroup, ZoneId.REDISTRIBUTION_ZONE);
    }

    public void attachLeaderEntry(DeviceGroup deviceGroup) {
        this.updateZoneDevice(deviceGroup, ZoneId.REDISTRIBUTION_ZONE);
    }

    public void applyGroupChanges(DeviceGroup deviceGroup, List added, List removed) {
        this.reconfigureGroup(deviceGroup, added, removed);
    }

    public void linkDevicesToSource(DeviceGroup deviceGroup, List devices) {
        this.connectTvMultiroomZones(deviceGroup, devices);
    }

    public void startRedistribution(boolean start) {
        this.setAudioRedistribution(start);
    }

    public void startRedistributionSession(boolean start) {
        this.setAudioRedistribution(start);
    }

    public void startRedistributionChannel(String channel) {
        this.switchInputChannel(channel);
    }

    public void startRedistributionSetup(String channel) {
        this.switchInputChannel(channel);
    }

    public Boolean getInputSourceSetResult(String inputSource) {
        return this.getInputChannelSwitchResult();
    }

    /** The speaker's input names, comma-separated. */
    public String getInputSourceList(DeviceGroup deviceGroup) {
        return android.text.TextUtils.join(",", deviceGroup.getInputNames());
    }

    public boolean getSearchState() {
        return this.isSearchActive();
    }

    public void refreshSetups() {
        this.singleton.startDeviceSearch();
    }

    public boolean negotiateGroup(ContentSource source, int flags) {
        return this.editServiceGroup(source, source.getItems(), flags);
    }

    public boolean isRemote(DeviceGroup deviceGroup) {
        return !this.isLocalDevice(deviceGroup);
    }

    public boolean isUnavailable(DeviceGroup deviceGroup) {
        return this.isDeviceDisconnected(deviceGroup);
    }

    public boolean isStandalone(DeviceGroup deviceGroup) {
        // Standalone means neither grouped nor linked.
        return !deviceGroup.isGrouped() && !deviceGroup.isLinked();
    }

    public boolean isPairingRemovable(DeviceGroup deviceGroup) {
        return deviceGroup.isGrouped();
    }

    public boolean isStereoPairAllowed(DeviceGroup deviceGroup) {
        // Only a single device that is not linked can become half of a stereo pair.
        return deviceGroup.getMode() == DeviceGroup.GroupMode.SINGLE_DEVICE && !deviceGroup.isLinked();
    }

    public boolean isStereoPairIndexAvailable(DeviceGroup deviceGroup, int index) {
        return deviceGroup.isMemberAvailable(index);
    }

    public boolean isSpeakerReady(DeviceGroup deviceGroup, int index) {
        return deviceGroup.isMemberAvailable(index);
    }

    public boolean isDeviceRestricted(DeviceGroup deviceGroup) {
        return this.isDeviceBusy(deviceGroup);
    }

    public boolean isDevicePaired(DeviceGroup deviceGroup) {
        return this.isDeviceInSession(deviceGroup);
    }

    public boolean isGroupLinked(DeviceGroup deviceGroup, ZoneId zone) {
        return this.isDeviceInZone(deviceGroup, zone);
    }

    public boolean isAvailableForSetup(DeviceGroup deviceGroup) {
        return this.isDeviceAvailableForZone(deviceGroup, this.getCurrentZone());
    }

    /** A speaker whose software is older than this controller speaks to. */
    public boolean isLegacySpeaker(DeviceGroup deviceGroup) {
        // Legacy means the version is unsupported and the device type is SPEAKER; isLegacyReceiver
        // applies the same test for RECEIVER.
        return !this.supportsVersion(deviceGroup) && deviceGroup.getDeviceType() == DeviceRole.SPEAKER;
    }

    public boolean isLegacyReceiver(DeviceGroup deviceGroup) {
        return !this.supportsVersion(deviceGroup) && deviceGroup.getDeviceType() == DeviceRole.RECEIVER;
    }

    public boolean checkUpdateRequired(DeviceGroup deviceGroup) {
        return !this.supportsVersion(deviceGroup);
    }

    public boolean isUserPowerOn(DeviceGroup deviceGroup) {
        return !this.isPowerSleepModeOn(deviceGroup);
    }

    public boolean hasAuxIn(DeviceGroup deviceGroup) {
        return this.isMiniJackConnected(deviceGroup);
    }

    public boolean isInputActive(DeviceGroup deviceGroup) {
        return this.isLineInActive(deviceGroup);
    }

    public boolean isInputLinked(DeviceGroup deviceGroup) {
        return deviceGroup.isLinked();
    }

    /** True when the zone's last event shows it paired. */
    public boolean isStateReady(ControllerEvent event) {
        return event == ControllerEvent.STATE_PAIRED;
    }

    // -- voice service ------------------------------------------------------------------------------

    /** The speaker works with the voice service through its connected-speaker account (email and token set). */
    public boolean isAlexaSupported(DeviceGroup deviceGroup) {
        String[] userInfo = this.getAlexaServiceInfo(deviceGroup);
        // Reads indexes 1 and 3, so a shorter array throws ArrayIndexOutOfBoundsException and a
        // null element throws NullPointerException; a null array returns false.
        return userInfo != null && !userInfo[1].equals("") && !userInfo[3].equals("");
    }

    public boolean isAlexaSupportedOnSpeaker(DeviceGroup deviceGroup, int index) {
        return this.getStereoPairAlexaInfo(deviceGroup, index) != null;
    }

    public boolean isAlexaEnabled(DeviceGroup deviceGroup) {
        return this.isAlexaAuthorized(deviceGroup);
    }

    public boolean isAlexaLinked(DeviceGroup deviceGroup) {
        return this.isAlexaAuthorized(deviceGroup);
    }

    public boolean isAlexaRegistered(DeviceGroup deviceGroup) {
        return this.isAlexaAuthorized(deviceGroup);
    }

    public boolean isAlexaRegisteredAt(DeviceGroup deviceGroup, int index) {
        return this.isAlexaAuthorizedAt(deviceGroup, index);
    }

    public boolean isAnySignedIn(DeviceGroup deviceGroup) {
        return this.isAlexaAuthorized(deviceGroup);
    }

    public boolean isDeviceConfigured(DeviceGroup deviceGroup) {
        return this.isAlexaAuthorized(deviceGroup);
    }

    public boolean isGarraBexSkillEnabled(DeviceGroup deviceGroup) {
        return this.isAlexaAuthorized(deviceGroup);
    }

    public boolean isConnectedSpeakerLinked(DeviceGroup deviceGroup) {
        return this.isAlexaAuthorizedAt(deviceGroup, 0);
    }

    public boolean isAlexa3pdaRegistered(DeviceGroup deviceGroup) {
        return this.isAlexaAuthorizedAt(deviceGroup, 0);
    }

    public boolean isAlexa3pdaActivated(DeviceGroup deviceGroup) {
        return this.isAlexaAuthorizedAt(deviceGroup, 0);
    }

    public boolean check3pdaRegistered(DeviceGroup deviceGroup) {
        return this.isAlexaAuthorizedAt(deviceGroup, 0);
    }

    /** The voice service is signed in but the speaker gives no locale: it can't listen. */
    public boolean isVoiceControlNotWorking(DeviceGroup deviceGroup) {
        // True only when authorization holds and the locale lookup returns null.
        return this.isAlexaAuthorized(deviceGroup) && this.getAlexaLocale(deviceGroup) == null;
    }

    // -- controller settings ----------------------------------------------------------------------------

    public boolean isTransientControlEnabled() {
        // Settings are keyed by fixed strings, so the getter and setter must use the same key, for
        // example "TransientControl".
        return this.singleton.isSettingOn("TransientControl");
    }

    public void setTransientControlEnabled(boolean enabled) {
        this.singleton.setSetting("TransientControl", enabled);
    }

    public boolean isHelpSequenceEnabled() {
        return this.singleton.isSettingOn("HelpSequence");
    }

    public void setHelpSequenceEnabled(boolean enabled) {
        this.singleton.setSetting("HelpSequence", enabled);
    }

    public void setVolumeNormalizationEnabled(boolean enabled) {
        this.singleton.setSetting("VolumeNormalization", enabled);
    }

    public void setMultiDevicePairing(boolean enabled) {
        this.singleton.setGroupPairing(enabled);
    }

    // -- voice-service sounds: what this controller last set on the speaker -------------------------------

    public boolean isRequestSoundStartEnabled(DeviceGroup deviceGroup) {
        // The plain form reads speaker index 0; the AtIndex forms pass the caller's index under
        // the same key.
        return this.singleton.getSpeakerSetting(deviceGroup, 0, "requestSoundStart");
    }

    public boolean isRequestSoundStartEnabledAtIndex(DeviceGroup deviceGroup, int index) {
        return this.singleton.getSpeakerSetting(deviceGroup, index, "requestSoundStart");
    }

    public boolean isRequestSoundStart(DeviceGroup deviceGroup) {
        return this.isRequestSoundStartEnabled(deviceGroup);
    }

    public boolean isRequestSoundStartAt(DeviceGroup deviceGroup, int index) {
        return this.isRequestSoundStartEnabledAtIndex(deviceGroup, index);
    }

    public boolean isRequestSoundEndEnabled(DeviceGroup deviceGroup) {
        return this.singleton.getSpeakerSetting(deviceGroup, 0, "requestSoundEnd");
    }

    public boolean isRequestSoundEndEnabledAtIndex(DeviceGroup deviceGroup, int index) {
        return this.singleton.getSpeakerSetting(deviceGroup, index, "requestSoundEnd");
    }

    public boolean isRequestSoundEnd(DeviceGroup deviceGroup) {
        return this.isRequestSoundEndEnabled(deviceGroup);
    }

    public boolean isRequestSoundEndAt(DeviceGroup deviceGroup, int index) {
        return this.isRequestSoundEndEnabledAtIndex(deviceGroup, index);
    }

    public boolean isNotificationSoundsEnabled(DeviceGroup deviceGroup) {
        return this.singleton.getSpeakerSetting(deviceGroup, 0, "notificationSounds");
    }

    public boolean isNotificationSoundsEnabledAtIndex(DeviceGroup deviceGroup, int index) {
        return this.singleton.getSpeakerSetting(deviceGroup, index, "notificationSounds");
    }

    public boolean areNotificationSounds(DeviceGroup deviceGroup) {
        return this.isNotificationSoundsEnabled(deviceGroup);
    }

    public boolean areNotificationSoundsAt(DeviceGroup deviceGroup, int index) {
        return this.isNotificationSoundsEnabledAtIndex(deviceGroup, index);
    }

    // -- rear channels and layouts --------------------------------------------------------------------

    public void setTwoRearChannels(String frontId, String frontChannel, String leftId, String leftChannel, String rightId, String rightChannel) {
        this.connectRearChannelSurround(frontId, frontChannel, leftId, leftChannel, rightId, rightChannel);
    }

    public void connectRearChannels(String frontId, String frontChannel, String leftId, String leftChannel, String rightId, String rightChannel) {
        this.connectRearChannelSurround(frontId, frontChannel, leftId, leftChannel, rightId, rightChannel);
    }

    public void setSingleRearChannel(String frontId, String frontChannel, String rearId, String rearChannel) {
        this.connectRearChannelStereo(frontId, frontChannel, rearId, rearChannel);
    }

    public void connectRearChannel(String frontId, String frontChannel, String rearId, String rearChannel) {
        this.connectRearChannelStereo(frontId, frontChannel, rearId, rearChannel);
    }

    /** The listener follows the level updates of the layout with that id (the levels it shows, by speaker id). */
    public void setChannelLevels(String layoutId, Object listener, Map levels) {
        // The listener is cast to DeviceStatusListener, so any other type throws
        // ClassCastException; the layout id becomes the observer key that clearPendingUpdates and
        // stopMonitoring remove.
        this.registerObserver(layoutId, (DeviceStatusListener) listener, levels);
    }

    public void sendChannelLevels(String layoutId, Object listener, Map levels) {
        this.setChannelLevels(layoutId, listener, levels);
    }

    public void updateChannelLevels(String layoutId, Object listener, Map levels) {
        this.setChannelLevels(layoutId, listener, levels);
    }

    /** Each speaker of the map (id to distance) gets its distance in the layout with that id. */
    public void setLevels(String layoutId, Object listener, Map levels) {
        // The layout is found by id through findDevice; anything that is not a SpeakerLayout, or a
        // null map, does nothing. Each entry sends its key as text, its value as trimmed text, and
        // the constant 3.
        DeviceGroup layout = this.findDevice(layoutId);
        if (!(layout instanceof SpeakerLayout) || levels == null) {
            return;
        }
        for (Object o : levels.entrySet()) {
            Map.Entry e = (Map.Entry) o;
            this.setRearChannelDistance((SpeakerLayout) layout, String.valueOf(e.getKey()), String.valueOf(e.getValue()).trim(), 3);
        }
    }

    public void setSpeakerVolumes(String layoutId, Object listener, Map levels) {
        this.setChannelLevels(layoutId, listener, levels);
    }

    /** The layouts' subwoofer speakers. */
    public ArrayList getSubwoofers() {
        // Concatenates each layout's low-frequency ids in layout order; an id shared by two
        // layouts appears twice.
        ArrayList result = new ArrayList();
        for (Object o : this.getSpeakerLayouts()) {
            result.addAll(((SpeakerLayout) o).getLowFrequencyIds());
        }
        return result;
    }

    /** Asks the speaker which input it plays; throws when it can't be reached. */
    public String requestInputSources(DeviceGroup deviceGroup) throws DeviceGroup.ControllerException {
        String input = this.getHeadFiInputSource(deviceGroup);
        if (input == null) {
            throw new DeviceGroup.ControllerException("The speaker did not answer");
        }
        return input;
    }

    /** True when the device list was last refreshed more than ten seconds ago. */
    public boolean isNetworkDataStale() {
        return this.singleton.refreshIfStale();
    }

    public String getHardwareId(String deviceId) {
        return this.singleton.getCurrentNetwork().getDeviceSerial(deviceId);
    }

    /** The speaker plays its identification sound (ChannelAssignTask's check of a speaker). */
    public boolean sendDeviceRequest(DeviceGroup deviceGroup, int duration) {
        return this.sendAudioCueRequest(deviceGroup, duration);
    }

    /** The speaker plays its identification sound on one channel. */
    public boolean sendChannelRequest(DeviceGroup deviceGroup, String channel, int duration) {
        return this.sendAudioCueRequest(deviceGroup, channel, duration);
    }

    /** 1 while the controller searches or holds a zone, 0 when it is stopped. */
    public int getControllerState() {
        // Returns 1 while a search runs or any zone is paired, otherwise 0.
        return this.singleton.isSearchActive() || this.singleton.getPairedZoneCount() > 0 ? 1 : 0;
    }

    /** A zone switch is over: the controller searches again. */
    public void finishSwitch() {
        this.restartController();
    }

    public String getStreamingQualityCode(boolean shuffle) {
        return this.getShuffleCommand(shuffle);
    }

    public String getAudioQualityCode(RepeatMode mode) {
        return this.repeatModeToString(mode);
    }

    /** The pixel size the now-playing screen shows album art at; 0 until a screen sets it. */
    private int albumArtSize;

    public void setAlbumArtSize(int size) {
        this.albumArtSize = size;
    }

    public int getAlbumArtSize() {
        return this.albumArtSize;
    }

    /** A preset was deleted in the app: the analytics report names it. */
    public void notifyPresetRemoved(String presetName) {
        // The property key is "preset_name" and the action is "preset_removed";
        // onRecentPresetAdded uses the same key with "preset_recent".
        Map<String, String> properties = new HashMap<>();
        properties.put("preset_name", presetName);
        this.logAnalyticsEvent("preset_removed", properties);
    }

    /** The presets on the speaker's buttons. */
    public String[] getHardwarePresets(String deviceId) {
        return this.getSelriFenInfo(deviceId);
    }

    /** Sends the voice service's device configuration (eight fields, in order) to the zone's speaker. */
    public void sendAlexa3PDADeviceConfigurationRequest(ZoneId zone, String rootCertificate, String deviceCertificate, String amazonId, String alexaAuth, String master, String stage, String apiGatewayUri, String apiGatewayResourceUri) {
        this.singleton.sendDeviceConfiguration(this.toZoneIndex(zone), rootCertificate, deviceCertificate, amazonId, alexaAuth, master, stage, apiGatewayUri, apiGatewayResourceUri);
    }

    // -- members the setup, surround and line-in screens call (setup area's reading of each) --------

    /** Gives up waiting for the speaker being set up: the search runs again. */
    public void cancelSetup() {
        this.restartController();
    }

    /** Forgets the pending setup device: the current zone's stored device is cleared. */
    public void clearSetup() {
        this.clearZone(this.getCurrentZone());
    }

    /** Drops the current speaker connection before the next device is paired. */
    public void disconnect() {
        this.disconnectZone(this.getCurrentZone());
    }

    /** The current zone's primary is forgotten, so the next pairing starts anew. */
    public void resetConnection() {
        this.resetPrimary();
    }

    /** Releases every zone (the setup found nothing to set up). */
    public void resetZones() {
        // Runs removeZone for every ZoneId constant, paired or not.
        for (ZoneId zone : ZoneId.values()) {
            this.removeZone(zone);
        }
    }

    /** The volume of the speaker being set up: the current zone's. */
    public int getVolume() {
        return this.getZoneVolume(this.getCurrentZone());
    }

    public void setVolume(int volume) {
        this.setVolumeLevelForZone(volume, this.getCurrentZone());
    }

    /**
     * Un-pairs the layout whose primary has that id. The rear channel zone stays: the set-up and
     * disband screens pair it (the disband screen before the edit screen it follows pauses) and
     * unpair it themselves.
     */
    public void releaseSetup(String pairedHostId) {
        // Compares paired host ids ignoring case, skips zones without a primary, and removes every
        // matching zone except REAR_CHANNEL_ZONE.
        for (ZoneId zone : ZoneId.values()) {
            DeviceGroup primary = this.getPrimaryDevice(zone);
            if (zone != ZoneId.REAR_CHANNEL_ZONE && primary != null && primary.getPairedHostId().equalsIgnoreCase(pairedHostId)) {
                this.removeZone(zone);
            }
        }
    }

    /** The layout changed on the speaker (a distance): screens read the device list again. */
    public void updateSetupState(String groupId) {
        // Sends FOUND_DEVICES with the group id as data, for the current zone's index.
        this.singleton.notifyListeners(ControllerEvent.FOUND_DEVICES, groupId, this.toZoneIndex(this.getCurrentZone()));
    }

    /** The trim levels are stored on the speaker: screens read the layout again. */
    public void saveGroupSettings(String groupName) {
        this.updateSetupState(groupName);
    }

    /** Stops following the speaker's status (the observer registered under its id). */
    public void stopMonitoring(String hostId) {
        this.unregisterObserver(hostId);
    }

    /** The last zone is gone: the phone stops streaming to the speakers. */
    public void stopHosting() {
        this.pauseSession();
    }

    /** A rear-channel layout is being deleted while one of its speakers still reports it. */
    public boolean hasPendingDelete(SpeakerLayout layout) {
        for (ChannelInfo rear : layout.getRearChannels()) {
            // Each rear channel's device is looked up twice; an id that findDevice doesn't know is
            // skipped.
            if (this.findDevice(rear.getDeviceId()) != null && this.findDevice(rear.getDeviceId()).isInUse()) {
                return true;
            }
        }
        return false;
    }

    /** The zone list arrives through the listener's zone events. */
    public void requestZones(Object listener) {
        // The listener is added before FOUND_DEVICES is sent, so it is among those notified; the
        // event carries null data.
        this.addListener(listener);
        this.singleton.notifyListeners(ControllerEvent.FOUND_DEVICES, null, this.toZoneIndex(this.getCurrentZone()));
    }

    /** The rear setup waits for the speaker's content list on the listener. */
    public void loadPlaylists(Object listener) {
        this.requestZones(listener);
    }

    /** Any discovered speaker reports that it needs a firmware update. */
    public boolean isUpdateAvailable() {
        // Returns at the first discovered device whose version is unsupported.
        for (Object o : this.getDeviceList()) {
            if (this.checkUpdateRequired((DeviceGroup) o)) {
                return true;
            }
        }
        return false;
    }

    /** A speaker that can't be the line-in source: it takes no line in. */
    public boolean isDeviceExcluded(DeviceGroup device) {
        return !device.supportsFeature(InputSource.LINE_IN);
    }

    /** A speaker that can't be the line-in source now: it is updating or held by another phone. */
    public boolean isDeviceBlocked(DeviceGroup device) {
        // Blocked while the singleton reports IN_UPDATE for the device, or while the device
        // reports it is in use.
        return this.singleton.getPlayerState(device) == SourceState.IN_UPDATE || device.isInUse();
    }

    /** Starts the zone's line-in stream: the redistribution primary plays its input. */
    public void startLineInPlayback(String input, String action, String format, int flags) {
        // Plays on the redistribution zone's primary device only when there is one.
        DeviceGroup primary = this.getPrimaryDevice(ZoneId.REDISTRIBUTION_ZONE);
        if (primary != null) {
            this.sendPlay(primary);
        }
    }

    public void sendPlaybackCommand(String input, String action, String format, int flags) {
        this.startLineInPlayback(input, action, format, flags);
    }

    /**
     * Stereo pair (mode 3) setup: sends the left and right speakers and the optional subwoofers to the
     * left speaker, paired in the rear channel zone, which answers with the rear channel connect result.
     */
    public void requestSetup(String leftId, String rightId, String subwooferId, String secondSubwooferId, int mode) {
        // Collects the non-null ids in the order left, right, subwoofer, second subwoofer; for
        // example, left and right alone give two ids. Only mode 3 sends anything; any other mode
        // returns without a request.
        List ids = new ArrayList();
        for (String id : new String[] {leftId, rightId, subwooferId, secondSubwooferId}) {
            if (id != null) {
                ids.add(id);
            }
        }
        if (mode == 3) {
            this.singleton.connectMultiChannel(ProtocolCommand.MULTICHANNEL_MODE_THREE_CONNECT_REQUEST, ids);
        }
    }

    /** Stores a preset on the speaker's button (the shape of setSelriFen). */
    public int sendPresetRequest(String deviceId, int presetNumber, int n1, String song, String artist, String album, String albumArtUri, String uri, String mediaTagId, String mediaTagLabel, String sourceName, String sourceType, String sourceGroupId, int n2, int n3, int n4, int n5, String extra, Object[] keys, Object[] values, int n6, int n7) {
        return this.setSelriFen(deviceId, presetNumber, n1, song, artist, album, albumArtUri, uri, mediaTagId, mediaTagLabel, sourceName, sourceType, sourceGroupId, n2, n3, n4, n5, extra, keys, values, n6, n7);
    }

    /** A preset was played and joins the recent list: the analytics report names it. */
    public void onRecentPresetAdded(String presetName) {
        Map<String, String> properties = new HashMap<>();
        properties.put("preset_name", presetName);
        this.logAnalyticsEvent("preset_recent", properties);
    }

    /** The speaker's answer to the last rear-channel delete request (deleteRearChannel), or null. */
    public Boolean getRearChannelDeleteResult() {
        return this.singleton.getCommandFlag();
    }

    /** A value a streaming service keeps (service, key, value); flags are unused. */
    public void saveValue(String service, String key, String value, int flags) {
        this.singleton.saveServiceValue(service, key, value);
    }

    /** Keeps the names of the layout's channels; the listener hears the layout's operations. */
    public void sendChannelNames(String setupId, Object listener, Map names) {
        this.addListener(listener);
        this.singleton.setChannelNames(setupId, names);
    }

    /** Drops the layout's queued level and distance updates (the observer under its id). */
    public void clearPendingUpdates(String setupId) {
        this.unregisterObserver(setupId);
    }

    /** Drops the layout's pending channel-name request. */
    public void clearRequests(String setupId) {
        this.singleton.setChannelNames(setupId, null);
    }

    /**
     * Sends the home-theater layout to its speakers: the count, then for each speaker present its
     * id, channel and channel number (the soundbar in front, left and right surround, subwoofer,
     * and the second subwoofer and rear receiver when there), in the channels the setup view model
     * gives them. The step is the setup's current step.
     */
    public void sendSetupInfo(int count, String frontId, String frontNumber, String leftId, String leftNumber, String rightId, String rightNumber,
                              String subwooferId, String subwooferNumber, String auxId, String auxNumber, String extraId, int step) {
        // Starts with the count as text, then adds the triple of id, channel string and number for
        // each slot whose id is non-null and non-empty, in slot order. For example, count 3 with
        // front, left and right set gives "3" and nine more entries.
        List args = new ArrayList();
        args.add(Integer.toString(count));
        String[][] slots = {{frontId, SpeakerChannel.FRONT_STEREO.toString(), frontNumber},
                {leftId, SpeakerChannel.REAR_LEFT.toString(), leftNumber}, {rightId, SpeakerChannel.REAR_RIGHT.toString(), rightNumber},
                {subwooferId, SpeakerChannel.LOW_FREQUENCY_EFFECTS.toString(), subwooferNumber}, {auxId, SpeakerChannel.LOW_FREQUENCY_EFFECTS_2.toString(), auxNumber},
                {extraId, SpeakerChannel.REAR_STEREO.toString(), auxNumber}};
        for (String[] slot : slots) {
            if (slot[0] != null && !slot[0].isEmpty()) {
                args.add(slot[0]);
                args.add(slot[1]);
                args.add(slot[2]);
            }
        }
        singleton.connectRearChannel(args);
    }

    /** Sorts a copy of the given devices: ALPHABETICAL by name, every other order keeps theirs. */
    public List<DeviceGroup> getSortedDevices(List devices, SortOrder sortOrder) {
        // Works on a copy, so the caller's list is never reordered; a null list throws
        // NullPointerException. Collections.sort is stable, so devices whose names compare equal
        // keep their input order.
        List<DeviceGroup> sorted = new ArrayList<DeviceGroup>(devices);
        if (sortOrder == SortOrder.ALPHABETICAL) {
            java.util.Collections.sort(sorted, new java.util.Comparator<DeviceGroup>() {
                @Override
                public int compare(DeviceGroup a, DeviceGroup b) {
                    // Names are compared ignoring case; String.valueOf turns a null name into the
                    // text "null", which sorts among the n names.
                    return String.valueOf(a.getName()).compareToIgnoreCase(String.valueOf(b.getName()));
                }
            });
        }
        return sorted;
    }
}
