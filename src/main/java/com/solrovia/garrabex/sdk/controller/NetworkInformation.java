/*
 * Keeps a lock-guarded list of PlayerDevice objects and one selected device id for each of 16
 * zones, and answers lookup, grouping and volume questions over them. Devices enter through
 * addDevice, which keeps the list ordered by getDeviceId and then brings link states in line; the
 * per-device setters and getters find a device by matching getDeviceType without regard to case. A
 * zone's members are its selected id plus every id the selected device lists as linked, as decided
 * by isInGroup, and both the ordering in buildDeviceList and the volume math rely on that test.
 * Volume methods reduce a zone to one aggregate (a mean or a maximum, depending on
 * ControllerConstants.defaultMode) and shift each member by the gap between the requested and the
 * current aggregate. Most methods hold the devices list's monitor, several also synchronize on the
 * instance, and most changes set the dirty flag.
 */
package com.solrovia.garrabex.sdk.controller;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * Holds the networked devices, the selected device of each zone and the volume state derived from them.
 */
class NetworkInformation
{
    /**
     * Written only by setMasterVolume, which also reads its previous value. Its starting value of
     * 0 therefore lets the first request of 99 or less be taken as is.
     */
    private float masterVolume;
    private final String logTag = "sdk";
    private final String logPrefix = "NetworkInformation - ";

    /**
     * Shared list of PlayerDevice objects. The synchronized wrapper guards single calls only.
     * Every loop below also holds the list's own monitor through synchronized (devices), which
     * iterating a Collections.synchronizedList requires.
     */
    private List devices = Collections.synchronizedList(new ArrayList());
    /**
     * Carries an amount from one applyVolumeToList call to the next. It is set when a request of
     * 100 lifts a device that is below 100. It is spent once the list sums to 100 per device, and
     * only while it is nonzero and below 10, for example the 5 left after a raw volume of 95.
     */
    private float pendingVolume = 0.0f;

    /**
     * Orders groups by getSelectedName, ignoring case. buildDeviceList uses it only when it has
     * joined at least one complete stereo pair.
     */
    private Comparator nameComparator = new Comparator<Object>()
    {
        @Override
        public int compare(Object d1, Object d2)
        {
            return ((DeviceGroup)d1).getSelectedName().compareToIgnoreCase(((DeviceGroup)d2).getSelectedName());
        }
    };

    /**
     * Ascending by the level that buildDeviceList gave each group: 0 for a single device, 1 or 2
     * for pairs and layouts. For levels 2 and 0 it returns 2, so the level-0 group comes first.
     */
    private final Comparator indexComparator = new Comparator<Object>()
    {
        @Override
        public int compare(Object d1, Object d2)
        {
            return ((DeviceGroup)d1).getVolumeLevel() - ((DeviceGroup)d2).getVolumeLevel();
        }
    };


    /**
     * Starts true and is set true again after changes to devices, links, selections or volumes.
     * Nothing in this class resets it to false.
     */
    private boolean dirty = true;

    /**
     * Ids added by addTrackedId and emptied by clearDevices. ArrayList.add does not check for
     * duplicates, so adding the same id twice keeps both copies.
     */
    private ArrayList trackedIds;
    /**
     * Filled by addHiddenId and emptied by clearDevices. Duplicates are kept, as with trackedIds.
     */
    private ArrayList hiddenIds;
    /**
     * Selected device id per zone, indexed by zoneIndex; null means the zone has no selection.
     * Methods that index this array directly throw ArrayIndexOutOfBoundsException for a zoneIndex
     * outside 0..15. The exception is the value -1, which the volume methods test before they
     * index.
     */
    private String[] selectedIds;
    /**
     * When true, buildDeviceList wraps each device that has a product id in a SpeakerLayout group
     * instead of a plain single-device group.
     */
    private final boolean useStereoPairs;

    NetworkInformation()
    {
        trackedIds = new ArrayList();
        hiddenIds = new ArrayList();
        selectedIds = new String[16];
        // A new String array already holds nulls. The loop states the no-selection starting state
        // in the same way clearDevices restores it.
        for (int zoneIndex=0; zoneIndex<16; zoneIndex++)
        {
            selectedIds[zoneIndex] = null;
        }
        // Read once, here. A service that becomes ready later does not change how this instance
        // builds groups.
        useStereoPairs = (GarraBexSingleton.getInstance().isServiceReady());
    }

    /**
     * The volume last stored for the devices as a whole, see setMasterVolume.
     */
    public float getMasterVolume() {
        return masterVolume;
    }

    /**
     * A null deviceId clears the zone's selection. isInGroup and the DEFAULT ordering see the new
     * value on their next call.
     */
    synchronized void setSelectedId(String deviceId, int zoneIndex)
    {
        selectedIds[zoneIndex]=deviceId;
        dirty = true;
    }
    
    int getDeviceCount()
    {
        return devices.size();
    }

    /**
     * Returns the live list object itself, not a copy. A caller that iterates it must synchronize
     * on it, as copyVolumesFrom does with another instance's list.
     */
    List getDeviceList(){return this.devices;}

    /**
     * Shortcut that always leaves out Windows GarraBex devices.
     */
    List getDevices(String queue, int zoneIndex, SortOrder order, boolean groupStereoPairs)
    {
        return buildDeviceList(queue, zoneIndex, order, groupStereoPairs, false);
    }

