package garrabex.setup;

import android.net.wifi.ScanResult;

/**
 * An object for storing information about a WiFi router after parsing/processing the ScanResult object.
 *
 */
@SuppressWarnings({"unused", "WeakerAccess"})
public class RouterInformation {

    // Constants for Logging.
    private final String logTag = "sdk";
    private final String logPrefix = "RouterInformation - ";

    private String ssid;
    private String bssid;
    private WifiBand band;
    private String securityType;
    private int signalLevel;
    private int frequency;
    private boolean passwordRequired;
    private boolean wpsSupported;
    private boolean currentlyConnected;
    private ScanResult scanResult;

    /**
     * RouterInformation Constructor.
     *
     * @param aScanResult The object gained from scanning for WiFi so we can process it and store its information.
     */
    RouterInformation(ScanResult aScanResult) {
        // Initialize settings.
        ssid = aScanResult.SSID;
        bssid = aScanResult.BSSID;
        // parseSecurityType also sets passwordRequired as a side effect, so it must run here for
        // that flag to be set.
        securityType = parseSecurityType(aScanResult.capabilities);
        signalLevel = aScanResult.level;
        frequency = aScanResult.frequency;
        // detectBand logs ssid and this.frequency on failure, so both are assigned before this
        // call.
        detectBand(frequency);

        // Check for WPS support.
        if (aScanResult.capabilities.contains("WPS")) {
            wpsSupported = true;
        } else {
            wpsSupported = false;
        }

        // Save the original scanResult.
        scanResult = aScanResult;
        // This is the only difference from the two-argument constructor: the connected flag here
        // is always false.
        currentlyConnected = false;

    }

    /**
     * RouterInformation Constructor.
     *
     * @param aScanResult The object gained from scanning for WiFi so we can process it and store its information.
     * @param isCurrentlyConnected Whether this is the Wifi network to which we are currently connected.
     */
    RouterInformation(ScanResult aScanResult, boolean isCurrentlyConnected) {
        // Initialize settings.
        ssid = aScanResult.SSID;
        bssid = aScanResult.BSSID;
        securityType = parseSecurityType(aScanResult.capabilities);
        signalLevel = aScanResult.level;
        frequency = aScanResult.frequency;
        detectBand(frequency);

        // Check for WPS support.
        if (aScanResult.capabilities.contains("WPS")) {
            wpsSupported = true;
        } else {
            wpsSupported = false;
        }

        // Save the original scanResult.
        scanResult = aScanResult;
        currentlyConnected = isCurrentlyConnected;

    }

    /**
     * Determines the router's security type.
     *
     * @param fullCapabilities The String representing the router's capabilities.
     * @return A string representing the security type of the WifiStation.
     */
    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    private String parseSecurityType(String fullCapabilities) {
        String parsedSecurityType = "WPA2";
        // Defaults assume a password is needed; only the open-network branch clears the flag.
        passwordRequired = true;

        // Order matters because "WPA2" contains "WPA", so it must be tested first. For example,
        // "[WPA2-PSK-CCMP][ESS]" gives WPA2, "[WEP][ESS]" gives WEP, and "[ESS]" gives NONE with
        // no password.
        if (fullCapabilities.contains("WPA2") || fullCapabilities.contains("SAE")) {
            parsedSecurityType = "WPA2";
        } else if (fullCapabilities.contains("WPA")) {
            parsedSecurityType = "WPA";
        } else if (fullCapabilities.contains("WEP")) {
            parsedSecurityType = "WEP";
        } else {
            passwordRequired = false;
            parsedSecurityType = "NONE";
        }

        return parsedSecurityType;
    }

    public boolean getPasswordRequired() {
        return passwordRequired;
    }

    public String getBssid() {
        return bssid;
    }

    public WifiBand getBand() {
        return band;
    }

    public String getSsid() {
        return ssid;
    }

    ScanResult getScanResult() {
        return scanResult;
    }

    public String getSecurityType() {
        return securityType;
    }

    public int getSignalStrength() {
        return signalLevel;
    }

    public boolean getCurrentlyConnected() {
        return currentlyConnected;
    }

    /**
     * Check to see if this router station supports WiFi Protected Setup.
     *
     * @return True if this router station supports WiFi Protected Setup, false otherwise.
     */
    public boolean getWpsSupported() {
        return wpsSupported;
    }

    /**
     * Detects the band of the router based on the frequency.
     *
     * @param frequency The given frequency of the router.
     */
    void detectBand(int frequency) {
        // Both bounds are exclusive. For example, 2412 MHz maps to GHZ_2_4 and 5180 to GHZ_5,
        // while 2400, 5900 and 5955 all fall to UNKNOWN.
        if (frequency > 2400 && frequency < 2500) {
            band = WifiBand.GHZ_2_4;
        } else if (frequency > 4900 && frequency < 5900) {
            band = WifiBand.GHZ_5;
        } else {
            SetupLog.logError(logTag, logPrefix +
                    "error detecting router frequency!!! Note: this should never happen! Router SSID: " + ssid +
                    ", Frequency: " + this.frequency);
            band = WifiBand.UNKNOWN;
        }
    }

    @Override
    public String toString() {
        return  "SSID: " + getSsid() +
                ", BSSID: " + getBssid() +
                ", Security Type: " + getSecurityType() +
                ", doesRouterNeedPassword: " + getPasswordRequired() +
                ", isWpsSupported: " + getWpsSupported() +
                ", getRouterFrequency: " + getBand() +
                ", isThisTheCurrentlyConnectedNetwork: " + getCurrentlyConnected();
    }
}
