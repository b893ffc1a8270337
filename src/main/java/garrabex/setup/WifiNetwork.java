/*
 * Wraps one scan result for a device network. At construction it derives the display name, id,
 * colon-free BSSID and password flag through WifiSetupManager singleton helpers. Identity rests on
 * the BSSID alone: equals and hashCode both use it, so lists and sets treat two results with the
 * same BSSID as one network whatever their names. Only the setup state and the selected flag
 * change after construction, through synchronized package-private setters.
 */
package garrabex.setup;

import android.net.wifi.ScanResult;

import java.io.Serializable;

/**
 * Object that contains the information on a Wifi network.
 */
@SuppressWarnings({"SynchronizationOnLocalVariableOrMethodParameter", "MismatchedReadAndWriteOfArray", "WeakerAccess", "unused"})
public class WifiNetwork implements Serializable {
    private final String name;
    private final String bssid;
    private final ScanResult scanResult;
    // Null until setSetupState is called, since the constructors never assign it.
    private SetupState setupState;

    private final String networkId;
    private final boolean passwordRequired;

    private boolean selected;

    WifiNetwork(ScanResult scanResult) {
        this(scanResult, false);
    }

    // Each derived field comes from a WifiSetupManager helper applied to the raw SSID or BSSID.
    // The singleton must therefore be usable before any WifiNetwork is built, and the password
    // flag is whatever isDualBandSsid returns.
    WifiNetwork(ScanResult scanResult, boolean selected) {
        name = WifiSetupManager.getInstance().getGarraBexDeviceLabel(scanResult.SSID);
        networkId = WifiSetupManager.getInstance().extractDeviceName(scanResult.SSID);
        bssid = WifiSetupManager.getInstance().stripColons(scanResult.BSSID);
        passwordRequired =  WifiSetupManager.getInstance().isDualBandSsid(scanResult.SSID);
        this.selected = selected;
        this.scanResult = scanResult;
    }

    public boolean getPasswordRequired() {
        return passwordRequired;
    }

    String getBssid() {
        return bssid;
    }

    public SetupState getSetupState() {
        return setupState;
    }

    public String getNetworkId() {
        return networkId;
    }

    public String getName() {
        return this.name;
    }

    @Override
    public boolean equals(final Object object) {
        return object != null &&
                object instanceof WifiNetwork &&
                getBssid().equals(((WifiNetwork) object).getBssid());
    }

    @Override
    public int hashCode() {
        return getBssid().hashCode();
    }

    ScanResult getScanResult() {
        return scanResult;
    }

    public boolean getSelected() {
        return selected;
    }

    // Setters
    synchronized void setSetupState(SetupState setupState) {
        this.setupState = setupState;
    }

    synchronized void setSelected(boolean selected) {
        this.selected = selected;
    }

    @Override
    public String toString() {
        return "Name: " + getName() + ", Id: " + getNetworkId() + ", is Selected For Setup: " + getSelected();
    }
}
