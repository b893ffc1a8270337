package com.solrovia.garrabex.sdk.controller;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

import util.StringUtils;

/**
 * Class that represents a zone.
 */
public class DeviceGroup implements Serializable {

    /**
     * Mode of operation for the zone.
     */
    private final GroupMode mode;

    /**
     * List of devices in the zone.
     */
    private final List devices;

    /**
     * Volume level of the zone.
     */
    private int volumeLevel;

    /**
     * Compatibility state of the zone.
     */
    private final CompatibilityState compatibility;

    /**
     * Class constructor.
     *
     * @param mode The mode of operation for the zone
     */
    DeviceGroup(GroupMode mode) {
        this.mode = mode;
        // Every element must be a PlayerDevice because each accessor casts it. Only addDevice adds
        // to this list.
        this.devices = new ArrayList();
        // The field is final and set only here, so every zone reports COMPATIBLE and isCompatible
        // always returns true.
        compatibility = CompatibilityState.COMPATIBLE;
    }

    /**
     * Returns the paired id of the first device. Only relevant for stereo-paired devices
     *
     * @return Paired id, or an empty string
     */
    private String getPairedPrimaryId() {
        if (devices.size() > 0) {
            PlayerDevice d = (PlayerDevice) devices.get(0);
            if (StringUtils.isNotEmpty(d.getPathSuffix())) {
                return d.getPathSuffix();
            }
        }

        return "";
    }

    /**
     * Returns the paired secondary id of the first device. Only relevant for stereo-paired devices
     *
     * @return Paired secondary id, or an empty string
     */
    private String getPairedSecondaryId() {
        if (devices.size() > 0) {
            PlayerDevice d = (PlayerDevice) devices.get(0);
            if (StringUtils.isNotEmpty(d.getRootPath())) {
                return d.getRootPath();
            }
        }

        return "";
    }

    /**
     * Returns the device id of the first device
     *
     * @return Device id, or an empty string
     */
    private String getPrimaryName() {
        if (devices.size() > 0) {
            PlayerDevice d = (PlayerDevice) devices.get(0);
            if (StringUtils.isNotEmpty(d.getDeviceId())) {
                return d.getDeviceId();
            }
        }
        return "";
    }

    /**
     * Returns the paired secondary id for stereo-paired zones and the device id of the first device otherwise
     *
     * @return Device name
     */
    public String getSelectedName() {
        // In stereo-paired mode the name comes from the first device's root path. Otherwise it
        // comes from its device id.
        if (getMode() == GroupMode.STEREO_PAIRED_DEVICES) {
            return getPairedSecondaryId();
        }
        return getPrimaryName();
    }

    /**
     * Returns the device id of the device that matches the name
     *
     * @param name Device name
     * @return Device id, or an empty string
     */
    public String getHostIdByName(String name) {
        for (Object o : this.devices) {
            PlayerDevice d = (PlayerDevice) o;
            // Names match case-insensitively, the first match wins, and no match gives "".
            if (d.getDeviceType().equalsIgnoreCase(name)) {
                return d.getDeviceId();
            }
        }

        return "";
    }

    /**
     * Finds the name of the first device that is connected
     *
     * @return Name of the first connected device, or null if none were found
     */
    String findConnectedName() {
        for (Object o : this.devices) {
            PlayerDevice d = (PlayerDevice) o;
            String hostId = d.getPairedAddress();
            // The text "null", in any case, counts as no paired address, just like a real null.
            if(hostId != null && !hostId.equalsIgnoreCase("null")) {
                return d.getDeviceType();
            }
        }

        return null;
    }

    /**
     * Returns the host id of the first device
     *
     * @return Host ID
     */
    public String getHostId() {
        if (devices.size() > 0) {
            PlayerDevice d = (PlayerDevice) devices.get(0);
            if (StringUtils.isNotEmpty(d.getDeviceType())) {
                return d.getDeviceType();
            }
        }

        return "";
    }

    /**
     * Returns the id of the zone: the paired id for stereo-paired zones, the host id otherwise
     *
     * @return Zone id
     */
    public String getPairedHostId() {
        // In stereo-paired mode the id comes from the first device's path suffix, which
        // splitPairedIds expects to hold "$"-separated host ids. Otherwise it is the first
        // device's type.
        if (getMode() == GroupMode.STEREO_PAIRED_DEVICES) {
            return getPairedPrimaryId();
        }
        return getHostId();
    }

    /**
     * Returns the IP address of the first device
     *
     * @return First IP address
     */
    public String getFirstIpAddress() {
        // This assumes a non-empty zone, because get(0) throws IndexOutOfBoundsException
        // otherwise. The same holds for the other getFirst and isFirst methods that do not check
        // the size.
        return ((PlayerDevice) this.devices.get(0)).getSourceName();
    }

    /**
     * Returns the IP address of the device at the index for stereo-paired zones, else of the first device
     *
     * @return IP address
     */
    public String getIpAddressAt(int index) {
        // The index is honoured only in stereo-paired mode and only while it is below the size.
        // Otherwise the first device's value is returned.
        if (getMode() == GroupMode.STEREO_PAIRED_DEVICES && devices.size() > index) {
            return ((PlayerDevice) devices.get(index)).getSourceName();
        }
        return ((PlayerDevice) devices.get(0)).getSourceName();
    }

