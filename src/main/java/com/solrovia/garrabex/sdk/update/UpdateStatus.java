package com.solrovia.garrabex.sdk.update;

import com.solrovia.garrabex.sdk.controller.DeviceGroup;
import com.solrovia.garrabex.sdk.controller.DeviceRole;

import app.update.state.DeviceModel;
import app.update.state.UpdateMode;
import app.update.state.UpdateEnum;
import util.StringUtils;

import java.io.Serializable;
import java.util.List;

/**
 * Holds the update progress of a device group.
 */
public class UpdateStatus implements Serializable {
    /**
     * Serializing this object writes data, product and both state enums too, so DeviceGroup must
     * be serializable or writeObject fails.
     */
    private final DeviceGroup data;
    private DeviceModel product;
    private UpdateEnum updateState;
    private UpdateMode updateStatus;
    /**
     * Set only through the setters, with no bounds checked against totalCount.
     */
    private int currentIndex;
    private int totalCount;

    /**
     * Build an UpdateStatus object.
     * @param dataObj the device group object used to construct UpdateStatus.
     */
    UpdateStatus(DeviceGroup dataObj) {
        data = dataObj;
        // A null value here throws NullPointerException at the equals calls below.
        String bVersion = data.getFirstB();
        boolean isCaprica2 = true;

        // Exact string match only: "7" through "10" give CAPRICA5, while "07", "11" or an empty
        // string give CAPRICA2.
        if (bVersion.equals("7") || bVersion.equals("8") || bVersion.equals("9") || bVersion.equals("10")) {
            isCaprica2 = false;
        }
        product = isCaprica2 ? DeviceModel.CAPRICA2 : DeviceModel.CAPRICA5;
        updateState = UpdateEnum.NOT_UPDATING;
        updateStatus = UpdateMode.NOT_UPDATING;
        // -1 in both counters means no progress has been set yet.
        currentIndex = -1;
        totalCount = -1;
    }

    /**
     * @return the id of the device group's first device.
     */
    public String getDeviceId() {
        return data.getHostId();
    }

    /**
     * @return the device role of the device group.
     */
    public DeviceRole getDeviceRole() {
        return data.getDeviceType();
    }

    /**
     * @return the current index
     */
    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * @return the firmware version the device group reported when this status was built.
     */
    public String getOriginalVersion() {
        return data.getFirstVersion();
    }

    /**
     * @return the paired host id of the device group.
     */
    public String getRegion() {
        return data.getPairedHostId();
    }

    /**
     * @return all names of the device group.
     */
    public List getItemList() {
        return data.getAllNames();
    }

    /**
     * Get the first name of the device group if it is valid.
     * @return the first name, or an empty string.
     */
    String getFirstValidUrl() {
        List<String> list = data.getAllNames();
        // Only the first name is checked, so an invalid first entry gives "" even when later names
        // are valid.
        if (list.size() > 0) {
            if (StringUtils.isValid(list.get(0))) {
                return list.get(0);
            }
        }
        return "";
    }

    /**
     * @return the selected name of the device group.
     */
    public String getModelName() {
        return data.getSelectedName();
    }

    /**
     * @return a device group that this object represents.
     */
    DeviceGroup getData() {
        return data;
    }

    /**
     * Get the product of the device, either Caprica2 or Caprica5.
     * @return a product of the device.
     */
    public DeviceModel getProduct() {
        return product;
    }

    /**
     * @return the state of the current update.
     */
    public UpdateEnum getUpdateState() {
        return updateState;
    }

    /**
     * @return the status of the update process.
     */
    public UpdateMode getUpdateStatus() {
        return updateStatus;
    }

    /**
     * Set the current index.
     */
    void setCurrentIndex(int currentIndex) {
        this.currentIndex = currentIndex;
    }

    /**
     * Set the total count.
     */
    void setSearchTimeout(int totalCount) {
        this.totalCount = totalCount;
    }

    /**
     * Set the state of the update process.
     * @param updateState an update state.
     */
    void setUpdateState(UpdateEnum updateState) {
        this.updateState = updateState;
    }

    /**
     * Set the status of the update process.
     * @param updateStatus an update status.
     */
    void setUpdateStatus(UpdateMode updateStatus) {
        this.updateStatus = updateStatus;
    }
}
