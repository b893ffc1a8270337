package com.solrovia.garrabex.sdk.controller;

import java.io.Serializable;

/**
 * Name and id of a speaker group being edited (see GarraBexController.editGroup).
 */
public class DeviceGroupSettings implements Serializable {

    private final String groupId;
    private final String groupName;

    public DeviceGroupSettings(String groupId, String groupName) {
        this.groupId = groupId;
        this.groupName = groupName;
    }

    public String getGroupId() {
        return groupId;
    }

    public String getGroupName() {
        return groupName;
    }
}