    /**
     * Builds a fresh list of DeviceGroup items while holding the devices lock, then filters or
     * orders it by order. A null order keeps the list order. With groupStereoPairs, a device whose
     * root path is non-empty is joined with the first later device that has the same path suffix
     * and the opposite channel, and that partner is then skipped. Each item gets a level that
     * ABOUT_SCREEN_SORTING sorts by. sortNeeded records whether any complete pair was built, which
     * decides whether name sorting runs.
     */
    List buildDeviceList(String queue, int zoneIndex, SortOrder order, boolean groupStereoPairs, boolean includeWindowsGarraBex)
    {
        ArrayList<DeviceGroup> result = new ArrayList<>();
        boolean sortNeeded=false;
        synchronized (devices)
        {
            // An exception while collecting, such as a failed cast or a null path, ends collection
            // at that device. The groups already added are kept, and the ordering below still runs
            // on them.
            try {
                if (groupStereoPairs) {
                    // One flag per current index. A partner already joined to an earlier device is
                    // marked here so that it does not become a group of its own. The search only
                    // looks forward from c, so a pair matches once whichever half comes first in
                    // the list.
                    boolean[] skip = new boolean[devices.size()];
                    for (int c = 0; c < devices.size(); ++c) {
                        if (skip[c]) {
                            continue;
                        }
                        PlayerDevice device = (PlayerDevice) devices.get(c);
                        if (device != null) {
                            if (device.isWindowsGarraBex() && !includeWindowsGarraBex) {
                                // Windows GarraBex devices are left out unless asked for
                            } else {
                                DeviceGroup dg;
                                // a non-empty root path marks a speaker of a stereo pair
                                if (device.getRootPath().length() > 0) {
                                    // both players of the pair become one item, matched by their path suffix
                                    dg = new DeviceGroup(DeviceGroup.GroupMode.STEREO_PAIRED_DEVICES);
                                    dg.setVolumeLevel(1); // the higher the level, the lower in the list that it'll appear
                                    PlayerDevice left = null;
                                    PlayerDevice right = null;
                                    // A left device searches forward for a right partner, and a
                                    // right device for a left one. The first match found wins. A
                                    // device whose channel is neither left nor right searches for
                                    // nothing and ends up alone below.
                                    if (device.getStereoChannel() == ChannelMode.STEREO_LEFT) {
                                        left = device;
                                        for (int stereo = c + 1; stereo < devices.size(); ++stereo) {
                                            PlayerDevice partner = (PlayerDevice) devices.get(stereo);
                                            if (device.getPathSuffix().contentEquals(partner.getPathSuffix())
                                                    && partner.getStereoChannel() == ChannelMode.STEREO_RIGHT) {
                                                right = partner;
                                                skip[stereo] = true;
                                                break;
                                            }
                                        }
                                    } else if (device.getStereoChannel() == ChannelMode.STEREO_RIGHT) {
                                        // device is the right, look for the left
                                        right = device;
                                        for (int stereo = c + 1; stereo < devices.size(); ++stereo) {
                                            PlayerDevice partner = (PlayerDevice) devices.get(stereo);
                                            if (device.getPathSuffix().contentEquals(partner.getPathSuffix())
                                                    && partner.getStereoChannel() == ChannelMode.STEREO_LEFT) {
                                                left = partner;
                                                skip[stereo] = true;
                                                break;
                                            }
                                        }
                                    }
                                    // An incomplete pair still keeps mode STEREO_PAIRED_DEVICES
                                    // and level 1, but it holds only the one device, and
                                    // sortNeeded is left unchanged.
                                    if ((left == null) || (right == null)) {
                                        // couldn't find both, just add the device itself
                                        dg.addDevice(device);
                                    } else {
                                        // matching pair found
                                        sortNeeded = true;
                                        dg.addDevice(left);
                                        dg.addDevice(right);
                                    }
                                } else if (useStereoPairs && (device.getProductId() != null)) {
                                    // Level rules for a SpeakerLayout: 1 when its mode is
                                    // STEREO_PAIRED_DEVICES; otherwise 2 when it is not three-mode
                                    // or the device has flag 42; otherwise 1. For example, an
                                    // unpaired layout whose isThreeMode is false gets level 2 and
                                    // sorts after single devices at level 0.
                                    SpeakerLayout sl = new SpeakerLayout(device.getProductId(), device.hasFlag9(), device.getZoneIndex());
                                    dg = sl;
                                    if (dg.getMode() == DeviceGroup.GroupMode.STEREO_PAIRED_DEVICES) {
                                        dg.setVolumeLevel(1);
                                    } else if (!sl.isThreeMode() || device.hasFlag42()) {
                                        dg.setVolumeLevel(2);
                                    } else {
                                        dg.setVolumeLevel(1);
                                    }
                                    dg.addDevice(device);
                                } else {
                                    // A device with an empty root path and no layout becomes a
                                    // single-device group at level 0. It is placed first under
                                    // ABOUT_SCREEN_SORTING.
                                    dg = new DeviceGroup(DeviceGroup.GroupMode.SINGLE_DEVICE);
                                    dg.setVolumeLevel(0);
                                    dg.addDevice(device);
                                }
                                result.add(dg);
                            }
                        }
                    }
                } else {
                    // Without pairing, each device becomes its own item with the same layout and
                    // level rules. sortNeeded stays false, so only DEFAULT, the CONNECTED_TO_ZONE
                    // filter and ABOUT_SCREEN_SORTING change the order.
                    for (int index = 0; index < devices.size(); ++index) {
                        PlayerDevice device = (PlayerDevice) devices.get(index);
                        if (device != null) {
                            if (device.isWindowsGarraBex() && !includeWindowsGarraBex) {
                                // Windows GarraBex devices are left out unless asked for
                            } else {
                                DeviceGroup dg;
                                if (useStereoPairs && (device.getProductId() != null)) {
                                    SpeakerLayout sl = new SpeakerLayout(device.getProductId(), device.hasFlag9(), device.getZoneIndex());
                                    dg = sl;
                                    if (dg.getMode() == DeviceGroup.GroupMode.STEREO_PAIRED_DEVICES) {
                                        dg.setVolumeLevel(1);
                                    } else if (!sl.isThreeMode() || device.hasFlag42()) {
                                        dg.setVolumeLevel(2);
                                    } else {
                                        dg.setVolumeLevel(1);
                                    }
                                } else {
                                    dg = new DeviceGroup(DeviceGroup.GroupMode.SINGLE_DEVICE);
                                    dg.setVolumeLevel(0);
                                }
                                dg.addDevice(device);
                                result.add(dg);
                            }
                        }
                    }
                }

            }
            catch (Exception e)
            {
                // keep the groups collected so far
            }

            if (order != null) {
                switch (order) {
                    case DEFAULT:
                        // prioritizeSelected first puts the group holding the zone's selected id
                        // at index 0. sortByGroup then builds behind it a block of the zone's
                        // other groups, followed by one block for each other zone that has a
                        // selection.
                        prioritizeSelected(result, zoneIndex);
                        sortByGroup(result, zoneIndex);
                        break;

                    // only keeps the groups that belong to the given zone
                    case CONNECTED_TO_ZONE:
                        // Walks backwards so that removing an item does not shift the indexes
                        // still to be visited. A group survives only if at least one of its
                        // non-null names passes isInGroup for the zone.
                        for (int iSpeaker=result.size()-1; iSpeaker>=0; iSpeaker--)
                        {
                            boolean found = false;
                            List<String> names = result.get(iSpeaker).getAllNames();

                            for (String s : names)
                            {
                                if (s != null)
                                {
                                    if (isInGroup(s, zoneIndex)) { found = true; }
                                }
                            }

                            if (!found)
                            {
                                result.remove(iSpeaker);
                            }
                        }
                        // Name order is applied only when a complete stereo pair was built.
                        // Otherwise the surviving groups keep their list order.
                        if (sortNeeded) {
                            if (result.size() > 1) {
                                Collections.sort(result, nameComparator);
                            }
                        }

                        break;

                    // sorts by the level each group was given above
                    case ABOUT_SCREEN_SORTING:
                        if (result.size()>1)
                        {
                            // Collections.sort is stable, so groups with equal levels keep the
                            // order in which they were built.
                            Collections.sort(result, indexComparator);
                        }
                        break;

                    default:
                        // Covers the SortOrder values not named above, which get the same
                        // conditional name sort as CONNECTED_TO_ZONE but no filtering.
                        if (sortNeeded) {
                            if (result.size() > 1) {
                                Collections.sort(result, nameComparator);
                            }
                        }
                        break;
                }
            }

        }

        return result;
    }

