/*
 * Stores one integer mode and four DeviceGroup references as a Serializable holder with plain
 * getters and setters; no setter checks or links the values, so each slot keeps whatever was last
 * assigned.
 */
package app.tidal.state;

import com.solrovia.garrabex.sdk.controller.DeviceGroup;

import java.io.Serializable;

public class ControllerState implements Serializable {

    /**
     * Mode starts at zero and the four groups start null until set.
     */
    private int mode = 0;
    private DeviceGroup zone, source, device, account;

    public DeviceGroup getZone() { return zone; }

    public int getMode() { return mode; }

    public DeviceGroup getSource() { return source; }

    public DeviceGroup getDevice() { return device; }

    public DeviceGroup getAccount() { return account; }

    public void setZone(DeviceGroup zone) { this.zone = zone; }

    public void setMode(int controllerMode) { this.mode = controllerMode; }

    public void setSource(DeviceGroup source) { this.source = source; }

    public void setDevice(DeviceGroup device) { this.device = device; }

    public void setAccount(DeviceGroup account) { this.account = account; }
}
