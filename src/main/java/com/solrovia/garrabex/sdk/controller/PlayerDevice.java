/*
 * Holds one player's state, parsed from the string fields of a device report, and derives pairing
 * and activity states from it. The main constructor parses volume text, a "$"-separated network
 * tag, a "$"-split root path, the stereo side and the speaker routing. It also reads a 64-bit
 * capability mask from the timestamp string, which the hasFlag methods test one bit at a time.
 * getPairingAvailability and getActivityState both read the linked ids, the paired address, the
 * capability bits and the aux routing flag kept by updateStereoRouting, and both consult
 * GarraBexSingleton. The volume and id setters are synchronized on the instance, while the getters
 * are not. The network label is written onto the shared NetworkType constant, so the device built
 * last sets it for every device of that type.
 */
package com.solrovia.garrabex.sdk.controller;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

class PlayerDevice implements Serializable {

    /**
     * The literal text "null" marks an absent paired address or linked id, and comparisons against
     * it ignore case.
     */
    private final static String DEFAULT_FIELD = "null";

    private final String deviceType, friendlyName, hostName, modelNumber, modelRevision, zoneIndex, networkTypeTag, extraTag, timestamp, updateState, serviceId, productId, uuid, customName, vendorId, remoteKey, boardName, codecName, groupName, fullName, artUrl;
    private final List linkedDeviceIds;
    private String deviceId, uniqueId, pairedAddress, networkName = "", wifiKey = "", firmwareVersion = "", sourceTag, sourceName, platform, externalSource, externalSourceLabel;
    private String lineInName = "", linkedMode, speakerRouting, rootPath, pathSuffix, stereoSide;
    private List groupMembers;
    private int inputId, groupId, presetId;
    private boolean muted, connected, volumeUnavailable, auxInputToSpeaker = false;
    private float volume, currentVolume, maxVolume;
    private NetworkType networkType;
    private final long capabilities;
    private ChannelMode stereoChannel;
    private DeviceRole deviceRole;
    private final boolean rearChannelCapable, tvMultiroomCapable;