    /**
     * Each group from index 1 on that holds a name equal, ignoring case, to the zone's selected id
     * is moved to index 0. For example, [A, B, C] with the selected id inside C becomes [C, A, B].
     * With no selection, equalsIgnoreCase(null) is false for every name and the order stays as it
     * is.
     */
    private void prioritizeSelected(List<DeviceGroup> result, int zoneIndex) {
        //Start with the selected device of the zone first

        for (int iGroup = 1; iGroup < result.size(); iGroup++)
        {
            DeviceGroup group = result.get(iGroup);
            if (group != null)
            {
                List<String> names = group.getAllNames();
                for (String s : names)
                {
                    if (s.equalsIgnoreCase(selectedIds[zoneIndex]))
                    {
                        result.add(0, result.remove(iGroup));
                    }
                }
            }
        }
    }

    /**
     * Does nothing when the zone has no selection. Otherwise it gathers groups from index 1 whose
     * host id passes isInGroup for this zone into a block that starts at index 1, keeping their
     * relative order. For example, [S, X, Z, Y] with Z in the zone becomes [S, Z, X, Y].
     */
    private void sortByGroup(List<DeviceGroup> result, int zoneIndex) {
        if (selectedIds[zoneIndex] != null)
        {
            // Index 0 is left alone because prioritizeSelected has already put the selected group
            // there.
            int offset = 1;

            for (int iGroup=1; iGroup <result.size(); iGroup++)
            {
                DeviceGroup g = result.get(iGroup);
                if (g != null)
                {
                    String id = g.getHostId();
                    if (isInGroup(id, zoneIndex))
                    {
                        // offset never exceeds iGroup, so the move only shifts groups already
                        // visited one place to the right. The scan therefore still looks at each
                        // later group once.
                        result.add(offset, result.remove(iGroup));
                        offset++;
                    }
                }
            }

            // then the groups of the other zones, one zone after the other
            for (int i=0; i<16; i++)
            {
                // For each other zone with a selection, start marks where its block begins.
                // Matching groups are moved to start as offset scans to the end of the list, and
                // offset is then reset to start so that the next zone's block follows directly.
                // Zones without a selection are passed over, and their groups stay in the tail in
                // their current order.
                if (i != zoneIndex)
                {
                    if (selectedIds[i] != null)
                    {
                        int start = offset;
                        for (;offset<result.size();offset++)
                        {
                            DeviceGroup g = result.get(offset);
                            if (g != null)
                            {
                                String id = g.getHostId();
                                if (isInGroup(id, i))
                                {
                                    result.add(start, result.remove(offset));
                                    start++;
                                }
                            }
                        }
                        offset = start;
                    }
                }
            }

        }

    }

    /**
     * Finds the zone's selected device and asks it to add or remove thisDeviceId as a link. When a
     * link is removed and updateLinkedDevice reports true, the device with thisDeviceId also loses
     * all of its own links. Nothing changes when the list is empty, the zone has no selection, or
     * the selected id is not in the list.
     */
    public synchronized void setLinkState(String thisDeviceId, boolean isLinked, int zoneIndex)
    {
        synchronized (devices)
        {
            if (devices.size() > 0)
            {
                String selectedId = getSelectedId(zoneIndex);
                if (selectedId != null)
                {
                    PlayerDevice testDevice = null;
                    for (Object device : devices)
                    {
                        PlayerDevice candidate = (PlayerDevice) device;
                        if (candidate != null)
                        {
                            if (candidate.getDeviceType().equalsIgnoreCase(selectedId))
                            {
                                testDevice = candidate;
                                break;
                            }
                        }
                    }

                    if (testDevice != null)
                    {
                        boolean updatedValue = testDevice.updateLinkedDevice(thisDeviceId, isLinked);
                        if (!isLinked && updatedValue)  //If the link was removed, also clear the links of that device
                        {
                            findDevice(devices, thisDeviceId).clearLinkedDevices();
                        }
                        dirty = true;
                    }
                }
            }
            else
            {
                new StringBuilder()
                        .append("NetworkInformation - setLinkStateForDeviceId - mNetworkedDevices size was 0!!! deviceId: ")
                        .append(thisDeviceId).append(", linked: ").append(isLinked);
            }

        }
    }

