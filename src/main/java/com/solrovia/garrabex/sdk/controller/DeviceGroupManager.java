package com.solrovia.garrabex.sdk.controller;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class DeviceGroupManager
{
    /**
     * addDeviceToGroup counts device names against this limit, while refreshGroups trims by device
     * entries.
     */
    private final int maxDevicesPerGroup = 16;
    /**
     * Enforced only by createGroup; groups rebuilt by refreshGroups are not limited.
     */
    private final int maxGroups = 20;

    /**
     * Every edit stamps this, which blocks refreshGroups for 10 seconds afterwards.
     */
    private long lastRefreshTime;
	private final ArrayList groups;

	DeviceGroupManager()
	{
		this.groups = new ArrayList();
	}

	class GroupNameComparator
	implements java.util.Comparator
	{
		/**
		 * Group names sort case-sensitively, device names ignoring case.
		 */
		public int compareByName(SpeakerGroup first, SpeakerGroup second)
		{
			return first.getName().compareTo(second.getName());
		}

		public int compare(Object first, Object second)
		{
			return this.compareByName((SpeakerGroup) first, (SpeakerGroup) second);
		}
	}

	class DeviceNameComparator
	implements java.util.Comparator
	{
		public int compareByName(DeviceGroup first, DeviceGroup second)
		{
			return first.getSelectedName().compareToIgnoreCase(second.getSelectedName());
		}

		public int compare(Object first, Object second)
		{
			return this.compareByName((DeviceGroup) first, (DeviceGroup) second);
		}
	}

	void sortDevices(List groupDevices)
    {
        final java.util.Comparator comp = new DeviceNameComparator();
        Collections.sort(groupDevices, comp);
    }

	void sortGroups(ArrayList groups)
	{
		final java.util.Comparator comp = new GroupNameComparator();
		Collections.sort(groups, comp);
	}

	/**
	 * Merges into the first group with exactly this name, otherwise appends a new group. Sends no
	 * commands.
	 */
	private void addDeviceToNamedGroup(ArrayList originalList, String groupName, DeviceGroup device, boolean isGroupLeader)
	{
		boolean groupExists = false;
		// iterate through the list and find the right entry
		for (SpeakerGroup group : (ArrayList<SpeakerGroup>)originalList)
		{
			if (group.getName().contentEquals(groupName) == true)
			{
				group.addDeviceLocally(device, isGroupLeader);
				groupExists = true;
				break;
			}
		}

		if (groupExists == false)
		{
			// no groups of the same name reside in the list, make a new one
			SpeakerGroup newGroup = new SpeakerGroup(groupName);
			originalList.add(newGroup);
			newGroup.addDeviceLocally(device, isGroupLeader);
		}
	}

    /**
     * Returns the first name whose B value parses to 3 or more; a non-numeric value counts as 0.
     * Returns null when no name qualifies.
     */
    private String findGroupLeaderId(DeviceGroup newDevice)
    {
        String ret = null;

        // return the first name of the device that is capable of being a group leader
        for (String groupLeaderId : newDevice.getAllNames())
        {
            int bRate = 0;
            try
            {
                bRate = Integer.parseInt(newDevice.getBByName(groupLeaderId));
            }
            catch (NumberFormatException e)
            {
            }

            if (bRate >= 3)
            {
                // Device can be a group leader
                ret = groupLeaderId;
                break;
            }
        }
        return ret;
    }

	// Mode Add, Mode BecomeLeader, Mode BecomeZone
	boolean addDeviceToGroup(String name, DeviceGroup device, int addMode, boolean justInThisLocalList)
	{
		boolean result = false;
        this.touchRefreshTime();
        // Mode 0 always makes the device a leader, even with a null leader ID. Mode 1 does so only
        // when the group has no leader and the device qualifies. Any other mode adds it as a
        // non-leader with no default ID.
        for (int i = 0; i < this.groups.size(); i++)
		{
			SpeakerGroup group = (SpeakerGroup)this.groups.get(i);

			if (group.getName().contentEquals(name) == true)
			{
				boolean isGroupLeader = false;
                String defaultDeviceId = null;

                if(addMode == 0) // mode to add
                {
                    isGroupLeader = true;
                    defaultDeviceId = this.findGroupLeaderId(device);
                }
                else if(addMode == 1 && group.getGroupLeaderCount() == 0)
                {
                    defaultDeviceId = this.findGroupLeaderId(device);
                    if(defaultDeviceId != null)
                    {
                        isGroupLeader = true;
                    }
                    else
                    {
                        isGroupLeader = false;
                    }
                }

				// sum up all the devices in the group
				int numberOfDevices = 0;
				for (DeviceGroup deviceInList : (List<DeviceGroup>)group.getDevices())
				{
					numberOfDevices += deviceInList.getAllNames().size();
				}

				// Example: a group holding 14 names accepts a device with 2 names (14 <= 16 - 2)
				// but rejects one with 3 (14 > 13).
				if (numberOfDevices <= (this.maxDevicesPerGroup - device.getAllNames().size()))
				{
					result = true;
					group.addDevice(device, isGroupLeader, defaultDeviceId, justInThisLocalList);
					break;
				}
			}
		}
        return result;
	}

	boolean createGroup(String groupName)
	{
        this.touchRefreshTime();

        synchronized (this.groups)
        {
        // The count limit is checked before duplicates; group names are compared exactly.
        if (groups.size() >= this.maxGroups) {
            return false;
        }

        if (this.hasGroup(groupName) == true)
        {
            //don't create a group if it already exists
            return false;
        }

		SpeakerGroup newGroup = new SpeakerGroup(groupName);
		this.groups.add(newGroup);
		return true;
        }
	}

	void clearGroups()
	{
		// protect the list
		synchronized (this.groups)
		{
			// when we clear the group list, reset the timer
			this.touchRefreshTime();

			// clear the list
			this.groups.clear();
		}
	}

    /**
     * Copies only the list; the SpeakerGroup objects inside are shared with this manager.
     */
    List getGroups()
    {
        List newGroupList = new ArrayList();

        // copy under the lock so another thread can't modify the groups while they are copied
        synchronized (this.groups)
        {
            newGroupList.addAll(this.groups);
        }

        return newGroupList;
    }

	boolean hasGroup(String name)
	{
		for (SpeakerGroup group : (ArrayList<SpeakerGroup>)this.groups)
		{
			if (group.getName().contentEquals(name) == true)
			{
				return true;
			}
		}

		return false;
	}

	// should be called if we know that devices have been added or removed from the network
	boolean refreshGroups(ArrayList newGroupList, List usableDeviceList)
	{
		// Entry layout: [hostId, count, name0, leader0, name1, leader1, ...]. Hosts not in
		// usableDeviceList are skipped, and an unparsable count gives 0 groups. Empty groups
		// survive; populated groups are rebuilt only from what the hosts report.
		boolean result = false;

		// only refresh if the groups haven't been touched for a while
		if (this.isRefreshDue() == true)
		{
			synchronized (this.groups)
			{
				// hold on to empty groups
				ArrayList emptyGroups = new ArrayList();

				for (SpeakerGroup currentList : (ArrayList<SpeakerGroup>)this.groups)
				{
					if (currentList.getDevices().size() == 0)
					{
						emptyGroups.add(currentList);
					}
				}

				ArrayList newList = new ArrayList();

				// iterate through the list of groups reported per host
				for (ArrayList currentGroup : (ArrayList<ArrayList>)newGroupList)
				{
					String hostId = (String)currentGroup.get(0);
					String numberOfDevicesInGroupString = (String)currentGroup.get(1);

					// First, find which Host currently owns this group AND confirm that we can use it
					DeviceGroup device = null;
					for (DeviceGroup tempDevice : (List<DeviceGroup>)usableDeviceList)
					{
						if (tempDevice.getHostId().contentEquals(hostId) == true)
						{
							// Found a Host, which is good
							device = tempDevice;
							break;
						}
					}

					if (device != null)
					{
						int numberOfDevicesInGroup = 0;
						try
						{
							numberOfDevicesInGroup = Integer.parseInt(numberOfDevicesInGroupString);
						}
						catch (Exception ex)
						{
							new StringBuilder().append("GarraBexDeviceGroups - numberGroups wasn't a number!  It's: ").append(numberOfDevicesInGroupString).append(", the error is: ").append(ex);
						}

						// process each group that should be attached to this device
						for (int i = 0; i < numberOfDevicesInGroup; i++)
						{
							// the index of the group
							int groupIndex = i * 2;

							// With a count of 2, the pairs are read from indexes 2,3 and 4,5.
							String groupName = (String)currentGroup.get(2 + groupIndex);
							String groupLeaderDeviceName = (String)currentGroup.get(2 + groupIndex + 1);

							boolean isGroupLeader = false;
							if ((groupLeaderDeviceName != null) && (groupLeaderDeviceName.contentEquals(device.getHostId()) == true))
							{
								isGroupLeader = true;
							}

							this.addDeviceToNamedGroup(newList, groupName, device, isGroupLeader);
						}
					}
				}

				// Clear out the old data set
				this.groups.clear();

				// now add our empty groups
				for (SpeakerGroup group : (ArrayList<SpeakerGroup>)emptyGroups)
				{
					this.groups.add(group);
				}

				// and populated groups back in
				for (SpeakerGroup group : (ArrayList<SpeakerGroup>)newList)
				{
					this.groups.add(group);
				}

				// Trimming goes through removeDevice, so network remove commands are sent.
				// Example: 18 entries gives visibleSize 2, and the last two entries are removed.
				for (SpeakerGroup group : (ArrayList<SpeakerGroup>)groups)
				{
					// Remove devices from the end of the group beyond the maximum, then sort the devices
					List groupDevices = group.getDevices();
					if(groupDevices.size() > maxDevicesPerGroup)
					{
						int visibleSize = groupDevices.size() - maxDevicesPerGroup;
						for (int i = groupDevices.size() -1; i >= 0 ; --i)
						{
							group.removeDevice((DeviceGroup) groupDevices.get(i));
							if(--visibleSize <= 0)
							{
								break;
							}
						}
					}
					this.sortDevices(groupDevices);
				}
				this.sortGroups(groups);
			}

			result = true;
		}

		return result;
	}

	boolean isRefreshDue()
	{
		// refresh is possible if more than 10 seconds have passed since the groups were last touched
		return (System.currentTimeMillis() - this.lastRefreshTime) > 10000L;
	}

	/**
	 * Returns the result of the last group with a matching name.
	 */
	boolean removeDeviceFromGroup(String groupName, DeviceGroup device)
	{
        this.touchRefreshTime();

        boolean result = false;
		for(int i = 0; i < this.groups.size(); i++)
		{
			SpeakerGroup group = (SpeakerGroup)this.groups.get(i);

			if (group.getName().contentEquals(groupName) == true)
			{
				result = group.removeDevice(device);
			}
		}
		return result;
	}

	/**
	 * The delete command goes only to the first device. The group is removed locally even when no
	 * command could be sent.
	 */
	boolean deleteGroup(String name)
	{
        this.touchRefreshTime();
        boolean result = false;

		// protect list while searching
		synchronized (this.groups)
		{
			for (int i = 0; i < this.groups.size(); i++)
			{
				if (((SpeakerGroup)this.groups.get(i)).getName().contentEquals(name) == true)
				{
					// get the list of devices
					List devices = ((SpeakerGroup)this.groups.get(i)).getDevices();

					new StringBuilder().append("Remove group: devices are - ").append(devices);
					// send the delete group command to the first device of the group
					if ((devices != null) && (devices.size() > 0))
					{
						DeviceGroup selectedDeviceTemporary = (DeviceGroup)devices.get(0);

						new StringBuilder().append("Remove group: sending to device - ").append(selectedDeviceTemporary.getSelectedName());
						String selectedDeviceId = selectedDeviceTemporary.getHostId();
						String ipAddress = GarraBexSingleton.getInstance().getIpAddressOf(selectedDeviceId);

						if ((ipAddress != null) && (selectedDeviceId != null))
						{
							SSLSocketJNI socketJNI = new SSLSocketJNI();
							socketJNI.groupDelete(ipAddress, GarraBexSingleton.getInstance().isSecureConnection(), selectedDeviceId, name);
						}
					}

					// Remove the item
					this.groups.remove(i);

					result = true;
					break;
				}
			}
		}
		return result;
	}

    void touchRefreshTime()
    {
        this.lastRefreshTime = System.currentTimeMillis();
    }

    /**
     * Renames only the first group with a matching name.
     */
    boolean renameGroup(String oldName, String newName)
	{
		this.touchRefreshTime();

		boolean result = false;

		for (int i = 0; i < this.groups.size(); i++)
		{
			SpeakerGroup group = (SpeakerGroup)this.groups.get(i);
			if (group.getName().contentEquals(oldName) == true)
			{
				group.rename(newName);

				result = true;
				break;
			}
		}

		return result;
	}
}