    /**
     * Fails with an exception unless volume and timestamp are numeric text, and needs rootPath,
     * stereoSide and speakerRouting to be non-null because each is dereferenced.
     */
    PlayerDevice(String deviceId, String deviceType, String hostName, String pairedAddress, String friendlyName, String modelNumber, String modelRevision, String linkedDeviceId, String volume, String currentVolume, float volumeMax, boolean muted, int inputId, String unusedTag, String networkName, String wifiKey, String firmwareVersion, String lineInName, String connected, String linkedMode, String speakerRouting, int groupId, String sourceTag, String sourceName, String platform, String networkTypeTag, String externalSource, String externalSourceLabel, String rootPath, String stereoSide, String timestamp, String updateState, String serviceId, String productId, String zoneIndex, String uuid, String remoteKey, String vendorId, String boardName, String codecName, String groupName, int presetId, String fullName, String customName, String artUrl, List groupMembers) {
        linkedDeviceIds = new ArrayList(); // Linked device ids

        this.deviceId = deviceId;
        this.deviceType = deviceType;
        // Joins id and type with ";", so "abc" and "speaker" give "abc;speaker"; setDeviceId
        // rebuilds it the same way.
        this.uniqueId = deviceId + ";" + deviceType;
        this.hostName = hostName;
        this.pairedAddress = pairedAddress;
        this.friendlyName = friendlyName;

        this.modelNumber = modelNumber;
        this.modelRevision = modelRevision;

        // The given id is stored even when it is the "null" placeholder; hasLinkedDevices skips
        // such entries.
        linkedDeviceIds.add(linkedDeviceId);

        float volTemp = Float.parseFloat(volume);
        this.volume = volTemp;
        // Values from 0 up to but not including 101 are usable. Any other value, such as 150 or
        // -1, becomes the 255 sentinel and marks the volume unavailable.
        if (volTemp < 101 && volTemp >= 0) {
            volumeUnavailable = false;

        } else {
            this.volume = 255;
            volumeUnavailable = true;
        }

        this.muted = muted;

        // A volumeMax of -1 means no maximum was reported. The maximum then falls back to the
        // parsed volume, or, when that volume is the 255 sentinel, to GarraBexSingleton's zone
        // volume for zone 0.
        if (volumeMax == -1 && this.volume != 255) {
            this.maxVolume = this.volume;

        } else if (volumeMax == -1){
            this.maxVolume = GarraBexSingleton.getInstance().getZoneVolume(0);

        } else {
            this.maxVolume = volumeMax;
        }

        // A null or empty currentVolume takes the volume just parsed, which may be 255.
        if (currentVolume != null && !currentVolume.isEmpty()) {
            this.currentVolume = Float.parseFloat(currentVolume);
        } else {
            this.currentVolume = this.volume;
        }

        // A current volume still at the sentinel takes the maximum. With volume "300", volumeMax
        // 40 and no currentVolume, volume stays 255 while currentVolume becomes 40.
        if (this.currentVolume == 255) {
            this.currentVolume = this.maxVolume;
        }

        this.inputId = inputId;
        this.networkName = networkName;
        this.wifiKey = wifiKey;
        this.firmwareVersion = firmwareVersion;
        this.lineInName = lineInName;

        if (connected != null) {
            // Only "connected", in any case, sets the flag; any other text or null leaves it
            // false.
            this.connected = connected.equalsIgnoreCase("connected");
        }

        this.linkedMode = linkedMode;
        this.speakerRouting = speakerRouting;
        this.groupId = groupId;
        this.sourceTag = sourceTag;
        this.sourceName = sourceName;
        this.platform = platform;
        this.networkTypeTag = networkTypeTag;

        // Tag format: <networkType>$<extraTag>$...
        StringTokenizer st = new StringTokenizer(networkTypeTag, "$");
        int tokenCount = 0;
        String networkTypeTok = null;
        String extraTag = null;

        // Keeps the first two tokens and consumes the rest unused. For example,
        // "wireless-5g$abc$zz" gives network type "wireless-5g" and extra tag "abc".
        // StringTokenizer skips empty tokens, so "$$x" yields "x" as the network type.
        while (st.hasMoreTokens()) {
            switch (tokenCount) {
                case 0:
                    networkTypeTok = st.nextToken();
                    break;
                case 1:
                    extraTag = st.nextToken();
                    break;
                default:
                    st.nextToken();
                    break;
            }
            tokenCount++;
        }
        //networkType
        if (networkTypeTok != null) {
            // The "eth" test is a case-sensitive substring match, unlike the others, so "eth0" is
            // WIRED while "ETH0" falls to OTHER_NETWORK_TYPE.
            if (networkTypeTok.equalsIgnoreCase("wired") || networkTypeTok.contains("eth")) { // Wired, contains wired or ethernet
                this.networkType = NetworkType.WIRED;
            } else if (networkTypeTok.equalsIgnoreCase("wireless-2.4g")) {
                this.networkType = NetworkType.WIRELESS_2_4_G;
            } else if (networkTypeTok.equalsIgnoreCase("wireless-5g")) {
                this.networkType = NetworkType.WIRELESS_5_G;
            } else {
                this.networkType = NetworkType.OTHER_NETWORK_TYPE;
            }
            // The label keeps the raw token, so "eth0" is reported as WIRED with label "eth0".
            this.networkType.setLabel(networkTypeTok);
        } else {
            // A tag with no tokens, such as "" or "$$", gives OTHER_NETWORK_TYPE with an empty
            // label.
            this.networkType = NetworkType.OTHER_NETWORK_TYPE;
            this.networkType.setLabel("");
        }

        // extraTag
        this.extraTag = extraTag != null ? extraTag : "";

        //externalSource
        this.externalSource = externalSource;
        this.externalSourceLabel = externalSourceLabel;

        this.timestamp = timestamp;
        this.updateState = updateState;
        this.serviceId = serviceId;
        this.groupName = groupName;
        this.presetId = presetId;
        this.fullName = fullName;
        this.customName = customName;
        this.artUrl = artUrl;
        // Capability bit flags are parsed from the timestamp value
        this.capabilities = Long.parseLong(timestamp);
        this.zoneIndex = zoneIndex;
        this.productId = productId;
        this.uuid = uuid;
        this.remoteKey = remoteKey;
        this.vendorId = vendorId;
        this.boardName = boardName;
        this.codecName = codecName;
        this.groupMembers = groupMembers;

        //Set rootPath and pathSuffix
        int index = rootPath.indexOf("$");
        // Splits at the first "$", so "a/b$c$d" gives root "a/b" and suffix "$c$d". The suffix
        // keeps its "$", which lets the copy constructor rejoin the two parts unchanged.
        if (index != -1) {
            this.rootPath = rootPath.substring(0, index);
            this.pathSuffix = rootPath.substring(index, rootPath.length());
        } else {
            this.rootPath = rootPath;
            this.pathSuffix = "";
        }

        this.stereoSide = stereoSide;

        // The match is exact and case-sensitive, so "L" or "" gives STEREO.
        if (this.stereoSide.contentEquals("l")) {
            this.stereoChannel = ChannelMode.STEREO_LEFT;

        } else if (this.stereoSide.contentEquals("r")) {
            this.stereoChannel = ChannelMode.STEREO_RIGHT;

        } else {
            this.stereoChannel = ChannelMode.STEREO;
        }

        // The role must be set before updateStereoRouting runs, because that method chooses which
        // routing suffix to test by role.
        this.deviceRole = this.speakerRouting.startsWith("receiver") ? DeviceRole.RECEIVER : DeviceRole.SPEAKER;

        updateStereoRouting();
        // Both flags are read from the singleton once, here, and stay fixed for this object;
        // getActivityState gates the rear-channel and TV-multiroom states on them.
        this.rearChannelCapable = GarraBexSingleton.getInstance().isServiceReady();
        this.tvMultiroomCapable = GarraBexSingleton.getInstance().isCapabilityOneEnabled();
    }