    // A paired device is marked as linked to every device that is linked to it but missing from its own links
    private void syncLinkStates()
    {
        // A device counts as linked when its paired address is anything other than the four-letter
        // text "null", compared ignoring case. This is the same placeholder that getPairingState
        // passes when no name is known. For each linked device L and each other device D, if D
        // lists L but L does not list D, then D is added to L's links. For example, if B lists A
        // but paired A lacks B, A gains B. The reverse direction is not filled in.
        synchronized (devices)
        {
            //Get all linked devices
            ArrayList<PlayerDevice> linkedDevices = new ArrayList<>();
            for (PlayerDevice device : (List<PlayerDevice>)devices)
            {
                if(!device.getPairedAddress().equalsIgnoreCase("null"))
                {
                    linkedDevices.add(device);
                }
            }

            for (PlayerDevice linkedDevice : linkedDevices)
            {
                for (PlayerDevice device : (List<PlayerDevice>)devices)
                {
                    if (!device.getDeviceType().equalsIgnoreCase(linkedDevice.getDeviceType()))
                    {
                        if (!linkedDevice.hasLinkedDeviceId(device.getDeviceType()) && device.hasLinkedDeviceId(linkedDevice.getDeviceType()))
                        {
                            linkedDevice.updateLinkedDevice(device.getDeviceType(), true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns true for the zone's selected id itself, ignoring case, or for any id that the
     * selected device reports through hasLinkedDeviceId. With no selection, both tests fail and
     * the result is false. masterId must not be null, since equalsIgnoreCase is called on it.
     */
    boolean isInGroup(String masterId, int zoneIndex) {
        if (masterId.equalsIgnoreCase(selectedIds[zoneIndex])) {    //This is primary Id... return true
            return true;
        }

        if (getDeviceCount() > 0)
        {
            PlayerDevice device = getDevice(selectedIds[zoneIndex]);
            if (device != null)
            {
                return device.hasLinkedDeviceId(masterId);
            }
        }

        return false;
    }

    /**
     * An id not in the list yields PAIRED_TO_OTHER_DEVICE. Otherwise the device decides, given
     * masterId and the host name of the zone's selected device, or the text "null" when there is
     * no selection or the selected id is not found.
     */
    PairingAvailability getPairingState(String testId, String masterId, int zoneIndex)
    {
        PlayerDevice device = getDevice(testId);
        if (device == null) {
            return PairingAvailability.PAIRED_TO_OTHER_DEVICE;
        }

        String name;
        if (selectedIds[zoneIndex] != null)
        {
            PlayerDevice primary = getDevice(selectedIds[zoneIndex]);
            if (primary != null) {
                name = primary.getHostName();
            } else {
                name = "null";
            }
        }
        else
        {
            name = "null";
        }

        return device.getPairingAvailability(masterId, name, zoneIndex);
    }

    /**
     * Same test as isInGroup, but the selected device is looked up only within groupList.
     * computeGroupVolume uses it so that membership is judged inside the list being aggregated.
     */
    boolean isInGroupList(List<PlayerDevice> groupList, String masterId, int zoneIndex)
    {
        if (masterId.equalsIgnoreCase(selectedIds[zoneIndex])) return true;

        if (groupList.size() > 0)
        {
            PlayerDevice device = findDevice(groupList, selectedIds[zoneIndex]);
            if (device != null)
            {
                return device.hasLinkedDeviceId(masterId);
            }
        }

        return false;
    }

    /**
     * Stores name as the paired address of the first device whose id matches the zone's selection.
     * With no selection, or no such device, nothing changes and dirty is not set.
     */
    synchronized void setSelectedGroup(String name, int zoneIndex) {
        synchronized (devices) {

            PlayerDevice testDevice;
            final int size = devices.size();

            for (int pos=0; pos < size; ++pos)
            {
                testDevice = (PlayerDevice) devices.get(pos);
                if (testDevice.getDeviceType().equalsIgnoreCase(selectedIds[zoneIndex]))
                {
                    testDevice.setPairedAddress(name);
                    dirty = true;
                    return;
                }
            }
        }
    }

    /**
     * Collects each device's getUniqueId, sorts these ignoring case, maps each back to a device
     * through the text after its last ';', and refills the list in that order. For example,
     * "x;y;Dev7" maps to the device whose id matches "Dev7".
     */
    synchronized void sortDevicesById()
    {
        synchronized (devices)
        {
            int size = devices.size();

            ArrayList<String> deviceNames = new ArrayList<>();
            for (int dev = 0; dev < size; ++dev)
            {
                PlayerDevice device = (PlayerDevice) devices.get(dev);
                if (device != null)
                {
                    deviceNames.add(device.getUniqueId());
                }
            }

            Collections.sort(deviceNames, String.CASE_INSENSITIVE_ORDER);

            ArrayList<PlayerDevice> result = new ArrayList<>();
            for (int i = 0; i < size; i++)
            {
                String id = deviceNames.get(i);

                // When there is no ';', lastIndexOf gives -1, so the substring starts at 0 and the
                // whole unique id is used.
                String device = id.substring(id.lastIndexOf(";") + 1);      //The part after the last ';' is the device id
                PlayerDevice testDevice = findDevice(devices, device);

                result.add(testDevice);
            }
            // Refilling in place keeps the same list object, which getDeviceList hands out, while
            // giving it the new order.
            devices.clear();

            for (int count = 0; count < result.size(); count++)
            {
                devices.add(result.get(count));
            }

            dirty = true;
        }
    }

    public void addTrackedId(String id) {
        trackedIds.add(id);
        dirty = true;
    }

    void addHiddenId(String id) {
        hiddenIds.add(id);
        dirty = true;
    }

    /**
     * Linear search that returns the first device whose getDeviceType equals id, ignoring case. It
     * does not lock the list, so callers that need a stable list must hold the lock themselves. A
     * null list gives null.
     */
    PlayerDevice findDevice(List<PlayerDevice> list, String id)
    {
        if (list == null) {
            return null;
        }
        for (PlayerDevice device: list)
        {
            if (device.getDeviceType().equalsIgnoreCase(id))
            {
                return device;
            }
        }
        return null;
    }

    // Creates a device, keeps the list ordered by the devices' ids and brings the link states in line
    synchronized PlayerDevice addDevice(String property1, String property2, String property3, String property4,
            String property5, String property6, String property7, String property8, String property9,
            String property10, float property11, boolean property12, int property13, String property14,
            String property15, String property16, String property17, String property18, String property19,
            String property20, String property21, int property22, String property23, String property24,
            String property25, String property26, String property27, String property28, String property29,
            String property30, String property31, String property32, String property33, String property34,
            String property35, String property36, String property37, String property38, String property39,
            String property40, String property41, int property42, String property43, String property44,
            String property45, List property46)
    {
        PlayerDevice added = null;
        try {
            synchronized (devices)
            {
                PlayerDevice device = new PlayerDevice(property1, property2, property3, property4, property5,
                        property6, property7, property8, property9, property10, property11, property12, property13,
                        property14, property15, property16, property17, property18, property19, property20,
                        property21, property22, property23, property24, property25, property26, property27,
                        property28, property29, property30, property31, property32, property33, property34,
                        property35, property36, property37, property38, property39, property40, property41,
                        property42, property43, property44, property45, property46);
                // An excluded device is never added, and the method returns null without syncing
                // links or setting dirty.
                if (device.isExcluded())
                {
                    return null;
                }
                added = device;
                devices.add(added);
                // Each pass swaps the items at first and second whenever the device id at first is
                // greater under case-sensitive compareTo.
                for (int first = 0; first < devices.size() - 1; first++)
                {
                    if (devices.size() > 1)
                    {
                        for (int second = first + 1; second < devices.size(); second++)
                        {
                            // Sorts the whole list again after each add, with up to n*(n-1)/2
                            // comparisons, leaving it ascending by getDeviceId under
                            // case-sensitive compareTo. For example, ids "b", "a", "C" end as "C",
                            // "a", "b", because uppercase letters sort before lowercase ones.
                            if (((PlayerDevice) devices.get(first)).getDeviceId()
                                    .compareTo(((PlayerDevice) devices.get(second)).getDeviceId()) > 0)
                            {
                                Collections.swap(devices, first, second);
                            }
                        }
                    }
                }
            }
            // Runs after the devices block has been left. It takes that lock again itself, while
            // the instance lock from this synchronized method is still held.
            syncLinkStates();
            dirty = true;
        } catch (Exception e) {
            new StringBuilder().append("NetworkInformation - Exception: ").append(e);
        }
        // Null when the device was excluded or its construction threw. If the failure came after
        // the device was appended, that device is returned and stays in the list.
        return added;
    }

    /**
     * Updates every device whose id matches, not just the first. A level that does not parse
     * becomes 0. Above 100, the volume is set to 255 when it differs from the rounded raw volume,
     * and the device is marked unavailable in either case. For example, raw 40 with "120" passes
     * 40 to setMaxVolume, sets 255 and marks the device unavailable; raw 40 with "55" passes 40
     * and sets 55.
     */
    void setVolumeLevel(String deviceId, String cmaVolumeLevel)
    {
        synchronized (devices)
        {
            for (Object device : devices)
            {
                PlayerDevice thisDevice = (PlayerDevice) device;

                if (thisDevice.getDeviceType().equalsIgnoreCase(deviceId))
                {
                    int currentVolumeLevel = 0;

                    try {
                        currentVolumeLevel = Integer.parseInt(cmaVolumeLevel);
                    } catch (Exception ex) {
                        new StringBuilder().append("NetworkInformation - volumeLevel wasn't a number!  It's: ")
                                .append(cmaVolumeLevel).append(", the error is: ").append(ex);
                        currentVolumeLevel = 0;
                    }

                    if (currentVolumeLevel > 100)
                    {

                        float volume = thisDevice.getRawVolume();
                        // The previous raw volume goes to setMaxVolume before the new volume is
                        // set. The setters below follow the same before-then-after order.
                        if (currentVolumeLevel != Math.round(volume))
                        {
                            thisDevice.setMaxVolume(volume);
                            thisDevice.setVolume(255f);

                        }
                        thisDevice.setVolumeUnavailable(true);
                    }
                    else {

                        float volume = thisDevice.getRawVolume();
                        if (currentVolumeLevel != Math.round(volume))
                        {

                            thisDevice.setMaxVolume(volume);
                            thisDevice.setVolume(currentVolumeLevel);
                        }
                    }
                }
            }
            dirty = true;
        }
    }

    /**
     * Compares the requested values with the rounded raw volume and the rounded getVolume value.
     * If either differs, the old rounded raw volume goes to setMaxVolume and both new values are
     * set together. For example, with raw 30.4 and volume 60, a call with (30, 60) changes
     * nothing, while (31, 60) passes 30 and then sets 31 and 60. An unknown id returns before
     * dirty is set.
     */
    synchronized void setVolumeAndBalance(String deviceId, int volumeLevel, int balanceLevel)
    {
        PlayerDevice device = getDevice(deviceId);
        if (device == null) {
            return;
        }
        int currentVolume = Math.round(device.getRawVolume());
        int currentBalance = Math.round(device.getVolume());
        if ((volumeLevel != currentVolume) || (balanceLevel != currentBalance))  //If there's a change
        {
            device.setMaxVolume(currentVolume);
            device.setVolumes(volumeLevel, balanceLevel);
        }

        dirty = true;
    }

    /**
     * A request that equals the rounded raw volume changes nothing, apart from setting dirty.
     */
    synchronized void setVolumeRounded(String deviceId, int volume) {
        PlayerDevice device = getDevice(deviceId);
        if (device == null) {
            return;
        }
        int currentVolume = Math.round(device.getRawVolume());
        if (volume != currentVolume) {
            device.setMaxVolume(currentVolume);
            if (0 == volume) {
                // A request of 0 is stored as 0.999999 rather than 0. Math.round of that value
                // gives 1.
                device.setVolume(.999999f);
            } else {
                device.setVolume(volume);
            }
        }
        dirty = true;
    }

    /**
     * Passes the new name to setDeviceId on every matching device. The list is not sorted again
     * here, so the getDeviceId order that addDevice keeps can differ until the next addDevice.
     */
    void setDeviceName(String deviceId, String newDeviceName)
    {
        synchronized (devices)
        {
            for (Object playerObject : devices)
            {
                PlayerDevice device = (PlayerDevice) playerObject;
                if (device.getDeviceType().equalsIgnoreCase(deviceId))
                {
                    device.setDeviceId(newDeviceName);
                }
            }
            dirty = true;
        }
    }

    /**
     * A level that does not parse falls back to 3. The value is stored through setInputId, which
     * getDeviceSignal reads back, giving 0 for an unknown id.
     */
    void setRssiLevel(String deviceId, String rssiLevel) {
        synchronized (devices) {
            for (Object playerObject : devices) {
                PlayerDevice device = (PlayerDevice) playerObject;
                if (device.getDeviceType().equalsIgnoreCase(deviceId)) {
                    int localLevel = 3;

                    try {
                        localLevel = Integer.parseInt(rssiLevel);
                    } catch (Exception ex) {
                        new StringBuilder().append("NetworkInformation - rssiLevel wasn't a number!  It's: ")
                                .append(rssiLevel).append(", the error is: ").append(ex);
                        localLevel = 3;
                    }
                    device.setInputId(localLevel);
                }
            }
            dirty = true;
        }
    }

    /**
     * Returns the first match's host name, or null. Unlike getDeviceLabel, it holds the list lock
     * for the whole scan.
     */
    String getDeviceName(String deviceId)
    {
        synchronized (devices)
        {
            for (Object playerObject : devices)
            {
                PlayerDevice device = (PlayerDevice) playerObject;
                if (device.getDeviceType().equalsIgnoreCase(deviceId))
                {
                    return device.getHostName();
                }
            }
        }

        return null;
    }

    /**
     * Returns the device's getFirmwareVersion value, or null for an unknown id.
     */
    String getDeviceGroup(String deviceId) {
        PlayerDevice device = getDevice(deviceId);
        if (device == null) {
            return null;
        }
        return device.getFirmwareVersion();
    }

    /**
     * Returns the device's getFirmwareVersionParts value, or null for an unknown id.
     */
    int[] getDeviceChannels(String deviceId) {
        PlayerDevice device = getDevice(deviceId);
        if (device == null) {
            return null;
        }
        return device.getFirmwareVersionParts();
    }

    String getSelectedId(int zoneIndex) {
        return selectedIds[zoneIndex];
    }

    /**
     * Each of the three float getters that follow returns -1 when the id is unknown. This one
     * reads getMaxVolume.
     */
    float getDeviceLevel(String deviceId) {
        PlayerDevice device = getDevice(deviceId);
        if (device == null) {
            return -1;
        }
        return device.getMaxVolume();
    }

    float getDeviceVolume(String deviceId) {
        PlayerDevice device = getDevice(deviceId);
        if (device == null) {
            return -1;
        }
        return device.getVolume();
    }

    float getDeviceCurrentVolume(String deviceId) {
        PlayerDevice device = getDevice(deviceId);
        if (device == null) {
            return -1;
        }
        return device.getRawVolume();
    }

    /**
     * Zone -1 takes every device. Any other value counts only members that pass isInGroup.
     */
    float getAverageVolumeFor(int zoneIndex) {
        return averageVolumeOf(devices, zoneIndex);
    }

    float averageVolumeOf(List<PlayerDevice> theDeviceList, int zoneIndex) {
        synchronized (devices) {
            return computeAverageVolume(theDeviceList, zoneIndex);
        }
    }

    /**
     * Aggregates getMaxVolume, not the raw volume. The mode check comes before the empty check, so
     * MAXIMUM mode returns 0 for no members as well. For example, members at 20 and 50 give 50
     * under MAXIMUM and 35 otherwise.
     */
    float computeAverageVolume(List<PlayerDevice> theDeviceList, int zoneIndex) {
        float totalVolume = 0.0f;
        int count = 0;
        float max = 0.0f;

        for (PlayerDevice device : theDeviceList) {
            if ((zoneIndex == -1) || isInGroup(device.getDeviceType(), zoneIndex)) {
                float deviceVolume = device.getMaxVolume();
                totalVolume += deviceVolume;
                ++count;
                if (max < deviceVolume) {
                    max = deviceVolume;
                }
            }
        }

        if (ControllerConstants.defaultMode == ControllerConstants.AggregateMode.MAXIMUM) {
            return max;
        }
        if (count == 0) {
            return 0;
        }

        return (totalVolume / (float) count);
    }

    String getDeviceAddress(String deviceId) {
        PlayerDevice device = getDevice(deviceId);
        if (device == null) {
            return null;
        }
        return device.getWifiKey();
    }

    String getDeviceSerial(String deviceId) {
        PlayerDevice device = getDevice(deviceId);
        if (device == null) {
            return null;
        }
        return device.getNetworkName();
    }

    String getDeviceLabel(String deviceId) {
        PlayerDevice device = getDevice(deviceId);
        if (device == null) {
            return null;
        }
        return device.getHostName();
    }

    String getDeviceVersion(String deviceId) {
        PlayerDevice device = getDevice(deviceId);
        if (device == null) {
            return null;
        }
        return device.getDeviceId();
    }

    /**
     * Unknown ids give an empty string, not null.
     */
    String getDeviceDetail(String deviceId) {
        PlayerDevice device = getDevice(deviceId);
        if (device == null) {
            return "";
        }
        return device.getVendorId();
    }

    /**
     * Unknown ids give the text "off".
     */
    String getDeviceStatus(String deviceId) {
        PlayerDevice device = getDevice(deviceId);
        if (device == null) {
            return "off";
        }
        return device.getExternalSource();
    }


    /**
     * @param deviceId The Id to search for in our list of devices
     * @return false if there is no such device
     */
    boolean isDeviceActive(String deviceId) {
        PlayerDevice device = getDevice(deviceId);
        if (device == null) {
            return false;
        }
        return device.isAuxInputToSpeaker();
    }


    /**
     * @param deviceId The Id to search for in our list of devices
     * @return false if there is no such device
     */
    boolean isEnabled(String deviceId)
    {
        PlayerDevice device = getDevice(deviceId);
        if (device == null) {
            return false;
        }
        return device.isMuted();
    }

    boolean isDeviceAvailable(String deviceId)
    {
        PlayerDevice device = getDevice(deviceId);
        if (device == null) {
            return false;
        }
        return !device.isUpdating();
    }

    /**
     * The size check runs without the lock, as a quick exit. The scan itself then holds the lock.
     * A null id matches nothing, since equalsIgnoreCase(null) is false.
     */
    PlayerDevice getDevice(String deviceId) {
        if (devices.size() == 0) {
            return null;
        }

        synchronized (devices) {
            for (Object playerObject : devices) {
                PlayerDevice player = (PlayerDevice) playerObject;
                if (player.getDeviceType().equalsIgnoreCase(deviceId)) {
                    return player;
                }
            }
        }

        if (deviceId != null) {
            new StringBuilder()
                    .append("NetworkInformation - getDeviceGivenDeviceId() going to return null; should never get this warning unless, possibly, you're in the alarm settings activity...! idPassedIn: ")
                    .append(deviceId);
        }

        return null;
    }

    /**
     * Empties the list, both id lists and all 16 selections. masterVolume, pendingVolume and the
     * dirty flag are left as they are.
     */
    void clearDevices() {
        synchronized (devices) {
            devices.clear();
        }
        hiddenIds.clear();
        trackedIds.clear();
        for (int zoneIndex = 0; zoneIndex < 16; zoneIndex++) {
            selectedIds[zoneIndex] = null;
        }
    }

    /**
     * Applies the request to all devices, filtered by zone in applyVolumeToList.
     */
    void setVolume(float volume, int zoneIndex)
    {
        applyVolume(volume, devices, zoneIndex);
    }

    void applyVolume(float volume, List <PlayerDevice> list, int zoneIndex)
    {
        synchronized (devices)
        {
            applyVolumeToList(volume, list, zoneIndex);
        }
    }

    // Moves every device of the list by the difference between the requested and the current average volume
    void applyVolumeToList(float volume, List<PlayerDevice> list, int zoneIndex)
    {
        //Getting the average of the list we're trying to update
        float currentAverage = getAverageVolumeOf(list, zoneIndex);
        // A request of exactly 0 mutes each device it changes, and any other request unmutes it.
        boolean isMuted = (volume==0);

        for (PlayerDevice device : list)
        {
            if(device.lacksFlag18())
            {
                if( ((zoneIndex == -1) || isInGroup(device.getDeviceType(), zoneIndex)) && !device.isVolumeUnavailable() )
                {
                    /*
                     * Applies the change of the average against the current volume,
                     *  e.g. new-av = 11, current-av = 50, cur-sd = 40, new-sd = (11-50+40 = 1)
                     *  e.g. new-av = 49, current-av = 50, cur-sd = 40, new-sd = (49-50+40 = 39)
                     *  e.g. new-av = 89, current-av = 50, cur-sd = 40, new-sd = (89-50+40 = 79)
                     *  e.g. new-av = 99, current-av = 50, cur-sd = 40, new-sd = (99-50+40 = 89)
                     */
                    if( volume == 255 ) {
                        float getSpeakerVol = device.getRawVolume();
                        if( 255 != getSpeakerVol )
                        {
                            device.setMaxVolume(getSpeakerVol);
                            device.setVolume(255);
                        }
                    }
                    else
                    {
                        float getSpeakerVol = device.getRawVolume();
                        float new_speakerVol = ( (volume - currentAverage) + getSpeakerVol);

                        //Only do this if there's actually a change
                        if ( new_speakerVol != getSpeakerVol )
                        {
                            device.setMuted(isMuted);
                            // Lowering toward a nonzero request floors a device at 1 instead of
                            // letting it reach 0 or go below.
                            if(new_speakerVol <= 0 && (volume >= 1 && volume < currentAverage) )
                            {
                                device.setMaxVolume(device.getRawVolume());
                                device.setVolume(1);
                                device.adjustVolumeForGlobal(1, volume, currentAverage);

                            }
                            else if( volume == 0 && (volume < currentAverage) )
                            {
                                device.setMaxVolume(device.getRawVolume());
                                device.setVolume(0);
                                device.adjustVolumeForGlobal(0, volume, currentAverage);
                            }
                            else if( device.getRawVolume()==100 && device.getVolume()>100 && volume < currentAverage )//for volumes above 100, e.g. 110, 120, 140
                            {
                                // Applies when the device's raw volume is 100 and its getVolume is
                                // above 100. It sets 100, lowers the current volume by 10 from
                                // getVolume, and records the master volume, which is the request
                                // when that is 99 or less and the stored master is at most 100.
                                device.setMaxVolume(device.getRawVolume());
                                device.setVolume(100);
                                device.setCurrentVolume(device.getVolume() - 10);
                                setMasterVolume(volume, device.getVolume());
                            }
                            else if( device.getRawVolume() > 0 && volume < currentAverage )
                            {
                                device.setMaxVolume(device.getRawVolume());
                                device.setVolume(new_speakerVol);
                                device.adjustVolumeForGlobal(new_speakerVol, volume, currentAverage);
                            }
                            else if ( device.getRawVolume()==0 && volume > currentAverage )
                            {
                                // A device at raw 0 that is being raised starts from 1, then its
                                // current volume is set to getVolume plus 1.
                                device.setMaxVolume(device.getRawVolume());
                                device.setVolume(1);
                                device.setCurrentVolume(device.getVolume() + 1);
                            }
                            else if ( device.getRawVolume()==1 && device.getVolume()<=0 && volume > currentAverage )
                            {
                                device.setMaxVolume(device.getRawVolume());
                                // At raw 1 with a getVolume of 0 or less, the shift is added to
                                // getVolume, and the result is floored at 1.
                                new_speakerVol = (device.getVolume() + new_speakerVol);
                                if( new_speakerVol > 1 )
                                {
                                    device.setVolume(new_speakerVol);
                                }
                                else
                                {
                                    device.setVolume(1);
                                }
                                device.adjustVolumeForGlobal(1, volume, currentAverage);
                            }
                            else if ( device.getRawVolume()>=1 && volume > currentAverage )
                            {
                                device.setMaxVolume(device.getRawVolume());
                                device.setVolume(new_speakerVol);
                                device.adjustVolumeForGlobal(new_speakerVol, volume, currentAverage);
                            }
                            else
                            {

                                //Only clamp if we're actually changing the volume
                                if ((new_speakerVol > 100) && (new_speakerVol != 255))
                                {
                                    // Only reached for inputs the branches above do not match.
                                    // Values above 100 become 100, except 255. A value of 0 or
                                    // less becomes 0 when muting and 1 for a request of 1 or more.
                                    // A request between 0 and 1 leaves the value unclamped.
                                    new_speakerVol = 100;
                                } else if ((new_speakerVol <= 0) && (volume == 0)) {
                                    new_speakerVol = 0;
                                } else if ((new_speakerVol <= 0) && (volume >= 1)) {
                                    new_speakerVol = 1;
                                }

                                device.setMaxVolume(getSpeakerVol);
                                device.setVolume(new_speakerVol);
                                device.adjustVolumeForGlobal(new_speakerVol, volume, currentAverage);
                            }
                        }
                        else if( volume == 100 && device.getRawVolume()==100 && sumVolumes(list) <= getMaxTotalVolume(list))
                        {
                            // Only reached when the request equals the current aggregate, so the
                            // shift is zero. When every device in the list already sums to 100
                            // each, a pending remainder below 10 is added once and then cleared.
                            // Otherwise, while the sum is still short, 10 is added.
                            if( (sumVolumes(list) == getMaxTotalVolume(list)) && (pendingVolume != 0) && (pendingVolume < 10) ) {
                                device.setCurrentVolume(device.getVolume() + pendingVolume);
                                pendingVolume = 0;
                            }
                            else if (sumVolumes(list) < getMaxTotalVolume(list))
                            {
                                device.setCurrentVolume(device.getVolume() + 10);
                            }

                            // With a request of 100, which is above 99, the master volume takes
                            // this device's getVolume value.
                            setMasterVolume(volume, device.getVolume());
                        }
                        else if( volume == 100 && device.getRawVolume()<100 )
                        {
                            device.setMaxVolume(device.getRawVolume());
                            device.setMuted(isMuted);
                            // Stored in the field so a remainder can carry over to later calls.
                            // For example, raw 60 gives 70, which is set directly. Raw 95 gives
                            // 105, which is cut to a remainder of 5 so the device ends at 100.
                            pendingVolume = device.getRawVolume() + 10;
                            new StringBuilder().append("Temp mNewVolumeToSetTo : ").append(pendingVolume);

                            //Anything above 100 is cut off so this device ends at 100
                            if (pendingVolume > 100)
                            {
                                new StringBuilder().append("existing Speaker Volume : ").append(device.getRawVolume());
                                new StringBuilder().append("mNewVolumeToSetTo > 100 And mNewVolumeToSetTo : ").append(pendingVolume);
                                pendingVolume = 100 - device.getRawVolume();
                                new_speakerVol = device.getRawVolume() + pendingVolume;
                                device.setVolume(new_speakerVol);
                                device.setCurrentVolume(device.getRawVolume());
                            }
                            else
                            {
                                new_speakerVol = pendingVolume;
                                device.setVolume(new_speakerVol);
                                device.setCurrentVolume(pendingVolume);
                            }
                        }
                    }
                }
            }
        }

        dirty = true;
    }

    // Below 100 the requested volume is taken, otherwise the given added volume
    public void setMasterVolume(float requestedVolume, float addedVolume)
    {
        // Reads the stored value before replacing it. Once masterVolume is above 100, every later
        // call takes addedVolume. For example, master 0 with (50, 110) stores 50, and master 110
        // with (50, 80) stores 80.
        if (requestedVolume <= 99 && masterVolume <= 100) {
            masterVolume = requestedVolume;
        }
        else {
            masterVolume = addedVolume;
        }
    }

    /**
     * Aggregates the raw volumes of members that lack flag 18, with membership checked inside the
     * given list. Unavailable members count toward count but not toward the sum. For example, raw
     * volumes 20 and 40 plus one unavailable member give count 3, muteCount 1 and an average of
     * 30.
     */
    float computeGroupVolume(List<PlayerDevice> theDeviceGroupList, int zoneIndex) {
        float totalVolume = 0;
        int count = 0;
        int muteCount = 0;
        float max = 0;
        for (PlayerDevice device : theDeviceGroupList) {
            // Skips devices that have flag 18. For a real zone it also skips devices that are not
            // in the group, so zone -1 keeps every device that lacks the flag.
            if ((!device.lacksFlag18()) || ((zoneIndex != -1) && !isInGroupList(theDeviceGroupList, device.getDeviceType(), zoneIndex))) {
                continue;
            }
            ++count;
            if (!device.isVolumeUnavailable()) {
                float deviceVolume = device.getRawVolume();
                totalVolume += deviceVolume;
                if (max < deviceVolume) {
                    max = deviceVolume;
                }
            } else {
                ++muteCount;
            }
        }

        // When every member is unavailable, the result is 255 in both modes. Past this check
        // muteCount is below count, so the division below never divides by zero.
        if (count > 0) {
            if (muteCount == count) {
                return 255;
            }
        } else {
            return 0;
        }

        if (ControllerConstants.defaultMode == ControllerConstants.AggregateMode.MAXIMUM) {
            return max;
        }

        return (totalVolume / (float) (count - muteCount));
    }

    float getSelectedAverageVolume(int zoneIndex) {
        return getAverageVolumeOf(devices, zoneIndex);
    }

    float getAverageVolumeOf(List<PlayerDevice> theDeviceGroupList, int zoneIndex) {
        synchronized (devices) {

            return computeGroupVolume(theDeviceGroupList, zoneIndex);
        }
    }

    /**
     * Returns 0 without scanning when the zone has no selection. Otherwise the selected device
     * itself is counted along with its linked devices.
     */
    int countSelectedDevices(int zoneIndex) {
        if (selectedIds[zoneIndex] == null) {
            return 0;
        }

        int count = 0;
        synchronized (devices) {
            for (PlayerDevice device : (List<PlayerDevice>) devices) {
                if (isInGroup(device.getDeviceType(), zoneIndex)) {
                    ++count;
                }
            }
        }
        return count;
    }

    /**
     * Helper function that does not lock the devices list, only for use by local functions
     * @param theDeviceList - list of devices to sum
     * @return sum of the current volumes of the given devices
     */
    float sumVolumes(List<PlayerDevice> theDeviceList) {
        float totalVolume = 0;
        for (PlayerDevice device : theDeviceList) {
            // Counts every device in the list, whatever its zone, flags or availability.
            totalVolume += device.getRawVolume();
        }
        return totalVolume;
    }

    /**
     * @param theDeviceList list of devices
     * @return 100 for each device of the list
     */
    float getMaxTotalVolume(List<PlayerDevice> theDeviceList)
    {
        // The int product is converted to float; for example, 3 devices give 300. It is compared
        // with sumVolumes to tell whether every device sits at 100.
        return theDeviceList.size() * 100;
    }


    /**
     * Returns true when any connected device's getLinkedMode equals the string, ignoring case. A
     * null string gives false.
     */
    boolean hasMatchingName(String macIdRangeString)
    {
        synchronized (devices) {
            if (macIdRangeString != null)
            {
                int numDevices = devices.size();

                for (int loop = 0; loop < numDevices; loop++)
                {
                    PlayerDevice device = (PlayerDevice) devices.get(loop);
                    if (device.isConnected() && macIdRangeString.equalsIgnoreCase(device.getLinkedMode()))
                    {
                        return true;
                    }
                }

                //Nothing found, return false
                return false;
            }
            return false;
        }
    }

    /**
     * Returns the software version of the device with this id, or null.
     */
    synchronized String lookup(String deviceId)
    {
        // Returns the device's getNetworkName value through getDeviceSerial, or null for an
        // unknown id.
        return getDeviceSerial(deviceId);
    }

    /**
     * Same search as hasMatchingName, but it returns the getDeviceType of the first connected
     * match, or null.
     */
    synchronized String findDeviceIdByAlias(String macIdRangeString)
    {
        synchronized (devices) {
            if (macIdRangeString != null)
            {

                int numDevices = devices.size();

                for (int loop = 0; loop < numDevices; loop++)
                {
                    PlayerDevice device = (PlayerDevice) devices.get(loop);
                    if (device.isConnected() && macIdRangeString.equalsIgnoreCase(device.getLinkedMode()))
                    {
                        return device.getDeviceType();
                    }
                }

                //Nothing found, return null
                return null;
            }

            return null;
        }
    }

    // Copies the volumes of this instance's devices onto the matching devices of the other instance
    synchronized void copyVolumesFrom(NetworkInformation otherDeviceInformation)
    {
        // Returns at once when this instance has no devices.
        if (devices.size() < 1)
        {
            return;
        }
        List<PlayerDevice> otherNetworkedDevices = otherDeviceInformation.getDeviceList();

        ArrayList<PlayerDevice> localCopyOfOtherNetworkedDevices;
        // Copies the other list while holding only its lock, then locks this list afterwards, so
        // the two list locks are never held together. The copy holds the same PlayerDevice objects
        // as the other list, so changes made through it affect the other instance's devices.
        synchronized (otherNetworkedDevices)
        {
            localCopyOfOtherNetworkedDevices = new ArrayList<PlayerDevice>(otherNetworkedDevices);
        }

        int localSize = localCopyOfOtherNetworkedDevices.size();

        synchronized (devices)
        {
            int position = 0;
            PlayerDevice secondDevice;
            while (position < localSize)
            {
                PlayerDevice copyFromDevice = localCopyOfOtherNetworkedDevices.get(position);

                for (Object dev : devices) {
                    PlayerDevice pd = (PlayerDevice) dev;
                    if (pd.getDeviceType().equalsIgnoreCase(copyFromDevice.getDeviceType())) {
                        // Each local device whose id matches pushes its max, raw and getVolume
                        // values onto the other device, with max first as in the setters above.
                        secondDevice = localCopyOfOtherNetworkedDevices.get(position);
                        secondDevice.setMaxVolume(pd.getMaxVolume());
                        secondDevice.setVolumes(pd.getRawVolume(), pd.getVolume());
                    }
                }

                ++position;
            }
        }
    }

    /**
     * Sets the volume of each device of the zone to its max volume.
     */
    void resetVolumes(int zoneIndex)
    {
        resetVolumesOf(devices, zoneIndex);
    }

    void resetVolumesOf(List<PlayerDevice> inputList, int zoneIndex)
    {
        synchronized (devices)
        {
            resetListVolumes(inputList, zoneIndex);
        }
    }

    /**
     * Does not lock. It passes each device's own max volume back to setMaxVolume and then sets its
     * volume to that max. Zone -1 resets every device in the list.
     */
    void resetListVolumes( List<PlayerDevice> iList, int zoneIndex)
    {
        for (PlayerDevice device : iList)
        {
            if ( (zoneIndex == -1) || isInGroup(device.getDeviceType(), zoneIndex) ) {
                device.setMaxVolume(device.getMaxVolume());
                device.setVolume(device.getMaxVolume());
            }
        }
    }

    int getDeviceSignal(String deviceId)
    {
        PlayerDevice device = getDevice(deviceId);
        if (device == null) {
            return 0;
        }

        return device.getInputId();
    }

    /**
     * Fills the three lists in parallel, so the same index refers to one device across all three.
     */
    void getVolumeLists( ArrayList<String> trackedAddresses, ArrayList<String> volumeLevels, ArrayList<String> balanceLevels, int zoneIndex )
    {
        collectDeviceInfoSync(trackedAddresses, volumeLevels, balanceLevels, devices, zoneIndex);
    }

    void collectDeviceInfoSync( ArrayList<String> trackedAddresses, ArrayList<String> volumeLevels, ArrayList<String> balanceLevels, List<PlayerDevice> list, int zoneIndex )
    {
        synchronized(devices)
        {
            collectDeviceInfoList(trackedAddresses, volumeLevels, balanceLevels, list, zoneIndex);
        }
    }

    /**
     * For each non-null device whose id is already in trackedAddresses, the same position string
     * is appended to both level lists. Three matches therefore add three copies. It does not lock
     * the list.
     */
    void collectDeviceIndices( ArrayList<String> trackedAddresses, ArrayList<String> volumeLevels, ArrayList<String> balanceLevels, List<PlayerDevice> list, int zoneIndex, int position )
    {
        if (list.size() < 1) { return; }

        Iterator<PlayerDevice> iter = list.iterator();

        try {

            while (iter.hasNext()) {
                PlayerDevice device = iter.next();

                if (device != null) {
                    // for every device whose address is tracked, the position is added to both lists
                    if (trackedAddresses.contains(device.getDeviceType()))
                    {
                        volumeLevels.add(Integer.toString(position));
                        balanceLevels.add(Integer.toString(position));
                    }
                }
            }

        }
        catch (ArrayIndexOutOfBoundsException e)
        {
            new StringBuilder().append("NetworkInformation - Caught exception - ").append(e);
        }


    }

    /**
     * Appends to the lists without clearing them first. The volume is the rounded raw volume and
     * the balance is the rounded getVolume value; for example, a raw volume of 42.6 becomes "43".
     */
    void collectDeviceInfoList( ArrayList<String> trackedAddresses, ArrayList<String> volumeLevels, ArrayList<String> balanceLevels, List<PlayerDevice> list, int zoneIndex )
    {
        if (list.size() < 1) { return; }

        //   Collect: id, volume and balance of each device of the zone
        Iterator<PlayerDevice> iter = list.iterator();

        try {

            while (iter.hasNext()) {
                PlayerDevice device = iter.next();

                if (device != null) {
                    if ((zoneIndex == -1) || isInGroup(device.getDeviceType(), zoneIndex)) {
                        trackedAddresses.add(device.getDeviceType());
                        volumeLevels.add(Integer.toString(Math.round(device.getRawVolume())));
                        balanceLevels.add(Integer.toString(Math.round(device.getVolume())));
                    }
                }
            }

        }
        catch (ArrayIndexOutOfBoundsException e)
        {
            new StringBuilder().append("NetworkInformation - Caught exception - ").append(e);
        }


    }
}