    /**
     * Returns the IP address of the device that matches the name
     *
     * @return IP address
     */
    public String getIpAddressByName(String name) {
        for (Object o : this.devices) {
            PlayerDevice d = (PlayerDevice) o;
            if (d.getDeviceType().equalsIgnoreCase(name)) {
                return d.getSourceName();
            }
        }

        return "";
    }

    /**
     * Returns the port of the first device
     *
     * @return GarraBex port
     */
    public String getFirstPort() {
        return ((PlayerDevice) this.devices.get(0)).getPlatform();
    }

    /**
     * Returns the port of the device that matches the name
     *
     * @return GarraBex port
     */
    /** The board (module) name of the member with that name, or "". */
    public String getModuleByName(String name) {
        for (Object o : this.devices) {
            PlayerDevice d = (PlayerDevice) o;
            if (d.getDeviceType().equalsIgnoreCase(name)) {
                return d.getBoardName();
            }
        }

        return "";
    }

    /** A group of several speakers shows a note after its name: which one leads it. */
    public boolean hasSpeakerNote() {
        return this.devices.size() > 1;
    }

    public String getPortByName(String name) {
        for (Object o : this.devices) {
            PlayerDevice d = (PlayerDevice) o;
            if (d.getDeviceType().equalsIgnoreCase(name)) {
                return d.getPlatform();
            }
        }

        return "";
    }

    /**
     * Returns the type labels of all of the devices in the group
     *
     * @return Type labels
     */
    public String getAllTypeLabels() {
        StringBuilder b = new StringBuilder();
        for (Object device1 : this.devices) {
            PlayerDevice d = (PlayerDevice) device1;
            // Every label is followed by a space, so the result ends with a trailing space. An
            // empty zone gives "".
            b.append(d.getTimestamp());
            b.append(" ");
        }

        return b.toString();
    }

    /**
     * Returns the volume level of the zone
     *
     * @return Volume level
     */
    public int getVolumeLevel() {
        return this.volumeLevel;
    }

    /**
     * Sets the volume level of the zone
     *
     * @param volumeLevel Volume level
     */
    public void setVolumeLevel(int volumeLevel) {
        this.volumeLevel = volumeLevel;
    }

    /**
     * Returns the name of the devices in the group
     *
     * @return All device names
     */
    public List<String> getAllNames() {
        List<String> deviceNames = new ArrayList<>();
        for (Object device1 : this.devices) {
            PlayerDevice d = (PlayerDevice) device1;
            deviceNames.add(d.getDeviceType());
        }

        return deviceNames;
    }

    /**
     * Returns the volume access mode of the device that matches the name
     *
     * @return Volume mode
     */
    public VolumeMode getVolumeModeByName(String name) {
        VolumeMode volumeMode = VolumeMode.ABSOLUTE;
        for (Object o : this.devices) {
            PlayerDevice d = (PlayerDevice) o;
            if (d.getDeviceType().equalsIgnoreCase(name)) {
                // There is no break, so when several devices match, the last one decides. With no
                // match, the result stays ABSOLUTE. lacksFlag18 is checked before hasFlag19, so it
                // wins when both apply.
                volumeMode = d.lacksFlag18() ? VolumeMode.ABSOLUTE : d.hasFlag19() ? VolumeMode.STEP : VolumeMode.NONE;
            }
        }

        return volumeMode;
    }

    /**
     * Returns the friendly name of the first device
     *
     * @return User-set name
     */
    public String getFirstFriendlyName() {
        PlayerDevice d = (PlayerDevice) this.devices.get(0);
        return d.getCustomName();
    }