    /**
     * Rebuilds by running the main constructor on the source's getters. Linked ids are not carried
     * over: the copy starts with only the "null" placeholder. Root path and suffix are rejoined,
     * and the result of getVolume becomes the current volume text. A custom name of "-1" arrives
     * as "" because getCustomName maps it. The groupMembers list object is shared between the two
     * devices.
     */
    PlayerDevice(PlayerDevice device) {
        this(device.getDeviceId(), device.getDeviceType(), device.getHostName(), device.getPairedAddress(), device.getFriendlyName(), device.getModelNumber(), device.getModelRevision(), DEFAULT_FIELD, Float.toString(device.getRawVolume()), Float.toString(device.getVolume()), device.getMaxVolume(), device.isMuted(), device.getInputId(), "", device.getNetworkName(), device.getWifiKey(), device.getFirmwareVersion(), device.getLineInName(), device.isConnected() ? "connected" : null, device.getLinkedMode(), device.getSpeakerRouting(), device.getGroupId(), device.getCodecNameOrPairedRole(), device.getSourceName(), device.getPlatform(), device.getNetworkTypeTag(), device.getExternalSource(), device.getExternalSourceLabel(), (device.getRootPath() + device.getPathSuffix()), device.getStereoSide(), device.getTimestamp(), device.getUpdateState(), device.getServiceId(), device.getProductId(), device.getZoneIndex(), device.getUuid(), device.getRemoteKey(), device.getVendorId(), device.getBoardName(), device.getCodecName(), device.getGroupName(), device.getPresetId(), device.getFullName(), device.getCustomName(), device.getArtUrl(), device.getGroupMembers());
    }

    /**
     * Tests one bit of the mask. For example, capabilities 20 (binary 10100) has bits 2 and 4 set,
     * so hasBit(4) is true and hasBit(3) is false.
     */
    private boolean hasBit(int index) {
        long mask = 1L << index;
        return (capabilities & mask) == mask;
    }

    String getSourceName() {
        return this.sourceName;
    }

    String getFriendlyName() {
        return (friendlyName);
    }

    /**
     * Prefers the raw volume when it lies in (1, 100] and the current volume is below 100. For
     * example, volume 50 with current 30 returns 50, while volume 255 or 0 returns the current
     * volume.
     */
    float getVolume() {
        if (volume > 1 && volume <= 100 && currentVolume < 100) {
            return volume;
        }

        return currentVolume;
    }

    float getRawVolume() {
        return volume;
    }

