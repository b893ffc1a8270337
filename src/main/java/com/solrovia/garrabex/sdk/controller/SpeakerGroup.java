/*
 * Holds one named group of DeviceGroup members plus the subset marked as group leaders, keeping
 * both lists and, for most changes, the speakers themselves in step. addDevice, removeDevice and
 * rename send each change over SSLSocketJNI to devices with a known IP address, while
 * addDeviceLocally edits only the lists. Membership is matched by paired host id, but the leader
 * list uses the List contains and remove methods. Both lists are synchronized wrappers, and
 * multi-step changes also lock the list itself.
 */
package com.solrovia.garrabex.sdk.controller;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SpeakerGroup implements Serializable
{
	private String name;
	private final List devices;
	private final List groupLeaderDevices;

	SpeakerGroup(String name)
	{
		// A synchronized wrapper locks on itself, so the synchronized blocks below share the lock
		// used by single list calls.
		this.devices = Collections.synchronizedList(new ArrayList());
		this.groupLeaderDevices = Collections.synchronizedList(new ArrayList());

		this.name = name;
	}

	/**
	 * For an existing member, only justInThisLocalList true lets the call continue; it then
	 * updates leader status and resends the add without a duplicate entry. Example: an existing
	 * member with the flag false changes nothing.
	 */
	void addDevice(DeviceGroup device, boolean isGroupLeader, String defaultSelectedDevice, boolean justInThisLocalList)
	{
		boolean isDeviceAlreadyInTheList = containsDevice(device);

		if ((isDeviceAlreadyInTheList == false) || (justInThisLocalList == true))
		{
			if (isDeviceAlreadyInTheList == false)
			{
				synchronized (this.devices)
				{
					this.devices.add(device);
				}
			}

			// True adds a leader mark once; false removes an existing mark, so this call can
			// demote a device.
			if (isGroupLeader == true)
			{
				synchronized (this.groupLeaderDevices)
				{
					if (this.groupLeaderDevices.contains(device) == false)
					{
						this.groupLeaderDevices.add(device);
					}

					new StringBuilder().append("editGroup - add - mListOfGroupLeaderDevices.size(): ").append(this.groupLeaderDevices.size());
				}
			}
			else
			{
				synchronized (this.groupLeaderDevices)
				{
					if (this.groupLeaderDevices.contains(device) == true)
					{
						this.groupLeaderDevices.remove(device);
					}
				}
			}

			// Sends one groupAddDevice per device name that has a known IP address, skipping the
			// others; a missing default device id is sent as "0".
			for (String currentName : device.getAllNames())
			{
				String ipAddress = GarraBexSingleton.getInstance().getIpAddressOf(currentName);

				// dig and edit the name
				if ((ipAddress != null) && (currentName != null))
				{
					SSLSocketJNI socketJNI = new SSLSocketJNI();
					socketJNI.groupAddDevice(ipAddress, GarraBexSingleton.getInstance().isSecureConnection(), currentName, this.name, defaultSelectedDevice != null ? defaultSelectedDevice : "0");
				}
			}
		}
	}

	/**
	 * Adds only new members, so an existing member keeps its leader status whatever isGroupLeader
	 * says; nothing is sent to the speakers.
	 */
	void addDeviceLocally(DeviceGroup device, boolean isGroupLeader)
	{
		if (containsDevice(device) == false)
		{
			// if we don't contain it, add it
			synchronized (this.devices)
			{
				this.devices.add(device);
			}

			if (isGroupLeader == true)
			{
				synchronized (this.groupLeaderDevices)
				{
					this.groupLeaderDevices.add(device);
				}
			}
		}
	}

    public String getName()
    {
        return this.name;
    }

    /**
     * Returns the live list, not a copy; iterating it needs a lock on the list.
     */
    List getGroupLeaderDevices()
    {
        return this.groupLeaderDevices;
    }

    /**
     * Returns the live member list; DeviceGroupManager sorts and trims groups through it.
     */
    public List getDevices()
    {
        return this.devices;
    }

    int getGroupLeaderCount()
    {
        int groupLeaderResult = 0;
        synchronized (this.groupLeaderDevices)
        {
            groupLeaderResult = this.groupLeaderDevices.size();
        }
        return groupLeaderResult;
    }

    boolean isGroupLeader(DeviceGroup device)
    {
        boolean result = false;
        synchronized (this.groupLeaderDevices)
        {
            result = this.groupLeaderDevices.contains(device);
        }
        return result;
    }

	boolean containsDevice(DeviceGroup sourceDevice)
	{
		boolean result = false;

		// Compare the paired host ids rather than using List's contains() because equal devices are not necessarily the same object
		synchronized (this.devices)
		{
			for (DeviceGroup dev : (List<DeviceGroup>)this.devices)
			{
				String paired1 = dev.getPairedHostId();
				String paired2 = sourceDevice.getPairedHostId();

				if (paired1.contentEquals(paired2) == true)
				{
					result = true;
					break;
				}
			}
		}

		return result;
	}

	void logGroupLeaderDebug(String customTag)
	{
		synchronized (this.groupLeaderDevices)
        {
            new StringBuilder().append(customTag).append(" - printGroupLeaderDebugLogs - size: ").append(this.groupLeaderDevices.size());

            for (DeviceGroup dev : (List<DeviceGroup>) this.groupLeaderDevices)
            {
                if (dev != null)
                {
                    new StringBuilder().append(customTag).append(" - printGroupLeaderDebugLogs - name: ").append(dev.getSelectedName());
                }
            }
        }
	}

	/**
	 * Removes the first member with a matching paired host id, then messages each of the device's
	 * names that has a known IP address. The leader check uses the object passed in, so a leader
	 * mark is cleared only if that object is equal to a list entry.
	 */
	boolean removeDevice(DeviceGroup deviceGroup)
	{
		boolean result = false;

		synchronized (this.devices)
		{
			// Compare the paired host ids rather than using List's indexOf() because equal devices are not necessarily the same object
			for (int i = 0; i < this.devices.size(); ++i)
			{
				DeviceGroup dev = (DeviceGroup)this.devices.get(i);

				String paired1 = dev.getPairedHostId();
				String paired2 = deviceGroup.getPairedHostId();

				if (paired1.contentEquals(paired2) == true)
				{
                    result = true;
                    this.devices.remove(i);

                    // Set on the first pass when the device was a leader; later passes find the
                    // entry already removed but keep this value, so every message carries the same
                    // leader id, or "0".
                    String groupLeaderHostId = null;
                    for (String currentName : deviceGroup.getAllNames())
                    {
                        String ipAddress = GarraBexSingleton.getInstance().getIpAddressOf(currentName);

						// if the device is a group leader, pass its host id along
						synchronized (this.groupLeaderDevices)
						{
							if (this.groupLeaderDevices.contains(deviceGroup) == true)
							{
								groupLeaderHostId = deviceGroup.getHostId();

								// Remove it from our local list
                    			this.groupLeaderDevices.remove(deviceGroup);
							}

							new StringBuilder().append("editGroup - remove - mListOfGroupLeaderDevices.size(): ").append(this.groupLeaderDevices.size());
						}

                        // dig and edit the name
                        if ((ipAddress != null) && (currentName != null))
                        {
							SSLSocketJNI socketJNI = new SSLSocketJNI();
                            socketJNI.groupRemoveDevice(ipAddress, GarraBexSingleton.getInstance().isSecureConnection(), currentName, this.name, groupLeaderHostId != null ? groupLeaderHostId : "0");
                        }
                    }
					break;
				}
			}
		}

		return result;
	}

	/**
	 * The local name always changes; only the first member's host receives groupRename, so
	 * renaming an empty group stays local.
	 */
	void rename(String newName)
	{
		String oldName = this.name;
		this.name = newName;

		synchronized (this.devices)
		{
			if (this.devices.size() > 0)
			{
				DeviceGroup deviceGroup = (DeviceGroup)this.devices.get(0);

				String selectedDevice = deviceGroup.getHostId();
				String ipAddress = GarraBexSingleton.getInstance().getIpAddressOf(selectedDevice);

				// dig and edit the name
				if ((ipAddress != null) && (selectedDevice != null))
				{
					SSLSocketJNI socketJNI = new SSLSocketJNI();
					socketJNI.groupRename(ipAddress, GarraBexSingleton.getInstance().isSecureConnection(), selectedDevice, oldName, this.name);
				}
			}
		}
	}
}