    /**
     * Checks if any of the devices support auto-connect
     *
     * @return True or False
     */
    public boolean hasAutoConnectDevice() {
        for (Object device : this.devices) {
            PlayerDevice d = (PlayerDevice) device;
            if (d.hasFlag30()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Checks if the device at the index supports auto-connect, only for stereo-paired zones
     *
     * @return True or False
     */
    public boolean isAutoConnectAt(int index) {
        // The && short-circuits, so get(index) runs only after the mode and size checks pass.
        return (getMode() == GroupMode.STEREO_PAIRED_DEVICES && this.devices.size() > index) && ((PlayerDevice) this.devices.get(index)).hasFlag30();
    }

    /**
     * Checks if any device has the pairing flag
     *
     * @return True or False
     */
    public boolean hasAnyPairingFlag() {
        for (Object device : this.devices) {
            PlayerDevice d = (PlayerDevice) device;
            if (d.hasFlag29()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Checks if the device at the index has the pairing flag, only for stereo-paired zones
     *
     * @return True or False
     */
    public boolean isPairingFlagAt(int index) {
        // The && short-circuits, so get(index) runs only after the mode and size checks pass.
        return (getMode() == GroupMode.STEREO_PAIRED_DEVICES && this.devices.size() > index) && ((PlayerDevice) this.devices.get(index)).hasFlag29();
    }

    /**
     * Checks if any device has the active flag
     *
     * @return True or False
     */
    public boolean hasAnyActiveFlag() {
        for (Object device : this.devices) {
            PlayerDevice d = (PlayerDevice) device;
            if(d.hasFlag42()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Checks if the first device is a Type 2 or Type 3 device
     *
     * @return True or False
     */
    public boolean isTypeTwoOrThree() {
        String type = getFirstCodecNameOrPairedRole();
        // The codes are compared as exact strings, so "02" or " 2" do not match.
        return type.equals("2") || type.equals("3");
    }

    /**
     * Checks if the first device is a Type 7 - 10 device
     *
     * @return True or False
     */
    public boolean isTypeSevenToTen() {
        final String firstType = getFirstCodecNameOrPairedRole();
        // The match is exact, so only "7", "8", "9" and "10" count.
        return firstType.equals("7") || firstType.equals("8") || firstType.equals("9") || firstType.equals("10");
    }

    /**
     * Checks if the zone is compatible
     *
     * @return True or False
     */
    boolean isCompatible() {
        return getCompatibilityState() == CompatibilityState.COMPATIBLE;
    }

    /**
     * Checks if there is a single device and that device supports a single speaker mode
     *
     * @return True or False
     */
    public boolean isFirstSingleSpeakerSupported() {
        // The zone must hold exactly one device. Zero or several devices return false before
        // get(0) runs.
        return this.devices.size() == 1 && ((PlayerDevice) this.devices.get(0)).hasFlag4();
    }

    /**
     * Checks if there is a single device and that device has flag 21
     *
     * @return True or False
     */
    public boolean isSingleFlag21Device() {
        // The zone must hold exactly one device. Zero or several devices return false before
        // get(0) runs.
        return this.devices.size() == 1 && ((PlayerDevice) this.devices.get(0)).hasFlag21();
    }

    /**
     * Checks if the first device has flag 57
     *
     * @return True or False
     */
    public boolean isFirstFlag57() {
        return ((PlayerDevice) this.devices.get(0)).hasFlag57();
    }

    /**
     * Adds a copy of the device to the zone
     *
     * @param device Device to place in the zone
     */
    void addDevice(PlayerDevice device) {
        // A new PlayerDevice is built from the argument, so the list never holds the caller's own
        // instance.
        devices.add(new PlayerDevice(device));
    }

    /**
     * Checks for no restricted devices in the zone
     */
    public boolean hasNoRestrictedDevice() {
        for (Object device : this.devices) {
            PlayerDevice d = (PlayerDevice) device;
            // Any one of these five flags marks the zone as restricted. An empty zone returns
            // true.
            if ((d.hasFlag50()) || (d.hasFlag51()) || (d.hasFlag52()) || (d.hasFlag54()) || (d.hasFlag55())) {
                return false;
            }
        }

        return true;
    }

    /**
     * Checks if the first device has flag 55 and none of the flags 50, 51, 52 and 54
     *
     * @return True or False
     */
    public boolean isFirstOnlyFlag55() {
        // Each isFirst call reads device 0, so an empty zone throws.
        return !isFirstFlag50() && !isFirstFlag51() && !isFirstFlag52() && !isFirstFlag54() && isFirstFlag55();
    }

    /**
     * Checks if there are any devices in the zone with flag 5
     *
     * @return True or False
     */
    public boolean hasAnyInputFlag() {
        for (Object device : this.devices) {
            PlayerDevice d = (PlayerDevice) device;
            if(d.hasFlag5()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Checks if the first device has flag 52 and none of the flags 50, 51, 54 and 55
     *
     * @return True or False
     */
    public boolean isFirstOnlyFlag52() {
        // Each isFirst call reads device 0, so an empty zone throws.
        return !isFirstFlag50() && !isFirstFlag51() && isFirstFlag52() && !isFirstFlag54() && !isFirstFlag55();
    }

    /**
     * Checks if the first device has flag 54
     *
     * @return True or False
     */
    public boolean isFirstFlag54() {
        return ((PlayerDevice) this.devices.get(0)).hasFlag54();
    }

    /**
     * Returns a Map containing the name and tag of all devices in the zone
     *
     * @return Map containing the name and tag of all devices in the zone
     */
    public Map getDeviceMap() {
        Map deviceMap = new HashMap();

        for (Object device : this.devices) {
            PlayerDevice d = (PlayerDevice) device;
            // Keys are device types, and a duplicate type overwrites the earlier entry. Keys are
            // matched case-sensitively, while the ByName lookups ignore case.
            deviceMap.put(d.getDeviceType(), d.getExtraTag());
        }
        return deviceMap;
    }

    /**
     * Checks if the first device has flag 53
     *
     * @return True or False
     */
    public boolean isFirstFlag53() {
        return ((PlayerDevice) this.devices.get(0)).hasFlag53();
    }

    /**
     * Returns the settings of the device that matches the name
     *
     * @return Network type, or null if no device matches
     */
    public NetworkType getSettingsByName(String name) {
        for (Object o : this.devices) {
            PlayerDevice d = (PlayerDevice) o;
            if (d.getDeviceType().equalsIgnoreCase(name)) {
                return d.getNetworkType();
            }
        }

        return null;
    }

    /**
     * Checks if the first device has flag 50
     *
     * @return True or False
     */
    public boolean isFirstFlag50() {
        return ((PlayerDevice) this.devices.get(0)).hasFlag50();
    }

    /**
     * Two {@link DeviceGroup} objects are equal if their zone ids are equal.
     *
     * @param obj An object.
     * @return Comparison result.
     */
    @Override
    public boolean equals(Object obj) {
        if(obj instanceof DeviceGroup) {
            // Equality follows getId, so the mode decides which field is compared. Two empty zones
            // of the same mode both yield "" and compare equal.
            return this.getPairedHostId().equals(((DeviceGroup) obj).getPairedHostId());
        } else {
            return false;
        }
    }

    /**
     * Returns a Map containing the name and settings of all devices in the zone
     *
     * @return Map containing the name and settings of all devices in the zone
     */
    public Map getSettingsMap() {
        Map deviceMap = new HashMap();
        for (Object device : this.devices) {
            PlayerDevice d = (PlayerDevice) device;
            // A duplicate device type keeps only the last device's network type.
            deviceMap.put(d.getDeviceType(), d.getNetworkType());
        }
        return deviceMap;
    }

    /**
     * Checks if the first device has flag 55
     *
     * @return True or False
     */
    public boolean isFirstFlag55() {
        return ((PlayerDevice) this.devices.get(0)).hasFlag55();
    }

    /**
     * Returns the service id of the first device divided by ten
     *
     * @return Major version, or 0 for an empty zone
     */
    public int getFirstVersionMajor() {
        // The service id must be a decimal string, or Integer.valueOf throws
        // NumberFormatException. Integer division drops the last digit, so "23" gives 2 and "7"
        // gives 0.
        return this.devices.size() > 0 ? Integer.valueOf(((PlayerDevice) this.devices.get(0)).getServiceId()) / 10 : 0;
    }

    /**
     * Checks if the first device has flag 52
     *
     * @return True or False
     */
    public boolean isFirstFlag52() {
        return ((PlayerDevice) this.devices.get(0)).hasFlag52();
    }

    /**
     * Returns the network name of the device with the lowest ranking in the zone
     *
     * @return Lowest ranked device name
     */
    public String getLowestRankedName() {
        GarraBexSingleton garraBexSingleton = GarraBexSingleton.getInstance();
        if (this.devices.size() > 0) {
            // The first device seeds the minimum, so the loop starts at index 1.
            String lowestName = ((PlayerDevice) this.devices.get(0)).getNetworkName();
            String lowestDigits = garraBexSingleton.extractDigits(lowestName);
            int lowestRank = garraBexSingleton.getRank(lowestDigits);

            for (int i = 1; i < this.devices.size(); i++) {
                String tempName = ((PlayerDevice) this.devices.get(i)).getNetworkName();
                String tempDigits = garraBexSingleton.extractDigits(tempName);
                int tempRank = garraBexSingleton.getRank(tempDigits);

                // The comparison is strict, so on a tied rank the earlier device in the list is
                // kept.
                if (tempRank < lowestRank) {
                    lowestRank = tempRank;
                    lowestName = tempName;
                }
            }
            return lowestName;
        }

        return "";
    }

    /**
     * Checks if the first device has flag 51
     *
     * @return True or False
     */
    public boolean isFirstFlag51() {
        return ((PlayerDevice) this.devices.get(0)).hasFlag51();
    }

    /**
     * Returns the hashcode of the {@link DeviceGroup} object, based on the zone id used by equals.
     *
     * @return This object's hashcode.
     */
    @Override
    public int hashCode() {
        // The hash follows the same id that equals compares, so equal zones hash alike. An empty
        // zone gives an empty id.
        return this.getPairedHostId().hashCode();
    }

    /**
     * Checks if any device has the feature flag
     *
     * @return True or False
     */
    public boolean hasAnyFeatureFlag() {
        for (Object device : this.devices) {
            PlayerDevice d = (PlayerDevice) device;
            if (d.hasFeatureFlag()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Checks if the first device has the status flag
     *
     * @return True or False
     */
    public boolean isFirstStatusFlag() {
        return ((PlayerDevice) this.devices.get(0)).hasStatusFlag();
    }

    /**
     * Returns the network name of the device that matches the name
     *
     * @return Network name
     */
    public String getOutputByName(String name) {
        for (Object o : this.devices) {
            PlayerDevice d = (PlayerDevice) o;
            if (d.getDeviceType().equalsIgnoreCase(name)) {
                return d.getNetworkName();
            }
        }

        return "";
    }

    /**
     * Checks if any device has flag 23
     *
     * @return True or False
     */
    public boolean hasAnyFlag23() {
        for (Object device : this.devices) {
            PlayerDevice d = (PlayerDevice) device;
            if (d.hasFlag23()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns the digits of the name of the device with the lowest ranking in the zone
     *
     * @return Top ranked device label
     */
    public String getTopRankedLabel() {
        // An empty zone passes "" to extractDigits.
        return GarraBexSingleton.getInstance().extractDigits(getLowestRankedName());
    }

    /**
     * Checks if any device has flag 37
     *
     * @return True or False
     */
    public boolean hasAnyFlag37() {
        for (Object device : this.devices) {
            PlayerDevice d = (PlayerDevice) device;
            if (d.hasFlag37()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns the compatibility state of the zone
     *
     * @return Compatibility state
     */
    public CompatibilityState getCompatibilityState() {
        return compatibility;
    }

    /**
     * Checks if any device has flag 47
     *
     * @return True or False
     */
    public boolean hasAnyFlag47() {
        for (Object device : this.devices) {
            PlayerDevice d = (PlayerDevice) device;
            if (d.hasFlag47()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns the device list mode
     *
     * @return Device list mode
     */
    public GroupMode getMode() {
        return mode;
    }

    public boolean supportsFeature(InputSource inputSource) {
        switch (inputSource) {
            // One device with the flag is enough for the whole zone.
            case TV_MULTIROOM:
                for (Object o : this.devices) {
                    PlayerDevice d = (PlayerDevice) o;
                    if (d.hasFlag25()) {
                        return true;
                    }
                }
                return false;
            case REAR_CHANNEL:
                for (Object o : this.devices) {
                    PlayerDevice d = (PlayerDevice) o;
                    if (d.hasFlag8()) {
                        return true;
                    }
                }
                return false;
            case LINE_IN:
                for (Object o : this.devices) {
                    PlayerDevice d = (PlayerDevice) o;
                    if (d.hasFlag0()) {
                        return true;
                    }
                }
                return false;
            case CRITICAL_LISTENING:
                // This depends only on the mode, not on any device flag.
                return mode == GroupMode.SINGLE_DEVICE;
            case PLAY_FI:
            case UPDATE:
                // These two sources are reported as supported for every zone, even an empty one.
                return true;
            default:
                return false;
        }
    }

    /**
     * Returns the role of the zone: a speaker if any device is a speaker, else a receiver
     *
     * @return Device role
     */
    public DeviceRole getDeviceType() {
        // An empty zone reports SPEAKER. A single device reports its own role. For several
        // devices, one speaker makes the zone SPEAKER. Otherwise it is RECEIVER, whatever the
        // other roles are.
        DeviceRole role = DeviceRole.SPEAKER;

        if (devices.size() == 1) {
            role = ((PlayerDevice) devices.get(0)).getRole();
        } else if (devices.size() > 1) {
            for (Object device : devices) {
                DeviceRole deviceRole = ((PlayerDevice) device).getRole();
                if (deviceRole == DeviceRole.SPEAKER) {
                    return DeviceRole.SPEAKER;
                }

                role = DeviceRole.RECEIVER;
            }
        }

        return role;
    }

    /**
     * Checks if any device has the extra flag
     *
     * @return True or False
     */
    public boolean hasAnyExtraFlag() {
        for (Object device : this.devices) {
            PlayerDevice d = (PlayerDevice) device;
            if (d.hasExtraFlag()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns the role of a specific device in the zone
     *
     * @return Device role
     */
    public DeviceRole getTypeByName(String name) {
        // The first matching device decides. With no match, the default is SPEAKER.
        DeviceRole role = DeviceRole.SPEAKER;
        for (Object device : devices) {
            PlayerDevice nextDevice = (PlayerDevice) device;
            if (nextDevice.getDeviceType().equalsIgnoreCase(name)) {
                role = nextDevice.getRole();
                break;
            }
        }

        return role;
    }

    /**
     * Checks if any device has flag 48
     *
     * @return True or False
     */
    public boolean hasAnyFlag48() {
        for (Object device : this.devices) {
            PlayerDevice d = (PlayerDevice) device;
            if (d.hasFlag48()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns the UUId of the first device
     *
     * @return UUId
     */
    public String getFirstUuid() {
        return ((PlayerDevice) this.devices.get(0)).getUuid();
    }

    /**
     * Checks if any device has the active flag or flag 5
     *
     * @return True or False
     */
    public boolean hasAnySOrB() {
        // hasAnyInputFlag runs only when no device has the active flag.
        return hasAnyActiveFlag() || hasAnyInputFlag();
    }

    /**
     * Checks if any device is a bass device, excluding devices whose IP address field matches the excluded brand names
     *
     * @return True or False
     */
    public boolean hasAnyBassDevice() {
        for (Object device : this.devices) {
            PlayerDevice d = (PlayerDevice) device;
            // Pattern.quote makes each name match literally. find() matches it anywhere in the
            // field, ignoring case. Either name being present excludes the device.
            if (d.lacksFlag20() && !Pattern.compile(Pattern.quote("Northwind"), Pattern.CASE_INSENSITIVE).matcher(d.getSourceName()).find() && !Pattern.compile(Pattern.quote("Fabrikam"), Pattern.CASE_INSENSITIVE).matcher(d.getSourceName()).find()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Checks if the device that matches the name is a bass device, excluding devices whose IP address field matches
     * the excluded brand names
     *
     * @return True or False
     */
    public boolean isBassDeviceByName(String name) {
        for (Object o : this.devices) {
            PlayerDevice d = (PlayerDevice) o;
            // Same exclusion as hasAnyBassDevice, applied only to devices whose type matches the
            // name.
            if ((d.getDeviceType().equalsIgnoreCase(name)) && d.lacksFlag20() && !Pattern.compile(Pattern.quote("Northwind"), Pattern.CASE_INSENSITIVE).matcher(d.getSourceName()).find() && !Pattern.compile(Pattern.quote("Fabrikam"), Pattern.CASE_INSENSITIVE).matcher(d.getSourceName()).find()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns the other channel identifier for stereo paired devices
     *
     * @param channel Device to exclude
     * @return Device other than the one entered
     */
    public String getOtherChannel(String channel) {
        List pairedIds = splitPairedIds();
        // If the channel is the first id, the second is returned. Any other value, including one
        // not in the list, returns the first. Fewer than two ids makes get(1) throw when the
        // channel is first. An empty list makes get(0) throw.
        if (pairedIds.indexOf(channel) == 0) {
            return (String) pairedIds.get(1);
        }

        return (String) pairedIds.get(0);
    }

    /**
     * Splits the paired id into separate host ids
     *
     * @return List containing the separate host ids
     */
    public List splitPairedIds() {

        List pairedChannels = new ArrayList();
        String delim = "$";
        // "$" separates the paired host ids, so "A$B" splits into [A, B]. StringTokenizer skips
        // empty tokens, so "A$$B" gives the same result. An empty paired id gives an empty list.
        StringTokenizer st = new StringTokenizer(getPairedPrimaryId(), delim);
        while (st.hasMoreTokens()) {
            String token = st.nextToken();
            pairedChannels.add(token);
        }

        return pairedChannels;
    }

    /**
     * Returns the type label of the first device
     *
     * @return Type label
     */
    public String getFirstCodecNameOrPairedRole() {
        return ((PlayerDevice) this.devices.get(0)).getCodecNameOrPairedRole();
    }

    /**
     * Returns the type label of the device that matches the name
     *
     * @return Type label
     */
    public String getBByName(String name) {
        for (Object o : this.devices) {
            PlayerDevice d = (PlayerDevice) o;
            if (d.getDeviceType().equalsIgnoreCase(name)) {
                return d.getCodecNameOrPairedRole();
            }
        }

        return "";
    }

    /**
     * Returns the channel mode of the device that matches the name. Relevant for stereo paired devices that need their
     * channel mode set
     *
     * @return Device channel mode
     */
    public ChannelMode getChannelModeByName(String name) {
        // The first matching device decides. With no match, the default is STEREO.
        ChannelMode channelMode = ChannelMode.STEREO;
        for (Object o : this.devices) {
            PlayerDevice d = (PlayerDevice) o;
            if (d.getDeviceType().equalsIgnoreCase(name)) {
                channelMode = d.getStereoChannel();
                break;
            }
        }

        return channelMode;
    }

    /**
     * Represents the different operation modes of the zone.
     */
    /**
     * True when two devices are paired for stereo.
     */
    public boolean isGrouped() {
        return mode == GroupMode.STEREO_PAIRED_DEVICES;
    }

    /**
     * True when the first device names a paired device.
     */
    public boolean isLinked() {
        return getPairedPrimaryId().length() > 0;
    }

    /**
     * The zone's name, as getSelectedName gives it.
     */
    public String getName() {
        return getSelectedName();
    }

    /**
     * The id under which the zone's speaker is paired.
     */
    public String getClientId() {
        return getPairedHostId();
    }

    public DeviceRole getRole() {
        return getDeviceType();
    }

    /**
     * The product (model) the first device announces.
     */
    public String getProductId() {
        return ((PlayerDevice) this.devices.get(0)).getModelNumber();
    }

    /**
     * The partner (the maker) the first device announces.
     */
    public String getPartnerId() {
        return ((PlayerDevice) this.devices.get(0)).getModelRevision();
    }

    // -- the zone's details under the names their callers use --------------------------------------

    public String getId() {
        return getPairedHostId();
    }

    public String getDeviceId() {
        return getPairedHostId();
    }

    /** The ids of every device of the zone. */
    public List getIds() {
        return getAllNames();
    }

    public List getDeviceIds() {
        return getAllNames();
    }

    public List getMemberIds() {
        return getAllNames();
    }

    public List getServerIds() {
        return getAllNames();
    }

    public GroupMode getGroupMode() {
        return getMode();
    }

    public GroupMode getDeviceKind() {
        return getMode();
    }

    public boolean isStereoPair() {
        return isGrouped();
    }

    public String getDisplayName() {
        return getSelectedName();
    }

    /** The first device's major software version, as text. */
    public String getMajorVersion() {
        return Integer.toString(getFirstVersionMajor());
    }

    public String getFirstB() {
        return getFirstCodecNameOrPairedRole();
    }

    public boolean isFirstFlagX() {
        return isFirstFlag57();
    }

    /** The model of the first device. */
    public String getModelName() {
        return ((PlayerDevice) this.devices.get(0)).getModelNumber();
    }

    public String getProductName() {
        return getModelName();
    }

    public String getPartnerName() {
        return ((PlayerDevice) this.devices.get(0)).getModelRevision();
    }

    public String getModuleName() {
        return ((PlayerDevice) this.devices.get(0)).getBoardName();
    }

    /** The software version the first device announces. */
    public String getFirstVersion() {
        return ((PlayerDevice) this.devices.get(0)).getNetworkName();
    }

    public String getCapricaVersion() {
        return getFirstVersion();
    }

    /** The software version of the device with that id, or "" when it isn't in the zone. */
    public String getVersionByName(Object name) {
        for (Object o : this.devices) {
            PlayerDevice d = (PlayerDevice) o;
            if (d.getDeviceType().equalsIgnoreCase(String.valueOf(name))) {
                return d.getNetworkName();
            }
        }
        return "";
    }

    public String getFirmwareVersion(String name) {
        return getVersionByName(name);
    }

    public String getAddressByName(Object name) {
        return getIpAddressByName(String.valueOf(name));
    }

    /** The addresses of every device of the zone. */
    public List getAddresses() {
        List addresses = new ArrayList();
        for (Object o : this.devices) {
            addresses.add(((PlayerDevice) o).getSourceName());
        }
        return addresses;
    }

    public List getMacAddresses() {
        return getAllNames();
    }

    /** True when the zone has devices and none of them is installing software. */
    public boolean isOnline() {
        if (this.devices.isEmpty()) {
            return false;
        }
        for (Object o : this.devices) {
            if (((PlayerDevice) o).isUpdating()) {
                return false;
            }
        }
        return true;
    }

    public boolean isAvailable() {
        return isOnline();
    }

    /** True when the zone has a device at that position and it is not installing software. */
    public boolean isMemberAvailable(int index) {
        return index >= 0 && index < this.devices.size() && !((PlayerDevice) this.devices.get(index)).isUpdating();
    }

    public boolean isSpeakerAvailable(int index) {
        return isMemberAvailable(index);
    }

    public boolean isReachable(int index) {
        return isMemberAvailable(index);
    }

    public boolean isMemberPaired(int index) {
        return index >= 0 && index < this.devices.size() && isPairingFlagAt(index);
    }

    public boolean supportsCriticalListening() {
        return supportsFeature(InputSource.CRITICAL_LISTENING);
    }

    public boolean isCriticalListeningSupported() {
        return supportsCriticalListening();
    }

    public boolean supportsRedistribution() {
        return supportsFeature(InputSource.LINE_IN);
    }

    /** Renaming a stereo pair renames both speakers, which the user confirms first. */
    public boolean needsRenameConfirmation() {
        return isGrouped();
    }

    /** The names of the inputs of the zone's devices. */
    public List getInputNames() {
        List names = new ArrayList();
        for (Object o : this.devices) {
            names.add(((PlayerDevice) o).getLineInName());
        }
        return names;
    }

    /** The state of the named input: the extra tag of the device whose input it is. */
    public String getInputStatus(String inputName) {
        for (Object o : this.devices) {
            PlayerDevice d = (PlayerDevice) o;
            if (d.getLineInName() != null && d.getLineInName().equals(inputName)) {
                return d.getExtraTag();
            }
        }
        return "";
    }

    public String getProperty(String key) {
        return (String) getDeviceMap().get(key);
    }

    public List<String> getPropertyKeys() {
        return new ArrayList<String>(getDeviceMap().keySet());
    }

    /** The authentication check a voice-assistant request carries: the member's UUID. */
    public String getAuthCheck(String deviceId) {
        for (Object o : this.devices) {
            PlayerDevice d = (PlayerDevice) o;
            if (d.getDeviceType().equalsIgnoreCase(deviceId)) {
                return d.getUuid();
            }
        }
        return getFirstUuid();
    }

    /** The speaker can be a surround (rear) speaker of a soundbar. */
    public boolean isCapable() {
        return supportsFeature(InputSource.REAR_CHANNEL);
    }

    /** The soundbar takes surround speakers. */
    public boolean isSurroundCapable() {
        return isSoundbar() && supportsFeature(InputSource.REAR_CHANNEL);
    }

    /** The soundbar takes a subwoofer. */
    public boolean isSubwooferCapable() {
        return isSoundbar();
    }

    /** The speaker fronts a subwoofer layout: the stereo pair with a subwoofer is set up through its rear-channel connection. */
    public boolean hasSubwooferSupport() {
        return isSoundbar() || supportsFeature(InputSource.REAR_CHANNEL);
    }

    /** A soundbar without a bass device of its own needs a subwoofer in a home theater. */
    public boolean requiresSubwoofer() {
        return isSoundbar() && !hasAnyBassDevice();
    }

    /** A subwoofer for a home theater: the set-up screens list these as its subwoofer candidates. */
    public boolean supportsFrontChannel() {
        return isSubwoofer();
    }

    /** The home theater takes its sound from the TV input. */
    public boolean needsTvAsSource() {
        return hasTvInput();
    }

    /** A receiver: the front of a home theater (AlleRen) rather than a soundbar. */
    public boolean isAlleRen() {
        return getDeviceType() == DeviceRole.RECEIVER;
    }

    public boolean isAndroidTv() {
        return "androidtv".equalsIgnoreCase(getFirstPort());
    }

    /** Already part of a group or layout, so it can't start another home theater. */
    public boolean isStateC() {
        return isGrouped();
    }

    /** Not shown in setup lists while it is off line. */
    public boolean isHidden() {
        return !isOnline();
    }

    public boolean supportsPowerSleepMode() {
        return hasSpeakerRole() && isOnline();
    }

    /** The setup modes the speaker offers (logged by the home-theater setup). */
    public boolean supportsMode1() {
        return isOnline();
    }

    public boolean supportsMode2() {
        return isStereoCapable();
    }

    public boolean supportsMode3() {
        return supportsFeature(InputSource.REAR_CHANNEL);
    }

    public boolean supportsMode4() {
        return hasTvInput();
    }

    public boolean supportsMode5() {
        return supportsFeature(InputSource.LINE_IN);
    }

    public boolean supportsMode6() {
        return supportsCriticalListening();
    }

    /** A speaker of its own: a speaker role, not part of a stereo pair. */
    public boolean isStandardSpeaker() {
        return getDeviceType() == DeviceRole.SPEAKER && !isGrouped();
    }

    /** Restricted: the zone's device is playing from its own input, so it can't be moved. */
    public boolean isRestrictedDevice() {
        return hasAuxInputInUse();
    }

    private boolean hasAuxInputInUse() {
        for (Object o : this.devices) {
            if (((PlayerDevice) o).isAuxInputToSpeaker()) {
                return true;
            }
        }
        return false;
    }

    /** True when a device of the zone takes TV audio in. */
    public boolean hasTvInput() {
        return supportsFeature(InputSource.TV_MULTIROOM);
    }

    public boolean isTvAudioUnsupported() {
        return !hasTvInput();
    }

    public boolean isGroupSession() {
        return isGrouped();
    }

    public boolean isGroupable() {
        return getMode() == GroupMode.SINGLE_DEVICE && !isLinked();
    }

    public boolean isStereoCapable() {
        return getMode() == GroupMode.SINGLE_DEVICE;
    }

    public boolean isStereoReady() {
        return getMode() == GroupMode.SINGLE_DEVICE && isOnline();
    }

    public boolean hasSpeakerRole() {
        return getDeviceType() == DeviceRole.SPEAKER;
    }

    /** Speaker groups of a streaming service (service groups) need this capability. */
    public boolean isSpotifySupported() {
        return hasAnyFlag47();
    }

    public boolean isSoundbar() {
        return "soundbar".equalsIgnoreCase(getFirstPort());
    }

    public boolean isSubwoofer() {
        return "subwoofer".equalsIgnoreCase(getFirstPort());
    }

    /** True when a phone holds the zone paired. */
    public boolean isPaired() {
        return findConnectedName() != null;
    }

    public boolean isInUse() {
        return isPaired();
    }

    public boolean isReady() {
        return isOnline();
    }

    public boolean isConfigured() {
        return isOnline();
    }

    public String getGuid() {
        return getFirstUuid();
    }

    public String getHardwareVersion() {
        return getFirstVersion();
    }

    public String getModuleVersion() {
        return getFirstVersion();
    }

    public String getVersion(String deviceId) {
        return getVersionByName(deviceId);
    }

    /** The software version of the device with that id; the pairing screen shows it. */
    public String getAttribute(String deviceId) {
        return getVersionByName(deviceId);
    }

    public String getFlagByName(String deviceId) {
        return getBByName(deviceId);
    }

    /** The model of the device with that id, or "". */
    public String getModelNumber(String deviceId) {
        for (Object o : this.devices) {
            PlayerDevice d = (PlayerDevice) o;
            if (d.getDeviceType().equalsIgnoreCase(deviceId)) {
                return d.getModelNumber();
            }
        }
        return "";
    }

    /** The name of the device with that id, or "". */
    public String getMemberName(Object deviceId) {
        for (Object o : this.devices) {
            PlayerDevice d = (PlayerDevice) o;
            if (d.getDeviceType().equalsIgnoreCase(String.valueOf(deviceId))) {
                return d.getDeviceId();
            }
        }
        return "";
    }

    public String getDeviceName(Object deviceId) {
        return getMemberName(deviceId);
    }

    public String getNameForId(String deviceId) {
        return getMemberName(deviceId);
    }

    public java.util.Collection getNetworkTypes() {
        return getSettingsMap().values();
    }

    /** One entry per device of the zone: its id (a layout lists its channel entries instead). */
    public List getDevices() {
        return getAllNames();
    }

    public String getName(String deviceId) {
        return getMemberName(deviceId);
    }

    /** The voice service runs on a device of the zone. */
    public boolean isAlexaSupported() {
        return hasAnyPairingFlag();
    }

    public boolean isAlexaSupportedAt(int index) {
        return index >= 0 && index < this.devices.size() && isPairingFlagAt(index);
    }

    public boolean hasAlexaAt(int index) {
        return isAlexaSupportedAt(index);
    }

    public boolean isConnectedSpeakerSupported() {
        return hasAnyPairingFlag();
    }

    public enum GroupMode {
        /**
         * There is only one device in the zone
         */
        SINGLE_DEVICE,
        /**
         * There are two devices paired for stereo
         */
        STEREO_PAIRED_DEVICES
    }

    /**
     * Represents the different volume modes of the devices in the zone
     */
    public enum VolumeMode {
        /**
         * Devices do not have a settable volume
         */
        NONE(0),
        /**
         * Devices have a stepped volume setting
         */
        STEP(1),
        /**
         * Devices have an absolute volume setting
         */
        ABSOLUTE(2);

        private final int value;

        VolumeMode(int value) {
            this.value = value;
        }
    }

    public enum CompatibilityState {
        /**
         * Device is compatible
         */
        COMPATIBLE,
        /**
         * Device is not compatible, needs to update
         */
        INCOMPATIBLE_DEVICE_NEEDS_UPDATE,
        /**
         * Device is not compatible, SDK needs to update
         */
        INCOMPATIBLE_SDK_NEEDS_UPDATE,
        /**
         * Device is not compatible and no longer supported
         */
        INCOMPATIBLE_DEVICE_NO_LONGER_SUPPORTED
    }

    /**
     * A request about a device that could not be carried out.
     */
    public static class DeviceException extends RuntimeException {

        DeviceException(String message) {
            super(message);
        }
    }

    /**
     * A pairing with the zone that could not be made.
     */
    public static class PairingException extends DeviceException {

        PairingException(String message) {
            super(message);
        }
    }

    public static class ControllerException extends DeviceException {

        ControllerException(String message) {
            super(message);
        }
    }
}