    String getDeviceType() {
        return deviceType;
    }

    String getDeviceId() {
        return deviceId;
    }

    List getLinkedDeviceIds() {
        return linkedDeviceIds;
    }

    /**
     *
     * @return Firmware version as {minor, major}
     */
    int[] getFirmwareVersionParts() {
        // Parts are ordered minor first, so "3.12" gives {12, 3}. Text with no dot, or with a
        // leading dot, gives {0, 0}, and a non-numeric part becomes 0.
        return DeviceInfo.parseVersion(firmwareVersion);
    }

    String getFirmwareVersion() {
        return firmwareVersion;
    }

    String getLineInName() {
        return lineInName;
    }

    String getExtraTag() {
        return extraTag;
    }

    String getNetworkTypeTag() {
        return networkTypeTag;
    }

    NetworkType getNetworkType() {
        return networkType;
    }

    boolean isConnected() {
        return connected;
    }

    boolean isAuxInputToSpeaker() {
        return auxInputToSpeaker;
    }

    String getServiceId() {
        return serviceId;
    }

    String getTimestamp() {
        return timestamp;
    }

    /**
     * Tests the same bit as hasFlag52.
     */
    boolean hasLegacyFlag52() {
        return hasBit(52);
    }

    boolean hasFlag0() {
        return hasBit(0);
    }

    boolean hasFlag1() {
        return hasBit(1);
    }

    boolean hasFlag2() {
        return hasBit(2);
    }

    boolean hasFlag4() {
        return hasBit(4);
    }

    boolean hasFlag5() {
        return hasBit(5);
    }

    boolean hasFlag8() {
        return hasBit(8);
    }

    boolean hasFlag9() {
        return hasBit(9);
    }

    boolean hasFlag10() {
        return hasBit(10);
    }

    boolean hasFeatureFlag() {
        return hasBit(11);
    }

    boolean hasStatusFlag() {
        return hasBit(15);
    }

    boolean hasExtraFlag() {
        return hasBit(16);
    }

    boolean hasFlag19() {
        return hasBit(19);
    }

    boolean isExcluded() {
        return hasBit(22);
    }

    boolean lacksFlag18() {
        // Inverted test: true when bit 18 is clear.
        return !hasBit(18);
    }

    boolean lacksFlag20() {
        return !hasBit(20);
    }

    boolean hasFlag21() {
        return hasBit(21);
    }

    boolean hasFlag23() {
        return hasBit(23);
    }

    boolean hasFlag24() {
        return hasBit(24);
    }

    boolean hasFlag25() {
        return hasBit(25);
    }

    boolean hasFlag26() {
        return hasBit(26);
    }

    boolean hasFlag27() {
        return hasBit(27);
    }

    boolean hasFlag28() {
        return hasBit(28);
    }

    boolean hasFlag29() {
        return hasBit(29);
    }

    boolean hasFlag30() {
        return hasBit(30);
    }

    boolean hasFlag31() {
        return hasBit(31);
    }

    boolean hasFlag32() {
        return hasBit(32);
    }

    boolean hasFlag34() {
        return hasBit(34);
    }

    boolean hasFlag35() {
        return hasBit(35);
    }

    boolean hasFlag36Alt() {
        return hasBit(36);
    }

    boolean hasFlag37() {
        return hasBit(37);
    }

    boolean hasFlag38() {
        return hasBit(38);
    }

    boolean hasFlag42() {
        return hasBit(42);
    }

    boolean hasFlag47() {
        return hasBit(47);
    }

    boolean hasFlag48() {
        return hasBit(48);
    }

    boolean hasFlag50() {
        return hasBit(50);
    }

    boolean hasFlag51() {
        return hasBit(51);
    }

    boolean hasFlag52() {
        return hasBit(52);
    }

    boolean hasFlag53() {
        return hasBit(53);
    }

    boolean hasFlag55() {
        return hasBit(55);
    }

    boolean hasFlag54() {
        return hasBit(54);
    }

    boolean hasFlag57() {
        return hasBit(57);
    }

    synchronized void setInputId(int inputId) {
        this.inputId = inputId;
    }

    PairingAvailability getPairingAvailability (String def, String localIpAddress, int zoneIndex) {
        boolean hasLinkedDevices = hasLinkedDevices();
        boolean isConnected = isConnected();
        boolean devicePairedOverBluetoothToCurrentDevice = false;
        boolean devicePairedOverBluetoothToOtherDevice = true;
        // Sets the Bluetooth state. A device that is not connected has neither Bluetooth state. A
        // connected device with a null def counts as connected to another device. A connected
        // device whose linked mode equals def, ignoring case, counts as connected to this device.
        // A null linked mode gives neither state, and any other mode counts as another device.
        if (def != null || !isConnected) {
            if (isConnected) {
                String currentLinkedMode = getLinkedMode();
                if (currentLinkedMode == null || currentLinkedMode.equalsIgnoreCase(def)) {
                    if (currentLinkedMode != null && currentLinkedMode.equalsIgnoreCase(def)) {
                        devicePairedOverBluetoothToCurrentDevice = true;
                    }
                    devicePairedOverBluetoothToOtherDevice = false;
                }

            } else {
                devicePairedOverBluetoothToOtherDevice = false;
            }
        }

        // Recomputes the aux flag from the current routing before it is tested below.
        updateStereoRouting();

        // The first matching branch wins, so aux routing on a non-receiver outranks every
        // Bluetooth, link and pairing state.
        if (auxInputToSpeaker && DeviceRole.RECEIVER != deviceRole) {
            return PairingAvailability.AUXILIARY_INPUT_IS_CONNECTED_TO_SPEAKER;

        } else if (devicePairedOverBluetoothToOtherDevice) {
            return PairingAvailability.CONNECTED_OVER_BLUETOOTH_TO_OTHER_DEVICE;

        } else if (devicePairedOverBluetoothToCurrentDevice) {
            return PairingAvailability.CONNECTED_OVER_BLUETOOTH_TO_PAIRED_DEVICE;

        } else if (hasLinkedDevices) {
            return PairingAvailability.LINKED_TO_OTHER_DEVICE;

        } else if (hasFlag2()) {
            return PairingAvailability.PAIRED_TO_OTHER_DEVICE;

        } else if (pairedAddress != null && !pairedAddress.equalsIgnoreCase(DEFAULT_FIELD)) {
            // Compares the paired address with the host address of the singleton's IP; any other
            // address counts as paired elsewhere.
            if (!pairedAddress.equalsIgnoreCase(GarraBexSingleton.getInstance().getIpAddress().getHostAddress())) {
                return PairingAvailability.PAIRED_TO_OTHER_DEVICE;

            } else {
                // A groupId of -1 means no group. Otherwise, the device is available only when
                // groupId equals the value from the singleton's getMaxVolume for this zone.
                if (groupId != -1 && groupId != GarraBexSingleton.getInstance().getMaxVolume(zoneIndex)) {
                    return PairingAvailability.PAIRED_TO_OTHER_DEVICE;

                } else {
                    return PairingAvailability.AVAILABLE_TO_PAIR_OR_LINK;
                }
            }
        }

        return PairingAvailability.AVAILABLE_TO_PAIR_OR_LINK;
    }

    float getMaxVolume() {
        return maxVolume;
    }

    void setMaxVolume(float maxVolume) {
        // The 255 sentinel is ignored, so the maximum keeps its last real value.
        if (maxVolume != 255) {
            this.maxVolume = maxVolume;
        }
    }

    synchronized void adjustVolumeForGlobal(float volume, float globalVol, float prevVal) {
        StringBuilder str = new StringBuilder();
        str.append("globalVolume").append(" : ").append(globalVol);
        str.append(" previousGlobalVolume").append(" : ").append(prevVal);
        if (volume != 255) {
            // A device volume in (1, 99] replaces the current volume outright. Otherwise, the
            // current volume shifts by the change in global volume: current 40 with global going
            // from 30 to 45 becomes 55, and going from 45 to 30 becomes 25. Equal values change
            // nothing, and setCurrentVolume drops results outside [-100, 200].
            if (volume > 1 && volume <= 99) {
                currentVolume = volume;

            } else {
                if (currentVolume >= -100 && currentVolume <= 200) {
                    if (globalVol > prevVal) {
                        setCurrentVolume(currentVolume + (globalVol - prevVal));

                    } else if (globalVol < prevVal) {
                        setCurrentVolume(currentVolume - (prevVal - globalVol));
                    }
                }
            }
        }
    }

    void setMuted(boolean muted) {
        this.muted = muted;
    }

    boolean isMuted() {
        return this.muted;
    }

    boolean isUpdating() {
        // A state of "1" means updating, and getActivityState checks this before anything else.
        return updateState.equalsIgnoreCase("1");
    }

    private String getUpdateState() {
        return this.updateState;
    }

    String getUniqueId() {
        return uniqueId;
    }

    String getModelRevision() {
        return modelRevision;
    }

    String getModelNumber() {
        return modelNumber;
    }

    boolean hasFlag3() {
        return hasBit(3);
    }

    String getPairedAddress() {
        return pairedAddress;
    }

    synchronized void setPairedAddress(String pairedAddress) {
        this.pairedAddress = pairedAddress;
    }

    String getHostName() {
        return hostName;
    }

    synchronized void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
        this.uniqueId = deviceId + ";" + deviceType;
    }

    String getNetworkName() {
        return this.networkName;
    }

    String getWifiKey() {
        return this.wifiKey;
    }

    DeviceRole getRole() {
        return this.deviceRole;
    }

    int getInputId() {
        return this.inputId;
    }

    String getPlatform() {
        return this.platform;
    }

    String getZoneIndex() {
        return this.zoneIndex;
    }

    String getProductId() {
        return this.productId;
    }

    String getUuid() {
        return this.uuid;
    }

    String getCustomName() {
        // "-1" means no custom name and is returned as an empty string.
        return customName.contentEquals("-1") ? "" : customName;
    }

    String getVendorId() {
        return this.vendorId;
    }

    String getRemoteKey() {
        return this.remoteKey;
    }

    String getExternalSource() {
        return externalSource;
    }

    String getExternalSourceLabel() {
        return externalSourceLabel;
    }

    boolean isWindowsGarraBex () {
        // An exact, case-sensitive match on the platform text.
        return (platform.equals("windows_garrabex"));
    }

    String getLinkedMode() {
        return linkedMode;
    }

    int getGroupId() {
        return groupId;
    }

    String getRootPath() {
        return rootPath;
    }

    String getPathSuffix() {
        return pathSuffix;
    }

    String getStereoSide() {
        return stereoSide;
    }

    ChannelMode getStereoChannel() {
        return stereoChannel;
    }

    /**
     *
     * @return Current activity state of the device
     */
    SourceState getActivityState(){
        // The first matching branch wins; a device matching none of them stays IDLE.
        SourceState activityType = SourceState.IDLE;

        if (isUpdating()) {
            activityType = SourceState.IN_UPDATE;

        } else if (hasFlag2()) {
            activityType = SourceState.LINE_IN_ACTIVE;

        } else if (hasFlag1()) {
            activityType = SourceState.LINE_IN_PAIRED;

        } else if (isConnected()) {
            activityType = SourceState.BLUETOOTH;

        } else if (rearChannelCapable && hasFlag9()) {
            activityType = SourceState.REAR_CHANNEL_PAIRED;

        } else if (rearChannelCapable && hasFlag10()) {
            activityType = SourceState.REAR_CHANNEL_ACTIVE;
            // The label is the external source, or empty when the source is null or "off".
            activityType.setLabel((externalSource != null && !externalSource.equalsIgnoreCase("off")) ? externalSource : "");

        } else if (tvMultiroomCapable && hasFlag26()) {
            activityType = SourceState.TV_MULTIROOM_ACTIVE;
            activityType.setLabel((externalSource != null && !externalSource.equalsIgnoreCase("off")) ? externalSource : "");

        } else if (externalSource != null && !hasFlag10()
                && !hasFlag2() && !hasFlag26() && !externalSource.equalsIgnoreCase("off")) {
            if (externalSource.equalsIgnoreCase("Spotify")) {
                activityType = SourceState.SPOTIFY;

            } else {
                activityType = SourceState.EXTERNAL_SOURCE;
                activityType.setLabel(externalSource);
            }

        } else if (pairedAddress != null && !pairedAddress.equalsIgnoreCase(DEFAULT_FIELD)) {
            activityType = SourceState.PAIRED;

        } else if (hasLinkedDevices()) {
            activityType =  SourceState.LINKED;
        }

        // Uses the aux flag as last computed; unlike getPairingAvailability, this method does not
        // call updateStereoRouting first.
        activityType.setActive(isAuxInputToSpeaker());

        return activityType;
    }

    List getGroupMembers() {
        return groupMembers;
    }

    private boolean hasLinkedDevices() {
        boolean hasLinkedDevices = false;

        Iterator it = linkedDeviceIds.iterator();
        // Stops at the first id that is not the placeholder; an empty list or one holding only
        // "null" gives false.
        while (it.hasNext() && !hasLinkedDevices) {
            if (!((String)it.next()).equalsIgnoreCase(DEFAULT_FIELD)) {
                hasLinkedDevices = true;
            }
        }

        return hasLinkedDevices;
    }

    String getArtUrl() {
        return this.artUrl;
    }

    String getCodecName() {
        return this.codecName;
    }

    String getFullName() {
        return this.fullName;
    }

    String getBoardName() {
        return this.boardName;
    }

    int getPresetId() {
        return this.presetId;
    }

    String getSpeakerRouting() {
        return speakerRouting;
    }

    synchronized void setCurrentVolume(float volume) {
        // Values outside [-100, 200] are dropped without notice, and the previous current volume
        // stays.
        if (volume >= -100 && volume <= 200) {
            currentVolume = volume;
        }
    }

    String getCodecNameOrPairedRole() {
        // Returns the sourceTag given to the constructor.
        return sourceTag;
    }

    String getGroupName() {
        return this.groupName;
    }

    synchronized void setVolume(float volume) {
        this.volume = volume;
        // Only (1, 99] updates the current volume. For example, setVolume(100) marks the volume
        // available but leaves the current volume unchanged, and setVolume(255) marks it
        // unavailable.
        if (volume > 1 && volume <= 99) {
            currentVolume = volume;
        }
        if (volume < 101 && volume >= 0) {
            volumeUnavailable = false;
        } else {
            volumeUnavailable = true;
        }
    }

    synchronized void setVolumes(float volume, float currentVolume) {
        this.volume = volume;
        // Unlike setCurrentVolume, this applies no range check to the current volume.
        this.currentVolume = currentVolume;
        if (volume < 101 && volume >= 0) {
            volumeUnavailable = false;
        } else {
            volumeUnavailable = true;
        }
    }

    boolean isVolumeUnavailable() {
        return this.volumeUnavailable;
    }

    synchronized void setVolumeUnavailable(boolean volume) {
        this.volumeUnavailable = volume;
    }

    void clearLinkedDevices() {
        linkedDeviceIds.clear();
    }

    boolean updateLinkedDevice(String deviceId, boolean add) {
        if (add) {
            // Adding uses case-sensitive contains and returns false for a duplicate. Removing
            // returns whether the id was found. hasLinkedDeviceId matches ignoring case, so "AB"
            // and "ab" can both be stored.
            return !linkedDeviceIds.contains(deviceId) ? linkedDeviceIds.add(deviceId) : false;
        } else {
            return linkedDeviceIds.remove(deviceId);
        }
    }

    boolean hasLinkedDeviceId(String deviceId) {
        boolean hasDevice = false;

        Iterator it = linkedDeviceIds.iterator();
        while (it.hasNext()) {
            if (((String)it.next()).equalsIgnoreCase(deviceId)) {
                hasDevice = true;
                break;
            }
        }

        return hasDevice;
    }

    void updateStereoRouting () {
        // Reset first, so a routing change that no longer matches clears the flag.
        this.auxInputToSpeaker = false;

        // A receiver counts as aux-routed when its routing ends with "in1offout1on"; any other
        // role needs the ending "in1onout1off".
        if (DeviceRole.RECEIVER == deviceRole) {
            if (this.speakerRouting.endsWith("in1offout1on")) {
                auxInputToSpeaker = true;
            }

        } else {
            if (this.speakerRouting.endsWith("in1onout1off")) {
                auxInputToSpeaker = true;
            }
        }
    }


}
